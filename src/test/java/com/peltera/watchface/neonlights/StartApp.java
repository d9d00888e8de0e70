/*
 * Runs the whole app once under Robolectric and saves what it draws. If system properties ask for
 * it, it first turns the weather on and sets a location. It then places the large and small
 * widgets, opens the preview activity and drives the live wallpaper engine on an off-screen
 * surface. For about three seconds it replays every service the app asked to start, advancing both
 * main-looper time and real time. Finally it writes the two widget images, the preview image and
 * the wallpaper surface as PNG files under target/.
 */
package com.peltera.watchface.neonlights;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.widget.ImageView;

import com.peltera.watchface.neonlights.utils.Utils;
import com.peltera.watchface.neonlights.watchface.NeonWallpaperService;
import com.peltera.watchface.neonlights.watchface.PreviewActivity;
import com.peltera.watchface.neonlights.widgets.ClockWidgetLarge;
import com.peltera.watchface.neonlights.widgets.ClockWidgetSmall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's start under Robolectric (mvn test -Pstart): places both widgets, opens the preview
 * screen and shows the live wallpaper, runs the app for a few seconds and writes what each shows
 * to target/. With -Dweather.url=... it first turns
 * the weather on, points it there and gives the device the location -Dweather.lat/-Dweather.lon;
 * -Dweather.celsius=false shows degrees F.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class name, so a service started again gets further
     * onStartCommand calls on the same instance rather than a fresh create each time.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Test
    public void start() throws Exception {
        String weatherUrl = System.getProperty("weather.url");
        // An empty weather.url counts as none, and the app then runs with its stored weather
        // settings.
        if (weatherUrl != null && !weatherUrl.isEmpty()) {
            app.getSharedPreferences(Utils.SHARED_PREF_NAME, Context.MODE_PRIVATE).edit()
                    .putBoolean("isWeatherSwitch", true)
                    .putString("openWeatherUrl", weatherUrl)
                    .putBoolean("isCelciusRadio", !"false".equals(System.getProperty("weather.celsius")))
                    .commit();
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
            Location location = new Location(LocationManager.NETWORK_PROVIDER);
            // A missing latitude or longitude defaults to 0.
            location.setLatitude(Double.parseDouble(System.getProperty("weather.lat", "0")));
            location.setLongitude(Double.parseDouble(System.getProperty("weather.lon", "0")));
            location.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        }

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Both widgets use the same layout; only the provider class differs.
        int large = widgets.createWidget(ClockWidgetLarge.class, R.layout.widget_clock);
        int small = widgets.createWidget(ClockWidgetSmall.class, R.layout.widget_clock);

        // setup takes the activity through create, start and resume, so its preview image has been
        // set by the time it is read.
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class).setup().get();

        Point screen = new Point();
        // The wallpaper surface takes the default display's size, so the engine draws at screen
        // size.
        preview.getWindowManager().getDefaultDisplay().getSize(screen);
        BitmapSurfaceHolder wallpaper = new BitmapSurfaceHolder(screen.x, screen.y);
        WallpaperService.Engine engine = Robolectric.buildService(NeonWallpaperService.class).create().get().onCreateEngine();
        // The engine gets the holder on create, then the surface size, then visibility.
        engine.onCreate(wallpaper);
        engine.onSurfaceChanged(wallpaper, PixelFormat.RGBA_8888, screen.x, screen.y);
        engine.onVisibilityChanged(true);

        // Each round starts the queued services, runs 100 ms of main-looper time and then sleeps
        // 100 ms of real time so that background threads can progress; 30 rounds give about 3 s of
        // each.
        for (int i = 0; i < 30; i++) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }

        save(((ImageView) widgets.getViewFor(large)).getDrawable(), "widget_large.png");
        save(((ImageView) widgets.getViewFor(small)).getDrawable(), "widget_small.png");
        save(((ImageView) preview.findViewById(R.id.preview_image)).getDrawable(), "preview.png");
        // The engine draws into the holder's bitmap; wrapping it lets save treat it like the
        // views' drawables.
        save(new BitmapDrawable(app.getResources(), wallpaper.bitmap), "wallpaper.png");
    }

    /**
     * Robolectric only records startService: run each service as Android would.
     */
    private void runStartedServices() {
        Intent intent;
        // getNextStartedService removes each intent it returns, so the loop drains the queue,
        // including services started by the ones it just ran.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                try {
                    // The intent is also given to the builder so that the service is created with
                    // it.
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, service);
            }
            // The start id passed is the number of distinct services seen so far, not a count of
            // calls.
            service.withIntent(intent).startCommand(0, services.size());
        }
    }

    private void save(Object drawable, String name) throws Exception {
        // Every saved drawable must be a BitmapDrawable; anything else fails this cast.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // The path is relative to the working directory, so target/ must exist there.
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file.getAbsolutePath());
    }
}
