package com.peltera.watchface.neonlights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.widget.ImageView;

import com.peltera.watchface.neonlights.utils.Utils;
import com.peltera.watchface.neonlights.watchface.NeonWallpaperService;
import com.peltera.watchface.neonlights.watchface.PreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;

/**
 * The preview screen and the live wallpaper.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(Utils.SHARED_PREF_NAME, Context.MODE_PRIVATE);

    @Test
    public void previewAnimatesOnlyWhileShown() throws InterruptedException {
        prefs.edit().putBoolean("isAnimated", true).commit();
        ActivityController<PreviewActivity> preview = Robolectric.buildActivity(PreviewActivity.class).setup();
        ImageView view = preview.get().findViewById(R.id.preview_image);
        waitForFirstFrame(view);

        assertFalse(faceStaysTheSame(view, 200));
        preview.pause();
        assertTrue(faceStaysTheSame(view, 1000));
        preview.resume();
        assertFalse(faceStaysTheSame(view, 200));
    }

    @Test
    public void timeZoneChangeMovesTheDigitalTime() throws InterruptedException {
        prefs.edit().putBoolean("isArmyTimeSwitch", true).commit();
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            ImageView view = Robolectric.buildActivity(PreviewActivity.class).setup().get().findViewById(R.id.preview_image);
            waitForFirstFrame(view);

            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Asia/Kolkata"));
            String before = new SimpleDateFormat("HHmm").format(new Date());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            String after = new SimpleDateFormat("HHmm").format(new Date());

            Bitmap face = ((BitmapDrawable) view.getDrawable()).getBitmap();
            String shown = WidgetsTest.readTime(face, face.getWidth(), 0);
            assertTrue(shown + " at " + before, shown.equals(before) || shown.equals(after));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void wallpaperDrawsTheFaceInItsFrameWhereThePreferencesPlaceIt() {
        // A 400 × 800 surface: the face is 200 across, its frame image 296 with the ring between
        // radii 100 and 138; the face's own ring lies between 88 and 97.
        prefs.edit().putInt("wallpaperPlacement", 3).putInt("wallpaperSize", 1).commit();
        BitmapSurfaceHolder surface = new BitmapSurfaceHolder(400, 800);
        WallpaperService.Engine engine = Robolectric.buildService(NeonWallpaperService.class).create().get().onCreateEngine();
        engine.onCreate(surface);
        engine.onVisibilityChanged(true);
        engine.onSurfaceChanged(surface, PixelFormat.RGBA_8888, 400, 800);
        assertTrue(Utils.isFaceActive(prefs));

        int centerY = Math.round(800 * 0.66f - 148);
        assertFrameAt(surface.bitmap, 200, centerY);
        assertEquals(Color.BLACK, surface.bitmap.getPixel(200, 800 - 20));

        prefs.edit().putInt("wallpaperSize", 0).commit();
        engine.onOffsetsChanged(0.25f, 0, 0.25f, 0, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFrameAt(surface.bitmap, 300, centerY);

        engine.onDestroy();
        assertFalse(Utils.isFaceActive(prefs));
    }

    private static void assertFrameAt(Bitmap bitmap, int x, int y) {
        int frame = bitmap.getPixel(x - 119, y);
        int ring = bitmap.getPixel(x - 92, y);
        assertEquals(Integer.toHexString(frame), 0xFFC0C0C0, frame);
        assertTrue(Integer.toHexString(ring), Color.red(ring) > 200 && Color.green(ring) < 100);
    }

    private static void waitForFirstFrame(ImageView view) throws InterruptedException {
        for (int i = 0; i < 200 && view.getDrawable() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(view.getDrawable() != null);
    }

    /**
     * Whether the face stays the same for the given time: with isAnimated every frame changes
     * the ring's glow.
     */
    private static boolean faceStaysTheSame(ImageView view, long millis) {
        Bitmap face = ((BitmapDrawable) view.getDrawable()).getBitmap();
        Bitmap before = face.copy(Bitmap.Config.ARGB_8888, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return before.sameAs(((BitmapDrawable) view.getDrawable()).getBitmap());
    }
}
