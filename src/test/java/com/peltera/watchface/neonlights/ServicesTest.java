/*
 * Exercises the refresh and weather services under Robolectric and checks what they leave in the
 * shared preferences and in the PelteraData store. The weather tests start a local HttpServer
 * through serve, which records each raw query in requests and rewrites the openWeatherUrl
 * preference to point at that server. check then grants location permission, feeds in an optional
 * location and runs WeatherService until it stops itself. Tests that call check must call serve
 * first, so that the URL and the weather switch are set; the server is stopped after each test.
 */
package com.peltera.watchface.neonlights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ImageView;

import com.peltera.watchface.neonlights.utils.PelteraData;
import com.peltera.watchface.neonlights.utils.Utils;
import com.peltera.watchface.neonlights.weather.WeatherService;
import com.peltera.watchface.neonlights.widgets.ClockWidgetLarge;
import com.peltera.watchface.neonlights.widgets.RefreshService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preference file the tests write switches into and read the stored battery text back
     * from.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(Utils.SHARED_PREF_NAME, Context.MODE_PRIVATE);
    /**
     * Weather results land in this store; the tests read currentTemp, weatherCondition and
     * weatherLastChecked back from it.
     */
    private final PelteraData data = new PelteraData(app, "data", "DATA_KEY_PLACEHOLDER");
    /**
     * The raw query string of every request the local server received, in order; an empty list
     * means the service never reached the network.
     */
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;

    @After
    public void stopServer() {
        // Null when a test never called serve, as in the interval test.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void refreshServiceStoresTheBatteryAndRedrawsEachMinute() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Placing the large widget draws it once, so the drawable captured next is its first
        // frame.
        ImageView widget = (ImageView) widgets.getViewFor(widgets.createWidget(ClockWidgetLarge.class, R.layout.widget_clock));
        Drawable shown = widget.getDrawable();
        // The service must be running before the broadcasts are sent, so that it can receive them.
        Robolectric.buildService(RefreshService.class).create().startCommand(0, 1);

        // A level of 85 on a scale of 100 must be stored as the text "85%".
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 85).putExtra(BatteryManager.EXTRA_SCALE, 100));
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // Broadcasts are delivered on the main looper, so nothing is received until the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("85%", prefs.getString("phoneBattery", ""));
        // A new drawable object shows that the minute tick redrew the widget; the same object
        // would mean no update happened.
        assertNotSame(shown, widget.getDrawable());
    }

    @Test
    public void weatherCheckStoresWhatTheServerAnswered() throws Exception {
        // The body carries condition id 500 and a temperature of 45.6.
        serve(200, "{\"weather\":[{\"id\":500,\"description\":\"light rain\"}],\"main\":{\"temp\":45.6}}");
        check(place(51.5, -0.12));

        assertEquals(1, requests.size());
        // The service must ask in imperial units with the location's coordinates as given; the
        // rest of the query is not checked.
        assertTrue(requests.get(0), requests.get(0).matches("lat=51\\.5&lon=-0\\.12&units=imperial.*"));
        // 45.6 is expected back rounded to 46, and condition id 500 is expected to be stored as
        // 11.
        assertEquals(46, data.getInt("currentTemp", 0));
        assertEquals(11, data.getInt("weatherCondition", -1));
        // The timestamp must be the time of this check, to within a minute.
        assertTrue(System.currentTimeMillis() - data.getLong("weatherLastChecked", 0) < 60000);
    }

    @Test
    public void failedWeatherChecksKeepTheStoredValues() throws Exception {
        data.putInt("currentTemp", 60);
        data.putInt("weatherCondition", 32);
        serve(200, "{\"cod\":\"500\"}");
        // With no location the service stops without sending any request.
        check(null);
        assertEquals(0, requests.size());
        // The server answers with only an error code, so the request is made but nothing may be
        // stored.
        check(place(51.5, -0.12));
        assertEquals(1, requests.size());
        server.stop(0);
        // The server is now down, so the connection fails; the service must still stop itself and
        // keep the old values.
        check(place(51.5, -0.12));

        serve(200, "{\"weather\":[{\"id\":800}],\"main\":{\"temp\":70}}");
        // The switch is turned off after serve turned it on, so even with a valid answer waiting
        // no request goes out, as the unchanged count of 1 shows.
        prefs.edit().putBoolean("isWeatherSwitch", false).commit();
        check(place(51.5, -0.12));
        assertEquals(1, requests.size());

        assertEquals(60, data.getInt("currentTemp", 0));
        assertEquals(32, data.getInt("weatherCondition", -1));
        // No check ever succeeded, so the last-checked time stays at its default of 0.
        assertEquals(0, data.getLong("weatherLastChecked", 0));
    }

    @Test
    public void weatherIsDueOnceItsIntervalHasPassed() {
        long interval = 45 * 60 * 1000L;
        // Nothing is stored yet, so the value reads as 0, long past any interval, and a check is
        // due.
        assertTrue(Utils.timeToCheck(data, "weatherLastChecked", interval));
        // 44 of the 45 minutes have elapsed, so the check is not due yet.
        data.putLong("weatherLastChecked", System.currentTimeMillis() - interval + 60000);
        assertFalse(Utils.timeToCheck(data, "weatherLastChecked", interval));
        // Exactly one interval elapsed counts as due, so the boundary is included.
        data.putLong("weatherLastChecked", System.currentTimeMillis() - interval);
        assertTrue(Utils.timeToCheck(data, "weatherLastChecked", interval));
    }

    private void serve(int status, String body) throws Exception {
        // Port 0 lets the system pick a free port; the actual port is read back below to build the
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/data/2.5/weather", exchange -> {
            requests.add(exchange.getRequestURI().getRawQuery());
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is sent up front so the client reads exactly the body bytes.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // Turns weather on and points the service at this server.
        prefs.edit().putBoolean("isWeatherSwitch", true)
                .putString("openWeatherUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/data/2.5/weather")
                .commit();
    }

    private Location place(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Stamped with the current time so the location is recent.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Runs one weather check, from the given place if any, until the service stops itself.
     */
    private void check(Location location) throws InterruptedException {
        // The permission is granted on every call so that the service may read the location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (location != null) {
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        }

        WeatherService service = Robolectric.buildService(WeatherService.class).create().startCommand(0, 1).get();
        // Gives the service up to 200 × 25 ms = 5 s, idling the main looper each round so that
        // callbacks posted to it run, and ends early once the service stops itself.
        for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails if the service did not stop within that time.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
