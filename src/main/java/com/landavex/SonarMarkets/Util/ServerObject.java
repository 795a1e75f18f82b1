/*
 * Runs one XML request on a background ServerObjectT thread and turns the result into an error
 * string plus a parsed document for soEventReceiver. The GetFrom and Post methods only pick a URL
 * and a system tag, then call Go. Go shares one static pooled HTTP client across instances and
 * starts a Timer that polls every 200 ms. When the thread has ended, Timeout calls Post on the
 * starting thread. AMS responses keep the raw text, other systems have their dependencies stored
 * and MDException replies turned into errors, and LOG requests finish without any callback.
 */
package com.landavex.SonarMarkets.Util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.landavex.SonarMarkets.Models.ActorGroup;
import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.Models.GCurrency;
import com.landavex.SonarMarkets.Models.Listing;
import com.landavex.SonarMarkets.Models.MDSPlaceOrderTimerListener;
import com.landavex.SonarMarkets.SonarMarketsActivity;

import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ServerObject implements ServerObjectThreadCompListener, MDSPlaceOrderTimerListener
{

/**
 * Post reads results from the thread started by the latest Go or getRequestAMS call.
 */
ServerObjectT thr;
public Document xmlDoc = null;
public Element rootEl = null;
public String type = null;
public boolean verbose = false;
public boolean printXml = false;
public String responseStr;
public ServerObjectEvent soEventReceiver = null;
static DefaultHttpClient httpClient = null;
static ThreadSafeClientConnManager ccm = null;
String error;
Timer timer = null;; 

	public void notifyOfThreadComplete(final Thread thread)
	{
	}
	
/**
 * Must run on a thread with a Looper, because the Timer Handler binds to that thread and Post
 * later runs there.
 */
public void Go(String req, String url, ServerObjectT.WhichSys ws)
{
	if (httpClient == null)
		httpClient = getNewHttpClient();
	
	thr = new ServerObjectT();
	thr.addListener(this);
	thr.request = req;
	thr.url	= url;
	thr.whichSys = ws;
	thr.verbose = verbose;
	thr.printXml = printXml;
	thr.httpClient = httpClient;
	thr.ccm = ccm;
	thr.start();
	
	timer = new Timer();
	timer.thread = thr;
	timer.Start(this);
}

/**
 * Same as Go with the AMS tag, but it also sets the thread's GET flag.
 */
public void getRequestAMS(String req, String url)
{
	if (httpClient == null)
		httpClient = getNewHttpClient();
	
	thr = new ServerObjectT();
	thr.addListener(this);
	thr.request = req;
	thr.url	= url;
	thr.whichSys = ServerObjectT.WhichSys.AMS;
	thr.GET = true;
	thr.verbose = verbose;
	thr.printXml = printXml;
	thr.httpClient = httpClient;
	thr.ccm = ccm;
	thr.start();
	
	timer = new Timer();
	timer.thread = thr;
	timer.Start(this);
}

public void GetFromMDS(String method)
{			
	Go(method, D.d.serverURLStr + "as/ria", ServerObjectT.WhichSys.MDS);
}

public void GetFromSS(String method)
{
	Go(method, D.d.serverURLStr + "ss/client", ServerObjectT.WhichSys.RATES);
}

/**
 * When not logged in, no thread starts and soEventReceiver is never called.
 */
public void GetFromAsync(String req)
{
	if (!D.d.login.loggedIn)
		return;
	
	Go(req, D.d.serverURLStr + "as/ria-async", ServerObjectT.WhichSys.ASYNC);
}

public void GetFromURL(String url, String req)
{
	Go(req, url, ServerObjectT.WhichSys.LOG);
}

/**
 * The argument is used as the full URL, and the request body is empty.
 */
public void GetFromPH(String req)
{
	Go("", req, ServerObjectT.WhichSys.PH);
}

public void PostToAms(String url, String xmlReq)
{
	Log.i("", "Post to ams:");
	Log.i("", " -> " + D.d.amsUrl + url);
	Log.i("", " -> " + xmlReq);
	Go(xmlReq, D.d.amsUrl + url, ServerObjectT.WhichSys.AMS);
}

void Post()
{
	error = thr.error;
	// LOG requests stop here: the error is recorded but soEventReceiver is not notified.
	if (thr.whichSys == ServerObjectT.WhichSys.LOG)
		return;

	if (thr.whichSys == ServerObjectT.WhichSys.AMS)
	{
		// AMS replies skip all XML handling; responseStr holds whatever text the thread read.
		responseStr = thr.respStr;
		if (verbose)
		{
			Log.i("", "AMS response: ");
			Log.i("", String.valueOf(responseStr));
		}
	}
	else
	{
		if (thr.error != null && thr.error.contains("Service Temporarily Unavailable"))
			thr.error = "Service Temporarily Unavailable";
		
		xmlDoc = thr.xmlDoc;
		rootEl = thr.rootEl;
		// A missing document or root replaces any thread error with this message.
		if (xmlDoc == null || rootEl == null)
			error = "Service Temporarily Unavailable";
		
		// Dependencies are stored before the MDException check, so an exception reply still fills
		// elementsById and the other ById collections from its dependencies element.
		if (error == null)
			StoreDependencies();
		
		if (error == null)
		{			
			// An exception may sit under retval or be the document root itself; its message
			// attribute becomes the error, and "Not logged in" is also passed to the running
			// activity.
			Element exceptionEl = Util.getFirstElementAtPath(xmlDoc, "retval/MDException");
			if (exceptionEl == null)
				if (xmlDoc.getDocumentElement().getNodeName().equals("MDException"))
					exceptionEl = xmlDoc.getDocumentElement();
			
			if (exceptionEl != null)
			{
				error = exceptionEl.getAttribute("message");
				Log.e("ServerObject", " - MDException: " + error);
				if (xmlDoc != null)
				if (printXml)
					Util.printXmlDoc(xmlDoc);
				
				if (error.equals("Not logged in"))
					if (SonarMarketsActivity.instance != null)
						SonarMarketsActivity.instance.HandleServerError(error);
			}
		}
	
		if (error == null)
		{
			// rootEl is refreshed from the document only on success.
			rootEl = xmlDoc.getDocumentElement();
			if (rootEl == null)
				error = "Empty response";
			else
			if (printXml)
				Util.printXmlDoc(xmlDoc);
		}
	}
	
	if (soEventReceiver != null)
	{
		soEventReceiver.gotServerObject(this, error);
	}
}

@Override
public void Timeout()
{
	Post();
}

public static DefaultHttpClient getNewHttpClient() {
    try {
        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

        BasicHttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");

        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", sf, 443));

		HttpRoute host = new HttpRoute(new HttpHost(D.d.serverURLStr));
		// The total pool limit is set to 2000 and the per-route limit is only logged; the manager
		// is shared so ServerObjectT threads can run requests in parallel.
		ConnManagerParams.setMaxTotalConnections(params, 2000);
		ConnPerRoute pr = ConnManagerParams.getMaxConnectionsPerRoute(params);
		Log.e("SO", " - maxpr for " + D.d.serverURLStr + " -> " + pr.getMaxForRoute(host));
		
		ccm = new ThreadSafeClientConnManager(params, registry);

        return new DefaultHttpClient(ccm, params);
    } catch (Exception e) {
    	// On any failure a plain default client is returned, and ccm keeps its previous value.
    	Log.e("ServerObject", "Could not create proper http client!");
        return new DefaultHttpClient();
  }
}

/**
 * Walks each element returned for path "*" under el. DOM getAttribute returns an empty string, not
 * null, for a missing id, so elements without an id still reach the type checks below but are left
 * out of elementsById.
 */
void StoreDepsForElement(Element el)
{
	for (Element dEl : Util.getElementsAtPath(el, "*"))
	{
		String idStr = dEl.getAttribute("id");
		if (idStr == null)
			continue;
		
		String nameStr = dEl.getAttribute("name");
		String nodeName = dEl.getNodeName();
		if (nodeName == null)
			nodeName = "<no nodename>";

		if (idStr.length() > 0)
			D.d.elementsById.put(idStr, dEl);
		
		// Category groups are containers; recurse into them
		if (nodeName.equals("CategoryGroup") || nodeName.equals("categories"))
			StoreDepsForElement(dEl);
		else if (nodeName.contains("Listing"))
		{
			// Reached for any node name that contains "Listing", not only the exact word.
			Listing listing = new Listing(dEl);
			D.d.listingsById.put(listing.idStr, listing);
		}
		else if (nodeName.equals("Currency"))
		{
			GCurrency c = new GCurrency();
			c.GetFromEl(dEl);
			D.d.currenciesById.put(c.idStr, c);
		}
		else if (nodeName.equals("ActorGroup"))
		{
			ActorGroup ag = new ActorGroup(dEl);
			D.d.actorGroupsById.put(ag.id, ag);
		}
	}
}

/**
 * Looks only for a "dependencies" element; responses without one leave the stored collections
 * untouched.
 */
void StoreDependencies()
{
	Element depEl = Util.getFirstElementAtPath(this.xmlDoc, "dependencies");
	if (depEl != null)
	{
		StoreDepsForElement(depEl);
	}
}

// Polls every 200 ms until the worker thread has finished, then notifies the listener.
static class Timer extends Handler
{
	public MDSPlaceOrderTimerListener listener;
	Thread thread = null;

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
		// At most one poll is ever queued, and Post runs once, on this Handler's thread, after the
		// worker ends.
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
