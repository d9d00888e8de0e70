package com.peltera.watchface.neonlights.watchface;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;

import com.peltera.watchface.neonlights.R;

/**
 * The launcher screen: the animated face, running while the screen shows.
 */
public class PreviewActivity extends Activity {

    private DrawWatchFace drawWatchFace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        drawWatchFace = new DrawWatchFace(this, (ImageView) findViewById(R.id.preview_image), false, Math.min(size.x, size.y));
        drawWatchFace.createWatch();

        // The weather check reads the last known location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
        }
    }

    /**
     * On the first resume createWatch is still setting up; it starts the frames itself.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (drawWatchFace.isWatchfaceReady()) {
            drawWatchFace.onVisibilityChanged(true);
            drawWatchFace.start();
        }
    }

    @Override
    protected void onPause() {
        drawWatchFace.endWatchRefresh();
        drawWatchFace.onVisibilityChanged(false);
        super.onPause();
    }
}
