/*
 * Sends order-desk requests to place, modify or cancel orders and turns the replies into
 * user-facing messages for a MdsPlaceOrderEvent listener. PlaceOrder applies a per-position
 * throttle and a per-trade risk limit for signal providers, stores the order's listing and summary
 * strings in fields, builds an XML ServiceRequest, sends it through a ServerObject, makes this
 * object D.d.async.listener and starts a 60-second Timer. Transport errors come back through
 * gotServerObject, while outcomes arrive as pushed events: NewEntryOrder and UpdateEntryOrder for
 * resting orders, NewMarketOrder recording the market order id, and DeleteMarketOrder or
 * DeleteTrade reporting rejection or fill for the listing held in listingFor. soPlace is the
 * in-flight flag for PlaceOrder, and the callbacks that finish a flow clear it and cancel the
 * timer; if none does, Timeout reports an unconfirmed trade.
 */
package com.landavex.SonarMarkets.Models;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.landavex.SonarMarkets.SonarMarketsActivity;
import com.landavex.SonarMarkets.Util.ServerObject;
import com.landavex.SonarMarkets.Util.ServerObjectEvent;
import com.landavex.SonarMarkets.Util.Util;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Element;

/**
 * One instance receives the direct server reply, the pushed order and trade events and the
 * timeout, and it tracks one flow at a time: listingFor, marketOrderId, type and the summary
 * strings are single fields that each new request overwrites.
 */
public class MdsPlaceOrder implements ServerObjectEvent, AsyncEvent, MDSPlaceOrderTimerListener {
    /**
     * Summary strings set by PlaceOrder and ModifyOrder and reused in the log lines of later
     * callbacks; DeleteOrder leaves them unchanged, so its callbacks log the previous order's
     * values.
     */
    String unitsStr;
    String atPriceStr;
    String stopLossStr;
    String takeProfitStr;
    String buyOrSellStr;
    boolean isBuy;
    public String logTag = "MdsPlaceOrder";
    /**
     * When null, results are only logged and no message reaches the user interface.
     */
    public MdsPlaceOrderEvent listener = null;
    /**
     * Set by each of the three request methods before sending; pushed events for any other listing
     * id are logged and otherwise ignored.
     */
    Listing listingFor;
    /**
     * Stored only by PlaceOrder; DeleteTrade uses it to choose the Long or Short label and to
     * decide whether multi-future entry, stop and financing lines are shown.
     */
    Element setTargetPosEl;
    /**
     * Cleared before every request and filled by NewMarketOrder when the server reports a market
     * order for listingFor; DeleteTrade compares the filled order's id against it.
     */
    String marketOrderId;
    /**
     * Created only by PlaceOrder; each finishing callback cancels it and sets it to null so a late
     * timer message does nothing.
     */
    Timer timeOutTimer = null;
    /**
     * Label written in front of the error text that gotServerObject logs.
     */
    String type = "";

    /**
     * Non-null while a PlaceOrder request is outstanding; PlaceOrder refuses to start another
     * until a callback or the timeout clears it.
     */
    ServerObject soPlace = null;

    /**
     * Clears the busy flag before notifying, so the listener may start a new PlaceOrder from
     * inside PlaceOrderResponse; used for local rejections, server errors, market rejections and
     * the timeout alike.
     */
    void PlaceOrderResp(String errStr) {
        soPlace = null;

        if (listener != null)
            listener.PlaceOrderResponse(errStr);
    }

    /**
     * A null atPrice sends a MarketOrder and a non-null one an EntryOrder; null stopLoss,
     * takeProfit or leverage leave that element or attribute out of the request.
     */
    public void PlaceOrder(Listing listingFor, String buyOrSellStr, boolean quoteSpecified, double units, Double atPrice, Double leverage, String levelType, Double stopLoss, Double takeProfit, String forceOpenStr, Element setTargetPosEl, Date validFrom, Date validTo, String pricId) {
        // A second call while one is outstanding is only logged; the listener is not told.
        if (soPlace != null) {
            Log.i(logTag, "- Placing order for " + listingFor.name + " - already placing another order!");
            D.d.log("Placing order for " + listingFor.name + " - already placing another order!");
            return;
        }

        // The flag is set before the checks, so every early return below must clear it again,
        // either through PlaceOrderResp or directly as in the trading-group branch.
        soPlace = new ServerObject();

        Log.i(logTag, "- Placing order for " + listingFor.name);

        this.listingFor = listingFor;

        marketOrderId = "";
        // Rounds to five decimal places: 1.234567 becomes 123456.7, rounds to 123457, and divides
        // back to 1.23457.
        units = Math.round(units * 100000.0) / 100000.0;

        this.buyOrSellStr = buyOrSellStr;
        // isBuy accepts any letter case of "buy".
        isBuy = buyOrSellStr.toLowerCase().equals("buy");

        unitsStr = String.format("%.05f", units);
        // "MP" and "n/a" appear only in log text; the XML below is built from the Double
        // parameters themselves.
        atPriceStr = atPrice != null ? String.format("%f", atPrice) : "MP";
        stopLossStr = stopLoss != null ? String.format("%f", stopLoss) : "n/a";
        takeProfitStr = takeProfit != null ? String.format("%f", takeProfit) : "n/a";
        D.d.log(String.format("Place Order for %s [%s %s @%s SL:%s TP:%s]", this.listingFor.name, buyOrSellStr, unitsStr, atPriceStr, stopLossStr, takeProfitStr));

        // Signal providers amending an existing position are throttled per position id: with
        // tradeThrottleMs 5000 and a last change 3000 ms ago, tdiff 3000 is below 5000 and the
        // order is rejected. A position with no recorded change passes.
        if (D.d.isSignalProvider && setTargetPosEl != null) {
            String posId = setTargetPosEl.getAttribute("id");

            Date lastMod = D.d.lastModForPos.get(posId);

            if (lastMod != null) {
                Date now = new Date();
                long tdiff = now.getTime() - lastMod.getTime();

                Log.i("", " - tdiff: " + tdiff + " / " + D.d.tradeThrottleMs);

                if (tdiff < D.d.tradeThrottleMs) {
                    PlaceOrderResp(D.d.LocStr("Cannot place or amend an order at this time, please try again"));
                    return;
                }
            }
        }

        // The risk limit applies only to signal-provider orders that open a new position, not to
        // those targeting an existing one.
        if (D.d.isSignalProvider && setTargetPosEl == null) {
            // These figures add this order's margin requirement to the used margin and take it
            // from the available margin; they feed only the log line below.
            double margin = D.d.account.marginUsed + D.d.orderMarginReq;
            double av = D.d.account.marginAvailable - D.d.orderMarginReq;

            Log.i(logTag, String.format("Order margin: %.2f, used %.2f, avai %.2f, r %.4f", D.d.orderMarginReq, margin, av, margin / (margin + av)));

            GCurrency currency = null;

            // A currency is passed to the risk calculation only for the "CFD" account; otherwise
            // it receives null.
            if (D.d.config.currentAccount.equals("CFD"))
                currency = D.d.account.assetAccount.currency;

            Rate r = D.d.rates.rateForListing(listingFor);

            // Only the exact string "BUY" takes the buy price; every other value takes the sell
            // price.
            double rate = buyOrSellStr.equals("BUY") ? r.buyPrice : r.sellPrice;
            // Without a stop loss the stop level passed to the risk calculation is 0.0.
            double stopLevel = stopLoss != null ? stopLoss : 0.0;

            // The flag is set true just before the call, so a false read straight after it
            // reflects this calculation.
            D.d.accessTree.calcComplete = true;
            double orderRisk = Math.abs(D.d.accessTree.tradeValue(units, rate, stopLevel, listingFor, currency, true));

            if (D.d.accessTree.calcComplete == false) {
                PlaceOrderResp("Risk calculation was not completed. Please try your trade/order again.");
                return;
            }

            // The absolute risk is divided by account value, so risk 600 on an account of 10000
            // gives 0.06, which is then compared with maxRiskPerTrade; an account value of zero
            // gives Infinity for any positive risk and is rejected.
            double riskRatio = orderRisk / D.d.account.accountValue;

            String orderRiskS = String.format("Order Risk: %f, acc value: %.2f, R: %f, acct %s, curr %s -> %s; ", orderRisk, D.d.account.accountValue, riskRatio, D.d.config.currentAccount, listingFor.currency().isocode, currency != null ? currency.isocode : "");
            orderRiskS += String.format("%s %f of %s at %f SL:%f", buyOrSellStr, units, listingFor.name, rate, stopLevel);
            Log.i(logTag, orderRiskS);

            if (riskRatio > D.d.maxRiskPerTrade) {
                PlaceOrderResp(D.d.LocStr("You cannot risk more than 10% of your account value per trade"));
                return;
            }
        }

        // The trading group supplies the accountid attribute; without one the busy flag is cleared
        // but the listener hears nothing.
        Element tg = D.d.accessTree.CurrentTradingGroup();

        if (tg == null) {
            Log.e(logTag, " - trading group not found!\n");
            soPlace = null;
            return;
        }

        Log.i(logTag, " - trading group: " + tg.getAttribute("name") + ", id:" + tg.getAttribute("id"));

        int numberOfDP = D.d.CurrentAccountIsAyondo() ? 5 : 2;

        DecimalFormat formatter5 = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        formatter5.setMaximumFractionDigits(numberOfDP);
        formatter5.setMinimumFractionDigits(numberOfDP);
        formatter5.setGroupingUsed(false);

        // Locale.US keeps a dot as decimal separator on any device, and with grouping off a price
        // of 1234.5 at precision 2 is written "1234.50", not "1,234.50".
        DecimalFormat formatter = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        formatter.setMaximumFractionDigits(listingFor.precision);
        formatter.setMinimumFractionDigits(listingFor.precision);
        formatter.setGroupingUsed(false);

        // id='0' marks a new order in the request; the element name follows atPrice.
        String posXml = "<ServiceRequest><id>req1</id>\n" +
                "<service>services.OrderDesk</service>\n" +
                "<method>placeOrder</method>\n" +
                "<token>" + D.d.login.token + "</token>" +

                (atPrice == null ? "<MarketOrder" : "<EntryOrder") +

                " id='0' ";

        // upperunits is the rounded double as String.valueOf gives it, so 1.23457 is sent as
        // "1.23457".
        posXml +=
                "accountid='" + tg.getAttribute("id") + "' " +
                        "matched='0'  " +
                        "upperunits='" + String.valueOf(units) + "' " +
                        "lowerunits='0' " +
                        "direction='" + buyOrSellStr + "' " +
                        "listingid='" + listingFor.idStr + "' " +
                        "forceOpen='" + forceOpenStr + "'";

        // Market orders carry the quoted price id as targetOrder unless trueMarketOrders is
        // configured; entry orders never carry it.
        if (atPrice == null && !D.d.config.trueMarketOrders) {
            Log.i(logTag, " - sending price id: " + pricId);
            posXml += " targetOrder='" + pricId + "'";
        } else {
            Log.i(logTag, " - not sending price id: " + pricId);
        }

        // targetposid ties the order to an existing position.
        if (setTargetPosEl != null)
            posXml += " targetposid='" + setTargetPosEl.getAttribute("id") + "'";

        // Kept for DeleteTrade, which reads it after the fill arrives.
        this.setTargetPosEl = setTargetPosEl;

        if (leverage != null)
            posXml += " leverage='" + leverage.toString() + "'";

        posXml +=    " allOrNone='false' " +
                "quotespecified='" + (quoteSpecified ? "true" : "false") + "'>";

        // All levels share one levelType and are formatted to the listing's precision.
        if (atPrice != null)
            posXml += "<entryLevel type='" + levelType + "' value='" + formatter.format(atPrice) + "' />";
        if (stopLoss != null)
            posXml += "<stopLevel type='" + levelType + "' value='" + formatter.format(stopLoss) + "' />";
        if (takeProfit != null)
            posXml += "<profitLevel type='" + levelType + "' value='" + formatter.format(takeProfit) + "' />";

        // Market orders, and entry orders with neither validFrom nor validTo, get GTC; an entry
        // order with either date gets CUSTOM.
        if (atPrice == null) {
            posXml += "<duration type='GTC'/>";
        }
        else {
            // - default GTC
            if (validFrom == null && validTo == null)
                posXml += "<duration type='GTC'/>";
            else
                posXml += "<duration type='CUSTOM'" + " />";
        }

        posXml += atPrice == null ? "</MarketOrder>\n" : "</EntryOrder>\n";
        posXml += "</ServiceRequest>";

        Log.i(logTag, "Request: " + posXml);

        // The receivers are set before sending so the direct reply reaches gotServerObject and the
        // pushed order and trade events reach this object; setting D.d.async.listener replaces
        // whichever listener was there before.
        soPlace.verbose = true;
        soPlace.printXml = true;
        soPlace.soEventReceiver = this;
        type = "Place Order";
        soPlace.GetFromMDS(posXml);
        D.d.async.listener = this;

        // A new Timer per placement calls Timeout after 60 seconds unless a finishing callback
        // cancels it first.
        timeOutTimer = new Timer();
        timeOutTimer.Start(this);
    }

    /**
     * Sends modifyOrder for the existing order ord.id without the busy check, throttle, risk limit
     * or timer of PlaceOrder, and without touching soPlace, so a confirmation comes only through
     * UpdateEntryOrder or an error through gotServerObject.
     */
    public void ModifyOrder(Order ord, Listing listingFor, String buyOrSellStr, boolean quoteSpecified, double units, Double atPrice, Double leverage, String levelType, Double stopLoss, Double takeProfit, String forceOpenStr, Element setTargetPosEl, Date validFrom, Date validTo) {
        this.listingFor = listingFor;

        marketOrderId = "";
        this.buyOrSellStr = buyOrSellStr;
        // DeleteTrade reads isBuy for multi-future labels and the financing level.
        isBuy = buyOrSellStr.toLowerCase().equals("buy");
        // Unlike PlaceOrder, units are not rounded here and are logged with six decimals.
        unitsStr = String.format("%f", units);
        atPriceStr = atPrice != null ? String.format("%f", atPrice) : "MP";
        stopLossStr = stopLoss != null ? String.format("%f", stopLoss) : "n/a";
        takeProfitStr = takeProfit != null ? String.format("%f", takeProfit) : "n/a";
        D.d.log(String.format("Modify Order for %s [%s %s @%s SL:%s TP:%s]", this.listingFor.name, buyOrSellStr, unitsStr, atPriceStr, stopLossStr, takeProfitStr));

        Log.i(logTag, "- Updating order for " + listingFor.name);

        Element tg = D.d.accessTree.CurrentTradingGroup();

        // Returns without notifying the listener.
        if (tg == null) {
            Log.e(logTag, " - trading group not found!\n");
            return;
        }

        Log.i(logTag, " - trading group: " + tg.getAttribute("name") + ", id:" + tg.getAttribute("id"));

        // Units are written with five or two fraction digits depending on the current-account
        // check, so 1.5 at two digits becomes "1.50".
        int numberOfDP = D.d.CurrentAccountIsAyondo() ? 5 : 2;

        DecimalFormat formatter5 = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        formatter5.setMaximumFractionDigits(numberOfDP);
        formatter5.setMinimumFractionDigits(numberOfDP);
        formatter5.setGroupingUsed(false);

        DecimalFormat formatter = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        formatter.setMaximumFractionDigits(listingFor.precision);
        formatter.setMinimumFractionDigits(listingFor.precision);
        formatter.setGroupingUsed(false);

        // upperunits takes the absolute value, so -2.5 at two digits is sent as "2.50" and the
        // side travels only in direction; no targetOrder or quotespecified attribute is sent.
        String posXml = "<ServiceRequest><id>req1</id>\n" +
                "<service>services.OrderDesk</service>\n" +
                "<method>modifyOrder</method>\n" +
                "<token>" + D.d.login.token + "</token>" +

                "<EntryOrder" +

                " id='" + ord.id + "'" +
                " accountid='" + tg.getAttribute("id") + "'" +
                " matched='0' " +
                " upperunits='" + formatter5.format(Math.abs(units)) + "'" +
                " lowerunits='0'" +
                " direction='" + buyOrSellStr + "'" +
                " listingid='" + listingFor.idStr + "'" +
                " forceOpen='" + forceOpenStr + "'";

        if (setTargetPosEl != null)
            posXml += " targetposid='" + setTargetPosEl.getAttribute("id") + "'";

        if (leverage != null)
            posXml += " leverage='" + leverage.toString() + "'";

        posXml +=    " allOrNone='false'" + ">";

        if (atPrice != null)
            posXml += "<entryLevel type='" + levelType + "' value='" + formatter.format(atPrice) + "' />";
        if (stopLoss != null)
            posXml += "<stopLevel type='" + levelType + "' value='" + formatter.format(stopLoss) + "'" + " />";
        if (takeProfit != null)
            posXml += "<profitLevel type='" + levelType + "' value='" + formatter.format(takeProfit) + "' />";

        if (atPrice == null) {
            posXml += "<duration type='GTC'/>";
        }
        else {
            // - default GTC
            if (validFrom == null && validTo == null)
                posXml += "<duration type='GTC'/>";
            else
                posXml += "<duration type='CUSTOM'" + " />";
        }

        posXml += "</EntryOrder>\n" + "</ServiceRequest>";

        Log.i(logTag, "Request: " + posXml);

        // A fresh ServerObject that is not kept in soPlace, so a modification never blocks or is
        // blocked by PlaceOrder.
        ServerObject so = new ServerObject();

        so.verbose = true;
        so.printXml = true;
        so.soEventReceiver = this;
        type = "Modify Order";
        so.GetFromMDS(posXml);
        D.d.async.listener = this;
    }

    /**
     * Sends cancelOrder for an existing entry order, taking side and size from ord rather than
     * from user input, with forceOpen false and no level or duration elements.
     */
    public void DeleteOrder(Order ord, Listing listing) {
        D.d.log(String.format("Delete Order for %s", listing.name));

        Log.i(logTag, "- Deleting order for " + listing.name);

        this.listingFor = listing;

        marketOrderId = "";
        Element tg = D.d.accessTree.CurrentTradingGroup();

        if (tg == null) {
            Log.e(logTag, " - trading group not found!\n");
            return;
        }

        Log.i(logTag, " - trading group: " + tg.getAttribute("name") + ", id:" + tg.getAttribute("id"));

        String posXml = "<ServiceRequest><id>req1</id>\n" +
                "<service>services.OrderDesk</service>\n" +
                "<method>cancelOrder</method>\n" +
                "<token>" + D.d.login.token + "</token>" +

                "<EntryOrder" +

                " id='" + ord.id + "'" +
                " accountid='" + tg.getAttribute("id") + "'" +
                " matched='0' " +
                " upperunits='" + Math.abs(ord.units) + "'" +
                " lowerunits='0'" +
                " direction='" + (ord.isBuy ? "BUY" : "SELL") + "'" +
                " listingid='" + listing.idStr + "'" +
                " forceOpen='false'" +

                ">" +
                "</EntryOrder>\n" +
                "</ServiceRequest>";

        Log.i(logTag, "Request: " + posXml);

        ServerObject so = new ServerObject();

        so.verbose = true;
        so.printXml = true;
        so.soEventReceiver = this;
        // The confirmation arrives through DeleteEntryOrder; no timer is started for a
        // cancellation.
        type = "Delete Order";
        so.GetFromMDS(posXml);
        D.d.async.listener = this;
    }

    /**
     * Only the error path does anything; a successful reply is ignored because the outcome comes
     * later through the pushed events.
     */
    @Override
    public void gotServerObject(Object obj, String error) {
        Log.i(logTag, " - got response!");

        if (error != null) {

            D.d.log(String.format(type + " Error: %s", error));

            // Errors from modify and delete requests are reported through the same
            // PlaceOrderResponse call as placement errors.
            PlaceOrderResp(error);

            if (timeOutTimer != null) {
                timeOutTimer.Cancel();
                timeOutTimer = null;
            }
        }
    }

    @Override
    public void UpdateListing(Listing listing) {

    }

    @Override
    public void NewPosition(Element trade) {

    }

    /**
     * Builds the confirmation for a resting entry order: side, units and entry price, then stop
     * loss and take profit only when non-zero, since zero stands for not set.
     */
    @Override
    public void NewEntryOrder(Order o) {

        String itemStr = o.isBuy ? D.d.LocStr("Buy") + " " + o.formattedUnits : D.d.LocStr("Sell") + " " + o.formattedUnits;
        itemStr += " @ " + o.formattedEntryPrice;

        if (o.stopLoss != 0)
            itemStr += "\n" + D.d.LocStr("Stop Loss") + ": " + o.formattedStopLoss;
        if (o.takeProfit != 0)
            itemStr += "\n" + D.d.LocStr("Take Profit") + ": " + o.formattedTakeProfit;

        if (o.listing != null) {
            // A leverage line appears only when the order's leverage differs from the listing's
            // maximum by more than 0.00001; as a margin rate it is 100 / leverage, so leverage 20
            // shows 5.0%.
            if (Math.abs(o.leverage - o.listing.getMaxLeverage(null)) > 0.00001) {
                if (D.d.config.useMarginRate) {
                    itemStr += String.format("\n" + D.d.LocStr("Effective Margin Rate") + ": %.1f%%", 100.0 / o.leverage);
                } else {
                    itemStr += String.format("\n" + D.d.LocStr("Effective Leverage") + ": %.1f:1", o.leverage);
                }
            }
        }

        if (o.forceOpen)
            itemStr += "\n" + D.d.LocStr("Force Open");

        if (listener != null)
            listener.OrderOK(itemStr);

        // Cancelling before clearing soPlace means a timer message already queued finds no
        // listener and does nothing.
        if (timeOutTimer != null) {
            timeOutTimer.Cancel();
            timeOutTimer = null;
        }

        soPlace = null;
    }

    /**
     * Builds the same text as NewEntryOrder but reports it through UpdateOrderOK.
     */
    @Override
    public void UpdateEntryOrder(Order o) {
        Log.i(logTag, " - got update entry order");

        String itemStr = o.isBuy ? D.d.LocStr("Buy") + " " + o.formattedUnits : D.d.LocStr("Sell") + " " + o.formattedUnits;
        itemStr += " @ " + o.formattedEntryPrice;

        if (o.stopLoss != 0)
            itemStr += "\n" + D.d.LocStr("Stop Loss") + ": " + o.formattedStopLoss;
        if (o.takeProfit != 0)
            itemStr += "\n" + D.d.LocStr("Take Profit") + ": " + o.formattedTakeProfit;

        if (o.listing != null) {
            if (Math.abs(o.leverage - o.listing.getMaxLeverage(null)) > 0.00001) {
                if (D.d.config.useMarginRate) {
                    itemStr += String.format("\n" + D.d.LocStr("Effective Margin Rate") + ": %.1f%%", 100.0 / o.leverage);
                }
                else {
                    itemStr += String.format("\n" + D.d.LocStr("Effective Leverage") + ": %.1f:1", o.leverage);
                }
            }
        }

        if (o.forceOpen)
            itemStr += "\n" + D.d.LocStr("Force Open");

        if (listener != null)
            listener.UpdateOrderOK(itemStr);

        if (timeOutTimer != null) {
            timeOutTimer.Cancel();
            timeOutTimer = null;
        }

        soPlace = null;
    }

    /**
     * With a null order the listener and busy flag are left alone, but this object still stops
     * receiving pushed events and the timer is cancelled.
     */
    @Override
    public void DeleteEntryOrder(Order o) {
        if (o != null) {
            if (listener != null)
                listener.DeleteOrderOK("");

            soPlace = null;
        }

        // Until the next request sets it again, later pushed events are no longer routed here.
        D.d.async.listener = null;

        if (timeOutTimer != null) {
            timeOutTimer.Cancel();
            timeOutTimer = null;
        }
    }

    @Override
    public void DeleteTransfer(Element trade) {
    }

    /**
     * Remembers the server id of the market order for listingFor so DeleteTrade can recognise its
     * fill; for another or unknown listing the id stays empty and the mismatch is only logged.
     */
    @Override
    public void NewMarketOrder(Element trade) {
        D.d.log(String.format("New market order (%s %s %s @%s SL:%s TP:%s)", listingFor.name, buyOrSellStr, unitsStr, atPriceStr, stopLossStr, takeProfitStr));

        String listingId = trade.getAttribute("listingid");
        Listing listing = D.d.listingsById.get(listingId);

        if (listing != null) {
            Log.i(logTag, " - new market order " + marketOrderId + " for " + listing.name);
            if (listing.idStr.equals(listingFor.idStr)) {
                marketOrderId = trade.getAttribute("id");
                Log.i(logTag, " - same listing");
            }
            else {
                Log.i(logTag, " - different listing");
                D.d.log(String.format("New market order ERROR - different listing (%s %s %s @%s SL:%s TP:%s)", listingFor.name, buyOrSellStr, unitsStr, atPriceStr, stopLossStr, takeProfitStr));
            }
        } else {
            Log.e(logTag, " - new market order no listing found!");
            D.d.log(String.format("New market order ERROR - no listing found (%s %s %s @%s SL:%s TP:%s)", listingFor.name, buyOrSellStr, unitsStr, atPriceStr, stopLossStr, takeProfitStr));
        }
    }

    /**
     * A market order that leaves the book is treated as a failure only when it belongs to
     * listingFor and its state is CANCELLED; any other case returns and leaves the outcome to
     * DeleteTrade or the timeout.
     */
    @Override
    public void DeleteMarketOrder(Element trade) {
        D.d.log(String.format("Delete market order (%s %s %s @%s SL:%s TP:%s)", listingFor.name, buyOrSellStr, unitsStr, atPriceStr, stopLossStr, takeProfitStr));

        String listingId = trade.getAttribute("listingid");
        Listing listing = D.d.listingsById.get(listingId);

        if (listing == null) {
            Log.e(logTag, " - delete market order - listing not found!");
            D.d.log(String.format("Delete market order - listing not found (%s %s %s @%s SL:%s TP:%s)", listingFor.name, buyOrSellStr, unitsStr, atPriceStr, stopLossStr, takeProfitStr));
            return;
        }

        Log.i(logTag, " - delete market order for " + listing.name);

        if (!listing.idStr.equals(listingFor.idStr)) {
            Log.i(logTag, " - different listing!");
            D.d.log(String.format("Delete market order - different listing (%s %s %s @%s SL:%s TP:%s)", listingFor.name, buyOrSellStr, unitsStr, atPriceStr, stopLossStr, takeProfitStr));
            return;
        }

        String state = trade.getAttribute("state");

        Log.i(logTag, " - state: " + state);

        // DOM getAttribute returns an empty string for a missing attribute, and that also fails
        // the CANCELLED test and returns here.
        if (state == null || state.equals("CANCELLED") == false)
            return;

        String errStr = "";
        state = trade.getAttribute("closedstate");

        // closedstate picks the message: MARKETCLOSED means the market is closed, NSF means
        // insufficient margin, and any other value, empty included, is reported as a price that is
        // no longer valid.
        if (state != null && state.equals("MARKETCLOSED")) {
            errStr = D.d.LocStr("The market is closed.");
        } else if (state != null && state.equals("NSF")) {
            errStr = D.d.LocStr("Insufficient margin available");
        } else {
            errStr = D.d.LocStr("Your order has been rejected as the price is no longer valid. Please resubmit your order.");
        }

        Log.i(logTag, " - reason: " + errStr);

        PlaceOrderResp(errStr);

        D.d.log(String.format("Place order error (%s %s %s @%s): %s", listingFor.name, buyOrSellStr, unitsStr, atPriceStr, errStr));

        if (timeOutTimer != null) {
            timeOutTimer.Cancel();
            timeOutTimer = null;
        }
    }

    /**
     * Turns a fill into the confirmation text: trade id, listing name, execution time, side and
     * units, execution price, stop and profit levels or multi-future levels, and leverage, then
     * reports it through TradeOK when the listing matches listingFor.
     */
    @Override
    public void DeleteTrade(Element trade) {
        Log.i(logTag, " - delete trade");

        String listingId = trade.getAttribute("listingid");
        Listing listing = D.d.listingsById.get(listingId);

        if (listing == null) {
            D.d.log(String.format("Delete trade - listing not found (%s %s %s @%s SL:%s TP:%s)", listingFor.name, buyOrSellStr, unitsStr, atPriceStr, stopLossStr, takeProfitStr));
            Log.e(logTag, " - delete trade - listing not found!");
            return;
        }

        String baseUnits = trade.getAttribute("baseunits");
        String quoteUnits = trade.getAttribute("quoteunits");
        String mySide = trade.getAttribute("myside");

        Log.i(logTag, " - trade: " + mySide + " " + baseUnits + " of " + listing.name + " @ " + quoteUnits);

        if (baseUnits == null || quoteUnits == null) {
            Log.e(logTag, " - delete trade - no units");

            D.d.log(String.format("Delete trade - no units (%s %s %s @%s SL:%s TP:%s)", listingFor.name, buyOrSellStr, unitsStr, atPriceStr, stopLossStr, takeProfitStr));
            return;
        }

        double baseU = Double.parseDouble(baseUnits);
        double quoteU = Double.parseDouble(quoteUnits);

        String itemStr = "";

        itemStr += D.d.LocStr("Trade") + " ID: " + trade.getAttribute("tradeid");

        String ln = listing.name;

        if (listing.isMF()) {
            // The label reads Long for a buy opening a new position or a sell against a target
            // position, and Short otherwise; a buy with no target turns "Gold Future" into "Gold
            // Long".
            ln = ln.replace("Future", (isBuy && setTargetPosEl == null) || (!isBuy && setTargetPosEl != null) ? "Long" : "Short");
        }

        itemStr += "\n";
        itemStr += ln;

        String creationTime = trade.getAttribute("creationtime");

        if (creationTime != null) {
            // creationtime is read as epoch milliseconds and shown in the device's own date and
            // time formats, taken from SonarMarketsActivity.instance.
            long timeLong = Long.parseLong(creationTime);

            Date date = new Date(timeLong);

            itemStr += "\n";
            itemStr += D.d.LocStr("Execution Date/Time:");
            itemStr += "\n";

            DateFormat df = android.text.format.DateFormat.getDateFormat(SonarMarketsActivity.instance);
            DateFormat df1 = android.text.format.DateFormat.getTimeFormat(SonarMarketsActivity.instance);

            itemStr += df.format(date) + " " + df1.format(date);
            itemStr += "\n";
        }

        itemStr += "\n";
        // Units are shown as an absolute amount because the side is already named.
        itemStr += D.d.LocStr(mySide.equals("BUY") ? "Buy" : "Sell") + " " + listing.funits(Math.abs(baseU));

        // The execution price is the ratio of quote to base units without sign, so baseunits 10
        // and quoteunits -15235 give 1523.5.
        double price = Math.abs(quoteU / baseU);

        itemStr += "\n";

        itemStr += D.d.LocStr("Execution Price") + ": " + listing.fprice(price);

        // effectiveLeverage holds the leverage shown to the user, and 0 when the trade gives none. For
        // multi-futures the target position's leverage replaces the side's own leverage.
        String leverage = null;
        double effectiveLeverage = 0;

        // The leverage comes from the info element of this account's side of the trade.
        if (mySide.equals("SELL")) {
            Element item = Util.getFirstElementAtPath(trade, "sellerinfo");
            leverage = item.getAttribute("leverage");
        }
        else {
            Element item = Util.getFirstElementAtPath(trade, "buyerinfo");
            leverage = item.getAttribute("leverage");
        }

        if (leverage != null)
            effectiveLeverage = Double.parseDouble(leverage);

        // A side without an info element counts as 0 in the mid price, so only a seller best price
        // of 100 gives a stop price of 50.
        if (listing.isMF()) {
            Element seller = Util.getFirstElementAtPath(trade, "sellerinfo");
            double sellerStop = 0;

            if (seller != null) {
                String bestPrice = seller.getAttribute("bestPrice");
                if (bestPrice != null) {
                    sellerStop = Double.parseDouble(bestPrice);
                }
            }

            Element buyer = Util.getFirstElementAtPath(trade, "buyerinfo");
            double buyerStop = 0;

            if (buyer != null) {
                String bestPrice = buyer.getAttribute("bestPrice");
                if (bestPrice != null) {
                    buyerStop = Double.parseDouble(bestPrice);
                }
            }

            // - mid of the seller and buyer best prices
            double stopPrice = (sellerStop + buyerStop) / 2;

            if (setTargetPosEl != null) {
                leverage = setTargetPosEl.getAttribute("leverage");
                if (leverage != null)
                    effectiveLeverage = Double.parseDouble(leverage);
            }

            // The direction is passed as +1 for a buy and -1 for a sell; the financing level,
            // multi-future stop level and filled price are all used as absolute values.
            double finLevel = listing.financingLevel(isBuy ? 1.0 : -1.0, stopPrice, effectiveLeverage);
            finLevel = Math.abs(finLevel);
            double mfStopLevel = Math.abs(listing.stopLevelMF(isBuy, finLevel));
            double filledPrice = Math.abs(D.d.accessTree.marginRequiredForMFPrice(price, finLevel, 1.0, listing, null, isBuy));

            String entryPriceStr = D.d.formatter4.format(filledPrice);

            // The multi-future entry, stop and financing lines appear only for an order that
            // opened a new position.
            if (setTargetPosEl == null) {
                itemStr += "\nEntry Price: " + entryPriceStr;
            }

            if (setTargetPosEl == null) {
                itemStr += "\nStop Level: " + listing.formatter.format(mfStopLevel);
                itemStr += "\nFinancing Level: " + listing.formatter.format(finLevel);
            }
        }
        else {
            // Stop and profit levels are read from the seller info first and from the buyer info
            // only when the seller has none.
            Element item = Util.getFirstElementAtPath(trade, "sellerinfo/stopLevel");

            if (item == null) {
                item = Util.getFirstElementAtPath(trade, "buyerinfo/stopLevel");
            }

            if (item != null) {
                String stopLevel = item.getAttribute("price");

                if (stopLevel != null) {
                    double stopL = Double.parseDouble(stopLevel);
                    itemStr += "\n" + D.d.LocStr("Stop Loss") + ": " + listing.fprice(stopL);
                }
            }

            item = Util.getFirstElementAtPath(trade, "sellerinfo/profitLevel");

            if (item == null) {
                item = Util.getFirstElementAtPath(trade, "buyerinfo/profitLevel");
            }

            if (item != null) {
                String profitLevel = item.getAttribute("price");

                if (profitLevel != null) {
                    double profitL = Double.parseDouble(profitLevel);
                    itemStr += "\n" + D.d.LocStr("Take Profit") + ": " + listing.fprice(profitL);
                }
            }
        }

        Log.i(logTag, " Order details: " + itemStr);

        // The listing check comes after the text is built so the mismatch log carries the full
        // trade details; no listener is told.
        if (!listing.idStr.equals(listingFor.idStr)) {
            D.d.log(" - delete trade - different listing - " + itemStr);
            Log.e(logTag, " - delete trade - different listing - " + itemStr);
            return;
        }

        // When the filled order id matches marketOrderId the leverage is read and logged; the
        // shown leverage still comes from effectiveLeverage worked out above.
        if (mySide.equals("SELL")) {
            Element item = Util.getFirstElementAtPath(trade, "sellerinfo");

            String orderId = item.getAttribute("orderid");

            if (orderId != null && orderId.equals(marketOrderId)) {
                leverage = item.getAttribute("leverage");

                Log.i(logTag, " - leverage: " + leverage);

                Log.i(logTag, " - seller order id matches market order id!");
            }
        }
        else {
            Element item = Util.getFirstElementAtPath(trade, "buyerinfo");

            String orderId = item.getAttribute("orderid");

            if (orderId != null && orderId.equals(marketOrderId)) {
                leverage = item.getAttribute("leverage");

                Log.i(logTag, " - leverage: " + leverage);

                Log.i(logTag, " - seller order id matches market order id!");
            }
        }

        // Multi-futures always show leverage. Other listings show a margin rate when configured,
        // as 100 / effectiveLeverage, so leverage 25 shows 4.0%.
        if (D.d.config.useMarginRate && !listing.isMF())
            itemStr += "\n" + D.d.LocStr("Effective Margin Rate") + ": " + String.format("%.1f%%", 100.0 / effectiveLeverage);
        else
            itemStr += "\n" + D.d.LocStr("Effective Leverage") + ": " + String.format("%.1f:1", effectiveLeverage);

        // Cleared before TradeOK so the listener may place the next order straight away.
        soPlace = null;

        if (listener != null)
            listener.TradeOK(itemStr);

        D.d.log(String.format("Place Order OK (%s %s %s @%s SL:%s TP:%s)", listingFor.name, buyOrSellStr, unitsStr, atPriceStr, stopLossStr, takeProfitStr));

        if (timeOutTimer != null) {
            timeOutTimer.Cancel();
            timeOutTimer = null;
        }
    }

    @Override
    public void ChangeMarginRateRule(Listing listing) {
    }

    /**
     * Runs when 60 seconds pass with no finishing callback; reporting through PlaceOrderResp
     * clears the busy flag, and detaching from D.d.async stops late events being routed here.
     */
    @Override
    public void Timeout() {
        Log.i(logTag, " - timeout!");

        PlaceOrderResp("Your trade was placed but execution could not be confirmed; please check your Positions. For further assistance, please call the dealing desk on+44 (0)20 7946 0123");

        D.d.log(String.format("Place order timeout! (%s %s %s @%s)", listingFor.name, buyOrSellStr, unitsStr, atPriceStr));

        D.d.async.listener = null;
    }

    /**
     * A Handler subclass used as a one-shot 60-second timer; the no-argument Handler constructor
     * binds it to the Looper of the creating thread, so PlaceOrder must run on a thread that has
     * one.
     */
    static class Timer extends Handler {
        public MDSPlaceOrderTimerListener listener;

        /**
         * Any pending message 0 is removed first so a restart never fires twice; the delay is 60 *
         * 1000 = 60000 ms.
         */
        public void Start(MDSPlaceOrderTimerListener listener) {
            this.listener = listener;
            removeMessages(0);
            Message msg = obtainMessage(0);
            sendMessageDelayed(msg, 60 * 1000);
            Log.i("PlaceOrderTimer", " - start");
        }

        /**
         * The queued message stays in the queue; clearing the listener makes handleMessage skip
         * the callback when it arrives.
         */
        public void Cancel() {
            listener = null;
        }

        /**
         * The listener is dropped after firing so a message can call Timeout only once.
         */
        @Override
        public void handleMessage(Message msg) {
            removeMessages(0);
            Log.i("PlaceOrderTimer", " - end");
            if (listener != null)
                listener.Timeout();
            listener = null;
        }
    }
}
