/*
 * Sends withdrawal requests and passes their replies on. Wd formats the amount and asset balance,
 * finds the current margin account, and posts a WithdrawalRequest through an SOAms object with
 * this instance as its event receiver. gotServerObject hands the raw response text and error to
 * the AmsEvent listener, if one is set. Withdraw instead builds a form post directly with Apache
 * HttpClient, sets a JSESSIONID cookie in the WebView cookie manager, and logs the response status
 * and cookie names.
 */
package com.landavex.SonarMarkets.Models;

import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.landavex.SonarMarkets.SonarMarketsActivity;
import com.landavex.SonarMarkets.Util.SOAms;
import com.landavex.SonarMarkets.Util.ServerObjectEvent;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.w3c.dom.Element;

public class Ams implements ServerObjectEvent
{
    String logTag = "Ams";
    
    /**
     * Set by the caller before Wd is used; while it is null, replies arrive but are dropped.
     */
    public AmsEvent listener;
    
    /**
     * Replaced on each Wd call, so only the latest request is held.
     */
    SOAms request;
    
    public Ams()
    {
        listener = null;
    }
    
    public void Wd(double amount, String info)
    {
        request = new SOAms();
        request.verbose = true;
        
        // US locale, exactly two decimals and no grouping give a fixed form: 1234.5 becomes
        // 1234.50 and 20 becomes 20.00, never 1,234.50.
        DecimalFormat fmt = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        fmt.setMaximumFractionDigits(2);
        fmt.setMinimumFractionDigits(2);
        fmt.setGroupingUsed(false);
        
        String sInfo = "";
        // If encoding fails, Info is sent empty instead of aborting the request.
        try {
            sInfo = URLEncoder.encode(info, "utf-8");
        } catch (Exception e) {}
        
        Element mac = D.d.accessTree.CurrentMarginAccount();
        // Without a margin account nothing is posted and the listener is never called, so the
        // caller gets no reply in this case.
        if(mac == null)
        {
            Log.i(logTag, " - did not find Margin Account?");
            return;
        }
        
        // e.g. Amount=20&Info=SomeInfo&Balance=35&AccountID=745
        String data = String.format("Amount=%s&Info=%s&Balance=%s&AccountID=%s",
                                    fmt.format(amount),
                                    sInfo,
                                    fmt.format(D.d.account.assetAccount.amount),
                                    mac.getAttribute("id")
                                    );
        
        request.type = "";
        request.soEventReceiver = this;
        request.PostToAms("WithdrawalRequest", data);
    }
    
    @Override
    public void gotServerObject(Object obj, String error)
    {
        SOAms so = (SOAms)obj;
        Log.i("", "Ams - got so...");
        // A null result is ignored, and its error string is not passed on either.
        if(so != null)
        {
            if(listener != null) listener.AmsResponse(so.responseStr, error);
        }
    }

    
    public void Test()
    {
        new DefaultHttpClient();
    }
    
    public void Withdraw()
    {
        try
        {
            final CookieStore cookieStore = new BasicCookieStore();
            
            final BasicClientCookie sessionIdCookie = new BasicClientCookie("session_id", "1234");
            
            cookieStore.addCookie(sessionIdCookie);
            
            // The sync manager is created with the activity instance before the cookie manager is
            // used, and the JSESSIONID from D.d is then set for the proxy path.
            CookieSyncManager.createInstance(SonarMarketsActivity.instance);
            CookieManager cm = CookieManager.getInstance();
            String cookieString = cm.getCookie("www.trading-platform.example/live/ams/proxy/");
            cm.setCookie("www.trading-platform.example/live/ams/proxy/", "JSESSIONID=" + D.d.jsessionid);
            
            DefaultHttpClient httpclient = new DefaultHttpClient();
            
            final BasicHttpContext localContext = new BasicHttpContext();
            localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

            HttpPost httppost = new HttpPost("");
            
            List<NameValuePair> args = new ArrayList<NameValuePair>();
            args.add(new BasicNameValuePair("session_id", "1234"));
            args.add(new BasicNameValuePair("selected_cid", "1234"));
            args.add(new BasicNameValuePair("selected_kaisai_id", "1234"));
            args.add(new BasicNameValuePair("iid", "1234"));
            args.add(new BasicNameValuePair("tid", "1234"));
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(args);
            httppost.setEntity(entity);
            
            // The response body is consumed after execution so the connection is released before
            // the cookies are read.
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity respEntity = response.getEntity();
            
            Log.i("TAG", "Login form get: " + response.getStatusLine());
            if (respEntity != null)
            {
                respEntity.consumeContent();
            }
            
            Log.i("TAG", "Post logon cookies:");
            List<Cookie> cookies = httpclient.getCookieStore().getCookies();
            if (cookies.isEmpty())
            {
                System.out.println("None");
            }
            else
            {
                for (int i = 0; i < cookies.size(); i++)
                {
                    // Only the cookie name is logged; values may hold session secrets
                    Log.i("TAG", "- " + cookies.get(i).getName());
                }
            }
            
            // When HttpClient instance is no longer needed,
            // shut down the connection manager to ensure
            // immediate deallocation of all system resources
            httpclient.getConnectionManager().shutdown();
            
        } catch (Exception e)
        {
            // Any failure is only logged; the listener is not told.
            Log.i("TAG", e.getMessage());
        }
    }
    
}
