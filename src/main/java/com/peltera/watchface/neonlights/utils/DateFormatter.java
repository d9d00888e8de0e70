package com.peltera.watchface.neonlights.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Today's date in the device's zone and locale. Formats: 0 month/day/year, 1 day/month/year,
 * 2 weekday and month day (also for unknown values), 3 weekday and day month. Abbreviated uses
 * the short day and month names.
 */
public class DateFormatter {

    private final int lines;
    private final int format;
    private final boolean abbreviated;

    public DateFormatter(int lines, int format, boolean abbreviated) {
        this.lines = lines;
        this.format = format;
        this.abbreviated = abbreviated;
    }

    /**
     * One string per line, up to lines; parts beyond the last line join it after a comma, and
     * lines with no part stay null. On one line: "Wednesday, December 16".
     */
    public String[] getDateStringArray() {
        String day = abbreviated ? "EEE" : "EEEE";
        String month = abbreviated ? "MMM" : "MMMM";
        String[] patterns;
        switch (format) {
            case 0:
                patterns = new String[]{"M/d/yyyy"};
                break;
            case 1:
                patterns = new String[]{"d/M/yyyy"};
                break;
            case 3:
                patterns = new String[]{day, "d " + month};
                break;
            default:
                patterns = new String[]{day, month + " d"};
                break;
        }

        Date now = new Date();
        String[] dateArray = new String[lines];
        for (int i = 0; i < patterns.length; i++) {
            String text = new SimpleDateFormat(patterns[i], Locale.getDefault()).format(now);
            int line = Math.min(i, lines - 1);
            dateArray[line] = dateArray[line] == null ? text : dateArray[line] + ", " + text;
        }
        return dateArray;
    }
}
