/*
 * Requests category groups from the server, keeps the parsed XML reply, and turns it into a flat
 * list of selectable DOM elements. getGroups sends the request with this object as the
 * ServerObject receiver. gotServerObject stores the document and the first retval/CategoryGroup
 * element as root, then notifies eventReceiver with an error string or null. CategoriesForRootEl
 * and CategoriesForEl read that stored state, so they give useful results only after a successful
 * response.
 */
package com.landavex.SonarMarkets.Models;

import android.util.Log;

import com.landavex.SonarMarkets.Util.ServerObject;
import com.landavex.SonarMarkets.Util.ServerObjectEvent;
import com.landavex.SonarMarkets.Util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CategoryGroups implements ServerObjectEvent {
    private ServerObject serverObject;
    private String logTag = "CategoryGroups";
    public String error = null;
    public CategoryGroupsEvent eventReceiver = null;
    /**
     * Set only on a successful reply. CategoriesForEl builds its synthetic All element from
     * xmlDoc, so this must be non-null before that call.
     */
    public Document xmlDoc;
    Element rootEl;

    public void getGroups () {
        String req = "<ServiceRequest><id>req1</id><service>services.ProductDesk</service><method>getCategoryGroups</method><token>" + D.d.login.token + "</token><IntegerType><id>1003</id></IntegerType></ServiceRequest>";
        // The request carries the session token, so only the method is logged
        Log.w(logTag, "Request: getCategoryGroups");
        // A fresh ServerObject is made for each request, and its reply comes back through
        // gotServerObject because this object is registered as the receiver.
        serverObject = new ServerObject();
        serverObject.verbose = true;
        serverObject.soEventReceiver = this;
        serverObject.GetFromMDS(req);
    }

    @Override
    public void gotServerObject (Object obj, String error) {
        Log.i(logTag, "Got server object...");
        if (error != null)
            Log.e(logTag, "Error: " + error);
        else {
            // This is read before serverObject is cleared below. On an error reply, rootEl and
            // xmlDoc keep whatever an earlier call stored.
            rootEl = Util.getFirstElementAtPath(serverObject.xmlDoc, "retval/CategoryGroup");
            xmlDoc = serverObject.xmlDoc;
            if (rootEl == null) {
                // This assigns the error parameter, which shadows the field, so the message
                // reaches the delegate below while the error field stays as it was.
                error = "Did not get category groups";
            }
        }

        this.serverObject = null;

        // Notify our delegate...
        if (this.eventReceiver != null) {
            this.eventReceiver.getCategoryGroupsResponse(error);
        }
    }

    /**
     * Section "1" is used for the root list. With no root element stored, the result is empty
     * rather than holding just the All entry.
     */
    public ArrayList<Element> CategoriesForRootEl() {
        if (this.rootEl == null)
            return new ArrayList<Element>();

        return this.CategoriesForEl(rootEl, "1");
    }

    /**
     * Builds the list as a synthetic All entry followed by the children under categories/, taken
     * in the order CategoryGroup, Category, CountryRegion, ContinentalRegion. A name seen earlier
     * is skipped, so the first element with a given name wins. The kept elements are renamed and
     * tagged in place, which changes the stored document itself.
     */
    public ArrayList<Element> CategoriesForEl (Element e, String section) {
        ArrayList<Element> list = new ArrayList<Element>();
        Element child;

        // add all
        Element all = this.xmlDoc.createElement("All");
        all.setAttribute("name", "All");
        all.setAttribute("id", "0");
        all.setAttribute("_sel", "0");
        all.setAttribute("_type", "0");
        all.setAttribute("_ind", "0");
        all.setAttribute("_section", section);
        list.add(all);

        HashMap<String,Element> sectionMap = new HashMap<String,Element>();
        int idx;

        for (Element childEl : Util.getElementsAtPath(e, "categories/CategoryGroup")) {
            child = childEl;

            // skip if one of these section names
            if (child.getAttribute("name").equals("Equity/Non-Equity Investment Instruments"))
                continue;
            // indexOf matches the text anywhere in the name and is case-sensitive, so "FX Exotics"
            // is skipped but a name containing "exotic" in lower case is kept.
            if (child.getAttribute("name").indexOf("Exotic") >= 0) {
                continue;
            }
            if (child.getAttribute("name").equals("Forwards"))
                continue;
            if (child.getAttribute("name").equals("Denmark"))
                continue;
            if (sectionMap.containsKey(child.getAttribute("name"))) {
                continue;
            }
            list.add(child);
            sectionMap.put(child.getAttribute("name"), child);
        }

        for (Element childEl : Util.getElementsAtPath(e, "categories/Category")) {
            child = childEl;

            // skip if one of these section names
            if (child.getAttribute("name").equals("Equity/Non-Equity Investment Instruments"))
                continue;
            if (child.getAttribute("name").indexOf("Exotic") >= 0) {
                continue;
            }
            if (child.getAttribute("name").equals("Forwards"))
                continue;
            if (sectionMap.containsKey(child.getAttribute("name"))) {
                continue;
            }
            list.add(child);
            sectionMap.put(child.getAttribute("name"), child);
        }

        for (Element childEl : Util.getElementsAtPath(e, "categories/CountryRegion")) {
            child = childEl;
            // skip if one of these section names
            if (child.getAttribute("name").equals("Equity/Non-Equity Investment Instruments"))
                continue;
            if (child.getAttribute("name").indexOf("Exotic") >= 0) {
                continue;
            }
            if (child.getAttribute("name").equals("Forwards"))
                continue;
            if (child.getAttribute("name").equals("Denmark"))
                continue;
            // Names are compared across element kinds too, so a CountryRegion whose name matches
            // an earlier Category or CategoryGroup is dropped.
            if (sectionMap.containsKey(child.getAttribute("name"))) {
                continue;
            }

            list.add(child);
            sectionMap.put(child.getAttribute("name"), child);
        }

        for (Element childEl : Util.getElementsAtPath(e, "categories/ContinentalRegion")) {
            child = childEl;
            // skip if one of these section names
            if (child.getAttribute("name").equals("Equity/Non-Equity Investment Instruments"))
                continue;
            if (child.getAttribute("name").indexOf("Exotic") >= 0) {
                continue;
            }
            if (child.getAttribute("name").equals("Forwards"))
                continue;
            if (child.getAttribute("name").equals("Denmark"))
                continue;
            if (sectionMap.containsKey(child.getAttribute("name"))) {
                continue;
            }
            list.add(child);
            sectionMap.put(child.getAttribute("name"), child);
        }

        // A list holding only the All entry means no real child survived the filters, so an empty
        // list is returned instead of a lone All.
        if (list.size() <= 1)
            return new ArrayList<Element>();

        String name, newName;
        // Renaming happens after deduplication and rewrites each element's name attribute, so a
        // second call on the same elements sees the already renamed values.
        for (Element elChild : list) {
            name = elChild.getAttribute("name");

            // localize some names...
            newName = name;
            if (newName.equals("Stock Indicies"))
                newName = "Indices";
            if (newName.equals("ETC/ETF"))
                newName = "ETFs/ETCs";
            if (name.equals("Construction Materials"))
                newName = "Construction & Materials";
            if (newName.equals("Food & Beverage"))
                newName = "Food & Beverage";
            if (newName.equals("Single Shares"))
                newName = "Single Stocks";
            if (newName.equals("Other"))
                newName = "Other";

            newName = D.d.LocStr(newName);

            elChild.setAttribute("name", newName);
        }

        // Index 0 is always the All entry, so it alone is preselected. For example, All, Bonds and
        // Indices get _ind 0, 1, 2 and _sel 1, 0, 0, each with _type 0 and the caller's section.
        for (idx = 0; idx < list.size(); ++idx) {
            child = list.get(idx);
            if (idx == 0)
                child.setAttribute("_sel", "1");
            else
                child.setAttribute("_sel", "0");
            child.setAttribute("_type", "0");
            child.setAttribute("_ind", Integer.toString(idx));
            child.setAttribute("_section", section);
        }

        return list;
    }
}
