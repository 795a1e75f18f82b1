/*
 * Runs one HTTP GET or POST on its own thread through the DefaultHttpClient in httpClient, and
 * gathers OAuth results from redirect query strings. The caller sets method, urlStr, httpClient,
 * doRedirect and any post data, then starts the thread. run goes to doRunWithHttpClient, which
 * clears the results, installs a redirect handler and calls doGet or doPost. Each followed
 * Location is saved in redirectLoc and parsed by ParseLoc into tokenStr, stateStr, errorStr and
 * requirePinStr, and the chain stops once a token or error appears. doRun with CheckCode is a
 * separate HttpURLConnection path that run does not call.
 */
package com.landavex.SonarMarkets.Models;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolException;
import org.apache.http.StatusLine;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class LOAuthThread extends Thread
{
	/**
	 * Cleared when a run starts and set true after the request path returns, even on failure, but
	 * left false when httpClient is null.
	 */
	public boolean done;
	public String errorStr;

	public String method, urlStr, atUrlStr;
	public String tokenStr, requirePinStr;
	public String stateStr;
	/**
	 * Supplied by the caller and kept across runs, so the cookie store of a reused client carries
	 * over from one request to the next.
	 */
	DefaultHttpClient httpClient = null;
	
	public boolean doRedirect= true;
	public String redirectLoc;

	public String responseStr;
	List<NameValuePair> postNameValuePairs = null;

	public String postStr = null;
	
	@Override
	final public void run()
	{	
		doRunWithHttpClient();
	}
	
	/**
	 * Resets the four OAuth result fields before each run so values from an earlier run on the
	 * same object cannot leak in, since ParseLoc only overwrites fields whose keys it sees.
	 */
	public void doRunWithHttpClient()
	{
		done = false;
		if (httpClient == null)
		{
			Log.i(".", " - oauth thread - no client - ");
			return;
		}
		
		requirePinStr = null;
		tokenStr = null;
		errorStr = null;
		stateStr = null;
		
		if (doRedirect == false)
		{
			// The client's default redirect handling, rather than turning redirects off.
			httpClient.setRedirectHandler(new DefaultRedirectHandler());
		}
		else
		{
			httpClient.setRedirectHandler(new RedirectHandler() 
			{
				@Override
				public boolean isRedirectRequested(HttpResponse arg0, HttpContext arg1) 
				{
					Log.i(".", " - oauth thread - redirect - ");
					// Only a response with a Location is a redirect; a final reply without one is
					// read as it is. getLocationURI decides whether to follow it.
					return arg0.getFirstHeader("location") != null;		
				}
	
				@Override
				public URI getLocationURI(HttpResponse arg0, HttpContext arg1) throws ProtocolException 
				{
					Log.i(".", " - oauth thread - getloc - ");
					if (arg0 == null)
					{
						Log.i(".", " - oauth thread - getloc - response is null");
						return null;
					}
					Header locationHeader = arg0.getFirstHeader("location");
					if (locationHeader == null)
					{
						Log.i(".", " - oauth thread - getloc - no location header");
						return null;
					}
					String newLoc = locationHeader.getValue();
					Log.i(".", " - oauth thread - getloc - redirect to " + newLoc);
					
					// Recorded before parsing so the last Location is kept even when the chain is
					// stopped below.
					redirectLoc = newLoc;
					
					ParseLoc(newLoc);
					// stop following redirects once the token or an error has arrived
					if (tokenStr != null || errorStr != null)
					{
						Log.i(".", " - oauth thread - got token or error - done");	
						return null;	
					}
					
					URI newUri;
					try {
						newUri = new URI(newLoc);
					} catch (URISyntaxException e) 
					{
						Log.i(".", " - oauth thread - getloc - invalid location");
						return null;
					}
					
					return newUri;		
				}		
				
			});
		}
		
		// A method other than exactly "GET" or "POST" sends nothing yet still sets done, and a
		// null method throws here.
		if (method.equals("GET"))
		{
			doGet();
		}
		else if (method.equals("POST"))
		{
			doPost();
		}
		
		done = true;	
		
	}

	/**
	 * Reads each distinct query key once, taking its first decoded value, and overwrites only the
	 * matching result field. Keys match case-sensitively, and absent keys leave earlier values, so
	 * a state or requirePin seen on an earlier redirect in the same run stays set.
	 */
	public void ParseLoc(String urlStr)
	{
		Uri u = Uri.parse(urlStr);
    	String scheme = u.getScheme();
    	String authority = u.getAuthority();
    	String path  = u.getPath();
    	
		Set<String> names = u.getQueryParameterNames();
	
		for (String key : names)
		{
			String val = u.getQueryParameter(key);
			Log.i(".", " ---- " + key);
			
			if (key.equals("oauth_token"))
			{
				tokenStr = val;
			}
			if (key.equals("state"))
			{
				stateStr = val;
			}
			if (key.equals("loginError"))
			{
				errorStr = val;
			}
			if (key.equals("requirePin"))
			{
				requirePinStr = val;
			}
		}
		
	}
	
	
	/**
	 * Sends the GET and only logs the reply: the body is read and discarded, responseStr is
	 * untouched, and a non-200 status does not set errorStr. A GET run's result therefore lies in
	 * the fields set by the redirect handler.
	 */
	public void doGet()
	{
		Log.i(".", " - oauth thread - GET - " + urlStr);
		
		HttpGet httpGet = new HttpGet(urlStr);
		HttpParams httpParameters = httpGet.getParams();
		// 5000 * 10 gives a 50,000 ms timeout that bounds connecting only, not waiting for data.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000 * 10);
		httpGet.setParams(httpParameters);
		
		long t = System.currentTimeMillis();
		HttpResponse response;
		try 
		{
			// A chain that getLocationURI stops on its token or error also ends here, with
			// that result kept; any other failure is reported.
			response = httpClient.execute(httpGet);
		} 
		catch (Exception e)
		{
			Log.e(".", " - get exception: " + e.getClass().toString());
			if (tokenStr == null && errorStr == null)
				errorStr = "Could not communicate with server.";
			return;
		}
		
		List<Cookie> cookies = httpClient.getCookieStore().getCookies();
		for (Cookie c : cookies)
		{
		}
		
		if (true)
		{
			try 
			{
				HttpEntity respEntity = response.getEntity();
				String entityString = EntityUtils.toString(respEntity);	
			    respEntity.consumeContent();
			} 
			catch (Exception e)
			{
				Log.e(".", e.getClass().toString());
			}
	
			try 
			{
				Log.e(".", " - get status: " + response.getStatusLine());
			} 
			catch (Exception e)
			{
				Log.e(".", e.getClass().toString());
			}
		
			Header[] headers = response.getHeaders("Location");
			for (Header h : headers)
			{
				Log.e(".", " -loc- " + h.getName() + " : " + h.getValue());
			}
			
			return;
		}
		
	}
	
	public void doPost()
	{
		Log.i(".", " - oauth thread - do POST - " + urlStr);

		// Emptied first so a failed request leaves "" rather than the previous run's body.
		responseStr = "";
		
		HttpPost httpPost = new HttpPost(urlStr);
		HttpParams httpParameters = httpPost.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000 * 10);
		httpPost.setParams(httpParameters);
		
		if (postNameValuePairs != null)
		{
			for (NameValuePair p : postNameValuePairs)
			{
				Log.i(".", " --s-- " + p.getName());	
			}
		}
		
		try 
		{
			// Form pairs win over postStr, and with neither set the POST goes out with no body.
			if (postNameValuePairs != null)
			{
				httpPost.setEntity(new UrlEncodedFormEntity(postNameValuePairs));
			}
			else if (postStr != null)
			{
				HttpEntity e = new StringEntity(postStr);
				httpPost.setEntity(e);
			}
			
		} 
		catch (UnsupportedEncodingException e1)
		{
			Log.e(".", " - post setEntity exception: " + e1.getClass().toString());
		}
		
		HttpResponse response;
		try 
		{
			response = httpClient.execute(httpPost);
		} 
		catch (Exception e)
		{
			Log.e(".", " - post exception: " + e.getClass().toString());
			if (tokenStr == null && errorStr == null)
				errorStr = "Could not communicate with server.";
			return;
		}
		
		List<Cookie> cookies = httpClient.getCookieStore().getCookies();
		for (Cookie c : cookies)
		{
		}
		
		if (true)
		{
			try 
			{
				HttpEntity respEntity = response.getEntity();
				String entityString = EntityUtils.toString(respEntity);	
				responseStr = entityString;
			    respEntity.consumeContent();
			} 
			catch (Exception e)
			{
				Log.e(".", " - post exception: " + e.getClass().toString());
			}
	
			try 
			{
				StatusLine statusLine = response.getStatusLine();
				Log.e(".", " - post status: " + statusLine);
				
				String statusStr = statusLine.toString();
				
				// Example: "HTTP/1.1 200 OK" leaves errorStr as it was, while "HTTP/1.1 404 Not
				// Found" sets errorStr to that whole line.
				if (statusStr.contains("200") == false)
				{
					errorStr = statusLine.toString();
				}
			} 
			catch (Exception e)
			{
				Log.e(".", e.getClass().toString());
			}
		
			return;
		}
		
		
	}
	
	
	
	
	/**
	 * Uses the connection's own redirect handling, reads the whole body, records the final URL in
	 * atUrlStr and lets CheckCode set errorStr for a non-200 code. It does not clear earlier
	 * results first, and any exception is only logged before done is set.
	 */
	public void doRun()
	{
		done = false;
		BufferedReader in = null;
		try
		{
			Log.i(".", " - oauth thread - " + method + " - " + urlStr);

			//prepares the request
		    URL url = new URL(urlStr);
		    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	       
		    conn.setRequestMethod(method);
		    conn.setUseCaches(false);
		    
		    if (method.equals("POST"))
			{
				conn.setDoInput(true);
				conn.setDoOutput(true);
				
				// For POST the output stream is opened and closed without writing, so the request
				// carries an empty body.
				DataOutputStream wr = new DataOutputStream (conn.getOutputStream());
				wr.flush();
				wr.close();
			}
		    
		    conn.setReadTimeout(1000 * 60);
		    
		    //start the connection
		    conn.connect();
		    
		    //fires the request
		    in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		    StringBuilder response = new StringBuilder();    
		    String line = null;
		    
		    //read response
		    while((line = in.readLine()) != null)
		    {
		        response.append(line + "\n");
		    }
		    
		    atUrlStr = conn.getURL().toString();
		    Log.i(".", " - ");
		    Log.i(".", " - oauth - " + method + " - complete");
		    Log.i(".", atUrlStr);
		    Log.i(".", " - ");
		    
		    CheckCode(conn);
	    }
	    catch(Exception e)
	    {
	    	Log.i(".", " - oauth - exception");
	    	e.printStackTrace();
	    }
	    finally
	    {
	    	if(in != null) 
	        {
	            try
	            {
	                in.close();
	            }
	            catch(IOException ioe)
	            {
	            	ioe.printStackTrace();
	            	Log.i(".", " - oauth - close exception");
	            }
	        }
	    }
	    
	    done = true;
	}
	
	/**
	 * code stays 0 if getResponseCode throws, giving errorStr "code 0". A 302 gives "code 302",
	 * and only 200 leaves errorStr untouched.
	 */
	public void CheckCode(HttpURLConnection conn)
	{
		int code = 0;
		try 
		{
			 code = conn.getResponseCode();
		} 
		catch (Exception e) 
		{
			Log.i(".", " - oath thr - could not get code");			
		}
		
		if (code != HttpURLConnection.HTTP_OK)
		{
			errorStr = String.format("code %d", code);
		}
	}
}
