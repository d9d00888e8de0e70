package com.peltera.watchface.neonlights.watchface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.peltera.watchface.neonlights.R;

public class WeatherIcons {

    /**
     * The icon for one of the condition numbers that ConvertCondition returns; -1 (nothing stored)
     * and 3200 (not available) get the unknown icon.
     */
    public static Bitmap getWeatherIcon(int condition, Context context) {
        int icon;
        switch (condition) {
            case 2:
                icon = R.drawable.weather_storm;
                break;
            case 4:
            case 37:
                icon = R.drawable.weather_thunder;
                break;
            case 5:
            case 8:
            case 10:
                icon = R.drawable.weather_sleet;
                break;
            case 9:
            case 11:
            case 12:
                icon = R.drawable.weather_rain;
                break;
            case 14:
            case 16:
            case 41:
                icon = R.drawable.weather_snow;
                break;
            case 15:
            case 20:
                icon = R.drawable.weather_fog;
                break;
            case 17:
                icon = R.drawable.weather_hail;
                break;
            case 24:
                icon = R.drawable.weather_wind;
                break;
            case 25:
                icon = R.drawable.weather_cold;
                break;
            case 32:
                icon = R.drawable.weather_clear;
                break;
            case 36:
                icon = R.drawable.weather_hot;
                break;
            case 44:
                icon = R.drawable.weather_cloudy;
                break;
            default:
                icon = R.drawable.weather_unknown;
                break;
        }
        return BitmapFactory.decodeResource(context.getResources(), icon);
    }
}
