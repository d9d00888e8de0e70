/*
 * Maps one numeric weather condition code onto another code set through a single static method,
 * using inclusive ranges and single values grouped by hundreds, as the section comments mark. Any
 * input that no range or value covers returns the default 3200.
 */
package com.peltera.watchface.neonlights.weather.OpenWeather;

public class ConvertCondition {
	public static int ConvertConditionResult(int owCondition)
	{
		// This default survives for every code outside the listed ranges, for example 505, 510,
		// 700, 999, zero or any negative value.
		int resultCondition = 3200;
		
		//Thunderstorm
		if(owCondition >= 200 & owCondition <= 232)
		{
			resultCondition = 4;
		}
		
		//Drizzle
		if(owCondition >= 300 & owCondition <= 321)
		{
			resultCondition = 9;
		}
		
		//Rain
		if(owCondition >= 500 & owCondition <= 501)
		{
			resultCondition = 11;
		}
		// The checks are separate ifs, not else-if, but no two ranges overlap, so at most one
		// assignment runs. For example, 503 fails 500-501, takes 12 here and matches nothing
		// later. A new range that overlapped an existing one would let whichever if comes later
		// win.
		if(owCondition >= 502 & owCondition <= 504)
		{
			resultCondition = 12;
		}
		if(owCondition == 511)
		{
			resultCondition = 10;
		}
		if(owCondition >= 520 & owCondition <= 521)
		{
			resultCondition = 11;
		}
		if(owCondition >= 522 & owCondition <= 531)
		{
			resultCondition = 12;
		}
		
		//Snow
		if(owCondition == 600)
		{
			resultCondition = 14;
		}
		if(owCondition == 601)
		{
			resultCondition = 16;
		}
		if(owCondition == 602)
		{
			resultCondition = 41;
		}
		if(owCondition >= 611 & owCondition <= 612)
		{
			resultCondition = 8;
		}
		if(owCondition >= 615 & owCondition <= 620)
		{
			resultCondition = 5;
		}
		if(owCondition >= 621 & owCondition <= 622)
		{
			resultCondition = 10;
		}
		
		//Atmosphere
		if(owCondition >= 701 & owCondition <= 771)
		{
			resultCondition = 15;
		}
		if(owCondition == 781)
		{
			resultCondition = 2;
		}
		
		//Clear
		if(owCondition == 800)
		{
			resultCondition = 32;
		}
		
		//Clouds
		if(owCondition >= 801 & owCondition <= 804)
		{
			resultCondition = 44;
		}
		
		//Extreme
		if(owCondition >= 900 & owCondition <= 902)
		{
			resultCondition = 2;
		}
		if(owCondition == 903)
		{
			resultCondition = 25;
		}
		if(owCondition == 904)
		{
			resultCondition = 36;
		}
		if(owCondition == 905)
		{
			resultCondition = 24;
		}
		if(owCondition == 906)
		{
			resultCondition = 17;
		}
		
		//Additional
		if(owCondition == 951)
		{
			resultCondition = 44;
		}
		if(owCondition >= 952 & owCondition <= 955)
		{
			resultCondition = 20;
		}
		if(owCondition == 956)
		{
			resultCondition = 24;
		}
		if(owCondition >= 957 & owCondition <= 959)
		{
			resultCondition = 24;
		}
		if(owCondition == 960)
		{
			resultCondition = 37;
		}
		if(owCondition == 961)
		{
			resultCondition = 2;
		}
		if(owCondition == 962)
		{
			resultCondition = 2;
		}
		
		return resultCondition;
	}
}
