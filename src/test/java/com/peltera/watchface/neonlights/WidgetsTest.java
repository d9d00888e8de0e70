/*
 * Places widgets on a simulated 800 × 800 dp home screen and checks them by reading pixels from
 * the bitmaps they show. readTime and nearestDigit recover the four clock digits by matching
 * sampled colours against DIGIT_COLORS. pixelAt samples a point on a circle to check the colour of
 * an arc. Other tests send the providers' disabled broadcast or call Utils.updateWidgets. They
 * then check the stored preferences, the started and stopped services and the scheduled alarms.
 */
package com.peltera.watchface.neonlights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.peltera.watchface.neonlights.utils.Utils;
import com.peltera.watchface.neonlights.widgets.ClockWidgetLarge;
import com.peltera.watchface.neonlights.widgets.ClockWidgetSmall;
import com.peltera.watchface.neonlights.widgets.RefreshService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Widgets as a home screen shows them. The display is wider than the widget bitmaps, so they come
 * unscaled: the face of side s sits 0.2 s in from each edge.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h800dp")
public class WidgetsTest {

    /** The colours of the digits' top layers in res/drawable-nodpi, 0 to 9. */
    static final int[] DIGIT_COLORS = {0xFFFFFF, 0xFF1744, 0xFF9100, 0xFFEA00, 0x00E676,
            0x00E5FF, 0x2979FF, 0xD500F9, 0xFF80AB, 0x8D6E63};

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(Utils.SHARED_PREF_NAME, Context.MODE_PRIVATE);
    /**
     * createWidget places a widget and runs its provider's update, so the view holds a drawn
     * bitmap right away.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    @Test
    public void eachPlacedWidgetShowsTheTime() {
        // 24-hour mode, so the digits shown can be compared with the HHmm format.
        prefs.edit().putBoolean("isArmyTimeSwitch", true).commit();
        // The time is taken before and after placing, so the test still passes if a minute turns
        // over while the widgets are drawn.
        String before = new SimpleDateFormat("HHmm").format(new Date());
        int large = widgets.createWidget(ClockWidgetLarge.class, R.layout.widget_clock);
        int small = widgets.createWidget(ClockWidgetSmall.class, R.layout.widget_clock);
        String after = new SimpleDateFormat("HHmm").format(new Date());

        // Each offset is 0.2 of the side: 80 for the 400 px large face and 60 for the 300 px small
        // one.
        for (String shown : new String[]{readTime(shown(large), 400, 80), readTime(shown(small), 300, 60)}) {
            assertTrue(shown + " at " + before, shown.equals(before) || shown.equals(after));
        }
    }

    @Test
    public void removingWidgetsStopsServicesOnlyWhenNoFaceIsLeft() {
        // With weather on, placing the widgets leads to exactly one scheduled alarm, as the count
        // below checks.
        prefs.edit().putBoolean("isWeatherSwitch", true).commit();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        widgets.createWidget(ClockWidgetLarge.class, R.layout.widget_clock);
        widgets.createWidget(ClockWidgetSmall.class, R.layout.widget_clock);
        assertTrue(prefs.getBoolean("isLargeWidgetActive", false) && prefs.getBoolean("isSmallWidgetActive", false));
        // Only the first start request is read; the second widget's start is not checked.
        assertEquals(RefreshService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        // Delivered straight to the provider, as happens when the last widget of that kind is
        // removed.
        new ClockWidgetLarge().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertFalse(prefs.getBoolean("isLargeWidgetActive", true));
        assertTrue(Utils.isFaceActive(prefs));
        // The small widget still shows, so no service is stopped and the alarm stays.
        assertNull(shadowOf(app).getNextStoppedService());
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        new ClockWidgetSmall().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertFalse(Utils.isFaceActive(prefs));
        assertEquals(RefreshService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Once neither face is active, RefreshService is stopped and the alarm is cancelled.
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void weatherShowsInCelsiusOrFahrenheit() {
        // The temperature is stored in degrees F in the "data" file, and 50 F in Celsius is (50 −
        // 32) × 5 / 9 = 10.
        app.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putInt("currentTemp", 50).commit();
        prefs.edit().putBoolean("isWeatherSwitch", true).commit();
        widgets.createWidget(ClockWidgetLarge.class, R.layout.widget_clock);
        // With isCelciusRadio unset, the value is shown converted to Celsius.
        assertEquals("10°", prefs.getString("temp", ""));

        prefs.edit().putBoolean("isCelciusRadio", false).commit();
        // The redraw rewrites "temp", this time without conversion.
        Utils.updateWidgets(app, prefs);
        assertEquals("50°", prefs.getString("temp", ""));
    }

    @Test
    public void rangedThirdPartyDataIsShiftedToStartAtItsMinimum() {
        // value 70 of 20..120 is half way: the arc runs from -80 to 90 degrees, clockwise from 3
        // o'clock, and the grey track shows beyond.
        prefs.edit().putBoolean("isThirdPartyCompWatch", true)
                .putString("COMPLICATION_WATCH_DATA", "false_70_x_70_20_120_false")
                .putInt("secondsColorPicker", Color.RED).commit();
        Bitmap face = shown(widgets.createWidget(ClockWidgetLarge.class, R.layout.widget_clock));

        // For side 400 and offset 80 this gives a centre x of 280, a centre y of about 80 + 67.77
        // = 147.77 and a radius of about 27.85 px.
        float centerX = 80 + 200, centerY = 80 + 400 * 0.1694153f, radius = 0.45f * 0.8f * 0.1934033f * 400;
        // 45° lies inside the arc from -80 to 90, so the pixel there must be the red seconds
        // colour.
        int value = pixelAt(face, centerX, centerY, radius, 45);
        // 130° lies past the end of the arc, on the grey track, where red and green are nearly
        // equal.
        int track = pixelAt(face, centerX, centerY, radius, 130);
        assertTrue(Integer.toHexString(value), Color.red(value) > 200 && Color.green(value) < 60);
        assertTrue(Integer.toHexString(track), Math.abs(Color.red(track) - Color.green(track)) < 30);
    }

    private Bitmap shown(int widgetId) {
        return ((BitmapDrawable) ((ImageView) widgets.getViewFor(widgetId)).getDrawable()).getBitmap();
    }

    private static int pixelAt(Bitmap bitmap, float centerX, float centerY, float radius, double degrees) {
        // Bitmap y grows downward, so positive angles turn clockwise from 3 o'clock; rounding
        // picks the nearest pixel.
        return bitmap.getPixel(Math.round(centerX + radius * (float) Math.cos(Math.toRadians(degrees))),
                Math.round(centerY + radius * (float) Math.sin(Math.toRadians(degrees))));
    }

    /**
     * Reads hh:mm off a face of the given side, offset from the bitmap's corner, by the colours of
     * the four digits. Face images are drawn at side / 300: digits 36 wide, the colon 12.
     */
    static String readTime(Bitmap widget, int side, float offset) {
        // middle is the face's horizontal centre in bitmap pixels, and k scales the 300-based
        // layout to this side.
        float k = side / 300f, middle = offset + side / 2f;
        StringBuilder time = new StringBuilder();
        // Samples two hour digits left of the centre and two minute digits right of it, 36·k apart
        // within each pair, around the colon; for side 400 and offset 80, k ≈ 1.333 and x = 200,
        // 248, 320 and 368.
        for (float x : new float[]{middle - 60 * k, middle - 24 * k, middle + 30 * k, middle + 66 * k}) {
            // All four samples come from the row 0.52 of the way down the face, y = 288 for the
            // large widget.
            time.append(nearestDigit(widget.getPixel(Math.round(x), Math.round(offset + side * 0.52f))));
        }
        return time.toString();
    }

    private static int nearestDigit(int pixel) {
        // Ties keep the lower digit because the comparison is strict, and a pixel far from every
        // colour still gets the nearest one.
        int best = 0;
        double bestDistance = Double.MAX_VALUE;
        for (int digit = 0; digit < DIGIT_COLORS.length; digit++) {
            int color = DIGIT_COLORS[digit];
            // Squared RGB distance; the square root is not needed just to compare, and alpha is
            // ignored.
            double distance = Math.pow(Color.red(pixel) - Color.red(color), 2)
                    + Math.pow(Color.green(pixel) - Color.green(color), 2)
                    + Math.pow(Color.blue(pixel) - Color.blue(color), 2);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = digit;
            }
        }
        return best;
    }
}
