/*
 * Parses an order element from the server into an order with its listing, units, leverage, entry,
 * stop and profit levels, and display strings formatted to the listing's precision. The listing is
 * looked up in the shared D.d.listingsById map, and an unknown id falls back to an empty Listing
 * so later code still has an object to read. calcMargin then reads the current rate for the
 * listing and hands the margin arithmetic to D.d.accessTree. It sets marginIsValid only when that
 * calculation reports itself complete.
 */
package com.landavex.SonarMarkets.Models;

import android.util.Log;

import com.landavex.SonarMarkets.LoginActivity;
import com.landavex.SonarMarkets.Util.Util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;

import org.w3c.dom.Element;

public class Order {

	public String id;
        public String orderGroupId = null;
        public boolean firstOrderInGroup = false;
	public Listing listing;
	public String logTag = "Order";
	public double units;
	public double entryPrice;
	public double leverage;
	public boolean forceOpen;
	public boolean isBuy;
	public double stopLoss;
	public double takeProfit;
	public double margin;
	public double initialMargin;
	/**
	 * Set only by calcMargin, and false until a complete margin calculation has run, so margin
	 * should not be read while this is false.
	 */
	public boolean marginIsValid = false;
	public Date creationDate;
	
	// - formatted

	public String formattedEntryPrice;
	public String formattedUnits;
	public String formattedTakeProfit;
	public String formattedStopLoss;
        public String dir;
	
	// - constructor 
	
	public Order(Element orderEl) {
            id = orderEl.getAttribute("id");
            String newListingId = orderEl.getAttribute("listingid");
            listing = D.d.listingsById.get(newListingId);

            if (listing==null) {
                Log.e("Order", " - listing not found");
                listing = new Listing();
            }
            Log.i("Order", " - new order for "+listing.name);

            // creation date

            long lo = Long.parseLong(orderEl.getAttribute("creationtime"));
            // creationtime is read as epoch milliseconds with no catch. A missing or non-numeric
            // value throws out of the constructor, and upperunits and the level prices are parsed
            // the same way.
            creationDate = new Date (lo);
            
            // units

            units = Double.parseDouble(orderEl.getAttribute("upperunits"));

            // leverage 

            forceOpen = false;
            String fo = orderEl.getAttribute("forceOpen");
            if (fo!=null && fo.equals("true"))
                forceOpen = true;

            // A missing or empty leverage, or one below 1, falls back to the listing's maximum
            // leverage as of the creation date, so a server value of 0 becomes that maximum.
            String lev = orderEl.getAttribute("leverage");
            if(lev!=null && lev.length()>0) {
                leverage = Double.parseDouble(lev);
                if (leverage<1) {
                    leverage = listing.getMaxLeverage(creationDate);
                    Log.i(".", " - got 0 lev - "+leverage);
                }
            } else
                      leverage = listing.getMaxLeverage(creationDate);
            
            // margin used
            
            initialMargin = 0;
            // marginUsed is optional; an absent or unparsable value leaves initialMargin at 0
            // instead of aborting the parse.
            String marginUsedString = orderEl.getAttribute("marginUsed");
            if(marginUsedString != null && marginUsedString.length() > 0) {
                try{

                initialMargin = Double.parseDouble(marginUsedString);
                }catch(Exception e){
                    Log.e(logTag, " - margin used error");
                }
            }
           
            // units

            DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(LoginActivity.instance.getResources().getConfiguration().locale);
            if (listing.name.contains("ayondo")) {
                formatter.setMaximumFractionDigits(4);
                formatter.setMinimumFractionDigits(4); 			
            } else {
                formatter.setMaximumFractionDigits(2);
                formatter.setMinimumFractionDigits(2); 			
            }
            
            // Units are shown unsigned, so the direction has to come from isBuy, which is set
            // further down.
            formattedUnits =  D.d.unitsFormatter.format(Math.abs(units));

            // Prices use the listing's precision in the device locale; with precision 3, an entry
            // of 1.5 renders as 1.500 with the locale's decimal separator.
            formatter.setMaximumFractionDigits(listing.precision);
            formatter.setMinimumFractionDigits(listing.precision);

            String price = null;
            entryPrice = 0;

            // Without an entryLevel child the entry price stays 0, and that 0 is still formatted
            // for display.
            Element el = Util.getFirstElementAtPath(orderEl, "entryLevel");
            if(el != null) {
                price = el.getAttribute("price");
                entryPrice = Double.parseDouble(price);
            }

            formattedEntryPrice = formatter.format(entryPrice);

            // direction
            String direction = orderEl.getAttribute("direction");
            // Any direction other than exactly BUY, including a missing one, makes the order a
            // sell.
            if (direction!=null && direction.equals("BUY"))
                isBuy = true;
            else
                isBuy = false;

            takeProfit = 0;
            stopLoss = 0;

            // A missing profit or stop level keeps the numeric value at 0 and displays as n/a.
            el = Util.getFirstElementAtPath(orderEl, "profitLevel");

            if(el != null) {
                price = el.getAttribute("price");
                takeProfit = Double.parseDouble(price);
                formattedTakeProfit = formatter.format(takeProfit);
            } else 
                formattedTakeProfit = "n/a";

            el = Util.getFirstElementAtPath(orderEl, "stopLevel");

            if(el != null) {
                price = el.getAttribute("price");
                stopLoss = Double.parseDouble(price);
                formattedStopLoss = formatter.format(stopLoss);
            } else
                formattedStopLoss = "n/a";
	}
	
	// - functions
	
	public boolean stopLossGuaranteed(double stop) {
            // A stop counts as guaranteed only when the unsigned size is within guaranteedStopMax
            // and the stop lies further from the entry than minGuaranteedStopDist times the entry
            // price. For example, an entry of 100 with a distance of 0.01 needs a stop more than
            // 1.0 away.
            return Math.abs(units) <= listing.guaranteedStopMax &&
                 Math.abs(stop - entryPrice) > listing.minGuaranteedStopDist * entryPrice;

        }
	
	/**
	 * Passing 0 uses the parsed stopLoss instead, so callers can try a proposed stop without
	 * changing the order.
	 */
	public void calcMargin (double stop) {
            marginIsValid = false;
		
            Rate rate = D.d.rates.rateForListing(listing);
            if (rate==null) { 
                Log.e(logTag, " - margin for "+listing.name+" : NO RATE");
                return;
            }

            // Sell orders use the sell price and buy orders the buy price; the parsed units are
            // unsigned, so the direction comes from isBuy.
            double price = isBuy ?  rate.buyPrice : rate.sellPrice ;
            if (price==0) {
                Log.e(logTag, "- margin for "+listing.name+" : NO PRICE");
                return;
            }

            double stopLevel = stop!=0 ? stop : stopLoss;
            boolean stopGuaranteed = stopLossGuaranteed(stopLevel); 
            // Only the CFD account passes its asset currency for conversion; any other account
            // passes null.
            GCurrency accountCcy =  D.d.config.currentAccount.equals("CFD") ?
              D.d.account.assetAccount.currency : null;
            // marginRequiredForPrice takes signed units, so sell units are negated here; 10 sell
            // units become -10.
            double signUnits = isBuy ? units : -units;
            // calcComplete is set to true before the call and read afterwards, because the access
            // tree can clear it during the calculation. The flag is shared, so no other
            // calculation may run between these steps.
            D.d.accessTree.calcComplete = true;
            margin = D.d.accessTree.marginRequiredForPrice(entryPrice, stopLevel, stopGuaranteed, leverage, signUnits, listing, accountCcy, price, creationDate);
            if (D.d.accessTree.calcComplete)
		marginIsValid = true;
            else
		Log.i(logTag, " - margin for "+listing.name+" : INCOMPLETE");
	}

	/**
	 * Uses the stop loss parsed from the order element.
	 */
	public void calcMargin () {
            calcMargin(stopLoss);
	}

}
