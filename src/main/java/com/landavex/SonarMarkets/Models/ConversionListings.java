/*
 * Requests conversion listings from the server and indexes the reply by base id and then quote id.
 * getConversionListings sends the request and creates a fresh empty index. gotServerObject fills
 * the index from each retval/OutRightListing element and notifies eventReceiver, and ConvListing
 * reads from it.
 */
package com.landavex.SonarMarkets.Models;

import android.util.Log;

import com.landavex.SonarMarkets.Util.ServerObject;
import com.landavex.SonarMarkets.Util.ServerObjectEvent;
import com.landavex.SonarMarkets.Util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

public class ConversionListings implements ServerObjectEvent {

    public String error = null;
    public String token = "";
    /**
     * Two-level index from base id to quote id to Listing; a later listing with the same pair
     * replaces an earlier one. It stays null until getConversionListings runs, so ConvListing
     * needs that call first.
     */
    HashMap<String, HashMap<String,Listing>> baseId_quoteId_Listing;

    public ConversionListingsEvent eventReceiver = null;

    // member variables

    private ServerObject so;
    private String logTag = "ConversionListings";

    public void getConversionListings()         // get the FX rates
    {
        String req   = "<ServiceRequest><id>req1</id><service>services.ProductDesk</service>" +
                "<method>getConversionListings</method>" +
                "<token>" + D.d.login.token + "</token>" +
                "</ServiceRequest>";
        Log.w(this.logTag, "Request: getConversionListings" );

        this.so = new ServerObject();
        this.so.verbose = true;
        this.so.soEventReceiver = this;          // our object is the receiver of the event from the so object
        this.so.GetFromMDS( req );  // result appears in the gotServerObject function

        // Replaced at request time, so lookups return null until the reply is processed.
        this.baseId_quoteId_Listing = new HashMap<String, HashMap<String,Listing>>();
    }

    @Override
    public void gotServerObject(Object obj, String err)     // called by so when the so has come back
    {
        Log.i( this.logTag, "Got conversion listings response..." );

        if( err != null )
        {
            Log.e(this.logTag, "Error: " + err);

            if( eventReceiver != null )
            {
                eventReceiver.getConversionListingsResponse( err );
                return;
            }
        }

        List<Element> els = Util.getElementsAtPath( this.so.xmlDoc, "retval/OutRightListing" );
        for( Element el : els )
        {
            String lid = el.getAttribute( "id" );
            // One listing id is excluded by its value and never enters the index.
            if( lid.equals( "42445" ) ) continue;

            Listing lo = new Listing( el );

            String baseId = el.getAttribute( "baseid" );
            String quoteId = el.getAttribute( "quoteid" );

            HashMap<String, Listing> quoteLists = this.baseId_quoteId_Listing.get( baseId );
            if( quoteLists == null )
            {
                quoteLists = new HashMap<String, Listing>();
                this.baseId_quoteId_Listing.put( baseId, quoteLists );
            }

            quoteLists.put( quoteId, lo );
        }

        // Cleared before the callback, so a new request started from inside the callback keeps its
        // own object.
        so = null;
        if( eventReceiver != null ) eventReceiver.getConversionListingsResponse( err );
    }

    /**
     * Returns null when either the base id or the quote id has no entry.
     */
    public Listing ConvListing( String baseid, String quoteid )
    {
        HashMap<String, Listing> quoteLists = this.baseId_quoteId_Listing.get( baseid );

        if( quoteLists != null )
        {
            return quoteLists.get( quoteid );
        }

        return null;
    }
}
