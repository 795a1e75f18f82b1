/*
 * Holds the listing, item and parent ids read from a watchlist item element's attributes, kept as
 * strings.
 */
package com.landavex.SonarMarkets.Models;

import org.w3c.dom.Element;

public class WatchlistItem {
    public String listingId;
    public String itemId, parentId;

    public WatchlistItem(Element el)
    {
        this.listingId = el.getAttribute("listingid");
        this.itemId = el.getAttribute("id");
        this.parentId = el.getAttribute("parentid");
    }
}
