/*
 * Static helpers shared across the app: hex output of digests, reading and formatting the mobile
 * carrier for a request header, the checksum of Zephyr HxM payloads, dip-to-pixel conversion,
 * opening links in another app, visibility flags and a country's list position. None of them keeps
 * state. retrieveCarrierInfo yields the three-element array that formatCarrierInfo expects, and
 * both return a usable value rather than null when data is missing.
 */
package com.dradatro.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import com.dradatro.android.pro.R;

public class DradatroUtils {

	/**
	 * @param data bytes, e.g. a SHA-1 digest
	 * @return the bytes as lower-case hex, two digits per byte
	 */
	public static String toHexString(byte[] data)
	{
		return ComputationUtil.convertToHex(data);
	}
	
	
	/**
	 * Formats the carrier info of retrieveCarrierInfo for the X-Carrier request header as
	 * "name;MCC;MNC", e.g. "T-Mobile A;232;03". A missing element gives an empty field, so the
	 * default info gives ";;". Never null.
	 * 
	 * @param carrierInfo operator name, mobile country code and mobile network code
	 */
	public static String formatCarrierInfo(String[] carrierInfo)
	{
		StringBuilder sb = new StringBuilder();
		// There are always three fields joined by ';', e.g. { "A;B", "232" } gives "A,B;232;": the
		// missing third element leaves an empty field, but its separator stays.
		for (int i = 0; i < 3; i++)
		{
			if (i > 0)
				sb.append(';');
			// A ';' inside a value becomes ',' so the header keeps exactly three fields; trim runs
			// after the replace.
			if (carrierInfo != null && i < carrierInfo.length && carrierInfo[i] != null)
				sb.append(carrierInfo[i].replace(';', ',').trim());
		}
		return sb.toString();
	}
	
	
	/**
	 * @return { operator name, mobile country code, mobile network code } of the network the
	 * device is registered on, e.g. { "T-Mobile A", "232", "03" }. Never null; an element that
	 * is not known is "".
	 */
	public static String[] retrieveCarrierInfo(Context context)
	{
		// The defaults fill every slot, so a failure below still returns three strings.
		String[] carrierInfo = new String[] { "", "", "" };
		try
		{
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null)
			{
				String name = tm.getNetworkOperatorName();
				if (name != null)
					carrierInfo[0] = name;
				// MCC (3 digits) followed by MNC (2 or 3 digits)
				String operator = tm.getNetworkOperator();
				// More than three characters are needed for a non-empty MNC, e.g. "23203" splits
				// into "232" and "03", while "" or "232" leaves both codes empty.
				if (operator != null && operator.length() > 3)
				{
					carrierInfo[1] = operator.substring(0, 3);
					carrierInfo[2] = operator.substring(3);
				}
			}
		}
		catch (Exception e)
		{
			// Any exception is only logged; values already set before it stay in the array.
			Log.e("dradatro", "Can't retrieve carrier info: " + e.toString());
		}
		return carrierInfo;
	}
	
	
	/**
	 * CRC of a Zephyr HxM payload: 8 bits, polynomial 0x8C (reflected), initial value 0.
	 * 
	 * @return the CRC, 0 to 255
	 */
	public static int calcCRC(byte[] payload)
	{
		int crc = 0;
		for (int i = 0; i < payload.length; i++)
		{
			// Java bytes are signed, so & 0xff turns (byte) 0xFF into 255 instead of -1, which
			// keeps crc within 0 to 255.
			crc ^= payload[i] & 0xff;
			for (int bit = 0; bit < 8; bit++)
			{
				// Each step shifts one bit out to the right and xors in 0x8C when that bit was 1,
				// e.g. the payload { 0x01 } ends at 0x5E (94); an empty payload returns 0.
				if ((crc & 1) != 0)
					crc = (crc >>> 1) ^ 0x8C;
				else
					crc >>>= 1;
			}
		}
		return crc;
	}
	
	
	/**
	 * @return dip in pixels of the device's screen, rounded, e.g. 30 dip at density 1.5 give 45
	 */
	public static int convertDipToPixels(Context context, float dip)
	{
		return Math.round(dip * context.getResources().getDisplayMetrics().density);
	}
	
	
	/**
	 * Opens the URL, e.g. a market:// link, in whatever app handles it. Without such an app
	 * nothing happens.
	 */
	public static void openUrlNoError(Context context, String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Starting an activity from a service or application context requires
		// FLAG_ACTIVITY_NEW_TASK; Android throws without it.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try
		{
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			Log.e("dradatro", "No app to open " + url);
		}
	}
	
	
	/**
	 * @return View.VISIBLE if visible, View.GONE otherwise
	 */
	public static int getVisibility(boolean visible)
	{
		return visible ? View.VISIBLE : View.GONE;
	}
	
	
	/**
	 * @param countryCode ISO country code, e.g. "AT"
	 * @return the position of the code in R.array.countries_short, which is also the position of
	 * the country in R.array.countries_long; 0 if the code is null or not in the list
	 */
	public static int getCountryPosFromCountryCode(String countryCode, Context context)
	{
		if (countryCode != null)
		{
			String[] countryCodes = context.getResources().getStringArray(R.array.countries_short);
			for (int i = 0; i < countryCodes.length; i++)
			{
				// Matching ignores case, so "at" finds "AT"; the first match wins.
				if (countryCode.equalsIgnoreCase(countryCodes[i]))
					return i;
			}
		}
		// 0 is also the first list position, so an unknown code selects the first country.
		return 0;
	}
	
}
