/*
 * Stateless helpers for a sports tracker: speed, pace and calorie math, calendar week and month
 * ranges, salted SHA-1 digests, great-circle geometry on GpsCoordinate values, date and time
 * formatting, and heart-rate averages. Every Calendar and formatter is created per call in the
 * default locale and time zone, so nothing is shared between calls.
 */
package com.dradatro.util;

import com.dradatro.android.data.GpsCoordinate;
import com.dradatro.android.data.SportType;
import com.dradatro.android.heartrate.data.HeartRateData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ComputationUtil {

	public final static int DEFAULT_SPORTSMAN_WEIGHT = 75; // user's weight in kg 
	
	public final static float KG_POUND_FACTOR = 2.2046f;
	public final static float KMH_MPH_FACTOR = 1.609344f;
	public final static float METER_FEET_FACTOR = 3.28084f;
	
	public final static int GENDER_MALE = 1;
	public final static int GENDER_FEMALE = 2;
	
	public final static String GENDER_MALE_STRING = "M";
	public final static String GENDER_FEMALE_STRING = "F";
	
	/**
	 * Earth radius in kilometres; the distance helpers convert to and from metres around it.
	 */
	public static final int EARTH_RADIUS = 6371;
	
	
	/**
	 * @param metricDistance distance in meters
	 * @param metricTime time in milliseconds
	 * @return speed in km/h
	 */
	public static float computeSpeedInKmh(long metricDistance, long metricTime)
	{
		float speed = 0.0f;
		if(metricTime > 0)
		{
			// Time is rounded to whole seconds before dividing, and the result is capped at
			// 999.99. For example, 1000 m in 200400 ms becomes 3600 / 200 = 18 km/h.
			speed = (float) Math.min(((metricDistance * 3.6f) / Math.round(metricTime / 1000.0f)), 999.99);	
		}
		return speed;
	}
	
	
	public static int computeDurationPerKm(long metricDistance, long metricTime)
	{
		int durationPerKm = 0;
		if(metricDistance > 0)
		{
			// Returns milliseconds per kilometre. Time is rounded to whole seconds, and the long
			// division by metres drops its fraction before the final ×1000. For example, 1500 m in
			// 450000 ms gives 450000 / 1500 = 300, then ×1000 = 300000 ms, which is 5 min per km.
			durationPerKm = (int) (((Math.round(metricTime / 1000.0f) * 1000) / metricDistance) * 1000);
		}
		return durationPerKm;
	}
	
	
	public static int computeDaysOfMonth(int month, int year)
	{
		Calendar calendar = Calendar.getInstance();
		// from the 1st, so today's 29th to 31st does not roll a shorter month into the next
		calendar.set(Calendar.DATE, 1);
		calendar.set(Calendar.YEAR, year);
		// month is 1-based and Calendar months are 0-based, so 2 in a leap year gives 29 days.
		calendar.set(Calendar.MONTH, month - 1);
		return (calendar.getActualMaximum(Calendar.DATE));
		
	}
	
	
	/**
	 * DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Adding 5 mod 7 maps Monday 2 to 0,
	 * Saturday 7 to 5 and Sunday 1 to 6.
	 */
	public static int computeDayOfWeek(Date date)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// 0 = Monday, 6 = Sunday
		return (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
	}
	
	
	public static Date computeStartDateOfWeek(Date date, int weekStart)
	{
		Calendar calendar = Calendar.getInstance();
		// weeks run Monday to Sunday, whatever the locale's first day of the week
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		// Because the week starts on Monday, a Sunday date resolves back six days to its Monday.
		// setDayBegin then moves it to 00:00:00 and leaves the milliseconds of date as they were.
		calendar.setTime(date);
		calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		return setDayBegin(calendar).getTime();
	}
	
	
	public static Date computeEndDateOfWeek(Date date, int weekStart)
	{
		Calendar calendar = Calendar.getInstance();
		// the Sunday six days after the week's Monday, whatever the locale's first day of the week
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		calendar.setTime(date);
		calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		calendar.add(Calendar.DATE, 6);
		// Ends at 23:59:59 on that Sunday, with the millisecond field left uncleared.
		return setDayEnd(calendar).getTime();
	}
	
	
	/**
	 * Changes the given Calendar and returns the same object; MILLISECOND is not touched.
	 */
	public static Calendar setDayBegin(Calendar calendar)
	{
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		return calendar;
	}
	
	
	public static Calendar setDayEnd(Calendar calendar)
	{
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		return calendar;
	}
	
	
	public static Date subtractDays(Date date, int nDays)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DATE, -nDays);
		return calendar.getTime();
	}
	
	
	public static Date subtractMonths(Date date, int nMonths)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.MONTH, -nMonths);
		return calendar.getTime();
	}
	
	
	/**
	 * Resolves a day inside the requested week using the default locale's week numbering. It
	 * returns {Monday start, Sunday end} as two Dates around that day.
	 */
	public static Object[] computeWeekStartEndDateByWeekNumber(int weekOfYear, int year)
	{
		// week numbers of 2010 are shifted by one
		Calendar calendar = Calendar.getInstance();
		
		if (year == 2010)
			weekOfYear++;
		
		
		
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.WEEK_OF_YEAR, weekOfYear);
		Date startOfWeek = computeStartDateOfWeek(calendar.getTime(), 2);
		Date endOfWeek = computeEndDateOfWeek(calendar.getTime(), 2);
		return new Object[] {startOfWeek, endOfWeek};
	}
	
	
	public static String computeCryptedPassword(String plainPassword, String salt)
		throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		// The digest input is --salt--password--, with a null salt treated as empty; salt s and
		// password p give --s--p--.
		String toEncode = "--" + (salt == null ? "" : salt) + "--" + plainPassword + "--";
		return computeSHA1HexDigest(toEncode);
	}
	
	
	public static String generateSalt(String login)
		throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		// The salt comes from the clock's text and the login, so calls for one login within the
		// same second give the same salt.
		String key = new Date().toString();
		String toEncode = "--" + key + "--" + login + "--";
		return computeSHA1HexDigest(toEncode);
	}
	
	
	public static String computeSHA1HexDigest(String text)
			throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		MessageDigest md = MessageDigest.getInstance("SHA-1");
        // The text is hashed as UTF-8 bytes, and the 20-byte digest becomes 40 lowercase hex
        // characters.
        byte[] bytes = text.getBytes("UTF-8");
        md.update(bytes, 0, bytes.length);
        byte[] sha1hash = md.digest();
        return convertToHex(sha1hash);
	}

	
	public static String convertToHex(byte[] data)
	{
	  StringBuffer buf = new StringBuffer();
	  for (int i = 0; i < data.length; i++)
	  { 
	    // Each byte emits its high nibble and then its low nibble, because the do-while runs
	    // exactly twice. Masking after >>> keeps a sign-extended negative byte correct, so (byte)
	    // 0xAB gives a then b.
	    int halfbyte = (data[i] >>> 4) & 0x0F;
	    int two_halfs = 0;
	    
	    do
	    { 
	      if ((0 <= halfbyte) && (halfbyte <= 9)) 
	        buf.append((char) ('0' + halfbyte));
	      else 
	        buf.append((char) ('a' + (halfbyte - 10)));
	      
	      halfbyte = data[i] & 0x0F;
	    }
	    while(two_halfs++ < 1);
	  } 
	  
	  return buf.toString();
	}
	
	
	public static void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[4096];
		int length = 0;
		
		// Copies until read returns -1; neither stream is flushed or closed here.
		while ((length = in.read(buffer)) > 0)
		{
			out.write(buffer, 0, length);
		}
	}
	
	
	public static Object getKeyFromValue(HashMap<Object, Object> hm, Object value){
		
	  // Scans linearly and returns the first key, in the map's iteration order, whose value equals
	  // value, or null if none does. A null stored value throws NullPointerException.
	  for(Object o:hm.keySet()){
	   if(hm.get(o).equals(value)) {
	     return o;
	   }
	  }
	  return null;
	 }

	
	/**
	 * Calories are factor × minutes × kg, rounded, with the speed converted from km/h to mph for
	 * the factor. A weight of 0 uses 75 kg in the last term, while the factor still receives 0.
	 * For example, 1800000 ms gives 30 minutes.
	 */
	public static int computeCalories(float speed, long runTime, float weight, int sportType, boolean genderIsMale)
	{
		// mph
		float speedMph = convertKmh2Mph(speed);
		// metricTime / 1000 / 60 --> minutes
		double calories = SportType.calculateSportTypeCaloriesFactor(sportType, speedMph, weight, genderIsMale) * (runTime / 60000.0) * ((weight == 0.0f) ? ComputationUtil.DEFAULT_SPORTSMAN_WEIGHT : weight);
		return (int) Math.round(calories);
	}
	
	
	public static float convertKmh2Mph(float speed_kmh)
	{
		return speed_kmh / KMH_MPH_FACTOR;
	}
	
	
	public static String getGenderString(int genderInt)
	{
		return (genderInt == GENDER_MALE) ? (GENDER_MALE_STRING) : (GENDER_FEMALE_STRING);
	}
	
	
	public static int getGenderFromString(String genderString)
	{
		// Any string other than exactly M, including null, gives GENDER_FEMALE.
		return (GENDER_MALE_STRING.equals(genderString)) ? (GENDER_MALE) : (GENDER_FEMALE);
	}
	
	
	/**
	 * Haversine distance in metres on a sphere of EARTH_RADIUS km; one degree of latitude apart
	 * gives about 111195 m.
	 */
	public static double computeDistance(GpsCoordinate gps1, GpsCoordinate gps2)
	{
		double latDistance = Math.toRadians(gps2.getLatitude() - gps1.getLatitude());
	    double lonDistance = Math.toRadians(gps2.getLongitude() - gps1.getLongitude());
	    double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
	            + Math.cos(Math.toRadians(gps1.getLatitude())) * Math.cos(Math.toRadians(gps2.getLatitude()))
	            * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
	    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	    double distance = EARTH_RADIUS * c;
	    return distance * 1000;
	}
	
	
	/**
	 * Great-circle midpoint, built from the sum of the two points' unit vectors; lat3 and lon3
	 * stay in radians until they are converted back to degrees.
	 */
	public static GpsCoordinate computeMidpoint(GpsCoordinate gps1, GpsCoordinate gps2)
	{
		double lat1 = Math.toRadians(gps1.getLatitude());
	    double lat2 = Math.toRadians(gps2.getLatitude());
	    double lon1 = Math.toRadians(gps1.getLongitude());
	    double dLon = Math.toRadians(gps2.getLongitude() - gps1.getLongitude());

	    double bX = Math.cos(lat2) * Math.cos(dLon);
	    double bY = Math.cos(lat2) * Math.sin(dLon);
	    double lat3 = Math.atan2((Math.sin(lat1) + Math.sin(lat2)), Math.sqrt((Math.cos(lat1) + bX) * (Math.cos(lat1) + bX) + (bY * bY)));
	    double lon3 = lon1 + Math.atan2(bY, Math.cos(lat1) + bX);

	    return new GpsCoordinate((float) Math.toDegrees(lon3), (float) Math.toDegrees(lat3), 0.0f);
	    
	}
	
	
	/**
	 * Destination point after distance metres at a bearing in degrees clockwise from north, along
	 * a great circle. distance / 1000 / EARTH_RADIUS is the angle in radians, so 6371 m gives
	 * 0.001.
	 */
	public static GpsCoordinate computePoint(GpsCoordinate center, int bearing, int distance)
	{
		double bearingRadians = Math.toRadians(bearing);
		double angularDistance = distance / 1000.0 / EARTH_RADIUS;
		double lat1 = Math.toRadians(center.getLatitude());
		double lon1 = Math.toRadians(center.getLongitude());
		double a = Math.sin(lat1) * Math.cos(angularDistance);
		double b = Math.cos(lat1) * Math.sin(angularDistance) * Math.cos(bearingRadians);
		double lat = Math.asin(a + b);
		double lon = lon1 + Math.atan2(Math.sin(bearingRadians) * Math.sin(angularDistance) * Math.cos(lat1), Math.cos(angularDistance) - Math.sin(lat1) * Math.sin(lat));
		return new GpsCoordinate((float) Math.toDegrees(lon), (float) Math.toDegrees(lat), 0.0f);
	}
	
	
	/**
	 * Initial bearing from gps1 to gps2 in degrees, from -180 to 180, where 0 is north and 90 is
	 * east.
	 */
	public static double computeBearing(GpsCoordinate gps1, GpsCoordinate gps2)
	{
		double lat1 = Math.toRadians(gps1.getLatitude());
	    double lat2 = Math.toRadians(gps2.getLatitude());
	    double dLon = Math.toRadians(gps2.getLongitude() - gps1.getLongitude());

	    double y = Math.sin(dLon) * Math.cos(lat2);
	    double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);

	    return Math.toDegrees(Math.atan2(y, x));
	}

	
	/**
	 * Plain arithmetic mean of the corner coordinates, not a great-circle midpoint.
	 */
	public static GpsCoordinate computeCenterPoint(GpsCoordinate topLeft, GpsCoordinate bottomRight)
	{
		float latitude = (topLeft.getLatitude() + bottomRight.getLatitude()) / 2.0f;
		float longitude = (topLeft.getLongitude() + bottomRight.getLongitude()) / 2.0f;
		
		return new GpsCoordinate(latitude, longitude, 0.0f);
	}
	
	
	/**
	 * Width is the bottom edge and height the left edge, both in metres truncated toward zero.
	 */
	public static int[] computeBoundaryDimensions(GpsCoordinate topLeft, GpsCoordinate bottomLeft, GpsCoordinate bottomRight)
	{
		int width = (int) computeDistance(bottomLeft, bottomRight);
		int height = (int) computeDistance(topLeft, bottomLeft);
		return new int[] {width, height};
	}
	
	
	public static String formatDate(Date date)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		return sdf.format(date);
	}
	
	
	public static String formatDateTime(Date date)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
		return sdf.format(date);
	}
	
	
	public static String formatTime(long timeInSeconds, String formatString)
	{
		// 3725 s splits into 1, 2 and 5, which formatString receives as hours, minutes and seconds
		// in that order; hours do not wrap at 24.
		int hours = (int) (timeInSeconds / 3600);
		int minutes = (int) ((timeInSeconds % 3600) / 60);
		int seconds = (int) (timeInSeconds % 60);
		return String.format(formatString, hours, minutes, seconds);
	}
	
	
	public static String buildUsername(String firstName, String lastName)
	{
		// A null first or last name appears as the text null.
		StringBuilder sbUsername = new StringBuilder(String.valueOf(firstName));
		sbUsername.append(" ").append(lastName);
		return sbUsername.toString();
	}
	
	
	/**
	 * Returns {average, max}, or {0, 0} for a null or empty trace. Each sample's rate is weighted
	 * by the gap to the next sample, with gaps under 10 s raised to 10 s. Zero rates are left out
	 * of the average but not the max, and the last sample counts only toward the max. For example,
	 * 120 at 0 ms and 140 at 30000 ms give average 120 and max 140.
	 */
	public static int[] computeAvgAndMaxHeartRate(List<HeartRateData> hrTrace, int sessionDuration)
	{
		int[] avgAndMaxHeartRate = new int[2];
		if(hrTrace != null && !hrTrace.isEmpty())
		{
			HeartRateData prevHrData = hrTrace.get(0);
			long sumOfHr = 0;
			long durationActive = 0;
			int maxHeartRate = prevHrData.getHeartRate();
			final int minDuration = 10 * 1000;
			
			for(int i = 1; i < hrTrace.size(); i++)
			{
				HeartRateData currentHrData = hrTrace.get(i);
				int currentHrRate = prevHrData.getHeartRate();
				if(currentHrRate > 0)
				{
					long timeDifference = currentHrData.getTimestamp() - prevHrData.getTimestamp();
					timeDifference = Math.max(timeDifference, minDuration);
					// int × long is computed in long, so the weighted sum does not wrap at int
					// range.
					sumOfHr += currentHrRate * timeDifference;
					durationActive += timeDifference;
				}
				maxHeartRate = (currentHrData.getHeartRate() > maxHeartRate) ? currentHrData.getHeartRate() : maxHeartRate;
				prevHrData = currentHrData;
			}
			
			int avgHeartRate = durationActive > 0 ? (int) (sumOfHr / durationActive) : 0;
			avgAndMaxHeartRate[0] = avgHeartRate;
			avgAndMaxHeartRate[1] = maxHeartRate;
		}
		return avgAndMaxHeartRate;
	}
}
