/*
 * Lets the user pick an app to mail a recorded session. The texts come from resources and
 * FeedBuilder on the calling thread. A worker thread then adds the session link over the network,
 * builds the ACTION_SEND intent and hands it to the UI thread to show the chooser.
 */
package com.dradatro.util;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.dradatro.android.database.Session;
import com.dradatro.android.pro.R;

public class MailUtil {

	/**
	 * Lets the user send the session by e-mail: an ACTION_SEND chooser with R.string.mail_subject
	 * as subject and R.string.mail_body as text, followed by the link to the session on the web
	 * site. As in the feed texts, each "%" in mail_body is replaced in turn by sport type,
	 * distance and duration. The session must be online (have a server id).
	 * 
	 * The link is shortened over the network, so the mail is prepared on a background thread and
	 * the chooser opens on the UI thread. If the link can't be had, the mail goes without it.
	 */
	public static void shareSessionByMail(final Activity activity, final Session session)
	{
		// Both texts are built before the worker starts; the worker only reads these final copies.
		final String subject = activity.getString(R.string.mail_subject);
		final String text = FeedBuilder.getFeedString(activity.getString(R.string.mail_body), session, activity);
		
		new Thread()
		{
			@Override
			public void run()
			{
				String body = text;
				try
				{
					// The blank line and link are appended only when getLinkString succeeds; on
					// any exception the body stays without them.
					body += "\n\n" + FeedBuilder.getLinkString(session);
				}
				catch (Exception e)
				{
					Log.e("dradatro", "Can't get link of session for mail: " + e.toString());
				}
				
				final Intent intent = new Intent(Intent.ACTION_SEND);
				// The rfc822 type narrows the chooser to apps that send e-mail.
				intent.setType("message/rfc822");
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				intent.putExtra(Intent.EXTRA_TEXT, body);
				
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						// The subject doubles as the chooser's title.
						activity.startActivity(Intent.createChooser(intent, subject));
					}
				});
			}
		}.start();
	}
	
}
