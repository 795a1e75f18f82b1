/*
 * Parses one granularity element into a numeric interval, per-language labels, a tier and category
 * ids; the constructor creates the maps empty and getFromElement adds to them without clearing.
 */
package com.landavex.SonarMarkets.Models;

import com.landavex.SonarMarkets.Util.Util;

import java.util.HashMap;

import org.w3c.dom.Element;

public class Granularity {
    public HashMap<String, String> labelForLanguage;
    double intervalInMilliSecs = 0;

    String tierStr = "";
    public String valueStr = "";
    public HashMap<String, String> categoriesStrs;

    public Granularity() {
        labelForLanguage = new HashMap<String, String>();
        categoriesStrs = new HashMap<String, String>();
    }

    public void getFromElement(Element granEl) {
        valueStr = granEl.getAttribute("value");

        // A missing value attribute leaves the interval at 0, while non-numeric text throws
        // NumberFormatException.
        if (valueStr != null && valueStr.length() > 0)
            intervalInMilliSecs = Double.parseDouble(valueStr);

        for (Element labelEl : Util.getElementsAtPath(granEl, "label")) {
            String language = labelEl.getAttribute("language");
            String value = labelEl.getAttribute("value");
            if (language != null && value != null) {
                // A repeated language keeps its last label.
                labelForLanguage.put(language, value);
            }
        }

        tierStr = granEl.getAttribute("tier");

        for (Element catEl : Util.getElementsAtPath(granEl, "category")) {
            String value = catEl.getAttribute("id");
            // Each id maps to itself, so the map works as a set and repeated ids collapse to one
            // entry.
            categoriesStrs.put(value, value);
        }
    }
}
