/*
 * Requests one page of listings by building an XML ServiceRequest from search text and category
 * ids. It sends the request through a ServerObject with itself as the receiver, and
 * gotServerObject turns the reply into Listing objects. getListings stores the page, size and
 * criteria so getNext can ask for the following page with the same filters. Each successful page
 * is appended to listings, and eventReceiver is told the outcome: null on success, or error text
 * on failure or an empty page.
 */
package com.landavex.SonarMarkets.Models;

import android.util.Log;

import com.landavex.SonarMarkets.Util.ServerObject;
import com.landavex.SonarMarkets.Util.ServerObjectEvent;
import com.landavex.SonarMarkets.Util.Util;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class Listings implements ServerObjectEvent
{
	private String TAG = "Listings";
	
	public String error = null;
	
	public ListingsEvent eventReceiver = null;
	public ArrayList<Listing> listings = null;
	ServerObject serverObject;
	
	public int pageAt, numPerPage, numPages;
	
	
	ArrayList<String> categories; 
	ArrayList<String> categoryNames;
	
	String searchTextStr;

	public Listings()
	{

	}

	public void getListings(String searchStr, ArrayList<String> publicCategories, ArrayList<String> publicCategoryNames, int page, int limit)
	{
		Log.i(TAG, "Getting listings for page " + page);
		
		// page is zero-based: page 2 with limit 25 asks for index 50, and pageAt becomes 3, which
		// getNext passes back as the next zero-based page.
		pageAt = page +1;
		numPages = 0;
		numPerPage = limit;
		categories = publicCategories;
		categoryNames = publicCategoryNames;
		searchTextStr = searchStr;
		
		
		boolean isAyondoMode = D.d.CurrentAccountIsAyondo();

		
		String service = "services.ProductDesk";
		String method = "getListings";
		String requestXML = "<ServiceRequest><id>req1</id>";
		requestXML += "<service>" + service + "</service>";
		requestXML += "<method>" + method + "</method>";
		requestXML += "<token>" + D.d.login.token + "</token>";
        requestXML += String.format("<ProductCriteria pagesize='%d' index='%d' symbol='%s' name='%s' >", numPerPage, page * numPerPage, 
        		D.d.escapeXml(searchStr), D.d.escapeXml(searchStr));
        requestXML += "<includes>";

        String baseCategoryId = "1510";
        if (D.d.config.currentAccount.equals("CFD"))
        {
        	baseCategoryId = "1509";
        }	

        requestXML += String.format("<Category id='%s'/>", baseCategoryId);
       
        

    	// categories must not be null, since both passes read it. This pass leaves out "1656"
    	// wherever it stands.
    	for (String categoryIdStr : categories)
        {
    		if (categoryIdStr.equals("1656"))
    		{
    			continue;
    		}
    		requestXML += String.format("<Category id='%s'/>", categoryIdStr);
        }
        
		for (int i = 0; i < categories.size(); i++)
		{
			String catIdStr = categories.get(i);
			
			// "1656" is only sent when it is the last category
			if (i != categories.size() -1 && catIdStr.equals("1656"))
			{
				continue;
			}
			requestXML += String.format("<Category id='%s'/>", catIdStr);			
		}
		
		if (isAyondoMode)
		{
			requestXML += "<Category id='1591'/>";// ayondo
		}

        requestXML += "</includes>";
        
        if (isAyondoMode == false)
        {
        	requestXML += "<excludes>";
            requestXML += "<Category id='1591'/>";// ayondo
            requestXML += "</excludes>";
        }

        
		requestXML += "</ProductCriteria>";
        requestXML += "</ServiceRequest>";
        
        Log.i(TAG, "Request: " + requestXML);
        
        serverObject = new ServerObject();
        serverObject.verbose = true;
        serverObject.soEventReceiver = this;
        serverObject.GetFromMDS(requestXML);
        
        return;
	}
	
	public void getNext()
	{
		// searchTextStr is kept as typed; getListings escapes it for the request.
		getListings(searchTextStr, categories, categoryNames, pageAt, numPerPage);
	}

	@Override
	public void gotServerObject(Object returnObj, String error) 
	{
		if (error != null)
		{
			Log.e(TAG, "Error: " + error);
			if (eventReceiver != null)
			{
				eventReceiver.getListingsResponse(error);
			}
			return;
		}
		
		// A missing or non-numeric lastPage makes parseInt throw before any listing is read or the
		// receiver is told.
		String pageStr = serverObject.rootEl.getAttribute("lastPage");
		
		numPages = Integer.parseInt(pageStr);
		
		Log.i(TAG, String.format("----------- listings page %d of %d (%d) ------------", pageAt, numPages, numPerPage) );
		
		List<Element> elems = Util.getElementsAtPath(serverObject.rootEl, "retval/*");
		// An empty retval is reported as an error whose text is the D.d.LocStr prefix followed by
		// the search text and each category name, each on its own line. listings is left
		// unchanged.
		if (elems.size() == 0)
		{
			if (eventReceiver != null)
			{
				String errorStr = D.d.LocStr("You searched with:");
				if (searchTextStr != null && searchTextStr.length() > 0)
				{
					errorStr += "\n" + searchTextStr;
				}
				if (categoryNames != null && categoryNames.size() > 0)
				{
					for (String s : categoryNames)
					{
						errorStr += "\n" + s;
					}
				}

				eventReceiver.getListingsResponse(errorStr);
			}
			return;
		}
		
		// Created on first use and never cleared here, so successive pages accumulate in order.
		if (listings == null)
		{
			listings = new ArrayList<Listing>();
		}
		
			for (Element e : elems)
		{
				Listing listing = new Listing(e);

				// Keyed by idStr, so a repeated id replaces the map entry while both copies stay
				// in listings.
				D.d.listingsById.put(listing.idStr, listing);
				
			    Log.i(TAG, " - listing " + listing.idStr + " " + listing.name);

				listings.add(listing);
		}
		
		serverObject = null;				
		
		if (eventReceiver != null)
		{
			// error is null on this path, which tells the receiver the page loaded.
			eventReceiver.getListingsResponse(error);
		}
	}


}
