/*
 * Title-cases a sentence by splitting it on single spaces, upper-casing each word's first
 * character and lower-casing the rest, so "LIGHT rain" becomes "Light Rain".
 */
package com.peltera.watchface.neonlights.weather.OpenWeather;

public class StringFormater {
	public static String capitalize(String sentence)
	{
		StringBuilder formatedSentence = new StringBuilder();
		String str[] = sentence.split(" ");
		
		// An empty sentence splits into one empty token, so every word is skipped and an empty
		// string is returned.
		if(str[0].length() > 0)
		{
			formatedSentence.append(Character.toUpperCase(str[0].charAt(0))).append(str[0].subSequence(1, str[0].length()).toString().toLowerCase());
			
			for (int i = 1; i < str.length; i++)
			{
				formatedSentence.append(" ").append(Character.toUpperCase(str[i].charAt(0))).append(str[i].subSequence(1, str[i].length()).toString().toLowerCase());
			}
		}
		
		return formatedSentence.toString();
	}
}
