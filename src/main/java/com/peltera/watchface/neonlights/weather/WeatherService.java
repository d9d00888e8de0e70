package com.peltera.watchface.neonlights.weather;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.peltera.watchface.neonlights.utils.PelteraData;
import com.peltera.watchface.neonlights.utils.Utils;
import com.peltera.watchface.neonlights.weather.OpenWeather.ConvertCondition;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * One weather check while "isWeatherSwitch" is on: asks OpenWeather's current weather for the
 * device's last known location, in imperial units, and stores the temperature (degrees F) and
 * condition in PelteraData. The base address is the "openWeatherUrl" preference. A failed check
 * keeps the stored values.
 */
public class WeatherService extends Service {

    private final String TAG = "WeatherService";
    static final String OPEN_WEATHER_URL = "https://api.openweathermap.org/data/2.5/weather";

    private SharedPreferences sharedPrefs;
    private PelteraData pelteraData;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sharedPrefs = getSharedPreferences(Utils.SHARED_PREF_NAME, MODE_PRIVATE);
        pelteraData = new PelteraData(this, "data", "DATA_KEY_PLACEHOLDER");

        Location location = getLastLocation();
        if (sharedPrefs.getBoolean("isWeatherSwitch", false) && location != null) {
            String url = sharedPrefs.getString("openWeatherUrl", OPEN_WEATHER_URL)
                    + "?lat=" + location.getLatitude() + "&lon=" + location.getLongitude()
                    + "&units=imperial&appid=" + sharedPrefs.getString("openWeatherApiKey", "");
            new WeatherTask(startId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    /**
     * The newest fix of any enabled provider; null without one or without the permission.
     */
    private Location getLastLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location lastLocation = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime())) {
                    lastLocation = location;
                }
            }
        } catch (SecurityException e) {
            Log.d(TAG, "no location permission");
        }
        return lastLocation;
    }

    private class WeatherTask extends AsyncTask<String, Void, Boolean> {

        private final int startId;

        WeatherTask(int startId) {
            this.startId = startId;
        }

        @Override
        protected Boolean doInBackground(String... urls) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                JSONObject weather;
                try (InputStream in = connection.getInputStream()) {
                    weather = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                }
                int temp = (int) Math.round(weather.getJSONObject("main").getDouble("temp"));
                int condition = weather.getJSONArray("weather").getJSONObject(0).getInt("id");

                pelteraData.putInt("currentTemp", temp);
                pelteraData.putInt("weatherCondition", ConvertCondition.ConvertConditionResult(condition));
                pelteraData.putLong("weatherLastChecked", System.currentTimeMillis());
                return true;
            } catch (IOException | JSONException | RuntimeException e) {
                Log.d(TAG, "weather check failed: " + e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean checked) {
            if (checked) {
                Utils.updateWidgets(WeatherService.this, sharedPrefs);
            }
            stopSelf(startId);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
