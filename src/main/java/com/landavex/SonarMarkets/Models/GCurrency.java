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
    public int exponent;

    public void GetFromEl(Element defCurEl) {
        name = defCurEl.getAttribute("name");
        symbol = defCurEl.getAttribute("symbol");
        unitname = defCurEl.getAttribute("unitname");
        unitsname = defCurEl.getAttribute("unitsname");
        isocode = defCurEl.getAttribute("isocode");
        idStr = defCurEl.getAttribute("id");

        Log.i("Currency", name + ", " + idStr +  ", " + isocode);
    }
}
