/*
 * Holds one price bar with bid and ask open, high, low and close read from short attributes. The
 * mid values are averages of bid and ask. UpdateWith folds a live tick into the bar, and the four
 * accessors pick a side.
 */
package com.landavex.SonarMarkets.Models;

import org.w3c.dom.Element;

public class Candlestick
{
	public Candlestick()
	{
	}
	
	public Candlestick(Element el)
	{
		// An absent attribute reads as an empty string, so any missing field makes parsing throw a
		// NumberFormatException.
		timestamp 		= Long.parseLong(el.getAttribute("time"));
		timestampDouble = (double) timestamp;
		
		closeAsk = Float.parseFloat(el.getAttribute("ca"));
		lowBid   = Float.parseFloat(el.getAttribute("lb"));

		openAsk  = Float.parseFloat(el.getAttribute("oa"));
		highAsk  = Float.parseFloat(el.getAttribute("ha"));

		closeBid = Float.parseFloat(el.getAttribute("cb"));
		openBid  = Float.parseFloat(el.getAttribute("ob"));

		highBid  = Float.parseFloat(el.getAttribute("hb"));
		lowAsk   = Float.parseFloat(el.getAttribute("la"));
		
		// For example, lowAsk 1.2004 and lowBid 1.2000 give a lowMid of 1.2002.
		lowMid	 = (lowAsk + lowBid) / 2.0f;
		highMid  = (highAsk + highBid) / 2.0f;
		
		openMid = (openAsk + openBid) / 2.0f;
		closeMid = (closeAsk + closeBid) / 2.0f;
	}
		
	public long timestamp;
	public double timestampDouble;
	
	public float closeAsk;
	public float highAsk;	
	public float closeBid;
	
	public float lowBid;
	public float openAsk;
	public float openBid;
	
	public float highBid;
	public float lowAsk;
	
	public float lowMid;
	public float highMid;
	
	public float openMid;
	public float closeMid;
	
	/**
	 * Extends the lows and highs and sets the closes to the tick. Opens are kept, and the mids are
	 * recomputed from the new values.
	 */
	public void UpdateWith(float bid, float ask)
	{
		lowBid = Math.min(lowBid, bid);
		highBid= Math.max(highBid, bid);
		closeBid=bid;
		
		lowAsk = Math.min(lowAsk, ask);
		highAsk= Math.max(highAsk, ask);
		closeAsk=ask;
		
		lowMid = (lowAsk + lowBid) / 2.0f;
		highMid = (highAsk + highBid) / 2.0f;		
		
		openMid = (openAsk + openBid) / 2.0f;
		closeMid = (closeAsk + closeBid) / 2.0f;
	}
	
	/**
	 * Side 0 is bid and 1 is ask. Any other value gives the mid. The same mapping holds for open,
	 * high and low.
	 */
	public float close(int side) {
		if (side==0)
			return closeBid;
		else if (side==1)
			return closeAsk;
		else
			return closeMid;
    }
	
	public float open(int side) {
		if (side==0)
			return openBid;
		else if (side==1)
			return openAsk;
		else
			return openMid;
	}
	
	public float high(int side) {
		if (side==0)
			return highBid;
		else if (side==1)
			return highAsk;
		else
			return highMid;
    }
	
	public float low(int side) {
		if (side==0)
			return lowBid;
		else if (side==1)
			return lowAsk;
		else
			return lowMid;
	}	
}
