/*
 * Runs the OAuth sign-in for Twitter and posts status updates with the resulting tokens.
 * getPermissionURL fetches a request token and returns the authorize URL. retrieveAccessToken then
 * reads the verifier from the calling activity's intent data, exchanges it for an access token,
 * and stores the token in the fields and through SessionStore. Both steps share the one lazily
 * created consumer and provider, so the same instance must serve both. postStatus signs a form
 * POST with the stored tokens on a new thread and reports through IRequestListener.
 */
package com.dradatro.android.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dradatro.android.logic.GlobalSettings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;

public class Twitter
{
	/**
	 * Consumer key
	 */
	private final static String CONSUMERKEY = "YOUR_CONSUMER_KEY";
	/**
	 * Consumer secret
	 */
	private final static String CONSUMERSECRET = "YOUR_CONSUMER_SECRET";
	/**
	 * URL for updating the staus
	 */
	private final static String TWITTER_STATUS_UPDATE_URL = "http://api.twitter.com/1/statuses/update.xml";

	private final static String CALLBACK_URL_LITE = "rtc:///oauth_successfull";

	private final static String CALLBACK_URL_PRO = "rptc:///oauth_successfull";
	
	private final static String CALLBACK_URL_TMOBILE_PRO = "rptmtc:///oauth_successfull";

	/**
	 * Commons-HTTP Consumer object
	 */
	private CommonsHttpOAuthConsumer m_consumer;
	/**
	 * Signpost DefaultOAuth Provider object
	 */
	private DefaultOAuthProvider m_provider;
	/**
	 * Flag if token was already retrieved
	 */
	private boolean mTokenAlreadyRetrieved = false;
	/**
	 * Current access token
	 */
	private String mAccessToken = null;
	/**
	 * Current token secretKey
	 */
	private String mTokenSecret = null;

	public String getPermissionURL()
	{
		String url = null;
		try 
		{
			// The lite callback is the default; isTMobileVersion is tested before isProVersion, so
			// it wins when both flags hold.
			String callbackUrl = CALLBACK_URL_LITE;
			if (GlobalSettings.isTMobileVersion()) {
				callbackUrl = CALLBACK_URL_TMOBILE_PRO;
			}
			else if (GlobalSettings.isProVersion()) {
				callbackUrl = CALLBACK_URL_PRO;
			}
			// The provider keeps the request token on the consumer and returns the URL the user
			// must open; any OAuth failure below yields an empty string rather than null.
			url = getProvider().retrieveRequestToken(getConsumer(), callbackUrl);
		}
		catch (OAuthMessageSignerException e)
		{
			url = ""; 
		}
		catch (OAuthNotAuthorizedException e)
		{
			url = ""; 
		}
		catch (OAuthExpectationFailedException e)
		{
			url = ""; 
		}
		catch (OAuthCommunicationException e)
		{
			url = ""; 
		}
		return url;
	}

	public void retrieveAccessToken(Activity activity)
	{
		// Once a token has been exchanged, further calls do nothing until clear resets the flag.
		if(!mTokenAlreadyRetrieved)
		{
			//retrieve returned oAuth token & verifier
			Intent intent = activity.getIntent();
			Uri uri = intent.getData();

			//if uri is not null, oauth was successful
			if(uri != null)
			{
				//get oauth verifier
				String verifier = uri.getQueryParameter("oauth_verifier");
				//retrieve access token
				try 
				{
					// The exchange relies on the request token held by the same consumer from
					// getPermissionURL. On any OAuth exception nothing is saved and the flag stays
					// false, so a later call can try again.
					getProvider().retrieveAccessToken(getConsumer(), verifier);
					mAccessToken = getConsumer().getToken();
					mTokenSecret = getConsumer().getTokenSecret();
					
					// The fields are set before saving because SessionStore reads them through the
					// getters.
					SessionStore.save(this, activity);
					mTokenAlreadyRetrieved = true;
				} 
				catch (OAuthMessageSignerException e) {}
				catch (OAuthNotAuthorizedException e) {}
				catch (OAuthExpectationFailedException e) {}
				catch (OAuthCommunicationException e) {}
			}
		}
	}
	
	/**
	 * Returns false at once without a valid session. True only means the worker thread was
	 * started; the listener is then called on that thread, not the caller's.
	 */
	public boolean postStatus(final String status, final IRequestListener listener)
	{
		//check for valid session
		if (!isSessionValid())
			return false;
		
		new Thread(){
			@Override
			public void run()
			{
				//create POST request for posting status
				HttpPost post = new HttpPost(TWITTER_STATUS_UPDATE_URL);
				//create & add post parameters
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("status", status));
				try {
					// If encoding fails, the entity stays unset and the POST goes out without a
					// body.
					post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
				} catch (UnsupportedEncodingException e)
				{
					//don't care of exception
				}
				// Turns off the Expect: 100-continue handshake, so the body is sent together with
				// the headers.
				post.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);	

				//sign the request
				try
				{
					//set access token & token secret of consumer
					getConsumer().setTokenWithSecret(mAccessToken, mTokenSecret);
					// Signing comes after setEntity because the form-encoded status is part of
					// what the OAuth signature covers. The consumer is shared, so its token is set
					// again on every post.
					getConsumer().sign(post);
				} catch (OAuthMessageSignerException e)
				{
					listener.onError(e.toString());
					return;
				} catch (OAuthExpectationFailedException e)
				{
					listener.onError(e.toString());
					return;
				} catch (OAuthCommunicationException e)
				{
					listener.onError(e.toString());
					return;
				}

				//execute the request
				HttpClient client = new DefaultHttpClient();
				try
				{
					//get request response 
					HttpResponse response = client.execute(post);
					//obtain response status code
					int statusCode = response.getStatusLine().getStatusCode();
					//obtain response reason
					String statusReason = response.getStatusLine().getReasonPhrase();
					// Drains the body so the connection is released; the status code and reason
					// were captured above.
					response.getEntity().consumeContent();

					//if responseCode was !=200 -> failed posting
					if (statusCode != HttpStatus.SC_OK)
						listener.onError("statusCode/reason: " + statusCode + " / " +  statusReason + " could not post '"+status+"'");
					else
						listener.onComplete();
				}
				catch (ClientProtocolException e)
				{
					listener.onError(e.toString());
				}
				catch (IOException e)
				{
					listener.onError(e.toString());
				}
			}
		}.start();
		return true;
	}


	private DefaultOAuthProvider getProvider()
	{
		if(m_provider == null)
		{
			m_provider = new DefaultOAuthProvider("http://twitter.com/oauth/request_token",
					"http://twitter.com/oauth/access_token","http://twitter.com/oauth/authorize");
		}
		return m_provider;
	}

	private CommonsHttpOAuthConsumer getConsumer()
	{
		if(m_consumer == null)
			m_consumer = new CommonsHttpOAuthConsumer(CONSUMERKEY, CONSUMERSECRET);
		return m_consumer;
	}

	public String getAccessToken()
	{
		return mAccessToken;
	}

	public void setAccessToken(String accessToken)
	{
		mAccessToken = accessToken;
	}

	public String getTokenSecret()
	{
		return mTokenSecret;
	}

	public void setTokenSecret(String tokenSecret)
	{
		mTokenSecret = tokenSecret;
	}

	public boolean isSessionValid()
	{
		// The session is valid only when both token strings are non-null and non-empty.
		if (mAccessToken != null && mTokenSecret != null)
			return (mAccessToken.compareTo("") != 0 && mTokenSecret.compareTo("") != 0);
		else
			return false;
	}

	public void clear(Context context)
	{
		mAccessToken = null;
		mTokenSecret = null;
		mTokenAlreadyRetrieved = false;
		SessionStore.clear(context);
	}
}
