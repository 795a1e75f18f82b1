/*
 * Holds one watchlist's name, id, editable flag, source element and items, and lists the listing
 * ids of those items.
 */
package com.landavex.SonarMarkets.Models;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class Watchlist {
    public String name;
    public String idStr;
    public ArrayList<WatchlistItem> items;
    public Element el = null;
    public boolean editable;

    public Watchlist() {
        name = "";
        idStr = "";
        el = null;
        editable = true;
    }

    public Watchlist(Element watchlistEl) {
        name = watchlistEl.getAttribute("name");
        idStr = watchlistEl.getAttribute("id");
        editable = watchlistEl.getAttribute("editable").equals("true");
        el = watchlistEl;
        items = new ArrayList<>();
    }

    /**
     * Keeps item order and drops every item equal to exclude. For listings A, B, A with exclude A
     * it returns just B; a null exclude keeps all of them.
     */
    public ArrayList<String> ListingIds(String exclude) {
        ArrayList<String> lids = new ArrayList<String>();
        for (WatchlistItem wli : items) {
            if (exclude == null || !exclude.equals(wli.listingId))
                lids.add(wli.listingId);
        }
        return lids;
    }
}
