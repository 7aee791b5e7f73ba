/*
 * Text helpers: Base64 in both directions, reading a whole stream into a trimmed UTF-8 string,
 * fixed-pattern date strings, and the unit labels of the user's unit system. The labels, and
 * UnitConverter, decide through isImperial, which reads GlobalSettings on every call, so a changed
 * setting takes effect at once.
 */
package com.dradatro.util;

import android.content.Context;
import android.util.Base64;

import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.android.pro.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class StringUtil {

	/**
	 * @return the bytes in Base64 (standard alphabet, padded, no line breaks)
	 */
	public static String base64Encode(byte[] data)
	{
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
	
	
	/**
	 * The reverse of base64Encode. Line breaks in the input are skipped.
	 * 
	 * @throws IllegalArgumentException if the input is not Base64
	 */
	public static byte[] base64Decode(byte[] data)
	{
		// DEFAULT accepts padded input with or without line breaks, so base64Encode output decodes
		// back to the same bytes.
		return Base64.decode(data, Base64.DEFAULT);
	}
	
	
	/**
	 * Reads the stream to its end as UTF-8 and closes it.
	 * 
	 * @return the text without leading and trailing white space, e.g. "312" for "312\n"
	 */
	public static String generateString(InputStream stream) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try
		{
			byte[] buffer = new byte[1024];
			int count;
			// read returns -1 only at the end; each round only count bytes of the buffer are
			// valid, and the whole content builds up in memory.
			while ((count = stream.read(buffer)) != -1)
			{
				bos.write(buffer, 0, count);
			}
		}
		finally
		{
			stream.close();
		}
		// Decoding once over all bytes keeps a multi-byte UTF-8 character intact even when it was
		// split across two 1024-byte reads.
		return new String(bos.toByteArray(), "UTF-8").trim();
	}
	
	
	/**
	 * @return the speed unit of the user's unit system: km/h or mph
	 */
	public static String getLocalizedSpeedUnit(Context context)
	{
		return context.getString(isImperial(context) ? R.string.mph : R.string.kph);
	}
	
	
	/**
	 * @return the unit of short distances and altitudes in the user's unit system: m or ft
	 */
	public static String getLocalizedSmallDistanceUnit(Context context)
	{
		return context.getString(isImperial(context) ? R.string.feet_short : R.string.meter_short);
	}
	
	
	/**
	 * @return the unit of long distances in the user's unit system: km or mi
	 */
	public static String getLocalizedBigDistanceUnit(Context context)
	{
		return context.getString(isImperial(context) ? R.string.miles_short : R.string.km);
	}
	
	
	/**
	 * @return date and time in the calendar's time zone, e.g. "24.12.2011 18:30"
	 */
	public static String calendarToDateTimeString(Calendar calendar)
	{
		// A new formatter per call means no SimpleDateFormat, which is not thread-safe, is shared
		// between callers.
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		// Without this the device's zone would apply, e.g. 23:30 UTC would print as the next day
		// in a zone ahead of UTC.
		sdf.setTimeZone(calendar.getTimeZone());
		return sdf.format(calendar.getTime());
	}
	
	
	/**
	 * @return the date in the calendar's time zone, e.g. "24.12.2011"
	 */
	public static String calendarToDateString(Calendar calendar)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		sdf.setTimeZone(calendar.getTimeZone());
		return sdf.format(calendar.getTime());
	}
	
	
	/**
	 * @param time ms after Jan. 1, 1970 midnight
	 * @return the date in the device's time zone, e.g. "24.12.2011"
	 */
	public static String toDateString(long time)
	{
		return ComputationUtil.formatDate(new Date(time));
	}
	
	
	/**
	 * Only UNIT_SYSTEM_ENGLISH counts as imperial; any other value gives metric. It is
	 * package-private so UnitConverter shares the same decision.
	 */
	static boolean isImperial(Context context)
	{
		return GlobalSettings.getInstance(context).getUnitSystem() == GlobalSettings.UNIT_SYSTEM_ENGLISH;
	}
	
}
