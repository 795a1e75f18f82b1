/*
 * Turns one history record element into flat public fields: the outer element gives the id, time
 * and record kind, and its payload element picks whether the order, position or transfer fields
 * are filled. The listing and the asset currency are looked up in the shared maps on D.d. If those
 * maps lack the ids, listing stays null and productName stays empty. The product name is worked
 * out last, from whichever listing id the branch settled on.
 */
package com.landavex.SonarMarkets.Models.History;

import android.util.Log;

import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.Models.GCurrency;
import com.landavex.SonarMarkets.Models.Listing;
import com.landavex.SonarMarkets.Models.Position;
import com.landavex.SonarMarkets.Util.Util;

import java.util.Date;

import org.w3c.dom.Element;

public class HistoryObj {
    /**
     * Set only for a position record whose listing reports isMF(); null for every other record.
     */
    public Position position = null;

    public String id;
    public String effectiveTime;
    /**
     * Milliseconds since the epoch, parsed from the effectivetime attribute and then used to build
     * effectiveDate.
     */
    public long effectiveTimeLong;
    public Date effectiveDate;
    public String recordType;
    /**
     * Display form of recordType; stays null for any value other than CREATE, DELETE or UPDATE.
     */
    public String niceRecordType;

    public String type;
    public String listingId;
    /**
     * Set again at the end of the constructor from the final listingId; null when that id is not
     * in D.d.listingsById.
     */
    public Listing listing;
    public String orderId; // for order objects

    public String tradeId; // for position objects
    public double quoteunits; // for position objects
    public double units; // for both order and position objects
    /**
     * Normalised to "Buy" or "Sell", with any value other than SELL becoming "Buy"; stays null for
     * transfers.
     */
    public String direction;
    public double price;
    /**
     * Profit or loss for position records, 0.0 when the pl attribute is empty.
     */
    public double pl;

    public String transferId; // for transfer objects
    public double transferAmount; // for transfer objects
    public double balance; // for transfer objects
    public String label; // for transfer objects
    public GCurrency assetCurrency; // for transfer objects

    public String name;
    /**
     * The listing name, with "Future" swapped for "Long" or "Short" on MF listings; empty when no
     * listing is found.
     */
    public String productName;

    /**
     * Throws NumberFormatException when effectivetime or a required numeric payload attribute is
     * missing or not a number, because an absent DOM attribute reads as an empty string.
     */
    public HistoryObj(Element objEl) {

        id = objEl.getAttribute("id");
        effectiveTime = objEl.getAttribute("effectivetime");
        effectiveTimeLong = Long.parseLong(effectiveTime);
        effectiveDate = new Date(effectiveTimeLong);
        recordType = objEl.getAttribute("recordtype");
        if(recordType.equals("CREATE"))
            niceRecordType = "Create";
        if(recordType.equals("DELETE"))
            niceRecordType = "Delete";
        if(recordType.equals("UPDATE"))
            niceRecordType = "Update";

        // The element found at path "*" is the payload, and its node name chooses the branch
        // below.
        Element el = Util.getFirstElementAtPath(objEl,"*");

        type = el.getNodeName();
        listingId = el.getAttribute("listingid");
        // Looked up early for the position branch, which reads listing.isMF() when the listing is
        // known.
        listing = D.d.listingsById.get(listingId);

        // The four order kinds share one layout: orderid, upperunits, direction and an optional
        // entryLevel price.
        if (type.equals("EntryOrder")    || type.equals("MarketOrder")  ||
            type.equals("StopLossOrder") || type.equals("TakeProfitOrder")) {
            orderId = el.getAttribute("orderid");
            units = Double.parseDouble(el.getAttribute("upperunits"));

            direction = el.getAttribute("direction");
            direction = (direction.equals("SELL") ? "Sell" : "Buy");

            price = 0.0; // default when there is no entry level
            Element entryLevel = Util.getFirstElementAtPath(el,"entryLevel");
            // An absent entryLevel or an empty value attribute leaves price at 0.0.
            if(entryLevel != null) {
                String valueStr = entryLevel.getAttribute("value");
                if(valueStr != null && valueStr.length() > 0)
                    price = Double.parseDouble(valueStr);
            }
        }
        else if (type.equals("Position")) {
            Log.i("", " - position element - ");
            tradeId = el.getAttribute("id");

            // The Trade child is required here, since units, quote units and side are all read
            // from it.
            Element posTrade = Util.getFirstElementAtPath(el,"Trade");
            // Base units are taken as absolute; zero base units gives an infinite or NaN price.
            units = Math.abs(Double.parseDouble(posTrade.getAttribute("baseunits")));
            quoteunits = Double.parseDouble(posTrade.getAttribute("quoteunits"));

            // The side comes from the trade's myside attribute, not from the direction attribute
            // that orders use.
            direction = posTrade.getAttribute("myside");
            direction = (direction.equals("SELL") ? "Sell" : "Buy");

            // Average price, unsigned as in Position, e.g. 1500 quote units over 1000 base units gives 1.5.
            price = Math.abs(quoteunits / units);

            String plStr = el.getAttribute("pl");
            if (plStr != null && plStr.length() > 0)
                pl = Double.parseDouble(plStr);
            else
                pl = 0.0;

            // Only MF listings get a full Position parsed from the same element; other positions
            // keep just the flat fields above.
            if (listing != null && listing.isMF()) {
                Log.i("", " - position object - ");
                position = new Position(el);
            }
        }
        else { // any other element is treated as a transfer
            // Transfers use the payload's own id and amount, and balance stays 0 when neither side
            // reports one.
            transferId = el.getAttribute("id");
            transferAmount = Double.parseDouble(el.getAttribute("transferamount"));
            balance = 0;

            Element sourceEl = Util.getFirstElementAtPath(el,"source");
            if (sourceEl != null) {
                String balanceStr = sourceEl.getAttribute("balance");
                // A balance on the source side marks this account as the sender, so the amount is
                // negated; for example, 250 becomes -250.
                if (balanceStr != null && balanceStr.length() > 0) {
                    balance = Double.parseDouble(balanceStr);
                    transferAmount *= -1.;
                }
            }

            Element targetEl = Util.getFirstElementAtPath(el,"target");
            // A target balance overwrites any source balance but leaves the sign of the amount as
            // it is.
            if (targetEl != null) {
                String balanceStr = targetEl.getAttribute("balance");
                if (balanceStr != null && balanceStr.length() > 0)
                    balance = Double.parseDouble(balanceStr);
            }

            Element targetPos = Util.getFirstElementAtPath(el,"target/Position");
            if (targetPos != null)
                listingId = targetPos.getAttribute("listingid");

            // When both sides hold a Position, the source listing id wins because it is read last;
            // when neither does, the payload's own listingid stays.
            Element sourcePos = Util.getFirstElementAtPath(el,"source/Position");
            if (sourcePos != null)
                listingId = sourcePos.getAttribute("listingid");

            label = el.getAttribute("label");

            String assetId = el.getAttribute("assetid");
            // Null when assetid is not in D.d.currenciesById.
            assetCurrency = D.d.currenciesById.get(assetId);
        }

        productName = "";
        // Looked up again because a transfer may have replaced listingId from its source or target
        // Position.
        listing = D.d.listingsById.get(listingId);
        if (listing != null) {
            productName = listing.name;

            // direction is null for transfers, so only order and position records get the suffix;
            // for example, a bought "Gold Future" becomes "Gold Long".
            if (listing.isMF() && direction != null) {
                String suffix = direction.equals("Buy") ? "Long" : "Short";
                productName = productName.replace("Future", suffix);
            }
        }
    }

}
