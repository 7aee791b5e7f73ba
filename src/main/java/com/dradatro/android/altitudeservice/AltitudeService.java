/*
 * Fetches the ground altitude for a coordinate from an online elevation web service on a
 * background thread, then posts the result to a Handler as the message's what value. If the
 * setting is off, the caller's altitude is posted unchanged. If the request fails or the service
 * returns a negative value, it posts the caller's altitude minus the average of recent deltas.
 * Those deltas live in a three-slot ring buffer shared by all calls and guarded by class-level
 * synchronization.
 */
package com.dradatro.android.altitudeservice;

import android.content.Context;
import android.os.Handler;

import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.util.StringUtil;

import java.io.InputStream;
import java.net.URI;
import java.util.Formatter;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AltitudeService 
{
	private static final String URL = "http://ws.geonames.org/srtm3?lat=%.5f&lng=%.5f";
	
	protected final static int TIMEOUT_CONNECTION = 10000;
	protected final static int TIMEOUT_SOCKET = 15000;
	
	private static HttpParams httpParameters = new BasicHttpParams();
	private static DefaultHttpClient client = new DefaultHttpClient( new ThreadSafeClientConnManager(), httpParameters );
			     		
	/**
	 * MAX_BUFFER is a compile-time constant, so it is already 3 here even though it is declared
	 * below.
	 */
	private static int[] buffer = new int[AltitudeService.MAX_BUFFER];
	private static int pos = 0;
	private static final int MAX_BUFFER = 3;
	
	static
	{
		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout( httpParameters, TIMEOUT_CONNECTION );
		
		// Set the default socket timeout (SO_TIMEOUT) in milliseconds
		// which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout( httpParameters, TIMEOUT_SOCKET );	
	}
	
	public static void requestAltitudeByLocation
		( final Context context, final double latitude, final double longitude,
		  final double defaultAltitude, final Handler handler ) 
	{
		if ( GlobalSettings.getInstance( context ).isUseOnlineAltitudeService() == false )
		{
			handler.sendEmptyMessage( (int)defaultAltitude );
			return;
		}
		
		new Thread()
		{	
			@Override
			public void run()
			{	
				// Locale.US keeps a dot as the decimal separator, so 47.12345 never becomes
				// 47,12345 in the query string.
				Formatter f = new Formatter( new StringBuilder(), Locale.US );
				f.format( URL, latitude, longitude );
				
				int altitude;
								
				try 
				{
					URI uri = new URI( f.toString() );
				    HttpGet method = new HttpGet( uri );
				    	
				    HttpResponse res = client.execute( method );
				     
				    InputStream data = res.getEntity().getContent();				     
				    String response = StringUtil.generateString( data );
				     				     
				    altitude = Integer.parseInt( response );
				     
				    // A negative reading is replaced by the estimate. A valid reading records a
				    // delta only when the caller's altitude is positive; for example, caller 520
				    // and service 500 store 20.
				    if ( altitude < 0 )
				    	altitude = (int)defaultAltitude - getAvgAltitudeDelta();
				    else if ( defaultAltitude > 0 )
				    	addAltitudeDeltaToBuffer( (int)defaultAltitude - altitude );
				}
				catch ( Exception e ) 
				{	 
					altitude = (int)defaultAltitude - getAvgAltitudeDelta();
				}
				
				// The altitude travels as an int in the message's what field, so any fraction of
				// the caller's value is dropped.
				handler.sendEmptyMessage( altitude );				
			}
		}.start();
	}
	
	
	/**
	 * Averages only the non-zero slots, using integer division: slots 20, 0 and 11 give 31/2 = 15.
	 * An empty buffer gives 0.
	 */
	private static synchronized int getAvgAltitudeDelta()
	{
		int sum = 0;
		int count = 0;
		
		for ( int i = 0; i < MAX_BUFFER; ++i )
		{
			if ( buffer[ i ] != 0 )
			{
				sum += buffer[ i ];
				count++;
			}
		}
		
		return count > 0 ? sum / count : 0;
	}
	
	
	private static synchronized void addAltitudeDeltaToBuffer( int delta )
	{
		// Overwrites the oldest slot, then wraps pos from 2 back to 0.
		buffer[ pos ] = delta;
		
		if ( pos == MAX_BUFFER - 1 ) 
			pos = 0;
		else
			pos++;
	}

}
