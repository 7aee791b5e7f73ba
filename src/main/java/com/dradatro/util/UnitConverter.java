/*
 * Turns stored SI values (meters, m/s) into the numbers and strings shown to the user, and
 * converts between unit codes. convert checks that both codes are of one kind and goes through a
 * base unit: speeds and paces through m/s, distances through meters. Temperatures are converted
 * directly. The getLocalized... methods choose the target unit through StringUtil.isImperial. The
 * ...String variants join the formatted number with StringUtil's unit label.
 */
package com.dradatro.util;

import android.content.Context;

import com.dradatro.android.pro.R;

/**
 * Converts between units and into the user's unit system (GlobalSettings.getUnitSystem(): 1
 * metric, 2 imperial).
 * 
 * Unit codes for convert: speed 1 m/s, 2 pace in minutes per km, 3 km/h, 9 mph; distance 4 m,
 * 8 mi, 10 ft; temperature 6 °F, 7 °C.
 */
public class UnitConverter {

	public final static int METER_PER_SECOND = 1;
	public final static int MINUTES_PER_KM = 2;
	public final static int KM_PER_HOUR = 3;
	public final static int METER = 4;
	public final static int FAHRENHEIT = 6;
	public final static int CELSIUS = 7;
	public final static int MILE = 8;
	public final static int MILES_PER_HOUR = 9;
	public final static int FOOT = 10;
	
	/**
	 * KMH_MPH_FACTOR acts as km per mile, as the mph cases below multiply by it to reach km/h;
	 * times 1000 it gives meters per mile.
	 */
	private final static double METERS_PER_MILE = ComputationUtil.KMH_MPH_FACTOR * 1000.0;
	
	
	/**
	 * Converts a value between two units of the same kind (speed and pace, distance, or
	 * temperature). A speed of 0 gives a pace of 0 and back, as there is no pace when standing
	 * still.
	 * 
	 * @throws IllegalArgumentException if a unit code is unknown or the units are of different
	 * kinds
	 */
	public static float convert(double value, int fromUnit, int toUnit)
	{
		// Equal codes return before any check, so even an unknown code, as in convert(5, 99, 99),
		// gives 5 without an exception.
		if (fromUnit == toUnit)
			return (float) value;
		
		if (isSpeed(fromUnit) && isSpeed(toUnit))
			return (float) speedFromMetersPerSecond(speedToMetersPerSecond(value, fromUnit), toUnit);
		if (isDistance(fromUnit) && isDistance(toUnit))
			return (float) distanceFromMeters(distanceToMeters(value, fromUnit), toUnit);
		if (fromUnit == CELSIUS && toUnit == FAHRENHEIT)
			return (float) (value * 9.0 / 5.0 + 32.0);
		if (fromUnit == FAHRENHEIT && toUnit == CELSIUS)
			return (float) ((value - 32.0) * 5.0 / 9.0);
		
		// Reached for mixed kinds such as METER to KM_PER_HOUR, for a temperature paired with
		// another kind, and for unknown codes.
		throw new IllegalArgumentException("Can't convert unit " + fromUnit + " to unit " + toUnit);
	}
	
	
	/**
	 * @return the distance in km, or in miles for the imperial unit system
	 */
	public static float getLocalizedDistance(Context context, double meters)
	{
		// There is no km code, so the metric case divides by 1000 directly, e.g. 5240 m gives 5.24
		// km.
		return StringUtil.isImperial(context) ? convert(meters, METER, MILE) : (float) (meters / 1000.0);
	}
	
	
	/**
	 * @return the speed in km/h, or in mph for the imperial unit system
	 */
	public static float getLocalizedSpeed(Context context, float metersPerSecond)
	{
		return convert(metersPerSecond, METER_PER_SECOND, StringUtil.isImperial(context) ? MILES_PER_HOUR : KM_PER_HOUR);
	}
	
	
	/**
	 * @return the pace in minutes (with fraction) per km, or per mile for the imperial unit
	 * system, e.g. 5.5 for 5:30 min/km; 0 for a speed of 0
	 */
	public static float getLocalizedPace(Context context, float metersPerSecond)
	{
		float pace = convert(metersPerSecond, METER_PER_SECOND, MINUTES_PER_KM);
		// Minutes per km times km per mile gives minutes per mile; a pace of 0 stays 0.
		return StringUtil.isImperial(context) ? pace * ComputationUtil.KMH_MPH_FACTOR : pace;
	}
	
	
	/**
	 * @return the altitude in m, or in ft for the imperial unit system
	 */
	public static float getLocalizedAltitude(Context context, float meters)
	{
		// In metric, METER to METER returns the value unchanged through convert's first check.
		return convert(meters, METER, StringUtil.isImperial(context) ? FOOT : METER);
	}
	
	
	/**
	 * @return the distance with two decimals and its unit, e.g. "5.24 km" or "3.26 mi"
	 */
	public static String getLocalizedDistanceString(Context context, double meters)
	{
		// String.format uses the default locale, so the decimal separator can be a comma, e.g.
		// "5,24 km".
		return String.format("%.2f %s", getLocalizedDistance(context, meters), StringUtil.getLocalizedBigDistanceUnit(context));
	}
	
	
	/**
	 * @return the altitude rounded to whole units with its unit, e.g. "120 m" or "394 ft"
	 */
	public static String getLocalizedAltitudeString(Context context, double meters)
	{
		return Math.round(getLocalizedAltitude(context, (float) meters)) + " " + StringUtil.getLocalizedSmallDistanceUnit(context);
	}
	
	
	/**
	 * @return the speed with one decimal and its unit, e.g. "12.3 km/h" or "7.6 mph"
	 */
	public static String getLocalizedSpeedString(Context context, double metersPerSecond)
	{
		return String.format("%.1f %s", getLocalizedSpeed(context, (float) metersPerSecond), StringUtil.getLocalizedSpeedUnit(context));
	}
	
	
	/**
	 * @param minutesPerKm pace in minutes (with fraction) per km, as convert(speed, 1, 2) gives it
	 * @return the pace per km, or per mile for the imperial unit system, as "mm:ss" followed by
	 * its unit, e.g. "05:30 min/km"; "--:--" and the unit when there is no pace (0, NaN or
	 * infinite)
	 */
	public static String getLocalizedPaceString(Context context, double minutesPerKm)
	{
		boolean imperial = StringUtil.isImperial(context);
		String unit = context.getString(R.string.minute_short) + "/" + StringUtil.getLocalizedBigDistanceUnit(context);
		
		double pace = imperial ? minutesPerKm * ComputationUtil.KMH_MPH_FACTOR : minutesPerKm;
		// !(pace > 0) also catches NaN, for which every comparison is false, and negative values.
		if (!(pace > 0) || Double.isInfinite(pace))
			return "--:-- " + unit;
		
		// Rounding to whole seconds before splitting avoids "05:60": 5.999 min is 359.94 s, rounds
		// to 360 and shows as "06:00".
		long seconds = Math.round(pace * 60.0);
		return String.format("%02d:%02d %s", seconds / 60, seconds % 60, unit);
	}
	
	
	/**
	 * Formats a body height that is already in the unit shown.
	 * 
	 * @param inCm true for cm (shown whole, e.g. "120 cm"), false for ft (two decimals, e.g.
	 * "3.94 ft")
	 */
	public static String getLocalizedHeightString(Context context, float value, boolean inCm)
	{
		if (inCm)
			return String.format("%.0f %s", value, context.getString(R.string.cm_short));
		return String.format("%.2f %s", value, context.getString(R.string.feet_short));
	}
	
	
	/**
	 * Formats a body weight that is already in the unit shown, whole, e.g. "30 kg" or "67 lb".
	 * 
	 * @param inKg true for kg, false for lb
	 */
	public static String getLocalizedWeightString(Context context, float value, boolean inKg)
	{
		return String.format("%.0f %s", value, context.getString(inKg ? R.string.kg_short : R.string.lb_short));
	}
	
	
	/**
	 * @return the distance in miles
	 */
	public static double meterToMile(double meters)
	{
		return meters / METERS_PER_MILE;
	}
	
	
	private static boolean isSpeed(int unit)
	{
		// Pace counts as a speed so convert can go between the two; the helpers below handle it as
		// the reciprocal.
		return unit == METER_PER_SECOND || unit == MINUTES_PER_KM || unit == KM_PER_HOUR || unit == MILES_PER_HOUR;
	}
	
	
	private static boolean isDistance(int unit)
	{
		return unit == METER || unit == MILE || unit == FOOT;
	}
	
	
	private static double speedToMetersPerSecond(double value, int unit)
	{
		switch (unit)
		{
			case KM_PER_HOUR:
				// 1 m/s is 3.6 km/h, as 3600 s per hour are divided by 1000 m per km.
				return value / 3.6;
			case MILES_PER_HOUR:
				return value * ComputationUtil.KMH_MPH_FACTOR / 3.6;
			case MINUTES_PER_KM:
				// a pace of m minutes per km is 1000 m in 60 m seconds
				return value == 0 ? 0 : 1000.0 / (value * 60.0);
			default:
				// Only METER_PER_SECOND gets here, as isSpeed admits no other codes.
				return value;
		}
	}
	
	
	private static double speedFromMetersPerSecond(double metersPerSecond, int unit)
	{
		switch (unit)
		{
			case KM_PER_HOUR:
				return metersPerSecond * 3.6;
			case MILES_PER_HOUR:
				return metersPerSecond * 3.6 / ComputationUtil.KMH_MPH_FACTOR;
			case MINUTES_PER_KM:
				// A speed of 0 maps to a pace of 0 instead of infinity; e.g. 3.333 m/s gives 1000
				// / 200 = 5.0 min/km.
				return metersPerSecond == 0 ? 0 : 1000.0 / (metersPerSecond * 60.0);
			default:
				return metersPerSecond;
		}
	}
	
	
	private static double distanceToMeters(double value, int unit)
	{
		switch (unit)
		{
			case MILE:
				return value * METERS_PER_MILE;
			case FOOT:
				// METER_FEET_FACTOR is used as feet per meter, so feet divide by it here and
				// meters multiply by it below.
				return value / ComputationUtil.METER_FEET_FACTOR;
			default:
				return value;
		}
	}
	
	
	private static double distanceFromMeters(double meters, int unit)
	{
		switch (unit)
		{
			case MILE:
				return meters / METERS_PER_MILE;
			case FOOT:
				return meters * ComputationUtil.METER_FEET_FACTOR;
			default:
				return meters;
		}
	}
	
}
