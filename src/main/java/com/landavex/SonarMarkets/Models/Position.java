/*
 * Builds one open position from a server position element and keeps what is needed to show and
 * value it: signed units, average entry price, stop and profit levels, leverage and margin used,
 * plus financing data for listings where isMF is true. After construction, calcOpenPL and
 * calcMargin read the live rate for the listing from D.d.rates and hand the arithmetic to
 * D.d.accessTree. They use its shared calcComplete flag to decide whether openPLIsValid and
 * marginIsValid may be set. Positions calls these methods on each member when totalling a group.
 */
package com.landavex.SonarMarkets.Models;

import android.util.Log;

import com.landavex.SonarMarkets.Util.Util;

import java.util.Date;

import org.w3c.dom.Element;

public class Position extends PositionListItem {
	
	public String id;
	public String logTag = "Position";
	public double atPrice;
	public double openPL;
	public double convertedOpenPL;
	public double margin;
	public double stopLoss;
	/**
	 * Guaranteed stop price from the stopLevel element; any value above 0 makes stopLossGuaranteed
	 * return true whatever stop is passed.
	 */
	public double stopLossG;
	public double takeProfit;
	public double lockedInPL;
	public Date creationDate;
	
	public boolean openPLIsValid = false;
	public boolean marginIsValid = false;
	
	/**
	 * Recomputed on every calcOpenPL from the current stop loss.
	 */
	public boolean guaranteedStop;
	public double initialMargin;
	public double leverage;
	
	/**
	 * The fields from here on are filled only when listing.isMF() is true; otherwise they keep
	 * their defaults of 0 or false.
	 */
	public double mfMarginUsed;
	public double mfStopLevel;
	public double mfAtPrice;
	public double mfFinancingLevel;

	/**
	 * Financing level and stop as they were at opening, worked back from the entry price and the
	 * margin used.
	 */
	public double mfOrigFLev;
	public double mfOrigStop;
	public boolean mfIsLong;
        
        public String dir;

	// - formatted
	
	public String formattedAtPrice;
	public String formattedTakeProfit;
	public String formattedStopLoss;
	
	//
	
	public Element posEl;
	
	// - constructor 
	
	public Position(Element posElement) {
            posEl = posElement;
            id = posEl.getAttribute("id");
            listingId = posEl.getAttribute("listingid");
            listing = D.d.listingsById.get(listingId);
            if(listing==null) {
                Log.e("Position", " - listing not found");
                listing = new Listing();
            }
            Log.i("Position", " - new position for "+listing.name);

            // units

            try {
                // A missing or bad baseunits value is logged and leaves units at 0, which sends
                // the parse to the Trade-element fallback below.
                units = Double.parseDouble(posEl.getAttribute("baseunits"));
            } catch(Exception e) {
                Log.e(logTag, " - baseunits parse error");
            }

            double qunits;
            String qus = posEl.getAttribute("quoteunits");
            try {
                qunits = Double.parseDouble(qus);
            } catch(Exception e) {
                Log.e(logTag, " - quote units parse error");
                qunits = 0;
            }

            // When either unit count is 0, both are read again from the first Trade child. An
            // exception while reading either value is logged and leaves that value as it was.
            if(units == 0 || qunits == 0) {

                Element tradeEl = Util.getFirstElementAtPath(posEl,"Trade");
                try {
                    units = Double.parseDouble(tradeEl.getAttribute("baseunits"));
                    Log.e(logTag, " units2: "+String.valueOf(units));
                } catch(Exception e) {
                    Log.e(logTag, " - baseunits parse error 2");
                }

                try {
                    qunits = Double.parseDouble(tradeEl.getAttribute("quoteunits"));
                    Log.e(logTag, " qunits2: "+String.valueOf(qunits));
                } catch(Exception e) {
                    Log.e(logTag, " - quote units parse error 2");
                }
            }
            
            // The average entry price is the absolute ratio of quote to base units; 200 quote
            // units over -2 base units gives 100.
            atPrice = Math.abs(qunits / units);
            formattedAtPrice = listing.fprice(atPrice);
            // The sign of the base units decides direction: positive is a buy, and zero or
            // negative is a sell.
            isBuy = units > 0;
            dir = isBuy ? "Buy" : "Sell";
                        
            // creationtime is epoch milliseconds and is parsed without a catch, so a bad value
            // aborts construction.
            long lo = Long.parseLong(posElement.getAttribute("creationtime"));
            creationDate = new Date (lo);
            
            takeProfit = 0;
            stopLoss = 0;

            Element el = Util.getFirstElementAtPath(posElement,"profitLevel");
            if(el != null) {
                try {
                    takeProfit = Double.parseDouble(el.getAttribute("price"));
                } catch(Exception e) {
                    Log.e(logTag, " - takeProfit parse error");
                }

                formattedTakeProfit = listing.fprice(takeProfit);
            } else 
                formattedTakeProfit = "n/a";

            el = Util.getFirstElementAtPath(posElement,"stopLevel");
            
            // Reset so that a position without a guaranteedPrice leaves stopLossGuaranteed to ask
            // the listing's rules.
            stopLossG =0;
            if(el != null) {
                try {
                    stopLoss = Double.parseDouble(el.getAttribute("price"));
                } catch(Exception e) {
                    Log.e(logTag, " - stopLoss parse error");
                }
                formattedStopLoss = listing.fprice(stopLoss);

                // see if we have guaranteed value

                String guaranteedPriceStr = el.getAttribute("guaranteedPrice");
                if (guaranteedPriceStr!=null && guaranteedPriceStr.length()>0) {
                    try {
                        stopLossG = Double.parseDouble(guaranteedPriceStr);
                        Log.e(logTag, " - guaranteed SL: "+stopLossG);
                    } catch(Exception e) { }
                }
            } else
                formattedStopLoss = "n/a"; 
            
            // leverage 

            leverage = 0;
            String levs = posEl.getAttribute("leverage");
            if(levs != null && levs.length()>0) {
                try {
                    leverage = Double.parseDouble(levs);
                } catch(Exception e) {
                    Log.e(logTag, " - leverage parse error");
                }
            }
            // A missing or unparsable leverage, or one below 1, becomes the listing's maximum
            // leverage at the creation date.
            if (leverage<1) {
		leverage = listing.getMaxLeverage(creationDate);
		Log.i(".", " - got 0 lev for pos - "+listing.name+" - "+leverage);
            }

            // margin used
            
            initialMargin = 0;
            String marginUsedString = posEl.getAttribute("marginUsed");
            if(marginUsedString != null && marginUsedString.length() > 0) {
                try{
                    initialMargin = Double.parseDouble(marginUsedString);
                }catch(Exception e){
                    Log.e(logTag, " - margin used error");
                }
            }

            // MF data

            if (listing.isMF()) {

                // MF margin

                mfMarginUsed = 0;
                mfStopLevel = 0;
                mfFinancingLevel = 0;
                // hasEntryPrice goes false when the stopLevel element lacks a price or a
                // guaranteedPrice; it affects only the log line at the end.
                boolean hasEntryPrice = true;

                Element stopLevelEl = Util.getFirstElementAtPath(posElement,"stopLevel");
                if (stopLevelEl!=null) {

                    String stop = stopLevelEl.getAttribute("price");
                    if (stop!=null && stop.length()>0) {
                        mfStopLevel = Double.parseDouble(stop);
                        Log.i(logTag, " - MF stop: "+mfStopLevel);                
                    } else
                        hasEntryPrice = false;

                    // For these listings the stop element's guaranteedPrice is read as the current
                    // financing level. It is the same attribute that fills stopLossG above, so
                    // such a stop always counts as guaranteed.
                    String fl = stopLevelEl.getAttribute("guaranteedPrice");
                    if (fl!=null && fl.length()>0) {
                        mfFinancingLevel = Double.parseDouble(fl);
                        Log.i(logTag, " - MF flev: "+mfFinancingLevel);                
                    } else
                        hasEntryPrice = false;
                }
            

                String mu = posEl.getAttribute("marginUsed");
                if(mu != null && mu.length() > 0) {
                    // Unlike the general marginUsed parse above, this one has no catch, so a
                    // non-numeric value throws here.
                    mfMarginUsed = Double.parseDouble(mu);
                    Log.i(logTag, " - MF margin used: "+mfMarginUsed);
                }

                // reverse calc orig financing level and stop level

                mfIsLong = units>0;

                double qty = Math.abs(units);

                // The original financing level is the entry price less the margin per lot-sized
                // unit for a long, and plus it for a short. For example, entry 50, margin 200,
                // lotSize 1 and 10 units long gives 50 - 200/10 = 30.
                if (mfIsLong)
                    mfOrigFLev = atPrice - mfMarginUsed/(listing.lotSize * qty);
                else
                    mfOrigFLev = atPrice + mfMarginUsed/(listing.lotSize * qty);

                Log.i(logTag, " - MF mfOrigFLev: "+mfOrigFLev);

                mfOrigStop = listing.stopLevelMF(mfIsLong,mfOrigFLev);

                Log.i(logTag, " - MF mfOrigStop: "+mfOrigStop);

                //  mf entry price

                double unitQty = 1.0;
                GCurrency theCurr = null;
                // Called with one unit and no currency, so the result is a per-unit figure. Its
                // absolute value replaces the displayed entry price, formatted through
                // D.d.formatter4.
                mfAtPrice = D.d.accessTree.marginRequiredForMFPrice(atPrice, mfOrigFLev, unitQty, listing,theCurr,mfIsLong);
                mfAtPrice = Math.abs(mfAtPrice);
                Log.i(logTag, " - MF mfAtPrice: "+mfAtPrice);

                formattedAtPrice = D.d.formatter4.format(mfAtPrice);

                if (!hasEntryPrice)
                    Log.i(logTag, " - MF position entry price - history");
            }
	}
	
	// - functions
	
	@Override
	public void calcOpenPL() {
        // Marks the result invalid first, so an early return for a missing rate or price leaves
        // openPLIsValid false.
        openPLIsValid = false;
		
        Rate rate = D.d.rates.rateForListing(listing);
        if (rate==null) { 
            Log.i(logTag, " - openPL for "+listing.name+" : NO RATE");
            return;
        }

        // The position is valued at the price it would close at: the sell price for a buy and the
        // buy price for a sell.
        double price = isBuy ? rate.sellPrice : rate.buyPrice;

        if (price==0) {
            Log.i(logTag, " - openPL for "+listing.name+" : NO PRICE");
            return;
        }

        // calcComplete is set before the first access tree call and checked once at the end, so a
        // failure in any later tradeValue call also invalidates the result.
        D.d.accessTree.calcComplete = true;
        GCurrency accountCcy = null;
        // Valued with a null currency; outside a CFD account this value is also used as the
        // converted P/L.
        openPL = D.d.accessTree.tradeValue(units, atPrice, price, listing, accountCcy, false);

        // adjust for MF financing charge

        if (listing.isMF()) {
            // The financing charge is the current financing level minus the original one, times
            // units, times lot size, divided by plUnits. Using signed units makes oflev equal
            // mfOrigFLev in both directions. For example, flev 32, oflev 30, 10 units, lotSize 1
            // and plUnits 1 give a charge of 20.
            double flev = mfFinancingLevel;
            double mut = mfMarginUsed;
            double spot = Math.abs(atPrice);
            double oflev = spot - mut/(listing.lotSize * units);
            double fcharge = (flev - oflev) * units * listing.lotSize / listing.plUnits;
            Log.i("", String.format(" - units: %f, price: %f, fl: %f, ofl: %f, charge: %f\n", units,spot,flev,oflev,fcharge));
            openPL -= fcharge;                        
        }
        
        // if we're converting (CFD account), calc converted P/L
        
        GCurrency accountCurrency = null;
        // Only CFD accounts get a second value converted into the asset account currency, and the
        // financing charge above adjusts openPL only, not this value.
        if (D.d.config.currentAccount.equals("CFD")) {
            accountCurrency = D.d.account.assetAccount.currency;
            convertedOpenPL = D.d.accessTree.tradeValue(units, atPrice, price, listing, accountCurrency, false); 
        } else
            convertedOpenPL = openPL; // not CFD account
        
        // see if we have a locked-in P/L
        lockedInPL = 0;
        guaranteedStop = false;
        // A locked-in P/L exists only for a guaranteed stop already past the entry price on the
        // profitable side, above it for a buy and below it for a sell. It is valued as if the
        // trade closed at the stop.
        if (stopLoss!=0) { 
            // do we have a guaranteed stop?
            guaranteedStop = stopLossGuaranteed(stopLoss);
            if (guaranteedStop) {
                if (isBuy) {
                    if (stopLoss>atPrice) // locked in
                    lockedInPL = D.d.accessTree.tradeValue(units, atPrice, stopLoss, listing, accountCurrency, false); 
                } else {
                    if (stopLoss<atPrice) // locked in
                        lockedInPL = D.d.accessTree.tradeValue(units, atPrice, stopLoss, listing, accountCurrency, false); 
                }
            }
        }
        
        // POSITION COMPLETE
        
        if (D.d.accessTree.calcComplete)
            {
            openPLIsValid = true;
            // Results within 0.00001 of zero are snapped to exactly 0, so -0.000003 becomes 0.
            if (Math.abs(openPL)<0.00001) {
				openPL = 0;
            }
            if (Math.abs(convertedOpenPL)<0.00001) {
				convertedOpenPL = 0;
            }
            } else {
			Log.i(logTag, " - openPL for "+listing.name+" : INCOMPLETE");
            }
	}
	
	/**
	 * Returns true whenever the server gave a guaranteed price. Otherwise it asks
	 * listing.guaranteedStop using the opening-side price, the buy price for a buy, and returns
	 * false when the shared data or the rate is missing.
	 */
	public boolean stopLossGuaranteed(double stop) {
	
        if (stopLossG>0)
            return true;

        if (D.d==null || D.d.rates==null)
            return false;

        Rate rate = D.d.rates.rateForListing(listing);
        if (rate==null) return false;

        double price = isBuy ? rate.buyPrice : rate.sellPrice; 

        return listing.guaranteedStop(price, stop, Math.abs(units));
    }
	
	/**
	 * A stop of 0 means the parsed stop loss is used.
	 */
	public void calcMargin (double stop) {
		marginIsValid = false;
		
		// look up price for calc 
		Rate rate = D.d.rates.rateForListing(listing);
		if (rate==null) { 
			Log.i(logTag, " - margin for "+listing.name+" : NO RATE");
			return;
		}
		// The price side follows the sign of units: the buy price for longs and the sell price for
		// shorts or zero units.
		double price = units<0 ?  rate.sellPrice : rate.buyPrice ;
		if (price==0) {
			Log.i(logTag, "- margin for "+listing.name+" : NO PRICE");
			return;
		}
		
		double stopLevel = stop!=0 ? stop : stopLoss;
		boolean stopGuaranteed = stopLossGuaranteed(stopLevel);
		
		// if account currency is different then listing/tradeable, use this to convert
			
		GCurrency accountCurrency = null;
		if (D.d.config.currentAccount.equals("CFD"))
			accountCurrency = D.d.account.assetAccount.currency;
			
		D.d.accessTree.calcComplete = true;
		
		// Financing listings take the server's margin used, converted to the account currency,
		// instead of recomputing it from price and leverage.
		if (listing.isMF()) {
			margin = D.d.accessTree.convert(mfMarginUsed, listing, accountCurrency, true);
		} else
			margin = D.d.accessTree.marginRequiredForPrice(atPrice, stopLevel, stopGuaranteed, leverage, units, listing, accountCurrency, price, creationDate);
		
		// POSITION COMPLETE
		
		if (D.d.accessTree.calcComplete)
			marginIsValid = true;
		else
			Log.i(logTag, " - margin for "+listing.name+" : INCOMPLETE");
	}
	
	@Override
	public void calcMargin () {
		calcMargin(stopLoss);
	}
	
	/**
	 * Units are shown unsigned; direction is carried by isBuy and dir.
	 */
	@Override
	public String FormattedUnits() {
		return listing.funits(Math.abs(units));
	}

	@Override
	public String FormattedUnits(boolean forEdit) {
		return listing.funits(Math.abs(units), forEdit);
	}

}
