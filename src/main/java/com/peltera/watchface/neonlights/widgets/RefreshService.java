package com.peltera.watchface.neonlights.widgets;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;

import com.peltera.watchface.neonlights.utils.Utils;

/**
 * Keeps the widgets current while it runs: redraws them every minute and stores the phone's
 * battery level as "phoneBattery" ("85%") for the phone complication.
 */
public class RefreshService extends Service {

	private SharedPreferences sharedPrefs;

	private final BroadcastReceiver minuteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Utils.updateWidgets(context, sharedPrefs);
		}
	};

	private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			if (level >= 0 && scale > 0) {
				sharedPrefs.edit().putString("phoneBattery", Math.round(level * 100f / scale) + "%").commit();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		sharedPrefs = getSharedPreferences(Utils.SHARED_PREF_NAME, MODE_PRIVATE);
		registerReceiver(minuteReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
		registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(minuteReceiver);
		unregisterReceiver(batteryReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
