/*
 * Holds buy and sell prices for a listing, with their last, low, high and previous close values,
 * plus candlestick series keyed by granularity. Candlesticks are added and sorted one granularity
 * at a time, while UpdateTopCS passes each new price pair to every series at once.
 */
package com.landavex.SonarMarkets.Models;

import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;

public class Rate {
    public String sellPriceIdStr, buyPriceIdStr;     // id of the price as a string
    public String listingId;
    public double buyPrice;
    public double sellPrice;
    public double lastSellPrice;
    public double lastBuyPrice;
    public double sellLow;
    public double sellHigh;
    public double sellPreviousClose;
    public double buyLow;
    public double buyHigh;
    public double buyPreviousClose;

    public ConcurrentHashMap<String, Candlesticks> candlesticksForGranularity = null;

    public Rate() {
        candlesticksForGranularity = new ConcurrentHashMap<>();
    }

    /**
     * Creates the series when the first candlestick of an unseen granularity arrives, so callers
     * need not register granularities first.
     */
    public void AddCandlestick(String granularity, Candlestick cs) {
        Candlesticks cslist = candlesticksForGranularity.get(granularity);
        if (cslist == null) {
            cslist = new Candlesticks(granularity);
            candlesticksForGranularity.put(granularity, cslist);
            Log.i("Rates", " - created candlesticks for granularity " + granularity);
        }

        cslist.AddCandleStick(cs);

    }

    public void SortCandlesticksForGran(String granularity) {
        Candlesticks cslist = candlesticksForGranularity.get(granularity);
        if (cslist != null) {
            cslist.SortCandleSticks();
            Log.i("Rate", " - sorted cs for " + granularity);
        }
    }

    /**
     * Prices are narrowed to float for the series; with no series yet the loop does nothing.
     */
    public void UpdateTopCS(double buyPrice, double sellPrice, long ts) {
        for (Candlesticks cslist : candlesticksForGranularity.values()) {
            cslist.UpdateTopCS((float) buyPrice, (float) sellPrice, ts);
        }
    }
}
