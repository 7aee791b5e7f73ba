/*
 * Builds share texts for a session: a feed line filled in from a template, a shortened link to the
 * session and an icon address for its sport type.
 */
package com.dradatro.util;

import android.content.Context;

import com.dradatro.android.data.SportType;
import com.dradatro.android.database.Session;
import com.dradatro.android.pro.R;
import com.dradatro.net.ws.TinyUrl;

import java.io.IOException;

import org.apache.http.HttpException;

public class FeedBuilder
{
	private static final String DELIMITER = "%";
	
	private static final String RUN_SESSION_BASE_URL = "http://sportsapp.example/sport_sessions/";
	
	public static String getFeedString(String templateString, Session session, Context context)
	{
		String result = "";
		// each "%" in the template is replaced by sport type, distance and duration in turn
		if(session == null)
			return result;
		result = templateString;
		
		result = result.replaceFirst(DELIMITER, SportType.toFeedString(context, session.getSportType()));		
		result = result.replaceFirst(DELIMITER, UnitConverter.getLocalizedDistanceString(context, session.getDistance()));
		
		// getRunTime is taken as milliseconds; 3725000 gives 3725 s, which splits into 1 hour, 2
		// minutes and 5 seconds.
		int mili = session.getRunTime();
		int seconds = (mili / 1000) % 60 ;
		int minutes = ((mili / 1000) % 3600) / 60;
		int hours = (mili / 1000) / 3600;
		
		String time = "";
		// Hours and minutes are left out when zero, but seconds are always added. So 90000 ms
		// yields text that starts with a space, then 1 minute, then 30 seconds.
		if(hours > 0){
			if(hours == 1)
				time += hours + " " + context.getResources().getText(R.string.hour_short).toString();
			else
				time += hours + " " + context.getResources().getText(R.string.hour_short).toString();
		}
		if(minutes > 0){
			if(minutes == 1)
				time += " " + minutes  + " " + context.getResources().getText(R.string.minute_short).toString();
			else
				time += " " + minutes  + " " + context.getResources().getText(R.string.minute_short).toString();
		}
		if(seconds == 1)
			time += " " + seconds + " " + context.getResources().getText(R.string.second_short).toString();
		else
			time += " " + seconds + " " + context.getResources().getText(R.string.second_short).toString();
		
		
		result = result.replaceFirst(DELIMITER, time);
		return result;
	}
	
	public static String getLinkString(Session session) throws HttpException, IOException{
		// Blocks on the shortening service's network call and passes its exceptions on to the
		// caller.
		return TinyUrl.getTinyUrl(RUN_SESSION_BASE_URL + session.getServerSessionId());
	}

	public static String getPictureString(Session session){
		
		// The icon is chosen by the session's sport type value within a fixed path.
		return "http://assets.sportsapp.example/images/icons/sport_types/fb/" + session.getSportType() + ".png";
	}
	
}
