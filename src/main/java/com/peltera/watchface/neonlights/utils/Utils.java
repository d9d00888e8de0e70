package com.peltera.watchface.neonlights.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import com.peltera.watchface.neonlights.R;
import com.peltera.watchface.neonlights.watchface.DrawWatchFace;
import com.peltera.watchface.neonlights.weather.WeatherService;
import com.peltera.watchface.neonlights.widgets.ClockWidgetLarge;
import com.peltera.watchface.neonlights.widgets.ClockWidgetSmall;
import com.peltera.watchface.neonlights.widgets.RefreshService;

public class Utils {

    public static final String SHARED_PREF_NAME = "NeonLights_Prefs";

    /**
     * Side of the face in pixels for each widget kind.
     */
    private static final int LARGE_WIDGET_SIZE = 400, SMALL_WIDGET_SIZE = 300;

    public static final long WEATHER_INTERVAL = 45 * 60 * 1000L;

    /**
     * The drawable fitted inside a size × size square, keeping its aspect ratio.
     */
    public static Bitmap getBitmapFromResource(Resources resources, int resource, float size) {
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resource);
        float scale = Math.min(size / bitmap.getWidth(), size / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }

    /**
     * "Start" starts the service that keeps the widgets current; any other action stops it once
     * no face is active.
     */
    public static void refreshServiceAction(Context context, String action) {
        Intent intent = new Intent(context, RefreshService.class);
        if (action.equals("Start")) {
            context.startService(intent);
        } else if (!isFaceActive(context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE))) {
            context.stopService(intent);
        }
    }

    /**
     * True when the time stored under key is at least interval ms ago, or none is stored.
     */
    public static boolean timeToCheck(PelteraData pelteraData, String key, long interval) {
        return System.currentTimeMillis() - pelteraData.getLong(key, 0) >= interval;
    }

    /**
     * "Start" checks the weather now when checkNow is true and sets the repeating alarm that
     * checks it every 45 minutes; any other action stops a running check.
     */
    public static void weatherServiceAction(Context context, String action, boolean checkNow) {
        if (action.equals("Start")) {
            if (checkNow) {
                context.startService(new Intent(context, WeatherService.class));
            }
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + WEATHER_INTERVAL,
                    WEATHER_INTERVAL, weatherAlarmIntent(context));
        } else {
            context.stopService(new Intent(context, WeatherService.class));
        }
    }

    public static void cancelWeatherAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(weatherAlarmIntent(context));
    }

    private static PendingIntent weatherAlarmIntent(Context context) {
        return PendingIntent.getService(context, 0, new Intent(context, WeatherService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Draws the face once for each active widget kind and shows it in all its placed widgets.
     */
    public static void updateWidgets(Context context, SharedPreferences sharedPrefs) {
        if (sharedPrefs.getBoolean("isLargeWidgetActive", false)) {
            updateWidget(context, ClockWidgetLarge.class, LARGE_WIDGET_SIZE);
        }
        if (sharedPrefs.getBoolean("isSmallWidgetActive", false)) {
            updateWidget(context, ClockWidgetSmall.class, SMALL_WIDGET_SIZE);
        }
    }

    private static void updateWidget(Context context, Class<? extends AppWidgetProvider> provider, int screenSize) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, provider));
        if (appWidgetIds.length > 0) {
            DrawWatchFace drawWatchFace = new DrawWatchFace(context, null, true, screenSize);
            drawWatchFace.createWatchWidget();
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_clock);
            remoteViews.setImageViewBitmap(R.id.widget_image, drawWatchFace.getWidgetBitmap());
            appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
        }
    }

    /**
     * Whether any face that shows the watch is still in use.
     */
    public static boolean isFaceActive(SharedPreferences sharedPrefs) {
        return sharedPrefs.getBoolean("isLargeWidgetActive", false)
                || sharedPrefs.getBoolean("isSmallWidgetActive", false)
                || sharedPrefs.getBoolean("isLiveWallpaperActive", false);
    }
}
