/*
 * Provider for the small clock widget, sharing the same preference file as the large widget but
 * keeping its own isSmallWidgetActive flag. Enabling sets that flag, starts the refresh service,
 * starts weather if the switch allows, and redraws the widgets. Disabling clears the flag and
 * stops the weather service and cancels its alarm, unless isFaceActive is true. onUpdate sets the
 * flag again and redraws.
 */
package com.peltera.watchface.neonlights.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.peltera.watchface.neonlights.utils.PelteraData;
import com.peltera.watchface.neonlights.utils.Utils;

public class ClockWidgetSmall extends AppWidgetProvider {
	
	private final String TAG = "ClockWidgetSmall";
	private final String SHARED_PREF_NAME = "NeonLights_Prefs";
	/**
	 * This is static and is reloaded from the context in every callback instead of being kept
	 * between calls.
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
		// The synchronous commit stores the flag before the refresh service, the weather service
		// and updateWidgets run.
		prefEditor.putBoolean("isSmallWidgetActive", true).commit();
		
		pelteraData = new PelteraData(context, "data", "DATA_KEY_PLACEHOLDER");
		
		Utils.refreshServiceAction(context, "Start");
		// Weather starts only when isWeatherSwitch is true.
		if (sharedPrefs.getBoolean("isWeatherSwitch", false)) {
			// The weather start time comes from timeToCheck, using the stored last check time and
			// the weather interval.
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
		prefEditor.putBoolean("isSmallWidgetActive", false).commit();

		pelteraData = new PelteraData(context, "data", "DATA_KEY_PLACEHOLDER");
		
		Utils.refreshServiceAction(context.getApplicationContext(), "");
		// While the face is active, weather updates and their alarm are left running even though
		// this widget is gone.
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
		// The flag is set to true again on every update, not just in onEnabled.
		prefEditor.putBoolean("isSmallWidgetActive", true).commit();
		
		Utils.updateWidgets(context, sharedPrefs);
	}
}
