package com.peltera.watchface.neonlights;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.peltera.watchface.neonlights.utils.DateFormatter;
import com.peltera.watchface.neonlights.weather.OpenWeather.ConvertCondition;

import org.junit.Test;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

public class RulesTest {

    @Test
    public void dateFormats() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.US);
        try {
            Calendar today = Calendar.getInstance();
            int day = today.get(Calendar.DAY_OF_MONTH), month = today.get(Calendar.MONTH), year = today.get(Calendar.YEAR);
            DateFormatSymbols names = DateFormatSymbols.getInstance(Locale.US);
            String weekday = names.getWeekdays()[today.get(Calendar.DAY_OF_WEEK)];
            String shortWeekday = names.getShortWeekdays()[today.get(Calendar.DAY_OF_WEEK)];

            assertArrayEquals(new String[]{(month + 1) + "/" + day + "/" + year}, new DateFormatter(1, 0, false).getDateStringArray());
            assertArrayEquals(new String[]{day + "/" + (month + 1) + "/" + year, null}, new DateFormatter(2, 1, false).getDateStringArray());
            assertArrayEquals(new String[]{weekday + ", " + names.getMonths()[month] + " " + day}, new DateFormatter(1, 2, false).getDateStringArray());
            assertArrayEquals(new String[]{shortWeekday, day + " " + names.getShortMonths()[month]}, new DateFormatter(2, 3, true).getDateStringArray());
            assertArrayEquals(new DateFormatter(1, 2, false).getDateStringArray(), new DateFormatter(1, 9, false).getDateStringArray());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void openWeatherConditionRanges() {
        int[][] cases = {{199, 3200}, {200, 4}, {232, 4}, {233, 3200}, {321, 9}, {500, 11}, {501, 11},
                {502, 12}, {504, 12}, {511, 10}, {520, 11}, {522, 12}, {531, 12}, {600, 14}, {601, 16},
                {602, 41}, {611, 8}, {613, 3200}, {615, 5}, {620, 5}, {622, 10}, {701, 15}, {771, 15},
                {781, 2}, {799, 3200}, {800, 32}, {801, 44}, {804, 44}, {900, 2}, {903, 25}, {904, 36},
                {905, 24}, {906, 17}, {950, 3200}, {951, 44}, {955, 20}, {956, 24}, {959, 24}, {960, 37},
                {962, 2}, {963, 3200}};
        for (int[] c : cases) {
            assertEquals("id " + c[0], c[1], ConvertCondition.ConvertConditionResult(c[0]));
        }
    }
}
