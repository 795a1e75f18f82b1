/*
 * Runs a multi-step OAuth token login, a two-factor toggle and a second chained "PH" login over
 * HTTP, each request on a background LOAuthThread. Every public entry point sets `operation`,
 * fills a new `worker` with URL, method and body, starts it, then calls CheckDone, which polls on
 * an Android Handler until the worker is done. Done then branches on `operation`: it either starts
 * the next step itself (login to sendLogin, PhLogin1 to PhLogin2 to PhLogin3) or reports to
 * oauthListener or postListener. One `httpClient`, `worker` and `operation` are shared, so only
 * one request may be in flight. The two-argument LoginUser or LoginPH must run first to create the
 * client.
 */
package com.landavex.SonarMarkets.Models;

import android.os.Handler;
import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;

import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class LOAuth {
	public boolean pinIsRequired;
	/**
	 * Receives login, 2FA and PH results from Done; when null, results are dropped silently.
	 */
	public LOAuthEvent oauthListener;
	public LOAuthPostEvent postListener;
	/**
	 * Access token, copied from the worker only after its returned state equals stateNum; cleared
	 * at each login start and sent as oauth_token by Set2FA.
	 */
	String tokenStr;
	boolean stateOk;
	
	String username;
	String password;
	String clientId;
	String redirectUri;
	String phRedirectUri;
	/**
	 * Random state sent with the first GET and compared in Done with the state the server returns;
	 * LoginPH reuses the value from the last LoginUser call.
	 */
	String stateNum;
	
	String serverUrl;
	String phServerUrl;
	
	/**
	 * Current request; each entry point replaces it, and CheckDone reads whichever worker is
	 * current when its tick runs.
	 */
	LOAuthThread worker;
	
	String operation;
	
	/**
	 * Created lazily by LoginUser, LoginPH or LoginPH2 and then reused by every later request.
	 */
	DefaultHttpClient httpClient = null;
	
	/**
	 * Chooses the live or demo endpoint set from the flag; re-run at each login so a flag change
	 * applies from the next login.
	 */
	public void SetVar()
	{
		if(D.d.toLive)
		{
			serverUrl = "https://broker.example/live";
			clientId = "YOUR_CLIENT_ID";
			redirectUri = "https://www.broker.example/live/as/auth";
			phServerUrl = "https://www.broker.example/live/ph/ria";
			phRedirectUri = "https://www.broker.example/live/ph/auth";
		}
		else
		{
			serverUrl = "https://broker.example/demo";
			clientId = "YOUR_CLIENT_ID"; 
			redirectUri = "https://www.broker.example/demo/as/auth";
			phRedirectUri = "https://www.broker.example/demo/ph/auth";
			phServerUrl = "https://www.broker.example/demo/ph/ria";
		}
	}
	
	
	String RandKey(int length)
	{
		String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		// SecureRandom keeps the state value unpredictable; a length of 0 yields an empty string.
		Random rnd = new SecureRandom();
		String rand = "";
		// nextInt(62) matches the 62 letters of the alphabet string, so every index is in range.
		// For length = 16 the result is 16 characters.
		for(int ct=0 ; ct<length ; ct++)  rand += letters.charAt(rnd.nextInt(62));
		return rand;
	}
	
	
	
	/**
	 * Step one of the password login: GETs the auth endpoint with a fresh state, and Done then
	 * calls SendLogin without caller action.
	 */
	public void LoginUser(String username, String password)
	{
		SetVar();
		
		this.username = username;
		this.password = password;
				
		tokenStr = null;
		
		stateOk = false;
		
		pinIsRequired = false;
		
		stateNum = RandKey(16); 

		String url = serverUrl + "/auth?response_type=token&client_id=" + clientId + "&redirect_uri=" + redirectUri + "&state=" + stateNum;

		Log.i(".", "Oauth url 1 - get -" + url);
				
		if(httpClient == null)
			httpClient = getNewHttpClient();
		
		if(httpClient == null)
		{
			Log.i(".", " - no client?");
			return;
		}
		

		operation = "login";
		
		worker = new LOAuthThread();
		worker.urlStr = url;
		worker.method = "GET";
		worker.httpClient = httpClient;
		
		worker.start();
		
		// new Handler() binds to the calling thread's Looper, so this must be called from a thread
		// that has one; callbacks arrive on that thread.
		CheckDone();
	}

	
	/**
	 * Step two: posts the credentials as form fields on the same client as the GET, without a
	 * state parameter; Done handles the result under "sendLogin".
	 */
	public void SendLogin()
	{
		String url = serverUrl + "/auth?response_type=token&client_id=" + clientId + "&redirect_uri=" + redirectUri;

		Log.i(".", "Oauth url 2 - post -" + url);
				
		operation = "sendLogin";
		
		worker = new LOAuthThread();
		worker.urlStr = url;
		worker.method = "POST";
		worker.httpClient = httpClient;
		
		worker.postNameValuePairs = new ArrayList<NameValuePair>(2);
		worker.postNameValuePairs.add(new BasicNameValuePair("user", username));
		worker.postNameValuePairs.add(new BasicNameValuePair("pwd", password));

		worker.start();
		
		CheckDone();
	}

	
	// sends the two-factor pin for the login started by LoginUser(username, password)
	public void LoginUser(String username, String password, String code)
	{
		// Unlike the two-argument form it creates no client and no new state, so Done compares
		// against the stateNum from the earlier call.
		SetVar();
		
		this.username = username;
		this.password = password;
		
		tokenStr = null;

		stateOk = false;
		
		Log.i(".", "Oauth url 3 - post - code");
		
		if(httpClient == null)
		{
			Log.i(".", " - no client?");
			return;
		}

		String url = serverUrl + "/auth?response_type=token&client_id=" + clientId + "&redirect_uri=" + redirectUri;
		
		operation = "sendCode";
		
		worker = new LOAuthThread();
		worker.urlStr = url;
		worker.method = "POST";
		worker.httpClient = httpClient;
		

		worker.postNameValuePairs = new ArrayList<NameValuePair>(2);
		worker.postNameValuePairs.add(new BasicNameValuePair("pin", code));
		worker.postNameValuePairs.add(new BasicNameValuePair("method", "checkPin"));
		
		
		worker.start();
		
		CheckDone();
	}
	
	
	
	/**
	 * Requires tokenStr from a completed login; redirects are not followed for this request.
	 */
	public void Set2FA(boolean enable, String password) {
		
		Log.i(".", "Oauth url 4 - post - 2fa : " + enable);
		
		if(httpClient == null)
		{
			Log.i(".", " - no client?");
			return;
		}

		String url = serverUrl + "/tfa";
		
		operation = "setTFA";
		
		worker = new LOAuthThread();
		worker.urlStr = url;
		worker.method = "POST";
		worker.httpClient = httpClient;
		worker.doRedirect = false;

		worker.postNameValuePairs = new ArrayList<NameValuePair>(4);
		// true becomes "1" and false "0".
		worker.postNameValuePairs.add(new BasicNameValuePair("tfaenable", String.format("%d", enable ? 1 : 0)));		
		worker.postNameValuePairs.add(new BasicNameValuePair("oauth_token", tokenStr));
		worker.postNameValuePairs.add(new BasicNameValuePair("user", username));
		worker.postNameValuePairs.add(new BasicNameValuePair("pwd", password));
		
		worker.start();
		
		CheckDone();
	}
	
	
	
	
	// polls the worker thread every 200 ms until it has finished
	void CheckDone()
	{
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(worker.done)
				{
					Log.i(".", " - oauth - " + operation + " - done");
					Done();
				}
				else CheckDone();
			}
		}, 200);
	}
	
	
	void Done()
	{
		Log.i(".", " - oauth thr - done - " + operation);
		
		if(operation.equals("login"))  
		{
			SendLogin();
		}
		else if(operation.equals("sendLogin"))
		{
			// A token counts only if the returned state matches; on a match the listener gets
			// null, otherwise "oauth state error".
			if(worker.tokenStr != null)
			{
				if(worker.stateStr.equals(stateNum))
				{
					Log.i(".", " -- oauth - state matches");
    				tokenStr = worker.tokenStr;
    				if(oauthListener != null) oauthListener.OAuthLoginUserResponse(null);
				}
				else
				{
					Log.i(".", " -- oauth - state does NOT match");
    				if(oauthListener != null) oauthListener.OAuthLoginUserResponse("oauth state error");
				}
			}
			else if(worker.requirePinStr != null)
			{
				if(worker.requirePinStr.equals("true") && worker.stateStr.equals(stateNum))
				{
					Log.i(".", " -- oauth - requires pin -- state matches");
    				if(oauthListener != null) oauthListener.OAuthLoginUserResponse("requirePin");
				}
				else
				{
					Log.i(".", " -- oauth - state does NOT match");
    				if(oauthListener != null) oauthListener.OAuthLoginUserResponse("oauth state error");
				}
			}
			else if(worker.errorStr != null)
			{
    			if(oauthListener != null) oauthListener.OAuthLoginUserResponse(worker.errorStr);
			}
			else
			{
    			if(oauthListener != null) oauthListener.OAuthLoginUserResponse("oauth error");
			}
		}
		else if(operation.equals("sendCode"))
		{
			// The pin step has no pin branch: only a token, an error text or the generic error.
			if(worker.tokenStr != null)
			{
				if(worker.stateStr.equals(stateNum))
				{
					Log.i(".", " -- oauth - state matches");
    				tokenStr = worker.tokenStr;
    				if(oauthListener != null) oauthListener.OAuthLoginUserResponse(null);
				}
				else
				{
					Log.i(".", " -- oauth - state does NOT match");
    				if(oauthListener != null) oauthListener.OAuthLoginUserResponse("oauth state error");
				}
			}
			else if(worker.errorStr != null)
			{
    			if(oauthListener != null) oauthListener.OAuthLoginUserResponse(worker.errorStr);
			}
			else
			{
    			if(oauthListener != null) oauthListener.OAuthLoginUserResponse("oauth error");
			}
		
		}
		else if(operation.equals("setTFA"))
		{
			
			// A null argument to the listener means the 2FA change succeeded.
			if(worker.errorStr != null)
			{
    			if(oauthListener != null) oauthListener.OAuthSet2FAResponse(worker.errorStr);
			}
			else
			{
    			if(oauthListener != null) oauthListener.OAuthSet2FAResponse(null);
			}
			
		}
		else if(operation.equals("PhLogin1"))
		{
			Log.i(".", " - done ph login 1");
			// The redirect location captured by step one is the URL step two fetches.
			LoginPH2(worker.redirectLoc);
		}
		else if(operation.equals("PhLogin2"))
		{
			Log.i(".", " - done ph login 2");
			LoginPH3();
		}
		else if(operation.equals("PhLogin3"))
		{
			Log.i(".", " - done ph login 3");
			// The worker's error text is forwarded as is; null is passed when none was set.
			if(oauthListener != null) oauthListener.PhLoginResponse(worker.errorStr);
		}
		else if(operation.equals("PhPost"))
		{
			// Raw posts go to postListener with both the error text and the response body.
			if(postListener != null) postListener.PostResponse(worker.errorStr, worker.responseStr);
		}
		
	}
	
	/**
	 * First of three chained PH steps, using the PH redirect URI and a callback parameter; it
	 * needs no credentials of its own.
	 */
	public void LoginPH()
	{
		SetVar();
		
		String url = serverUrl + "/auth?callback=initPHAsyncToken&response_type=token&client_id=" + clientId + "&redirect_uri=" + phRedirectUri + "&state=" + stateNum;
		
		Log.i(".", "PH login 1: " + url);
		
		if(httpClient == null)
			httpClient = getNewHttpClient();
		
		if(httpClient == null)
		{
			Log.i(".", " - no client?");
			return;
		}
		

		operation = "PhLogin1";
		
		worker = new LOAuthThread();
		worker.urlStr = url;
		worker.method = "GET";
		worker.httpClient = httpClient;
		
		worker.start();
		
		CheckDone();
	}

	
	public void LoginPH2(String urlStr)
	{
		Log.i(".", "PH login 2: " + urlStr);
		
		if(httpClient == null)
			httpClient = getNewHttpClient();
		
		if(httpClient == null)
		{
			Log.i(".", " - no client?");
			return;
		}
		

		operation = "PhLogin2";
		
		worker = new LOAuthThread();
		worker.urlStr = urlStr;
		worker.method = "GET";
		worker.httpClient = httpClient;
		
		worker.start();
		
		CheckDone();
	}
	
	
	/**
	 * Posts a fixed XML service request as a raw body with no form pairs, without following
	 * redirects; its result ends the PH chain.
	 */
	public void LoginPH3()
	{
		
		String url = phServerUrl;
		
		Log.i(".", "PH Login 3: " + url);
		
		if(httpClient == null)
		{
			Log.i(".", " - no client?");
			return;
		}
		
		
        
        String postStr = "<ServiceRequest><id>req1</id><service>services.LoginDesk</service><method>refreshContext</method></ServiceRequest>";
        
        
		Log.i(".", "Sending: " + postStr);
        
		operation = "PhLogin3";
		
		worker = new LOAuthThread();
		worker.urlStr = url;
		worker.method = "POST";
		worker.postStr = postStr; 
		worker.postNameValuePairs = null;
		worker.httpClient = httpClient;
		worker.doRedirect = false;
		
		worker.start();
		
		CheckDone();
		
	}
	
	


	/**
	 * Sends caller-supplied raw text to the PH endpoint on the existing client; returns without a
	 * callback if no client exists yet.
	 */
	public void PostPH(String postStr)
	{
		
		String url = phServerUrl;
		
		Log.i(".", "PH post: " + url);
		
		if(httpClient == null)
		{
			Log.i(".", " - no client?");
			return;
		}
		
        
		Log.i(".", "Sending: " + postStr);
        
		operation = "PhPost";
		
		worker = new LOAuthThread();
		worker.urlStr = url;
		worker.method = "POST";
		worker.postStr = postStr; 
		worker.postNameValuePairs = null;
		worker.httpClient = httpClient;
		worker.doRedirect = false;
		
		worker.start();
		
		CheckDone();
		
	}
	
	
	
	
	

	/**
	 * Builds a client with a thread-safe connection manager, HTTP/1.0 and UTF-8, plain sockets on
	 * 80 and TLS on 443; on any exception it falls back to a default client, so it never returns
	 * null.
	 */
	public DefaultHttpClient getNewHttpClient() {
	    try {
	        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
	        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
    	    	
	        HttpParams params = new BasicHttpParams();
	        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_0);
	        HttpProtocolParams.setContentCharset(params, "UTF-8");

	        SchemeRegistry registry = new SchemeRegistry();
	        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        registry.register(new Scheme("https", sf, 443));
	        
	        
			
	    	// The route is used only to log the per-route connection limit; total connections are
	    	// capped at 2000.
	    	HttpRoute route = new HttpRoute(new HttpHost(serverUrl));
	    	ConnManagerParams.setMaxTotalConnections(params, 2000);
	    	ConnPerRoute cpr = ConnManagerParams.getMaxConnectionsPerRoute(params);
	    	Log.e("SO", " - maxpr for " + serverUrl + " -> " + cpr.getMaxForRoute(route));
	        
	        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

	        return new DefaultHttpClient(ccm, params);
	    } 
	    catch (Exception e) 
	    {
	    	Log.e("ServerObject", "Could not create proper http client!");
	        return new DefaultHttpClient();
	    }
	}
	
	
	
}
