/*
 * A worker thread that POSTs request as the body to url with the shared client, then leaves its
 * outcome in two fields for the owning SOAms to read after the thread ends. On success error stays
 * null and respStr holds the response body. Transport failures, an empty body or a status line
 * without 200 set error to a message instead. Nothing is returned or thrown from run, so callers
 * must wait for the thread to finish before reading respStr and error.
 */
package com.landavex.SonarMarkets.Util;

import android.util.Log;

import com.landavex.SonarMarkets.Models.D;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class SOAmsT extends Thread
{
String respStr;
public boolean verbose = false;
public String request = "";
public String url = "";
public String error = null;
DefaultHttpClient httpClient = null;
ThreadSafeClientConnManager ccm;
	
@Override
public final void run()
{
	Send();
}

public void Send()
{
	ccm.getConnectionsInPool();
	ccm.getConnectionsInPool(new HttpRoute(new HttpHost(D.d.serverURLStr)));

	HttpPost mHttpPost = new HttpPost(url);

	HttpParams params = mHttpPost.getParams();
	// The connection timeout is 50000 ms, that is 50 seconds; no socket read timeout is set here.
	HttpConnectionParams.setConnectionTimeout(params, 50000);
	mHttpPost.setParams(params);

	try
	{
		mHttpPost.setEntity(new StringEntity(request));
	}
	catch (UnsupportedEncodingException e)
	{
		Log.e("SO", e.getClass().toString());
	}
	
    mHttpPost.setHeader("Accept", "application/xml");
    mHttpPost.setHeader("Content-Type", "application/xml");

    // setHeader matches header names case-insensitively, so this replaces the application/xml
    // Content-Type set just above; Accept stays application/xml.
    mHttpPost.setHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");

	long t = System.currentTimeMillis();

	HttpResponse mHttpResponse;
	try
	{
		mHttpResponse = httpClient.execute(mHttpPost);
	}
	catch (Exception e)
	{
		Log.e("SO", e.getClass().toString() + " " + url);	
		// On a transport failure respStr stays null, and Timeout passes that on as responseStr.
		error = "Service Temporarily Unavailable";
		return;
	}
	
	if (mHttpResponse == null)
	{
		error = "Service Temporarily Unavailable";
		return;
	}

	CookieStore cs = httpClient.getCookieStore();
	List<Cookie> cl = cs.getCookies();
	for (Cookie c : cl)
	{
	}
	t = System.currentTimeMillis();
	
	// Set before reading so that a failed read leaves an empty string; the empty check below then
	// replaces the read error with "Could not communicate with server."
	respStr = "";
	try
	{
		HttpEntity entity = mHttpResponse.getEntity();
		respStr = EntityUtils.toString(entity); 
        entity.consumeContent();
	}
	catch (Exception e)
	{
		Log.e("SO", e.getClass().toString());
		e.printStackTrace();
		error = "An error reading data has occurred";
	}
	if (respStr == null || respStr.length() == 0)
	{
		error = "Could not communicate with server.";
		return;
	}
	try
	{
		StatusLine statusLine = mHttpResponse.getStatusLine();
		if (verbose)
		{
			Log.v("Status Line", statusLine.toString());
			Log.v("Response ", respStr);
		}
		// These are substring checks on the full status line. For example, "HTTP/1.1 500 Internal
		// Server Error" gives "Internal Server Error", while "HTTP/1.1 404 Not Found" lacks "200"
		// and becomes the error text itself; respStr keeps the body in both cases.
		if (statusLine.toString().contains("500"))
		{
			error = "Internal Server Error";
			return;
		}
		if (!statusLine.toString().contains("200"))
		{
			error = statusLine.toString();
			return;
		}

		if (statusLine.toString().equals("Service Temporarily Unavailable"))
		{
			error = "Service Temporarily Unavailable";
			return;
		}
	}
	catch (Exception e2)
	{
		Log.e("SO", e2.getClass().toString());
		error = "An error getting data has occurred";
	}
}
}
