/*
 * Performs one HTTP request on a ServerObjectThread worker and, for most system kinds, parses the
 * XML reply on that same thread. url, request, GET and whichSys choose the request; httpClient and
 * ccm are never assigned in this class, so they must be set before the thread runs. doRun calls
 * Send, which posts or gets, copies any JSESSIONID cookie to D, reads the body, checks the status
 * line and then runs ProcessResponse. Results stay in the public xmlDoc, rootEl and error fields
 * for the caller to read after the thread finishes.
 */
package com.landavex.SonarMarkets.Util;

import android.util.Log;

import com.landavex.SonarMarkets.Models.D;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class ServerObjectT extends ServerObjectThread 
{
	ThreadSafeClientConnManager ccm;
	WhichSys whichSys; 
	/**
	 * AMS and PH add to the kinds in ServerObjectA; LOG and AMS replies are fetched but not
	 * parsed.
	 */
	public enum WhichSys { MDS, ASYNC, RATES, LOG, AMS, PH }
	
	public Document xmlDoc = null;
	public Element rootEl = null;										
	public boolean verbose = false, printXml = false;
	/**
	 * When true, Send issues a GET to url and ignores request and the XML headers; otherwise it
	 * POSTs request.
	 */
	public boolean GET = false;
	
	public String request = "";
	public String url = "";
	String respStr;
	/**
	 * Null until a stage fails; public so the caller can read it once the thread completes.
	 */
	public String error = null;
	DefaultHttpClient httpClient = null;

	@Override
	public void doRun() 
	{
		Send ();
	}

	public void Send ()
	{
		// Send uses ccm before anything else, so ccm must be set before doRun.
		int poolConcurrent = ccm.getConnectionsInPool();
		int routeConcurrent = ccm.getConnectionsInPool (new HttpRoute (new HttpHost (D.d.serverURLStr)));
		
		HttpResponse response = null;
		long eNow, startMs = System.currentTimeMillis ();
		if (GET == false)
		{
			HttpPost httppost = new HttpPost (url);
			HttpParams httpParameters = httppost.getParams();
			HttpConnectionParams.setConnectionTimeout (httpParameters, 50000);
			httppost.setParams (httpParameters);
			try 
			{
				httppost.setEntity (new StringEntity (request));
			} 
			catch (UnsupportedEncodingException e1) 
			{
				Log.e ( "SO", e1.getClass().toString());
			}
			
			// Set headers
			httppost.setHeader ("Accept", "application/xml");
			httppost.setHeader ("Content-Type", "application/xml");
			// Header names compare without case, so this value replaces the Content-Type set
			// above.
			httppost.setHeader ("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");
	
			try 
			{
				response = httpClient.execute (httppost);
			} 			
			catch (Exception e) 
			{
				Log.e ( "SO", e.getClass().toString() + " " + url );
				error = "Service Temporarily Unavailable";
				return;
			}
		}
		else
		{
			// GET requests carry no body and none of the headers that the POST branch sets.
			HttpGet httpget = new HttpGet (url);
			HttpParams httpParameters = httpget.getParams();
			HttpConnectionParams.setConnectionTimeout (httpParameters, 50000);
			httpget.setParams (httpParameters);
			try 
			{
				response = httpClient.execute (httpget);
			} 			
			catch (Exception e) 
			{
				Log.e ( ".", " - get exception: " + e.getClass().toString());
				error = "Service Temporarily Unavailable";
				return;
			}
		}

		if (response == null)
		{
			error = "Service Temporarily Unavailable";
			return;
		}
		
		// The client's cookie store holds cookies from every request made with it, so the stored
		// session id is the last JSESSIONID in the store, not only one set by this reply.
		List<Cookie> cookies = httpClient.getCookieStore().getCookies();
		for (Cookie c : cookies)
			if (c.getName().equals ("JSESSIONID"))
				D.d.jsessionid = c.getValue ();
		eNow = System.currentTimeMillis ();
		respStr = "";
		try
		{
			HttpEntity entity = response.getEntity ();
			respStr = EntityUtils.toString (entity);
			entity.consumeContent ();
		} 
		catch (Exception e)
		{
			Log.e ( "SO", e.getClass().toString());
			if (whichSys != WhichSys.LOG)
				D.d.log (e.getClass().toString());
			error = "An error reading data has occurred";
		}

		// A failure in toString leaves respStr empty, so that error is replaced here by the
		// communication message.
		if (respStr == null || respStr.length () == 0)
		{
			if (whichSys == WhichSys.MDS)
				D.d.log( " - null or empty response");
			error = "Could not communicate with server.";
			return;
		}
		
		try
		{
			// Check the status line for badness.
			StatusLine sl = response.getStatusLine();
			if (printXml) 
			{
				Log.v ( "Status Line", sl.toString() );
				Log.v ( "Response ", respStr );
			}
			
			// Same substring test as ServerObjectA: 500 anywhere in the line is a server error,
			// 200 passes, and anything else becomes error verbatim.
			if ( sl.toString().contains ("500") ) 
			{
				error = "Internal Server Error";
				return;
			}
			else if ( sl.toString().contains ("200") ) 
				;
			else
			{
				error = sl.toString();
				return;
			}

			if ( sl.toString ().equals ("Service Temporarily Unavailable") )
			{
				error = "Service Temporarily Unavailable";
				return;
			}
		} 
		catch (Exception e) 
		{
			Log.e ( "SO", e.getClass().toString());
			if (whichSys != WhichSys.LOG)
				D.d.log (e.getClass().toString());
			error = "An error getting data has occurred";
		}

		// An exception inside the status check sets error without returning, so parsing still runs
		// in that case; LOG and AMS replies stay raw in respStr.
		if (whichSys != WhichSys.LOG && whichSys != WhichSys.AMS)
			ProcessResponse ();
		return;
	}
	
	/**
	 * Same parsing as ServerObjectA, but on the worker thread and without filing dependencies into
	 * D.
	 */
	void ProcessResponse ()
    {
		DocumentBuilderFactory b = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;
		try {
			db = b.newDocumentBuilder();
		}
		catch (Exception e) {
			Log.e ( "SO", e.getClass().toString());
			if (whichSys != WhichSys.LOG)
				D.d.log (e.getClass().toString());

			error = "An error getting data has occurred";
		}
		if (db == null)
		{
			Log.e("ServerObject", "Could not construct builder: " + respStr);
			if (whichSys != WhichSys.LOG)
				D.d.log("Could not construct builder");

			error = "An error getting data has occurred";
			return;
		}
		try
		{
			xmlDoc = db.parse (new InputSource(new StringReader(respStr)));
		}
		catch (Exception e)
		{
			Log.e ( "SO", e.getClass().toString());
			if (whichSys != WhichSys.LOG)
				D.d.log (e.getClass().toString());
			error = "An error getting data has occurred";
			return;
		}
		if (xmlDoc == null)
		{
			Log.e ("ServerObject", "No document element found: " + respStr);
			if (whichSys != WhichSys.LOG)
				D.d.log ("No document element found");
			error = "An error getting data has occurred";
			return;
		}

		// Check root element
		rootEl = xmlDoc.getDocumentElement();
		if ( rootEl == null ) 
		{
			Log.e("ServerObject", "No root element found: " + respStr);
			if (whichSys != WhichSys.LOG)
				D.d.log("No root element found");
			error = "An error getting data has occurred";
		}
    }
}
