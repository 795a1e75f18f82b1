/*
 * Sends one request body to an AMS endpoint on a background SOAmsT thread and reports the outcome
 * on the thread that started it. Go passes the request, the URL and a class-wide shared HTTP
 * client to a new SOAmsT and starts it. It then starts a Timer that polls every 200 ms. Once the
 * thread has ended, the Timer calls Timeout, which copies the thread's error and response text and
 * passes them to soEventReceiver. The client and its connection manager are static: they are built
 * on the first Go and reused by every later instance.
 */
package com.landavex.SonarMarkets.Util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.Models.MDSPlaceOrderTimerListener;

import java.util.Date;

import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.ClientCookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;

public class SOAms implements MDSPlaceOrderTimerListener
{

/**
 * Timeout reads error and respStr from whichever thread the most recent Go started.
 */
SOAmsT thr;
public String responseStr;
public String type = null;
/**
 * Receives gotServerObject(this, error) after each finished request; when null, the result is only
 * kept in responseStr.
 */
public ServerObjectEvent soEventReceiver = null;
public boolean verbose = false;
/**
 * Shared by every SOAms and built once, on the first Go; the session cookie inside reads its value
 * each time it is used, so the client need not be rebuilt when that value changes.
 */
static DefaultHttpClient httpClient = null;
static ThreadSafeClientConnManager ccm = null;
String error;
Timer timer = null;; 

/**
 * verbose is copied to the thread here, so a later change to it only affects the logging in
 * Timeout.
 */
public void Go(String req, String url, ServerObjectT.WhichSys ws)
{
	if (httpClient == null)
		httpClient = getNewHttpClient();
	
	thr = new SOAmsT();
	thr.request = req;
	thr.url	= url;
	thr.verbose = verbose;
	thr.httpClient = httpClient;
	thr.ccm = ccm;
	thr.start();
	
	// Timer is a Handler made with the default constructor, so it binds to the calling thread's
	// Looper; Go must run on a Looper thread, and Timeout later runs on that same thread.
	timer = new Timer();
	timer.thread = thr;
	timer.Start(this);
}

public void PostToAms(String url, String xmlReq)
{
	Log.i("", "Post to ams:");
	Log.i("", " -> " + D.d.amsUrl + url);
	Log.i("", " -> " + xmlReq);
	Go(xmlReq, D.d.amsUrl + url, ServerObjectT.WhichSys.AMS);
}

/**
 * Called by Timer only after the worker has ended; error is null on success, and responseStr holds
 * the body even when error reports a bad status line.
 */
public void Timeout()
{
	error = thr.error;
	responseStr = thr.respStr;
	if (verbose)
	{
		Log.i("", "AMS response: ");
		Log.i("", String.valueOf(responseStr));
	}
	
	if (soEventReceiver != null)
	{
		soEventReceiver.gotServerObject(this, error);
	}
}

public static DefaultHttpClient getNewHttpClient() {
    try {
        // HTTP is registered on port 80 and HTTPS on 443 with browser-compatible hostname checks,
        // and requests use HTTP/1.1 with a UTF-8 content charset.
        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

        BasicHttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");

        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", sf, 443));

		HttpRoute host = new HttpRoute(new HttpHost(D.d.amsUrl));
		// Raises the pool's total limit to 2000; the per-route limit keeps its default and is only
		// logged below.
		ConnManagerParams.setMaxTotalConnections(params, 2000);
		ConnPerRoute pr = ConnManagerParams.getMaxConnectionsPerRoute(params);
		Log.e("SO", " - maxpr for " + D.d.amsUrl + " -> " + pr.getMaxForRoute(host));
		
		// A thread-safe manager lets several SOAmsT threads use the one client at the same time.
		ccm = new ThreadSafeClientConnManager(params, registry);

		Log.i("", "Ams - setting cookie -- JSESSIONID");
        
		// Session cookie carrying the current JSESSIONID for the AMS proxy
		CookieStore cs = new BasicCookieStore();
		// The client reads these getters when it matches and sends cookies, so getValue yields
		// D.d.jsessionid as it is at send time; isExpired always returning false keeps the store
		// from dropping it.
		cs.addCookie(new ClientCookie()
		{
			public String getAttribute(String name)
			{
				Log.i("", " - cookie attr " + name);
				return null;
			}
			public boolean containsAttribute(String name)
			{
				return false;
			}
			public String getComment()
			{
				return null;
			}
			public String getCommentURL()
			{
				return null;
			}
			public String getDomain()
			{
				Log.i("", " - cookie domain?");
				return "www.broker.example";
			}
			public Date getExpiryDate()
			{
				return null;
			}
			public String getName()
			{
				return "JSESSIONID";
			}
			public String getPath()
			{
				Log.i("", " - cookie path?");
				return "/live/ams/proxy/";
			}
			public int[] getPorts()
			{
				return new int[0];
			}
			public String getValue()
			{
				return D.d.jsessionid;
			}
			public int getVersion()
			{
				return 0;
			}
			public boolean isExpired(Date date)
			{
				return false;
			}
			public boolean isPersistent()
			{
				Log.i("", " - cookie persistent?");
				return false;
			}
			public boolean isSecure()
			{
				return false;
			}
		});
		
		// The client shares the pool and params built above and attaches the JSESSIONID cookie to
		// matching requests.
		DefaultHttpClient client = new DefaultHttpClient(ccm, params);
		client.setCookieStore(cs);
		
		return client;
    } catch (Exception e) {
    	Log.e("ServerObject", "Could not create proper http client!");
        return new DefaultHttpClient();
  }
}

// Polls every 200 ms until the worker thread has finished, then notifies the listener.
static class Timer extends Handler
{
	public MDSPlaceOrderTimerListener listener;
	Thread thread = null;

	/**
	 * Removes any pending poll first, so a Timer never has more than one 200 ms check queued.
	 */
	public void Start(MDSPlaceOrderTimerListener l)
	{
		listener = l;
		removeMessages(0);
		sendMessageDelayed(obtainMessage(0), 200);
	}

	public void Cancel()
	{
		listener = null;
	}

	@Override
	public void handleMessage(Message msg)
	{
		// Re-posts itself every 200 ms while the thread runs; once the thread has ended, it calls
		// the listener and stops polling.
		removeMessages(0);
		if (thread.isAlive())
			sendMessageDelayed(obtainMessage(0), 200);
		else
		{
			listener.Timeout();
			listener = null;
			thread = null;
		}
	}
}

}
