/*
 * Keeps a rates session with the server and turns its replies into Rate objects per listing.
 * Requests are built as XML strings and sent through a ServerObject whose type tag decides, in
 * gotServerObject, which handler gets the reply. Login yields the session id and the candlestick
 * granularities. Subscriptions add or remove entries in listingIdStr_Rate_Dict. A Handler-based
 * timer then polls getRates about once a second, and gotRates fills prices, daily highs and lows,
 * ticks and candlesticks. Price history arrives by a POST answered in PostResponse or a GET
 * answered in gotPHCs, and both end in ProcCs.
 */
package com.landavex.SonarMarkets.Models;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import com.landavex.SonarMarkets.SonarMarketsActivity;
import com.landavex.SonarMarkets.Util.ServerObject;
import com.landavex.SonarMarkets.Util.ServerObjectEvent;
import com.landavex.SonarMarkets.Util.Util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Rates implements ServerObjectEvent, LOAuthPostEvent
{
	/**
	 * Log tag used by most messages in this class.
	 */
	public String N = "Rates";
    /**
     * An empty string means there is no session; logout checks its length and clears it, and every
     * later request embeds it as it stands.
     */
    public String sessionId = "";
	
	/**
	 * Holds one Rate per listing id that is currently subscribed for prices; subscribeToRates adds
	 * and removes entries, and gotRates skips any listing id not found here.
	 */
	public HashMap<String, Rate> listingIdStr_Rate_Dict;
    /**
     * Filled from the login reply; the list keeps the server's order and every entry, while the
     * map keeps only the last Granularity seen for each value string.
     */
    public ArrayList<Granularity> allGranularities;
    public HashMap<String, Granularity> granularitiesByValueStr;
	
	/**
	 * Receives login, subscribe and rates results; logout sets it to null so later replies reach
	 * no receiver.
	 */
	public RatesEvent eventReceiver = null;
	
	/**
	 * Its stopped flag gates polling, and it also makes late subscribe and rates replies be
	 * ignored once polling is stopped.
	 */
	private RatesTimer timer = new RatesTimer();
    
	public Rates()
	{
		
	}
	
    /**
     * Sends a Login request with the current time in milliseconds as its timestamp, then answers
     * through gotLogin.
     */
    public void login()
    {
        Date now = new Date();
        
        String personId = D.d.login.personId;
        
        String xml = "<request><userId>"+ personId + "</userId><username>"
        	+ D.d.uname
        	+ "</username><requestId>2</requestId><type>Login</type><timestamp>"
        	+ now.getTime()
        	+ "</timestamp></request>";
        
        Log.i(N, "Rates Login - Request: " + xml);
		
		ServerObject so = new ServerObject();
		so.type = "login";
		so.soEventReceiver = this;
		
		so.GetFromSS(xml);
		
		// Every login starts these collections afresh; logout calls clear on two of them, so login
		// must have run before logout.
		listingIdStr_Rate_Dict = new HashMap<String, Rate>();
        listingsToSubscribeTo = new ArrayList<String>();
        granularitiesByValueStr = new HashMap<String, Granularity>();
        allGranularities = new ArrayList<Granularity>();
	}

	/**
	 * Routes each reply by the type tag set when its request was built; a reply whose tag matches
	 * none of the branches is dropped.
	 */
	@Override
	public void gotServerObject(Object soObj, String err)
	{
		ServerObject so = (ServerObject)soObj;
		
		if (so.type.equals("login"))
		{
			gotLogin(so, err);
		}
		else if (so.type.equals("logout"))
		{
			gotLogout(so, err);
		}
		else if (so.type.equals("subscribe"))
		{
			gotSubscribeServerObject(so, err);
		}
		else if (so.type.equals("get"))
		{
			gotRates(so, err);
		}
		else if (so.type.equals("ph"))
		{
			gotPHCs(so, err);			
		}
	}

	/**
	 * Reports the outcome through ratesLoginResponse, with null meaning success and any other
	 * value being the error text.
	 */
	public void gotLogin(ServerObject so, String err)
	{
		Log.i(N, "Got Login");
        
        if (err != null)
        {
        	Log.e(N, "Error: " + err);
        	if (eventReceiver != null)
        		eventReceiver.ratesLoginResponse(err);
        	return;
        }
        
        Element messageEl = Util.getFirstElementAtPath(so.xmlDoc, "message");
        if (messageEl == null)
        {
        	if (eventReceiver != null)
	   			eventReceiver.ratesLoginResponse("No message");
        	return;
        }
        
        String message = "";
        // The message is the value of the first child node; an element with no children leaves it
        // as "", which reaches the final branch and is passed on as the error.
        NodeList nl = messageEl.getChildNodes();
        if (nl.getLength() > 0)
        	message = nl.item(0).getNodeValue();
        
        Log.i(N, "message: " + message);
 
        // In DOM, a first child that is an element rather than text has a null node value, and
        // that case ends here.
        if (message == null)
        {
        	if (eventReceiver != null)
	   			eventReceiver.ratesLoginResponse("No message found in response");
        	return;
       }
 
	   	if (message.equals("Login succeeded"))
	   	{
	   		Log.i(N, "rates login ok");
	   		Element sessionIdEl = Util.getFirstElementAtPath(so.xmlDoc, "sessionId");
	   		
	   		if (sessionIdEl == null)
	   		{
	   			if (eventReceiver != null)
		   			eventReceiver.ratesLoginResponse("No rates session");
	   			return;
	   		}
	   		
	    	// The session id is the first child's value; an empty sessionId element falls through
	    	// with err set, so the receiver still hears "No rates session" at the end.
	    	NodeList nl2 = sessionIdEl.getChildNodes();
	    	
	    	if (nl2.getLength() > 0)
	    	{
	   			sessionId = nl2.item(0).getNodeValue();
	   			Log.i(N, "Got session id");
		   		
		   		// Granularities are read only after a successful login and from the same reply
		   		// document.
		   		getGranularitiesFromEl(so.xmlDoc.getDocumentElement());
	    	}
	    	else
	    	{
	    		err = "No rates session";
	    	}
	   	}
	   	else
	   	{
	   		// any other message is passed on as the login error
	   		if (eventReceiver != null)
	   			eventReceiver.ratesLoginResponse(message);
	   		return;
	   	}
	   	
	   	// On the success path err is still the null passed in, so the receiver is told the login
	   	// succeeded.
	   	if (eventReceiver != null)
			eventReceiver.ratesLoginResponse(err);
	}
	
	/**
	 * Appends to allGranularities and granularitiesByValueStr without clearing them first, relying
	 * on login having reset them.
	 */
	public void getGranularitiesFromEl(Element docEl)
	{
        // Selects the study element under directory whose type attribute is Candlesticks; without
        // it the granularity lists stay empty, and candlestick subscriptions then name no
        // granularity.
        Element studyEl = Util.getFirstElementAtPath(docEl,
				"directory/study",
				"type", "Candlesticks");
		
        if (studyEl == null)
        {
			Log.i(N, " - no gran study");
			return;
		}
		
		List<Element> granDirEls = Util.getElementsAtPath(studyEl, "granularity");
		
		for (Element granDirEl: granDirEls)
		{
			Granularity g = new Granularity();
			
			g.getFromElement(granDirEl);
			allGranularities.add(g);
			granularitiesByValueStr.put(g.valueStr, g);
		}
		
		Log.i(N, "Got " + allGranularities.size() + " grans");
	}
    
    /**
     * Listing ids asked for through rateForListing that have no Rate yet; gotRates subscribes them
     * to depth of book after a poll finishes and then empties the list.
     */
    public ArrayList<String> listingsToSubscribeTo;
    
    /**
     * Local state is dropped before any request goes out, so the caller loses its subscriptions
     * even when there is no session to log out of.
     */
    public void logout()
    {
        Log.i(N, "Logging out of rate service");
        
        listingIdStr_Rate_Dict.clear();
        listingsToSubscribeTo.clear();
        
		eventReceiver = null;
        
        if (sessionId.length() == 0)
        {
            Log.i(N, "- no session id");
            return;
        }
        
        String personId = D.d.login.personId;
 
       String xml = "<request><userId>"+ personId
       		+ "</userId><requestId\t>2</requestId><sessionId>"
       		+ sessionId
       		+ "</sessionId><type>Logout</type><timestamp>0</timestamp></request>";
        
	   Log.i(N, "Request: " + xml);
	   
	   ServerObject so = new ServerObject();
	   so.type = "logout";
	   so.soEventReceiver = this;
		
	   so.GetFromSS(xml);
	   
	   // The session id is cleared right after the request is built, so later requests carry an
	   // empty session id until the next login.
	   sessionId = "";   
		
	   // Stopping the timer makes any rates or subscribe reply still in flight be ignored.
	   timer.stop();
    }
    
    public void gotLogout(ServerObject so, String err)
    {
    	Log.i(N, "Got Logout...");
    	if (err != null)
        	Log.e(N, "Error: " + err);
    }
    
    /**
     * Returns "Invalid rates session" as soon as any message element says "Invalid session";
     * otherwise it returns null, which callers read as no problem.
     */
    public String checkMessage(Element docEl)
    {
    	List<Element> messageEls = Util.getElementsAtPath(docEl, "message");
        
        for (Element messageEl: messageEls)
        {
            String message = "";
            NodeList nl = messageEl.getChildNodes();
            if (nl.getLength() > 0)
            {
            	message = nl.item(0).getNodeValue();
                if (message != null)
                {
                	Log.i(N, "Message: " + message);
                	if (message.equals("Invalid session"))
                		return("Invalid rates session");
                }
            }
            
            Log.i(N, "message: " + message);
        }
        
        return null;
    }
    
     /**
      * Works in three modes: DOB true subscribes depth of book; DOB false with a null granularity
      * unsubscribes; a non-null granularity adds a candlestick study. The receiver's
      * subscribeToRatesResponse is called only when no request is sent; the reply to a sent
      * request goes to gotSubscribeServerObject.
      */
     public void subscribeToRates(
    	 ArrayList<String> listingsIdStrs, 
    	 Boolean subscribeToDOB, 
    	 String granularity)
    {
    	Log.i(N,
    		"Subscribing to rates - "
    		+ listingsIdStrs.size()
    		+ " listings, DOB: "
    		+ subscribeToDOB
    		+ ", gran: "
    		+ granularity );
    	
    	if (listingsIdStrs.size() == 0)
    	{
    		if (eventReceiver != null)
    			eventReceiver.subscribeToRatesResponse(null);
    		return;
    	}
       
	   // Unsubscribing skips any listing that an open position or order in the current account
	   // still refers to. Example: for ids A and B where B has an order, only A is unsubscribed.
	   if (subscribeToDOB == false && granularity == null)
	   {   
	   		// only unsubscribe listings that are not held in positions or orders
		   	ArrayList<String> freeListingIdStrs = new ArrayList<String>();
		   	   for (String listingIdStr: listingsIdStrs)
		   	   {
		   		   Listing listing = D.d.listingsById.get(listingIdStr);
		   		   
		   		   boolean inPP = false;
		   		   for (PositionListItem pli:
		   			   D.d.accessTree.CurrentAccountPositions().positionsByListingId.values())
		   		   {
		   			   if (pli.listing.idStr.equals(listingIdStr))
		   			   {
		   				   inPP = true;
		   				   break;
		   			   }
		   		   }
		   		   
		   		   for (Order o: D.d.accessTree.CurrentAccountOrders().orders)
		   		   {
		   			   if (o.listing.idStr.equals(listingIdStr))
		   			   {
		   				   inPP = true;
		   				   break;
		   			   }
		   		   }
		   		   
		   		   if (inPP == false)
		   			   freeListingIdStrs.add(listingIdStr);
		   		   else
		   			   Log.i(N, " - listing needed: " + listing.name);
		   	   }
				   
		   		// The parameter is reassigned to the filtered list, so the caller's list is left
		   		// as it was.
		   		listingsIdStrs = freeListingIdStrs;
		   	
		   		if (listingsIdStrs.size() == 0)
		   		{
		   			Log.i(N, "cancelled subscribe");
		   			if (eventReceiver != null)
		   				eventReceiver.subscribeToRatesResponse(null);
		   			return;
		   		}
	   }            
            
        String personId = D.d.login.personId;
        
       String xml = "<request><userId>"+ personId
       		+ "</userId><requestId\t>2</requestId><sessionId>"
       		+ sessionId
       		+ "</sessionId><type>Subscribe</type><timestamp>0</timestamp>";
            
        for (String listingIdStr: listingsIdStrs)
        {
        	Listing listing = D.d.listingsById.get(listingIdStr);
			Log.i(N, " - listing " + (listing != null ? listing.name : listingIdStr));
            
			Rate rate = listingIdStr_Rate_Dict.get(listingIdStr);
            // Keeps the dictionary in step with the request: unsubscribing removes the Rate, and
            // any other mode makes sure one exists so that replies for the listing are not
            // skipped.
            if (!subscribeToDOB && granularity == null)
            {
		        listingIdStr_Rate_Dict.remove(listingIdStr);
            }
            else
            {
                if (rate == null)
                {
                    rate = new Rate();
                    rate.listingId = listingIdStr;
                    listingIdStr_Rate_Dict.put(listingIdStr, rate);
                    Log.i(N, " - created rate for listing" );
                }
            }
           
            xml += "<listing id='" + listingIdStr + "'>\n";
            // With DOB false and a granularity, the request both unsubscribes depth of book and
            // subscribes candlesticks for the listing.
            if (subscribeToDOB)
               xml += " <dob.study subscribed='true' protocol='v1.0'/>\n";
            else if (subscribeToDOB == false)
               xml += " <dob.study subscribed='false' protocol='v1.0'/>\n";
            
            if (granularity != null)
            {
                xml += "  <cs.study protocol='v1.0'>\n";
                
                // Every known granularity is listed, and only the matching one is marked
                // subscribed. Example: with values 60 and 300 and granularity "300", 60 goes out
                // false and 300 goes out true; a value that is not known leaves all of them false.
                for (Granularity g: allGranularities)
                {
                    if (g.valueStr.equals(granularity))
                        xml += "  <granularity subscribed ='true' value='" + g.valueStr + "'/>\n";
                    else
                        xml += "  <granularity subscribed ='false' value='" + g.valueStr + "'/>\n";
                }
                xml += " </cs.study>\n";
            }
            xml += "</listing>\n";
        }
        xml += "</request>\n";
        
       Log.i(N, "Request: " + xml);

		ServerObject so = new ServerObject();
		so.type = "subscribe";
		so.verbose = true;
		so.soEventReceiver = this;
		
		so.GetFromSS(xml);
    }
    
    /**
     * Reports a non-empty issue, taken from the transport error, a missing document or
     * checkMessage, to the activity's server error handler.
     */
    public void gotSubscribeServerObject(ServerObject so, String err)
    {
		// if timer force was stopped then ignore previous requests
    	if (timer.stopped == 1)
    		return;
    	
    	String issue = err;
    	
      	if (err != null)
      	{
      		Log.e(N, "Error: " + err);
      	} 
        else
        {
        	if (so == null || so.xmlDoc == null)
        	{
        		issue = "Internal error";
        	}
        	else
        	{
        		issue = checkMessage(so.xmlDoc.getDocumentElement());
        	}
        }
    
		if (issue != null && issue.length() > 0)
		{
			SonarMarketsActivity.instance.HandleServerError(issue);
		}
	}
	    
    /**
     * Marks a rates request in flight, so at most one runs at a time; it is cleared after a reply
     * is processed and by startTimer.
     */
    ServerObject soGetRates = null;
    
    /**
     * A Data request asks for updates on the session's subscriptions; the reply is handled by
     * gotRates, which queues the next call.
     */
    public void getRates()
    {
		// if timer force was stopped then ignore previous requests
  		if (timer.stopped == 1)
  			return;
							
      	if (soGetRates != null)
      	{
      		Log.i(N, " - trying to get rates but active request found");
      		return;
      	}
        
      	soGetRates = new ServerObject();
		
        if (soGetRates.verbose)
            Log.i(N, "Getting rates...");
            
         String personId = D.d.login.personId;
        
        String xml = "<request><userId>"+ personId
       		+ "</userId><requestId\t>2</requestId><sessionId>"
      		+ sessionId
      		+ "</sessionId><type>Data</type><timestamp>0</timestamp></request>";
            
       if (soGetRates.verbose)
            Log.i(N, "Request: " + xml);
            
		soGetRates.type = "get";
		soGetRates.soEventReceiver = this;
		soGetRates.GetFromSS(xml);
	}
    
    /**
     * Returns the "p" attribute as a double, or 0.0 when the element is absent or the text fails
     * to parse; callers treat 0 as no price.
     */
    public double parsePrice(ServerObject so,
    	String listingIdStr,
    	Element el)
    {
    	if (el == null)
    		return 0.0f;
    	
    	// DOM getAttribute returns an empty string for a missing attribute, which fails to parse
    	// and so also gives 0.
    	String priceStr = el.getAttribute("p");
    	
    	if (priceStr == null)
    	{
        	Log.e(N, "No price for listing id " + listingIdStr);
    	}
    	
    	try
        {
    		return Double.parseDouble(priceStr);
        }
        catch (Exception e)
        {
        	Log.e(N, "Error parsing price for id " + listingIdStr + ": " + priceStr);
        	e.printStackTrace();
        	return 0.0f;
        }
    }
    
    /**
     * Works in a fixed order: check errors, keep the previous prices, read the dob quotes, then
     * closePrice highs and lows, then csd candlesticks and ticks, refresh accounts, and finally
     * notify the receiver and queue the next poll.
     */
    public void gotRates(ServerObject so, String err)
    {
		String issue = err;
		
		// if timer force was stopped then ignore previous requests
		if (timer.stopped == 1)
			return;
		
    	if (err != null)
     	{
     		Log.e(N, "Error: " + err);
     	} 
        else
        {
        	if (so == null || so.xmlDoc == null)
        	{
        		issue = "Internal error";
        	}
        	else
        	{
        		issue = checkMessage(so.xmlDoc.getDocumentElement());
        	}
        }
     
		if (issue != null && issue.length() > 0)
		{
			// Stopped, as in Async, so that startTimer can start polling again.
			stopTimer();
			SonarMarketsActivity.instance.HandleServerError(issue);
			return;
		}
		
	  	// The current prices become the previous ones before parsing, so a listing missing from
	  	// this reply ends up with equal last and current prices.
	  	for (Rate r: listingIdStr_Rate_Dict.values())
	  	{
	  		r.lastBuyPrice = r.buyPrice;
	  		r.lastSellPrice = r.sellPrice;
	  	}
            
		Element messageEl = Util.getFirstElementAtPath(so.xmlDoc, "message");
        // Returns without queueing the next poll and without clearing soGetRates.
        if (messageEl != null && "No active session".equals(messageEl.getTextContent()))
        {
        	if (eventReceiver != null)
        		eventReceiver.getRatesResponse("No active session");
        	return;
        }
        
	 	HashMap<String, Element> dobEls = new HashMap<String, Element>();
	 	
		for (Element dobEl: Util.getElementsAtPath(so.xmlDoc, "dob"))
	 	{
	 		String listingIdStr = dobEl.getAttribute("l");
	 		if (listingIdStr == null)
	 			continue;
	 		
	 		dobEls.put(listingIdStr, dobEl);
	 		
         
		   // A quote for a listing with no Rate is logged and ignored; unsubscribed listings can
		   // still arrive here until the server stops sending them.
		   Rate rate = listingIdStr_Rate_Dict.get(listingIdStr);
	       
       		if (rate == null)
       		{
       			Log.e(N, " - rate not in list " + listingIdStr);
       			continue;
       		}
	       
		   // the server's buy side is our sell price and vice versa
		   Element buyEl = Util.getFirstElementAtPath(dobEl, "buy");
		   rate.sellPrice = parsePrice(so, listingIdStr, buyEl);
		   Element sellEl = Util.getFirstElementAtPath(dobEl, "sell");
		   rate.buyPrice = parsePrice(so, listingIdStr, sellEl);
                
		   // The listing may adjust both parsed prices; the pair comes back as sell first, then
		   // buy.
		   Listing listing = D.d.listingsById.get(listingIdStr);
		   if (listing != null)
		   {
			   Pair<Double,Double> p = listing.adjustPrices(rate.sellPrice, rate.buyPrice);
			   rate.sellPrice = p.first;
			   rate.buyPrice = p.second;
		   }				   
		   
		   // Only positive prices move the running low and high. Example: sellLow 1.2000 and a new
		   // sell of 1.1990 give sellLow 1.1990, while a parse failure of 0 leaves it alone.
		   if (rate.sellPrice > 0.0 && rate.sellPrice < rate.sellLow)
	       rate.sellLow = rate.sellPrice;
	      
		   if (buyEl != null)
		   	rate.sellPriceIdStr = buyEl.getAttribute("id");

		   if (rate.buyPrice > 0.0 && rate.buyPrice > rate.buyHigh)
	       rate.buyHigh = rate.buyPrice;
		   
		   if (sellEl != null)
		   	rate.buyPriceIdStr = sellEl.getAttribute("id");                
	       
	       if (so.verbose)
	       {
	       	String listingDesc = (listing != null ? listing.name : "!listing not found!");
	       	
	       	Log.i(N, String.format(" - rate for [%s] %s - buy %.5f (%.5f) sell %.5f (%.5f)",
	       		listingDesc, listingIdStr, rate.buyPrice, rate.lastBuyPrice, rate.sellPrice, rate.lastSellPrice));
	       	
	       }
	    }
		
	 	// These values come after the dob loop, so for a listing present in both, the server's
	 	// closePrice high and low overwrite the running values set just above.
	 	for (Element cpEl: Util.getElementsAtPath(so.xmlDoc, "closePrice"))
	 	{
	 		String listingIdStr = cpEl.getAttribute("l");
	 		if (listingIdStr == null)
	 			continue;
         
		   Rate rate = listingIdStr_Rate_Dict.get(listingIdStr);
       		   if (rate == null)
       		   {
       			   Log.e(N, " - rate not in list " + listingIdStr);
       			   continue;
       		   }
	       
		   // Server sell figures fill the buy side and server buy figures fill the sell side,
		   // matching the swap used for live quotes; only the sell side gets a low and a previous
		   // close here.
		   Element sellEl = Util.getFirstElementAtPath(cpEl,"sell");
		   if (sellEl != null)
	       {
		   	Element sellHighEl = Util.getFirstElementAtPath(sellEl, "high");
		   	rate.buyHigh = parsePrice(so, listingIdStr, sellHighEl);
	       }
                
		   Element buyEl = Util.getFirstElementAtPath(cpEl,"buy");
		   if (buyEl != null)
	       {		    	
		    	Element buyHighEl = Util.getFirstElementAtPath(buyEl, "high");
		    	rate.sellHigh = parsePrice(so, listingIdStr, buyHighEl);
		       
		    	Element buyLowEl = Util.getFirstElementAtPath(buyEl, "low");
		    	rate.sellLow = parsePrice(so, listingIdStr, buyLowEl);
		       
		    	Element buyPcEl = Util.getFirstElementAtPath(buyEl, "previousClose");
		    	rate.sellPreviousClose = parsePrice(so, listingIdStr, buyPcEl);
	       }
		   if (so.verbose)
	       	Log.i(N, String.format(" - rfl %s - buy %.3f (%.3f,%.3f,%.3f), sell %.3f (%.3f,%.3f,%.3f)",
                   listingIdStr, rate.buyPrice, rate.buyHigh, rate.buyLow, rate.buyPreviousClose,
                   	 rate.sellPrice, rate.sellHigh, rate.sellLow, rate.sellPreviousClose));
	       
	    }
	    
	    // Each csd element carries the candlestick data for one listing; its type attribute
	    // decides how it is handled.
	    List<Element> csdEls = Util.getElementsAtPath(so.rootEl, "csd");
	    
	    if (so.verbose)
	    	Log.i(N, " - " + csdEls.size() + " candlesticks ");
	    
	    for (Element csdEl: csdEls)
	    {
		   String listingIdStr = csdEl.getAttribute("l");
	       
		   Rate rate = listingIdStr_Rate_Dict.get(listingIdStr);
	       if (rate == null)
	       {
	       		Log.e(N, " - rate for listingid " + listingIdStr + " not found");
	       		continue;
	       	}
	       
		   String type = csdEl.getAttribute("type");
		   if (type == null)
		       continue;
		                
		   boolean isImage = type.equals("image");   
		   boolean isUpdate = type.equals("update");
		   boolean isTick = type.equals("tick");
		   
	       // Tick data updates the newest candlestick directly, other types that are not image or
	       // update are skipped, and a timestamp that fails to parse drops the tick.
	       if (!isImage && !isUpdate)
	       {
		       if (isTick)
		       {
				    String unixT = csdEl.getAttribute("t");
					
				    long unixTimestamp;
					try
					{
						unixTimestamp = Long.parseLong(unixT);
					}
					catch (Exception e)
					{
						continue;
					}
					
				    Element buyEl = Util.getFirstElementAtPath(csdEl,"buy");
					double buyPrice = parsePrice(so, "", buyEl);
					
			       	Element sellEl = Util.getFirstElementAtPath(csdEl,"sell");
			       	double sellPrice = parsePrice(so, "", sellEl);
			       	
			       	// A zero on either side means a missing or unparsable price, so the tick is
			       	// not applied.
			       	if (!(buyPrice == 0.0 || sellPrice == 0.0))
			       	{
			       		rate.UpdateTopCS(buyPrice, sellPrice, unixTimestamp);
			       	}
			       	else
			       	{
			       		Log.e(N, " - cs tick price is 0");
			       	}
		       	}
	       		continue;
	       	}
		                                
		   List<Element> granEls = Util.getElementsAtPath(csdEl, "gran");
		   if (granEls == null)
	   		continue;
		   
	        for (Element granEl: granEls)
	        {
		       String granularity = granEl.getAttribute("val");
		       if (granularity == null || granularity.length() == 0)
				continue;
			
			   List<Element> csEls = Util.getElementsAtPath(granEl, "cs");
			
			   Candlesticks css = rate.candlesticksForGranularity.get(granularity);
               if (css == null)
               {
                  css = new Candlesticks(granularity);
                  rate.candlesticksForGranularity.put(granularity, css);
               }
           
              // Any candlestick with a price at or below zero is dropped. Those left are keyed by
              // timestamp, and an entry already stored under the same timestamp is kept while the
              // new one is discarded.
              for (Element csEl: csEls)
              {
                   Candlestick cs = new Candlestick(csEl);
                   
                   // skip candlesticks with any missing price
                   if (cs.closeAsk <= 0 || cs.lowBid <= 0 || cs.openAsk <= 0 ||
                   			cs.highAsk <=0 || cs.closeBid <=0 || cs.openBid <=0 || cs.highBid <= 0 || cs.lowAsk <= 0)
                   {
                       continue;
                   }
                   
                   Long tsLong = cs.timestamp;
                   
                   Candlestick foundCs = css.cssMap.get(tsLong);
                   if (foundCs == null)
                   {
                   	   css.cssMap.put(tsLong, cs);
                   	   Log.i(".", " - added subm cs " + cs.timestamp);
                   }
                   else
                   {
                   	Log.i(".", " - found subm cs " + cs.timestamp);
                   }
                   
                   // For update data the chart refresh runs once for each accepted candlestick,
                   // not once per reply.
                   if (isUpdate)
                       SonarMarketsActivity.instance.UpdateTopChartRightCS();
                }
                
                   // rebuild the sorted list from the timestamp map
                   css.ClearCandlesticks();
                
                   for (Candlestick cs: css.cssMap.values())
                   {
                   	   css.candlesticks.add(cs);
                   }
                   
                   // Sorting and the moving average are recomputed over the whole set after each
                   // granularity, so image and update data both leave an ordered list.
                   css.SortCandleSticks();
                   css.CalcSMA();								
               }	
          }
       
		  // update account numbers
	      for (Account a: D.d.config.accounts)
	      	a.UpdateNumbers();
	       
		  D.d.account.UpdateNumbers();
	       
		  // Polling goes on only while the activity instance exists; without it the timer is
		  // stopped.
		  if (SonarMarketsActivity.instance != null)
	      {
			  SonarMarketsActivity.instance.UpdateAccountSummary();
	
			  if (eventReceiver != null)
			  	eventReceiver.getRatesResponse(null);
        
			  // Queued listings are subscribed to depth of book after this poll; subscribeToRates
			  // builds its request before returning, so clearing the shared list afterwards does
			  // not affect it.
			  if (listingsToSubscribeTo.size() > 0)
			  {
				  this.subscribeToRates(listingsToSubscribeTo, true, null);
				  listingsToSubscribeTo.clear();
			  }
		    
			  // Clearing the in-flight marker before queueing lets the next tick's getRates send a
			  // request.
			  soGetRates = null;
	      
			  // The next poll is scheduled one timer delay after this reply is processed, so the
			  // spacing also includes request time.
			  timer.queue();
	      }
	      else
	       	stopTimer();
	    }
	    
	    /**
	     * Asks for up to 300 candlesticks ending now, by one path or both depending on the usePH
	     * and usePH2 flags; the replies end in ProcCs.
	     */
	    public void GetCandlesticks(Listing listing, String granularity)
	    {
	    	Log.i(N, " - get cs for " + listing.idStr + ", gran " + granularity);
	    		    	
	       // A POSTed service request goes through the OAuth helper, with this object set as its
	       // listener, and the answer comes back through PostResponse.
	       if (D.d.usePH)
	       {
	       	    long now = new Date().getTime();
	       	    
				String xml = "<ServiceRequest>"
					+ "<id>req1</id>"
					+ "<service>services.PriceHistoryDesk</service>"
					+ "<method>getPriceHistory</method>"
					+ "<PriceHistoryMessage"
					+ " studyType='candlestick'"
					+ " listingIdAsString='" + listing.idStr + "'"
					+ " granularityAsString='" + granularity + "'"
					+ " limitAsString='300'"
					+ " toTimestamp='" + now + "'"
					+ " clientId='-1'/>"
					+ "</ServiceRequest>";
				
				D.d.login.oauth.postListener = this;
				D.d.login.oauth.PostPH(xml);
	       }
	       
	       if (D.d.usePH2)
	       {
	    	   long now = new Date().getTime();
	    	   new Date().getTime();
			
	    	   // throws if the granularity is not a number
	    	   Long.valueOf(granularity).longValue();

				// The toLive flag picks live or demo in the price history URL; the reply returns
				// with type "ph" and is handled by gotPHCs.
				String mode = D.d.toLive ? "live" : "demo";
				String phUrl = "https://www.rates-service.example/" + mode + "/ph/getStudy"
	    			   + "?studytype=candlestick"
	    			   + "&listingid=" + listing.idStr
	    			   + "&granularity=" + granularity
	    			   + "&limit=" + "300"
	    			   + "&to=" + now;
	    	   
	    	   Log.i(".", " - phurl " + phUrl);
	    	   
				   ServerObject so = new ServerObject();
				   so.type = "ph";
				   so.soEventReceiver = this;
				
				   so.GetFromPH(phUrl);
	    	   
				}
			}
			
			/**
			 * Hands the root element of a GET price history reply to ProcCs; errors and a missing
			 * document are only logged.
			 */
			public void gotPHCs(ServerObject so, String err)
			{
				if (err != null)
				{
					Log.i(".", " - got ph cs - error: " + err);
					return;
				}
				
				if (so.rootEl == null)
				{
					Log.i(".", " - got ph cs - no xml doc");
					return;
				}
				
				Log.i(".", " - got ph cs, " + so.rootEl.getAttribute("l"));
				
				ProcCs(so.rootEl);
			}
			
		/**
		 * Parses an XML string into its root element, returning null when the builder cannot be
		 * made or the text does not parse.
		 */
		public Element ParseXml(String xml)
		{
			Document doc;
			DocumentBuilderFactory factory = null;
			
			factory = DocumentBuilderFactory.newInstance();
			
			DocumentBuilder docBuilder = null;
			try
			{
				docBuilder = factory.newDocumentBuilder();
			}
			catch (Exception e)
			{
				Log.e(".rates.", " - could not parse (builder)" + e.getClass().toString());
				return null;
			}
			
			if (docBuilder != null)
			{
				try
				{
					doc = docBuilder.parse (new InputSource(new StringReader(xml)));
				    
					if (doc == null)
						return null;

				} 
				catch (Exception e)
				{
					Log.e(".rates", " - could not parse (doc)" + e.getClass().toString());
					return null;
				}
				
				return doc.getDocumentElement();
			}

			return null;
		}
			
		/**
		 * Used for the nested XML found inside a POST price history reply.
		 */
		public void ParseCs(String xml)
		{
			Element csdEl = ParseXml(xml);
			if (csdEl == null)
			{
				Log.i(".", " - ph parse cs - did not find csd el");
				return;
			}
			
			ProcCs(csdEl);
		}
		
		/**
		 * Merges one csd element into the candlesticks of its listing's Rate, with the same
		 * filters and timestamp handling as the csd loop in gotRates; a listing with no Rate is
		 * ignored.
		 */
		public void ProcCs(Element csdEl)
		{
			String listingIdStr = csdEl.getAttribute("l");
		       
			   Rate rate = listingIdStr_Rate_Dict.get(listingIdStr);
		       if (rate == null)
		       {
		       		Log.e(N, " - rate for listingid " + listingIdStr + " not found");
		       		return;
		       	}
		       	
		       Log.i(".", " - ph parse cs - listing: " + listingIdStr);
		       
			   // Only image and update data are used here; tick data is ignored.
			   String type = csdEl.getAttribute("type");
			   if (type == null)
			       return;
			                
			   boolean isImage = type.equals("image");   
			   boolean isUpdate = type.equals("update");
			   boolean isTick = type.equals("tick");
			   
			   // only image and update data carry candlesticks here
		       if (isImage || isUpdate)
		       {
				   List<Element> granEls = Util.getElementsAtPath(csdEl, "gran");
				   if (granEls == null)
			   		return;
				   
			        for (Element granEl: granEls)
			        {
				       String granularity = granEl.getAttribute("val");
				       if (granularity == null || granularity.length() == 0)
						continue;
					
					   Candlesticks css = rate.candlesticksForGranularity.get(granularity);
		               if (css == null)
		               {
		                  css = new Candlesticks(granularity);
		                  rate.candlesticksForGranularity.put(granularity, css);
		               }
		               
					   List<Element> csEls = Util.getElementsAtPath(granEl, "cs");
					   Log.i(".", " - " + csEls.size() + " cs for gran " + granularity);
		           
			          for (Element csEl: csEls)
			          {
		                   Candlestick cs = new Candlestick(csEl);
		                   
		                   // skip candlesticks with any missing price
		                   if (cs.closeAsk <= 0 || cs.lowBid <= 0 || cs.openAsk <= 0 ||
		                   			cs.highAsk <=0 || cs.closeBid <=0 || cs.openBid <=0 || cs.highBid <= 0 || cs.lowAsk <= 0)
		                   {
		                       continue;
		                   }
		                   
		                   Long tsLong = cs.timestamp;
		                   
		                   // An existing candlestick at the same timestamp is kept, so history
		                   // that overlaps polled data does not replace it.
		                   Candlestick foundCs = css.cssMap.get(tsLong);
		                   if (foundCs == null)
		                   {
		                   	   css.cssMap.put(tsLong, cs);
		                   }
		                   
		                   if (isUpdate)
		                       SonarMarketsActivity.instance.UpdateTopChartRightCS();
		                }
		                
		                   // rebuild the sorted list from the timestamp map
		                   css.ClearCandlesticks();
		                
		                   for (Candlestick cs: css.cssMap.values())
		                   {
		                   	   css.candlesticks.add(cs);
		                   }
		                   
		                   css.SortCandleSticks();
		                   css.CalcSMA();
					}
				}
		
			Log.i(".", " - ph parse cs - done: " + listingIdStr);
		}
	    
	    /**
	     * Returns the listing's Rate, or null if it has none yet. In that case the id is queued
	     * once, with duplicates skipped, and the next finished poll subscribes it. Example: asking
	     * twice before a poll queues the id a single time.
	     */
	    public Rate rateForListing(Listing listing)
	    {
	    	Rate rate = listingIdStr_Rate_Dict.get(listing.idStr);
	    	if (rate == null)
	    	{
	    		boolean found = false;
	    		for (String listingIdStr: listingsToSubscribeTo)
	    		{
	    			if (listingIdStr.equals(listing.idStr))
	    			{
	    				found = true;
	    			}
	    		}
	    		
	    		if (!found)
	    		{
	    			Log.i(N, " - adding listing for subscription " + listing.idStr);
	    			listingsToSubscribeTo.add(listing.idStr);
	    		}
	    	}
	    	
	    	return rate;
	    }
	    
	    /**
	     * Subscribes to depth of book only for listing ids that have no Rate yet, so repeated
	     * calls send nothing for listings already held.
	     */
	    public void SubscribeToEls(List<Element> els)
	    {
	    	ArrayList<String> listingIdStrs = new ArrayList<String>();
	    	for (Element el: els)
	    	{
	    		String listingIdStr = el.getAttribute("listingid");
	    		if (listingIdStr_Rate_Dict.get(listingIdStr) == null)
	    			listingIdStrs.add(listingIdStr);
	    	}
	    	
	    	if (listingIdStrs.size() > 0)
	    		subscribeToRates(listingIdStrs, true, null);
	    }
	    
	    /**
	     * Does the same as SubscribeToEls but takes Listing objects.
	     */
	    public void SubscribeToListings(List<Listing> listings)
	    {
	    	ArrayList<String> listingIdStrs = new ArrayList<String>();
	    	for (Listing listing: listings)
	    	{
	    		if (listingIdStr_Rate_Dict.get(listing.idStr) == null)
	    			listingIdStrs.add(listing.idStr);
	    	}
	    	
	    	if (listingIdStrs.size() > 0)
	    		subscribeToRates(listingIdStrs, true, null);
	    }
	    
	    /**
	     * Only listings that currently have a Rate are unsubscribed, and subscribeToRates still
	     * keeps those tied to positions or orders.
	     */
	    public void UnSubscribeEls(List<Element> els)
	    {
	    	ArrayList<String> listingIdStrs = new ArrayList<String>();
	    	for (Element el: els)
	    	{
	    		String listingIdStr = el.getAttribute("listingid");
	    		if (listingIdStr_Rate_Dict.get(listingIdStr) != null)
	    			listingIdStrs.add(listingIdStr);
	    	}
	    	
	    	if (listingIdStrs.size() > 0)
	    		subscribeToRates(listingIdStrs, false, null);
	    }
	    
	    /**
	     * Does the same as UnSubscribeEls but takes Listing objects.
	     */
	    public void UnSubscribeListings(List<Listing> listings)
	    {
	    	ArrayList<String> listingIdStrs = new ArrayList<String>();
	    	for (Listing listing: listings)
	    	{
	    		if (listingIdStr_Rate_Dict.get(listing.idStr) != null)
	    			listingIdStrs.add(listing.idStr);
	    	}
	    	
	    	if (listingIdStrs.size() > 0)
	    		subscribeToRates(listingIdStrs, false, null);
	    }
	    
	    public void clear()
	    {
	    	
	    }
	    
	    public void removeRateForListing(Listing listing)
	    {
	    }
	    
	    public void addListingForSubscription(Listing listing)
	    {
	    }
	    
	    /**
	     * Starts polling at once, unless it is already running.
	     */
	    public void startTimer()
	    {
	        Log.i(N, "Start timer");
	        
	        if (timer.stopped == 0)
	        {
	            Log.i(N, " - already going...");
	            return;
	        }
	        
	        timer.start();
	        // Resets the in-flight marker so that a request left unanswered, or one ended on an
	        // error path, does not block the new poll.
	        soGetRates = null;

	        this.getRates();
	    }
	    
	    /**
	     * Only sets the flag; a tick already queued still fires, but handleMessage returns without
	     * polling.
	     */
	    public void stopTimer()
	    {
	        Log.i(N, "Stop timer");
	        timer.stop();
	    }
	    
	    boolean timerActive;
	    float timerInterval;
    
	/**
	 * Unpacks the POST price history answer: the PriceHistoryStudy element holds the candlestick
	 * XML as a string in its xmlResponse attribute, which is then parsed a second time.
	 */
	@Override
    public void PostResponse(String err, String xml)
    {
    	if (err != null)
    	{
    		Log.i(".", " - PH cs post - error: " + err);
    	}
    	else
    	{
    		Log.i(".", " - PH cs post - resp: " + xml);
    		
    		Element r = ParseXml(xml);
    		if (r != null)
    		{
    			Element phsEl = Util.getFirstElementAtPath(r, "retval/PriceHistoryStudy");
    			if (phsEl != null)
    			{
		    		// A missing attribute gives an empty string, which ParseXml fails to parse, so
		    		// ParseCs logs that and stops.
		    		String priceHistoryStudyXmlStr = phsEl.getAttribute("xmlResponse");
		    		Log.i(".", " - got ph cs: " + priceHistoryStudyXmlStr);
		    		
		    		ParseCs(priceHistoryStudyXmlStr);
    			}
    			else
    			{
    				Log.i(".", " - got ph cs: PHS not found");
    			}
    		}
    		else
    		{
				Log.i(".", " - got ph cs: could not parse");
    		}
    	}
    }
	
	/**
	 * Schedules polling ticks as messages on the looper of the thread that created it. Being a
	 * static nested class, it has no reference to its outer object and reaches the rates through
	 * D.d.rates.
	 */
	static class RatesTimer extends Handler
	{
        /**
         * 1 means stopped and 0 means running; both handleMessage and the reply handlers check it.
         */
        public int stopped = 1;
        long delayMillis = 1000;  // delay for 1 second.
        
        @Override
        public void handleMessage(Message msg)
        {
        	 // Removing pending ticks first keeps at most one tick queued at a time.
        	 this.removeMessages(0);
             if (stopped == 1)
                 return;
             
             D.d.rates.getRates();
        }

        // send the tick to the UI thread
        public void queue()
        {
        	this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
        
        public void start()
        {
            stopped = 0;
        }
        
        public void stop()
        {
            stopped = 1;
        }
    }
}
