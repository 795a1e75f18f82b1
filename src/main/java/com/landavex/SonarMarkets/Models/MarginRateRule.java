package com.landavex.SonarMarkets.Models;

import org.w3c.dom.Element;

/**
 * A leverage and slippage rule for the listings of one category (hGroup), sent by the async poll.
 */
public class MarginRateRule
{
    public String elId;
    public String hGroup;
    public double maxLeverage;
    public double slippageFactor;

    /**
     * Missing or non-numeric values become 0.
     */
    public MarginRateRule(Element el)
    {
        elId = el.getAttribute("id");
        hGroup = el.getAttribute("hGroup");
        try {
            // A missing attribute reads as an empty string, which makes Double.valueOf throw; the
            // field then keeps its default of 0, and the other value is still read.
            maxLeverage = Double.valueOf(el.getAttribute("maxLeverage"));
        } catch (Exception e) {
        }
        try {
            slippageFactor = Double.valueOf(el.getAttribute("slippageFactor"));
        } catch (Exception e) {
        }
    }
}
