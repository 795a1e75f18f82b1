/*
 * Keeps the bars for one granularity (gran, in timestamp units) with parallel 10-, 50- and 200-bar
 * moving averages of each bar's (highMid + lowMid) / 2. A value of -1 marks too few bars.
 * AddCandleStick appends a bar with its trailing averages, CalcSMA recomputes all three lists, and
 * UpdateTopCS folds live ticks into the last bar or starts a new one.
 */
package com.landavex.SonarMarkets.Models;

import android.util.Log;

import com.landavex.SonarMarkets.SonarMarketsActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;

public class Candlesticks
{
	public long gran = 0;
	
	public ArrayList<Candlestick> candlesticks = new ArrayList<Candlestick>();
	public ArrayList<Float> sma10;
	public ArrayList<Float> sma50;
	public ArrayList<Float> sma200;
	
	public ConcurrentHashMap<Long,Candlestick> cssMap = new ConcurrentHashMap<Long,Candlestick>();
	
	/**
	 * If the string does not parse, the constructor returns with gran at 0 and the sma lists left
	 * null.
	 */
	public Candlesticks(String cgran)
	{
		try {
			gran = Long.parseLong(cgran);
		}
		catch (Exception e)
		{
			return;
		}
		
		sma10 = new ArrayList<Float>();
		sma50 = new ArrayList<Float>();
		sma200 = new ArrayList<Float>();
	}
	
	public void ClearCandlesticks()	
	{
		candlesticks.clear();
	}

	/**
	 * The averages are taken over the list after the append, so adding a 10th bar gives the first
	 * real sma10 value.
	 */
	public void AddCandleStick(Candlestick cs)
	{
		candlesticks.add(cs);
		
		sma10.add(SMA(10));
		sma50.add(SMA(50));
		sma200.add(SMA(200));
	}
	
	/**
	 * Averages the period bars ending at index i, so period 10 and i 12 use bars 3 to 12. It
	 * returns -1 when i is below period or past the end.
	 */
	public float CalcSMA(int period, int i) {
		
		if (i<period || i >= candlesticks.size())
			return -1.0f;
		
		float total = 0.0f;
		
		for (int j=i-period+1; j<=i; j++)
		{
			Candlestick cs = candlesticks.get(j);			
			total += 0.5f * (cs.highMid + cs.lowMid);
		}
				
		return total / (float) period;
	}
	
	public void CalcSMA() {
		
		sma10.clear();
		sma50.clear();
		sma200.clear();
		
		for (int i=0; i<candlesticks.size(); i++)
		{
			sma10.add(CalcSMA(10, i));
			sma50.add(CalcSMA(50, i));
			sma200.add(CalcSMA(200, i));
		}
	}
	
	public void SortCandleSticks()
	{
		// Explicit comparisons order bars by ascending timestamp without subtracting longs.
		Collections.sort(candlesticks, new Comparator<Candlestick>() {
		    @Override
		    public int compare(final Candlestick object1, final Candlestick object2) {
		    	if (object1.timestamp < object2.timestamp)
		    		return -1;
		    	else if (object1.timestamp > object2.timestamp)
		    		return 1;
		    	else
		    		return 0;
		    }
		} );
	}
	
	/**
	 * Averages the last days bars. With 50 bars and days 10, that is indexes 40 to 49. Fewer bars
	 * than days gives -1.
	 */
	public Float SMA(int days)
	{
		if (candlesticks.size() < days)
			return -1.0f;
		
		int count = candlesticks.size();

		float total = 0.0f;
		
		for (int i=count-days; i<count; i++)
		{
			Candlestick cs = candlesticks.get(i);			
			total += 0.5f * (cs.highMid + cs.lowMid);
		}
				
		return total / (float) days;
	}
	
	/**
	 * Assumes the last bar is the latest. With gran 60 and a last bar at 1000, a tick at 1059
	 * updates that bar and a tick at 1060 starts a new one. Ticks older than the last bar are only
	 * logged.
	 */
	public void UpdateTopCS(float bid, float ask, long timestamp)
	{
		if (candlesticks.size() == 0) {
			return;
		}
		
		Candlestick cs = candlesticks.get(candlesticks.size() - 1);
		
		if (timestamp >= cs.timestamp)
		{
			if (timestamp - cs.timestamp < gran)
			{
				cs.UpdateWith(bid, ask);
			}
			else
			{
				Log.i("Rates", " - added new cs for gran " + gran);
				
				Candlestick newCS = new Candlestick();
				
				newCS.timestamp = timestamp;
				newCS.timestampDouble =(double)timestamp;
				newCS.highAsk = newCS.lowAsk = newCS.openAsk = newCS.closeAsk = ask;
				// UpdateWith with the same tick sets the mid fields. No sma values are added for it
				// here.
				newCS.highBid = newCS.lowBid = newCS.openBid = newCS.closeBid = bid;
				newCS.UpdateWith(bid, ask);
				
				candlesticks.add(newCS);
				
				SonarMarketsActivity.instance.UpdateTopChartRightCS();
			}
		}
		else
		{
			Log.e("Rates", "NOTTOP");
		}
	}
	
}
