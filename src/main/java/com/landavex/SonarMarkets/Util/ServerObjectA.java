/*
 * Sends one XML request body by HTTP POST to a chosen server endpoint on an AsyncTask worker
 * thread, then hands the parsed reply back on the UI thread. A caller sets flags and a listener,
 * then calls one of the GetFrom methods, which pick the URL and system kind and start the task.
 * doInBackground runs Send, which fills respStr or error. onPostExecute parses the XML, files its
 * dependencies into the shared stores on D, maps server exceptions to error and notifies the
 * listener. The HTTP client and its connection manager are static, so all instances share one pool
 * once the first GetFrom call builds it.
 */
package com.landavex.SonarMarkets.Util;

import android.os.AsyncTask;
import android.util.Log;

import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.Models.GCurrency;
import com.landavex.SonarMarkets.Models.Listing;
import com.landavex.SonarMarkets.SonarMarketsActivity;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Each instance carries one request: AsyncTask allows execute only once per object, so every call
 * needs a new ServerObjectA.
 */
public class ServerObjectA extends AsyncTask<Object, Object, Object>
{
	/**
	 * Shared pool behind httpClient, set only by getNewHttpClient; Send prunes and counts it first
	 * thing, so it must be assigned before any request runs.
	 */
	static ThreadSafeClientConnManager ccm;
	WhichSys whichSys; 
	/**
	 * LOG skips all post-processing and the listener call in onPostExecute; MDS alone gets a
	 * remote log entry on an empty reply.
	 */
	enum WhichSys { MDS, ASYNC, RATES, LOG }
	/**
	 * Null means success so far; the stages in onPostExecute test it in turn, and the listener
	 * receives whatever text it holds at the end.
	 */
	private String error;
	
	public Document xmlDoc = null;
	public Element rootEl = null;										
	public boolean verbose = false, printXml = false;
	/**
	 * Without one, onPostExecute only records remotely that nothing was listening.
	 */
	public ServerObjectEvent soEventReceiver = null;					// Notify callback
	
	private String request = "", url = "";
	String respStr;
	public String rawResponse;
	static DefaultHttpClient httpClient = null;
	public String type = null;
	public boolean remoteLogging = true;								// We should log errors remotely

	@Override
	protected Object doInBackground (Object... params) 
	{
		// Runs on the worker thread; the returned Object is only a placeholder, since
		// onPostExecute never reads its argument.
		Send (request, url);
		return new Object ();
    }

	// Fire async process to query MDS
	public void GetFromMDS (String req)
	{
		// The first request of any instance builds the shared client; later requests reuse it and
		// its pool.
		if (httpClient == null)
			httpClient = ServerObjectA.getNewHttpClient();
		request = req;
		// The address is the configured server base plus this path, so a base B gives B/as/ria.
		url = D.d.serverURLStr + "/as/ria";
		Log.i ( "SO", "Going to " + url );
		whichSys = WhichSys.MDS;
		execute ();
	}

	// Fire async process to query Stream Service
	public void GetFromSS (String req)
	{
		if (httpClient == null)
			httpClient = ServerObjectA.getNewHttpClient();
		request = req;
		whichSys = WhichSys.RATES;
		url = D.d.serverURLStr + "/ss/client";
		execute ();
	}

	// Eg to Async in its own right
	public void GetFromAsync (String req)
	{
		if (httpClient == null)
			httpClient = ServerObjectA.getNewHttpClient();
		request = req;
		url = D.d.serverURLStr + "/as/ria-async";
		whichSys = WhichSys.ASYNC;
		execute ();
	}

	// This is used by logging
	public void GetFromURL (String destURL, String req)
	{
		if (httpClient == null)
			httpClient = ServerObjectA.getNewHttpClient();
		request = req;
		whichSys = WhichSys.LOG;
		// Unlike the other entry points, the caller supplies the whole URL here.
		url = destURL;
		execute ();
	}

	@Override
	protected void onPostExecute (Object result)
	{
		// Log posts end here: no parsing and no listener call, so their failures are not passed to
		// anyone.
		if (whichSys == WhichSys.LOG)
		{ 
			return; 
		}

		// Parsing runs here on the UI thread, only when Send succeeded, and may set error, which the
		// checks below test in order.
		if (error == null)
			ProcessResponse ();
		
		if (error != null)
		{
			// Any message containing this phrase is cut down to the bare phrase.
			if (error.contains ("Service Temporarily Unavailable"))
				error = "Service Temporarily Unavailable";
		}

		if (error == null)
		{
			// Server-side failures arrive as an MDException element, either under retval or as the
			// document root, and its message attribute becomes error.
			Element ex = Util.getFirstElementAtPath (xmlDoc, "retval/MDException");
			if (ex == null)
				if (xmlDoc.getDocumentElement ().getNodeName ().equals ("MDException"))
					ex = xmlDoc.getDocumentElement ();
			if (ex != null)
			{
				error = ex.getAttribute ("message");
				Log.e ( "ServerObject", " - MDException: " + error);
				if (xmlDoc != null)
					Util.printXmlDoc (xmlDoc);
				// Only a lost session is escalated to the activity, and only when an activity
				// instance is registered.
				if (error.equals ("Not logged in") && SonarMarketsActivity.instance != null)
				{
					SonarMarketsActivity.instance.HandleServerError (error);
				}
			}
		}
		
		if (error == null)
		{
			// We are good so far
			// Parse the response
			rootEl = xmlDoc.getDocumentElement();
			if (rootEl == null)
				error= "Empty response";
			else if (verbose)
				Util.printXmlDoc (xmlDoc);
		}
		
		if (soEventReceiver != null)
		{
			// The listener gets this object and either null on success or the error text, and
			// reads xmlDoc or rootEl from the object itself.
			soEventReceiver.gotServerObject (this, error);
			// After the callback, null becomes an empty string so the log line below does not show
			// null.
			if (error == null) error = "";
			// Requests to the fixed stream and async endpoints are left out of the remote log.
			if (remoteLogging && !url.equals ("https://www.tradehub.example/demo/ss/client") && !url.equals ("https://www.tradehub.example/demo/as/ria-async"))
				D.d.log ( " - SO returning with " + error);
		}
		else if (remoteLogging)	// We'd like to see that error !
		{
			if (!url.equals ("https://www.tradehub.example/demo/ss/client") && !url.equals ("https://www.tradehub.example/demo/as/ria-async"))
				D.d.log ( " - SO - no listener!");
		}
	}
	
	/**
	 * Builds a client with HTTP/1.1, UTF-8 content, plain sockets on port 80 and TLS on 443 with
	 * browser-compatible host-name checks, backed by a thread-safe pool of up to 2000 connections.
	 * If any step throws, it returns a plain DefaultHttpClient instead.
	 */
	public static DefaultHttpClient getNewHttpClient() 
	{
	    try
	    {
	        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory ();
	        sf.setHostnameVerifier (SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

	        HttpParams params = new BasicHttpParams();
	        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	        HttpProtocolParams.setContentCharset(params, "UTF-8");

	        SchemeRegistry registry = new SchemeRegistry();
	        registry.register (new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        registry.register (new Scheme("https", sf, 443));
        
	        // This route and the per-route limit are only read for the log line below and do not
	        // change the pool settings.
	        HttpRoute critRoute = new HttpRoute (new HttpHost (D.d.serverURLStr));
	        ConnManagerParams.setMaxTotalConnections (params, 2000);
	        ConnPerRoute router = ConnManagerParams.getMaxConnectionsPerRoute (params);
	        Log.e ( "SO", " - maxpr for " + D.d.serverURLStr + " -> " + router.getMaxForRoute (critRoute));
        
	        ccm = new ThreadSafeClientConnManager(params, registry);
        
	        return new DefaultHttpClient (ccm, params);
	    } 
	    catch (Exception e)
	    {
	        // Recoverable: fall back to a default client
	        Log.e ("ServerObject", "Could not create proper http client!");
	        return new DefaultHttpClient();
	    }
	}    

	public void Send (String r, String u)
	{
		// Clean up, and keep records on what is going on here.
		ccm.closeExpiredConnections();
		ccm.closeIdleConnections ( 100, TimeUnit.MILLISECONDS );
		Log.e ( "SO", " - ncon " + ccm.getConnectionsInPool() + ", route " + ccm.getConnectionsInPool (new HttpRoute (new HttpHost (D.d.serverURLStr))));
		
		boolean useSSL = verbose;
		
		HttpPost httppost = new HttpPost (u);
		HttpParams httpParameters = httppost.getParams();
		// Connection timeout is 50000 ms, that is 50 s.
		HttpConnectionParams.setConnectionTimeout (httpParameters, 50000);
		httppost.setParams (httpParameters);
		try 
		{
			httppost.setEntity (new StringEntity (r));
		} 
		catch (UnsupportedEncodingException e1) 
		{
			Log.e ( "SO", e1.getClass().toString());
		}
		
		// Set headers
		httppost.setHeader ("Accept", "application/xml");
		httppost.setHeader ("Content-Type", "application/xml");
		// Header names compare without case, so this call replaces the Content-Type set above and
		// the form-encoded value is the one sent.
		httppost.setHeader ("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");

		HttpResponse response = null;
		long startMs = System.currentTimeMillis ();
		Log.e ( "SO", " - getting from " + whichSys );
		try 
		{
			// Any exception here, such as a timeout or a refused connection, is reported as the
			// service being unavailable.
			response = httpClient.execute (httppost);
		} 			
		catch (Exception e) 
		{
			Log.e ( "SO", e.getClass().toString() + " " + u );
			error = "Service Temporarily Unavailable";
			return;
		}
		
		
		if (response == null)
		{
			error = "Service Temporarily Unavailable";
			return;
		}
		long endMs = System.currentTimeMillis ();
		// Elapsed time is shown in seconds, so 1500 ms logs 1.5 s.
		Log.e ( "SO", " - response from " + whichSys + " in " + (endMs - startMs)/1000. + " s");
		respStr = "";
		try
		{
			HttpEntity entity = response.getEntity ();
			respStr = EntityUtils.toString (entity);
			// consumeContent releases the connection back to the pool.
			entity.consumeContent ();
		} 
		catch (Exception e)
		{
			Log.e ( "SO", e.getClass().toString());
			if (remoteLogging)
				D.d.log (e.getClass().toString());
			error = "An error reading data has occurred";
		}

		// A failure in toString leaves respStr empty, so it lands in this branch and its error is
		// replaced by the communication message.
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
				Log.v ( "Response " + type, respStr );
			}
			
			// The status checks are substring tests on the whole line. A line with 500 sets the
			// server error and a line with 200 passes. Anything else, such as HTTP/1.1 404 Not
			// Found, becomes the error text itself.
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

		return;
	}
	
	/**
	 * Parses respStr into xmlDoc on the UI thread. Any builder or parse failure sets a generic
	 * error and, except for log requests, reports the exception class remotely. Dependencies are
	 * stored before the root check, so they are filed from any document that parses.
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

		// Process dependencies into the various stores
		StoreDependencies ();
		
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
	
	/**
	 * Walks the elements Util.getElementsAtPath finds under container for the path *. Those with a
	 * non-empty id are indexed into D.d.elementsById, and known node names become shared model
	 * objects. Category groups recurse, so nested dependencies are filed the same way.
	 */
	void StoreDepsForElement (Element container)
	{
		for (Element dep : Util.getElementsAtPath (container, "*"))
		{
			// DOM getAttribute returns an empty string, not null, for a missing attribute, so such
			// elements skip the id index but still reach the name checks below.
			String idStr = dep.getAttribute ("id");
			String nameStr = dep.getAttribute ("name");
			String nodeName = dep.getNodeName ();
			if (nodeName == null)
				nodeName = "<no nodename>";
			
			if (idStr != null)
			{
				// Only store on id
				if (idStr.length () > 0)
				{
					D.d.elementsById.put(idStr, dep);
				}

				// In only these specific cases we build lists corresponding to the ones in the data,
				// shared on D
				if (nodeName.equals ("CategoryGroup") || nodeName.equals ("categories"))
				{
					// Descend into categories
					StoreDepsForElement (dep);
				}
				else if (nodeName.contains ("Listing"))
				{
					Listing l = new Listing (dep);
					// Listings and currencies are keyed by the id their model parses, not by idStr
					// read from this element.
					D.d.listingsById.put(l.idStr, l);
				}
				else if (nodeName.equals ("Currency"))
				{
					// Currencies have a tagname on the raw el of "Currency"
					GCurrency cu = new GCurrency ();
					cu.GetFromEl (dep);
					D.d.currenciesById.put (cu.idStr, cu);
				}
			}
		}
	}
	
	void StoreDependencies ()
	{
		// Dependencies are held under the "dependencies" element
		Element depEl = Util.getFirstElementAtPath (xmlDoc, "dependencies");
		// Replies without a dependencies element change no shared store.
		if (depEl == null)
			return;				// They are not on this
		StoreDepsForElement (depEl);
	}
}
