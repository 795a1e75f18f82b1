/*
 * Builds an account's watchlists from an XML element and then keeps them in step with later edits.
 * The constructor reads the account attributes, turns known group names into display labels, and
 * makes one Watchlist per members/Watchlist child. It keeps only those WatchlistItem children
 * whose listingid is found in D.d.listingsById. AddEl, RemoveItem, RemoveWatchlist and
 * ReplaceWatchlist then edit the same watchlists list in place, each finding its target by idStr
 * or itemId.
 */
package com.landavex.SonarMarkets.Models;

import android.util.Log;

import com.landavex.SonarMarkets.Util.Util;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class AccountWatchlists
{
    public String N = "AccountWatchlists";
    
    public String accId;
    public String accName;
    public String includes;
    
    public ArrayList<Watchlist> watchlists;
    
    public AccountWatchlists(Element element)
    {
        accId = element.getAttribute("id");
        accName = element.getAttribute("name");
        includes = element.getAttribute("includes");
        
        // SBGROUP is checked first, so a name containing both markers becomes Spread Betting; any
        // other name is kept as read and logged.
        if(accName.contains("SBGROUP"))
        {
            accName = "Spread Betting";
        }
        else if(accName.contains("CFDGROUP"))
        {
            accName = "CFD";
        }
        else
        {
            Log.i(N, " -- wl group: " + accName);
        }
        
        
        List<Element> wl = Util.getElementsAtPath(element, "members/Watchlist");
        watchlists = new ArrayList<Watchlist>();
        for(Element wlEl:wl )
        {
            String wlName = wlEl.getAttribute("name");
            List<Element> items = Util.getElementsAtPath(wlEl, "WatchlistItem");
            Watchlist waList = new Watchlist(wlEl);
            watchlists.add(waList);
            for(Element item:items)
            {
                String listingid = item.getAttribute("listingid");
                // An item whose listing is not yet loaded is dropped with an error log, so a
                // watchlist can hold fewer items than its XML lists.
                Listing lis = D.d.listingsById.get(listingid);
                if(lis == null) {
                    D.d.log("Error: listing in watchlist not found - " + listingid);
                    Log.e(N, "Listing in watchlist not found - " + listingid);
                }
                else
                {
                    Log.i(N, " - " + listingid + " - " + lis.name);
                    
                    WatchlistItem witem = new WatchlistItem(item);
                    waList.items.add(witem);
                }
            }
        }
    }
    
    public Watchlist FindWatchlistFor(String _id)
    {
        // Linear search returning the first match, or null when none matches, including on an
        // empty list.
        for(Watchlist wl:watchlists)
        {
            if(wl.idStr.equals(_id))
            {
                return wl;
            }
        }
        return null;
    }
    
    public void AddEl(Element el)
    {
        WatchlistItem wli = new WatchlistItem(el);
        Watchlist wl = FindWatchlistFor(wli.parentId);
        // An item whose parentId names no known watchlist is silently discarded.
        if(wl != null) {
            wl.items.add(wli);
        }
    }
    public void RemoveItem(WatchlistItem wli)
    {
        Watchlist wl = FindWatchlistFor(wli.parentId);
        if(wl == null)
        {
            Log.e(N, "WL not found!");
            return;
        }
        
        // If no itemId matches, i ends equal to items.size(), so the size check below skips the
        // removal; only the first match is removed.
        int i = 0;
        for(WatchlistItem _wli:wl.items)
        {
            if(_wli.itemId.equals(wli.itemId)) break;
            i++;
        }
        if(i < wl.items.size()) wl.items.remove(i);
    }
    
    // Remove a watchlist
    public void RemoveWatchlist(Watchlist wl)
    {
        int i = 0;
        for(Watchlist _wl:watchlists)
        {
            if(_wl.idStr.equals(wl.idStr)) break;
            i++;
        }
        if(i < watchlists.size()) watchlists.remove(i);
    }
    
    // Replace a watchlist
    public void ReplaceWatchlist(Watchlist wl)
    {
        // Only an existing watchlist with the same idStr is replaced, and its items carry over to
        // the new one; an unknown one is not appended.
        int i = 0;
        for(Watchlist _wl:watchlists)
        {
            if(_wl.idStr.equals(wl.idStr)) break;
            i++;
        }
        // The items of wl itself are discarded.
        if(i < watchlists.size()) wl.items = watchlists.set(i,wl).items;
    }
}
