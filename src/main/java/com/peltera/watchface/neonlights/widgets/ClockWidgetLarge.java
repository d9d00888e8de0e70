/*
 * Provider for the large clock widget that records in shared preferences whether it is placed and
 * starts or stops background work to match. When the widget is enabled it sets its flag, starts
 * the refresh service, starts the weather service if the weather switch is on, and then redraws
 * the widgets. When it is disabled it clears the flag and stops weather work unless the face is
 * still active. onUpdate writes the flag again and redraws.
 */
package com.peltera.watchface.neonlights.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.peltera.watchface.neonlights.utils.PelteraData;
import com.peltera.watchface.neonlights.utils.Utils;

public class ClockWidgetLarge extends AppWidgetProvider {
	
	private final String TAG = "ClockWidgetLarge";
	private final String SHARED_PREF_NAME = "NeonLights_Prefs";
	/**
	 * This is static and is reassigned at the start of every callback, so no callback depends on a
	 * value left by an earlier one.
	 */
	private static SharedPreferences sharedPrefs;
	private static SharedPreferences.Editor prefEditor;
	static final String UPDATE_TIME = "com.peltera.watchface.neonlights.WIDGET_UPDATE";
	
	private PelteraData pelteraData;

	@Override
	public void onEnabled (Context context) {
		Log.d(TAG, "onEnabled()");
		super.onEnabled(context);
		
		sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		prefEditor = sharedPrefs.edit();
		// commit writes synchronously, so the flag is stored before the service and widget calls
		// that follow.
		prefEditor.putBoolean("isLargeWidgetActive", true).commit();
		
		pelteraData = new PelteraData(context, "data", "DATA_KEY_PLACEHOLDER");
		
		Utils.refreshServiceAction(context, "Start");
		if (sharedPrefs.getBoolean("isWeatherSwitch", false)) {
			Log.d(TAG, "isWeatherSwitch");
			// The weather service is given the result of timeToCheck for the stored last check
			// time and the weather interval.
			Utils.weatherServiceAction(context, "Start", Utils.timeToCheck(pelteraData, "weatherLastChecked", Utils.WEATHER_INTERVAL));
		}
		Utils.updateWidgets(context, sharedPrefs);
	}
	
	@Override
	public void onDisabled (Context context) {
		Log.d(TAG, "onDisabled()");
		super.onDisabled(context);

		sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		prefEditor = sharedPrefs.edit();
		prefEditor.putBoolean("isLargeWidgetActive", false).commit();
		
		pelteraData = new PelteraData(context, "data", "DATA_KEY_PLACEHOLDER");
		
		Utils.refreshServiceAction(context.getApplicationContext(), "");
		// Weather work and its alarm are stopped only when isFaceActive is false; otherwise they
		// keep running for the face.
		if (!Utils.isFaceActive(sharedPrefs)) {
			Utils.weatherServiceAction(context.getApplicationContext(), "Stop", Utils.timeToCheck(pelteraData, "weatherLastChecked", Utils.WEATHER_INTERVAL));
			Utils.cancelWeatherAlarm(context.getApplicationContext());
		}		
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.d(TAG, "onUpdate()");
		sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		prefEditor = sharedPrefs.edit();
		// Each periodic update sets the flag to true again, so it stays true while updates keep
		// arriving for this widget.
		prefEditor.putBoolean("isLargeWidgetActive", true).commit();
		
		Utils.updateWidgets(context, sharedPrefs);
	}

}
