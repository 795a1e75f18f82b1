/*
 * Holds one currency's descriptive fields, which GetFromEl copies from a DOM element's attributes.
 */
package com.landavex.SonarMarkets.Models;

import android.util.Log;

import org.w3c.dom.Element;

public class GCurrency {
    public String isocode;
    public String idStr;
    public String unitname;
    public String unitsname;
    public String name;
    public String symbol;
    /**
     * GetFromEl does not read this, so it stays 0 unless set directly.
     */
    public int exponent;

    public void GetFromEl(Element currencyEl) {
        name = currencyEl.getAttribute("name");
        symbol = currencyEl.getAttribute("symbol");
        unitname = currencyEl.getAttribute("unitname");
        unitsname = currencyEl.getAttribute("unitsname");
        isocode = currencyEl.getAttribute("isocode");
        idStr = currencyEl.getAttribute("id");

        Log.i("Currency", name + ", " + idStr +  ", " + isocode);
    }
}
