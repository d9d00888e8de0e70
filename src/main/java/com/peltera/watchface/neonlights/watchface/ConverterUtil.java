package com.peltera.watchface.neonlights.watchface;

public class ConverterUtil {

    /**
     * Rounded to the nearest degree: 212 gives 100, 0 gives -18.
     */
    public static int convertFahrenheitToCelsius(int fahrenheit) {
        return Math.round((fahrenheit - 32) * 5 / 9f);
    }
}
