/*
 * Asks the server for the account's access tree as XML and, when the reply arrives, turns it into
 * shared state held in D.d. The reply is indexed, then order, position and asset-account lists are
 * rebuilt and trade-throttle and margin settings are read from the linked config elements. After
 * that, lookup methods search the stored root element using the account selected in
 * D.d.config.selAccountId. The class also has money helpers that convert amounts between
 * currencies with conversion listings and rates, and that work out trade values, margin and
 * deposit limits. getAccessTree must be called and its reply processed before any lookup, because
 * rootEl stays unset until then.
 */
package com.landavex.SonarMarkets.Models;

import android.util.Log;

import com.landavex.SonarMarkets.Util.ServerObject;
import com.landavex.SonarMarkets.Util.ServerObjectEvent;
import com.landavex.SonarMarkets.Util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

public class AccessTree implements ServerObjectEvent{
    public String error = null;
    public Boolean loggedIn = false;
    public String token = "";
    /**
     * Receives getAccessTreeResponse once for each reply: the error text on failure, or null after
     * all processing is done.
     */
    public AccessTreeEvent eventReceiver = null;

    private String logTag = "AccessTree";
    private ServerObject so;
    /**
     * Root of the latest reply, set only in gotServerObject; every "retval/..." lookup below
     * searches it.
     */
    Element rootEl;
    /**
     * Cleared by convert whenever a conversion cannot be done; marginRequiredForPrice reads it
     * after converting and returns 0 if it is false.
     */
    public boolean calcComplete = false;
    public double CE;
    public double CEnetDeposit;
    public double CEmaxDeposit;
    /**
     * Filled by StoreEls and read by MCOR; it is separate from D.d.elementsById, which is used for
     * the configid lookups.
     */
    HashMap<String,Element> elsById = new HashMap<String, Element>();

    public AccessTree() {

    }

    public void getAccessTree()
    {
        // The token comes from D.d.login.token, not from this object's token field.
        String sr="<ServiceRequest>" +
                "<id>req1</id>" +
                "<service>services.AccountDesk</service>" +
                "<method>getAccessTree</method>" +
                "<token>" + D.d.login.token + "</token>" +
                "</ServiceRequest>";
        Log.w(logTag, "Request: " + sr);

        // A new ServerObject for each request, with this object set as its receiver so that the
        // reply comes back through gotServerObject.
        so = new ServerObject();
        so.verbose = false;
        so.soEventReceiver = AccessTree.this;
        so.printXml = false;

        so.GetFromMDS(sr);
    }

    @Override
    public void gotServerObject(Object o, String err) {

        Log.i(logTag, "Got access tree response.");
        // When an error arrives and a receiver is set, the error is passed on and none of the
        // shared lists are rebuilt.
        if (err != null){
            Log.e(logTag,"Error: " + err);
            if (eventReceiver != null){
                eventReceiver.getAccessTreeResponse(err);
                return;
            }
        }
        // rootEl must be copied out before so is dropped a few lines below.
        rootEl = so.rootEl;
        StoreEls(rootEl);

        // kill the serverobject as it has a listener to us
        // that can stop us being garbage collected
        so = null;

        // These lists are rebuilt before the receiver is told, so a listener always sees the lists
        // for this reply.
        UpdateOrders();
        UpdatePositions();
        GetAssetAccounts();

        // get the throttle milliseconds for trade requests
        // from the config element of each trading group
        ArrayList<Element> els = D.d.accessTree.GetTradingGroups(false);
        // Every trading group whose config has a non-empty throttleMs overwrites
        // D.d.tradeThrottleMs, so the last one in document order wins; Double.parseDouble throws
        // on a value that is not a number.
        for(Element el : els)
        {
            String s = el.getAttribute("name");
            Log.i(logTag, " -!- tgroup: " + s);
            String configid = el.getAttribute("configid");
            if (configid == null) continue;
            Element tgEl = D.d.elementsById.get(configid);
            if (tgEl == null) continue;
            String mythr = tgEl.getAttribute("throttleMs");
            if (mythr != null && mythr.length() != 0)
            {
                D.d.tradeThrottleMs = Double.parseDouble(mythr);
                Log.i("", " -!- mythr " + mythr + " -> " + D.d.tradeThrottleMs);
            }
        }

        // get config for MarginAccount elements
        List<Element> marginAccountEls = Util.getElementsAtPath(rootEl, "retval/MarginAccount");
        Log.i(logTag, "Margin accounts: " + marginAccountEls.size());
        // As with throttleMs, the last margin account whose config has maxMarginUsed or
        // maxStopDist sets each shared value; a config that is missing is skipped.
        for(Element marginAccountEl : marginAccountEls)
        {
            Log.i("N", " - margacc " + marginAccountEl.getAttribute("name"));
            String configid = marginAccountEl.getAttribute("configid");
            Element configEl = D.d.elementsById.get(configid);
            if (configEl == null)
            {
                Log.i("", " - config not found!!! ");
                continue;
            }
            String s = configEl.getAttribute("maxMarginUsed");
            if (s != null && s.length() > 0)
            {
                D.d.maxMarginUsed = Double.parseDouble(s);
                Log.i("", " -!- maxMarginUsed " + s + " -> " + D.d.maxMarginUsed);
            }
            s = configEl.getAttribute("maxStopDist");
            if (s != null && s.length() > 0)
            {
                D.d.maxStopDist = Double.parseDouble(s);
                Log.i("", " -!- maxStopDist " + s + " -> " + D.d.maxStopDist);
            }
        }

        if (eventReceiver != null)
            eventReceiver.getAccessTreeResponse(null);
    }

    /**
     * Walks the subtree depth first and indexes each element that has both a non-empty id and a
     * non-empty name; when two elements share an id, the one visited later replaces the earlier.
     */
    void StoreEls(Element rootEl)
    {
        String id = rootEl.getAttribute("id");
        String name = rootEl.getAttribute("name");
        if (id != null && id.length() > 0 && name != null && name.length() > 0)
           elsById.put(id, rootEl);
        List<Element> childEls = Util.getElementsAtPath(rootEl, "*");
        for(Element el : childEls)
            StoreEls(el);
    }

    /**
     * Returns a new list of the TradingGroup elements directly under retval, so callers can change
     * it without touching the tree.
     */
    public ArrayList<Element> GetTradingGroups(boolean withOrderPadAccessOnly)
    {
        ArrayList<Element> list = new ArrayList<Element>();
        List<Element> tradingGroupEls = Util.getElementsAtPath(rootEl, "retval/TradingGroup");
        Log.i(logTag, " - trading groups: " + tradingGroupEls.size());
        for(Element el : tradingGroupEls)
            list.add(el);
        return list;
    }

    /**
     * Looks in the map that GetAssetAccounts builds and returns null, after logging, when the
     * selected account is missing.
     */
    public AssetAccount CurrentAssetAccount()
    {
        AssetAccount acc = D.d.assetAccountsById.get(D.d.config.selAccountId);
        if (acc != null) return acc;
        else
            Log.e(logTag," --**-- did not find asset account");
       return null;
    }

    /**
     * Falls back to 1 when the selected asset account is not found; otherwise it asks the account,
     * passing 1.0.
     */
    public double CurrentDepositMin()
    {
        double min = 1;
        AssetAccount acc = D.d.assetAccountsById.get(D.d.config.selAccountId);
        if (acc != null)
            min = acc.minDepAmount(1.0);
        else
            Log.e(logTag," --**-- did not find asset account");
        Log.e(logTag, " - cur min: " + min);
        return min;
    }

    /**
     * Replaces the whole map, so accounts missing from the new tree are dropped; when two accounts
     * share an accountId, the later one wins.
     */
    public void GetAssetAccounts()
    {
        D.d.assetAccountsById = new ConcurrentHashMap<String, AssetAccount>();
        List<Element> assetAccountEls = Util.getElementsAtPath(rootEl, "retval/AssetAccount");
        Log.i(logTag, " - getting asset accounts: " + assetAccountEls.size());
        for(Element el : assetAccountEls) {
            AssetAccount acc = new AssetAccount(el);
            D.d.assetAccountsById.put(acc.accountId, acc);
        }
    }

    /**
     * Searches the raw elements rather than the map; a null id matches nothing, and the method
     * returns null.
     */
    public  Element AssetAccountWithId(String id)
    {
        List<Element> assetAccountEls = Util.getElementsAtPath(rootEl, "retval/AssetAccount");
        Log.i(logTag, " - getting asset accounts: " + assetAccountEls.size());
        for(Element el : assetAccountEls)
        {
            String accId = el.getAttribute("accountid");
            if (accId.equals(id))
                return el;
        }
        return null;
    }

    /**
     * Returns the first MarginAccount whose accountid equals the selected account id.
     */
    public Element CurrentMarginAccount()
    {
        List<Element> marginAccountEls = Util.getElementsAtPath(rootEl, "retval/MarginAccount");
        for(Element el : marginAccountEls)
        {
            String accId = el.getAttribute("accountid");
            if (accId != null && accId.equals(D.d.config.selAccountId)) {
                return el;
            }
        }
        Log.i(logTag, " -*- did not find current margin account");
        return null;
    }

    /**
     * Follows margin account, then creditpolicyid, then policy element, then mcorValue; each
     * broken link or failed parse gives the default 0.5, so mcorValue "0.3" gives 0.3 and "abc"
     * gives 0.5.
     */
    public double MCOR() {

        // margin account -> credit policy id -> credit policy -> mcor

        double val = .5;

        Element me = CurrentMarginAccount();
        if (me == null) return val;

        String policyId = me.getAttribute("creditpolicyid");
        if (policyId == null || policyId.length() == 0)
            Log.i(logTag, " -*- did not find creditpolicyid");
        else {

            // The policy element is only found if StoreEls indexed it, which means it needs both
            // an id and a name.
            Element policyEl = elsById.get(policyId);
            if (policyEl == null)
            {
                Log.i(logTag, " -*- did not find policy el with id: " + policyId);
                return val;
            }
            String mcorStr = policyEl.getAttribute("mcorValue");
            if (mcorStr == null || mcorStr.length() == 0)
            {
                Log.i(logTag, " -*- did not find mcorValue");
                return val;
            }
            try
            {
                val = Double.parseDouble(mcorStr);
            }
            catch(Exception ex)
            {
                Log.i(logTag, " -*- could not parse mcorStr " + mcorStr);
                return val;
            }
        }

        return val;
    }

    /**
     * Returns the first MarginGroup whose accountid matches the selected account.
     */
    public Element CurrentMarginGroup()
    {
        List<Element> els = Util.getElementsAtPath(rootEl, "retval/MarginGroup");
        Log.i(logTag, " - margin groups: " + els.size());
        for(Element el : els)
        {
            String accId = el.getAttribute("accountid");
            if (accId != null && accId.equals(D.d.config.selAccountId)) {
                return el;
            }
        }
        Log.i(logTag, " -*- did not find current margin group");
        return null;
    }

    public Element CurrentTradingGroup()
    {
        List<Element> tradingGroupEls = Util.getElementsAtPath(rootEl, "retval/TradingGroup");
        for(Element el : tradingGroupEls)
        {
            String accId = el.getAttribute("accountid");
            if (accId != null && accId.equals(D.d.config.selAccountId)) {
                return el;
            }
        }
        return null;
    }

    /**
     * Matches on the accountid attribute, not on an element id.
     */
    public Element TradingGroupWithID(String id)
    {
        List<Element> tradingGroupEls = Util.getElementsAtPath(rootEl, "retval/TradingGroup");
        Log.i(logTag, " - trading groups: " + tradingGroupEls.size());
        for(Element el : tradingGroupEls)
        {
            String accId = el.getAttribute("accountid");
            if (accId != null && accId.equals(id))
                return el;
        }
        return null;
    }

    /**
     * Collects asset accounts that have an AccountInfo with the given Provider name and value; an
     * account with several matching info entries is added once for each.
     */
    public List<Element> CreditCardEls(){
        List<Element> result = new ArrayList<Element>();

        List<Element> allAccountEls = Util.getElementsAtPath(rootEl, "retval/AssetAccount");
        for(Element el : allAccountEls)
        {
            List<Element> infoEls = Util.getElementsAtPath(el, "accountinfo/AccountInfo");
            for (Element infoEl : infoEls){
               String name = infoEl.getAttribute("name");
               String value = infoEl.getAttribute("value");
               if (name.equals("Provider") && value.equals("Checkout")){
                   result.add(el);
               }
            }
        }
        return result;
    }


    /**
     * Replaces D.d.accPositions with one AccountPositions for each MarginAccount in the current
     * tree.
     */
    public void UpdatePositions()
    {
        Log.i(logTag, "Updating positions");
        D.d.accPositions = new ArrayList<AccountPositions>();
        List<Element> marginAccountEls = Util.getElementsAtPath(rootEl, "retval/MarginAccount");
        Log.i(logTag, "Margin accounts " + marginAccountEls.size());
        for(Element el : marginAccountEls)
        {
            Log.i(logTag, el.getAttribute("name"));
            AccountPositions accPos = new AccountPositions();
            accPos.initFromAccount(el);
            D.d.accPositions.add(accPos);
        }
    }
    /**
     * Linear search that returns the first entry whose accId equals the selected account, or null.
     */
    public AccountPositions CurrentAccountPositions()
    {
        for(AccountPositions cur : D.d.accPositions)
            if (cur.accId.equals(D.d.config.selAccountId))
                return cur;
        return null;
    }
    /**
     * Returns only entries that are Position instances; other PositionListItem kinds, like unknown
     * ids, give null.
     */
    public Position CurrentPosById(String id)
    {
        AccountPositions accPos = CurrentAccountPositions();
        if (accPos == null) return null;
        PositionListItem pos = accPos.positionsById.get(id);
        if (pos instanceof Position)
            return (Position)pos;
        return null;
    }
    public AccountPositions AccountPositions(String accountId)
    {
        for(AccountPositions cur : D.d.accPositions)
            if (cur.accId.equals(accountId))
                return cur;
        return null;
    }

    /**
     * Replaces D.d.accOrders with one AccountOrders for each TradingGroup in the current tree.
     */
    public void UpdateOrders()
    {
        D.d.accOrders = new ArrayList<AccountOrders>();
        List<Element> tradingGroupEls = Util.getElementsAtPath(rootEl, "retval/TradingGroup");
        Log.i(logTag, "Updating orders - Trading groups " + tradingGroupEls.size());
        for(Element el : tradingGroupEls)
        {
            Log.i(logTag, el.getAttribute("name"));
            AccountOrders accOrders = new AccountOrders();
            accOrders.initFromAccount(el);
            D.d.accOrders.add(accOrders);
        }
    }

    public AccountOrders CurrentAccountOrders()
    {
        for(AccountOrders cur : D.d.accOrders)
            if (cur.accId.equals(D.d.config.selAccountId))
                return cur;
        return null;
    }
    public AccountOrders AccountOrders(String accountId)
    {
        for(AccountOrders cur : D.d.accOrders)
            if (cur.accId.equals(accountId))
                return cur;
        return null;
    }

    /**
     * Searches only the selected account's orders and returns null if that account has no order
     * list.
     */
    public Order CurrentOrderWithId(String id)
    {
        AccountOrders accOrders = CurrentAccountOrders();
        if (accOrders == null) return null;
        for(Order od : accOrders.orders)
            if (od.id.equals(id))
                return od;
        return null;
    }

    /**
     * Converts an amount in the listing's quote currency into currency. When the two are the same
     * object the factor is 1. Otherwise the direct pair listing is tried first, then the reverse
     * pair, with its rate inverted. Any missing link or a zero sellPrice returns 0 and clears
     * calcComplete. Example: buy 1.2, sell 1.1, neutral, reversed: mid 1.15, inverse 0.869565, so
     * qty 100 gives 86.9565.
     */
    public double convert(double qty, Listing listing, GCurrency currency, boolean neutral)
    {
        // convert from the listing's quote currency into the given currency

        GCurrency curFrom = D.d.currenciesById.get(listing.quoteIdStr);
        if (curFrom == null){
            Log.e(logTag,"currency not found for "+ listing.name + ", baseid:" + listing.quoteIdStr);
            calcComplete = false;
            return 0.0;
        }

        if (D.d == null) {
            calcComplete = false;
            return 0.0;
        }
        if (D.d.conversionListings == null) {
            calcComplete = false;
            return 0.0;
        }
        if (curFrom != null && currency != null) {
            double m = 1.0;
            if (curFrom != currency) {
                Listing conversionListing = D.d.conversionListings.ConvListing(curFrom.idStr, currency.idStr);
                boolean reverse = false;
                if (conversionListing == null){
                    conversionListing = D.d.conversionListings.ConvListing(currency.idStr, curFrom.idStr);
                    reverse = true;
                    if (conversionListing == null){
                        Log.e(logTag, " - conv listing not found: " + curFrom.isocode + " <> " + currency.isocode);
                        calcComplete = false;
                        return 0.0;
                    }
                }
                Rate rate = D.d.rates.rateForListing(conversionListing);
                if (rate == null) {
                    Log.e(logTag, " - no rate for conv listing" + conversionListing.name);
                    calcComplete = false;
                    return 0.0;
                }
                if (rate.sellPrice == 0.) {
                    Log.e(logTag, " - conv rate is 0 - " + conversionListing.name + " " + conversionListing.idStr);
                    calcComplete = false;
                    return 0.0;
                }
                double conversionRate;
                if (neutral) {
                    conversionRate = 0.5 * (rate.buyPrice + rate.sellPrice);
                } else {
                    // Outside neutral mode, a negative amount uses the buy price and a zero or
                    // positive amount uses the sell price.
                    conversionRate = qty < 0 ? rate.buyPrice : rate.sellPrice;
                }
                if (reverse) {
                    conversionRate = 1.0 / conversionRate;
                }

                int decimals = 6;
                double t = Math.pow(10, decimals);
                // Rounds the factor to six decimals, so 1.23456789 becomes 1.234568.
                m = Math.round(conversionRate * t) / t;
            }
            return qty * m;
        }
        calcComplete = false;
        return 0.0;
    }
    /**
     * Profit or loss is (closePrice - price) * lotSize * qn / plUnits, with plUnits replaced by 1
     * when isMF is true. Example: price 0, close 2, lotSize 100, qn 5, plUnits 10 gives 100. The
     * result is converted only when outCur is set.
     */
    public double tradeValue(double qn, double price, double closePrice, Listing listing, GCurrency outCur, boolean neutral)
    {
        double res = ( closePrice - price ) * ((listing.lotSize * (qn/((listing.isMF()?1:listing.plUnits)) )));

        if (outCur != null) {
            res = convert(res, listing, outCur, neutral);
        }

        return res;
    }
    public double marginRequiredForPrice(double price, double marginRefPrice, boolean bSellClose, double multiple, double qn, Listing listing, GCurrency outCur, double assetClassVat, Date endOfLastMktDay)
    {
        // the reference price is compared against the price but not applied
        if (marginRefPrice > 1e-6) {
            if (qn > 0.) {
                if (marginRefPrice > price) {
                }
                else if (marginRefPrice > price) {
                }
            }
            else {
                if (marginRefPrice < price) {
                }
            }
        }
        // The requested multiple is capped by the listing's maximum leverage, so a value of 1000
        // with multiple 50 and a cap of 20 needs 50.
        multiple = Math.min(multiple, listing.getMaxLeverage(endOfLastMktDay));
        // Opening price 0 makes tradeValue return the full neutral-rate value of |qn| at price.
        double initMrgnReq = tradeValue(Math.abs(qn), 0.0, price, listing, outCur, true) / multiple;
        if (calcComplete == false) {
            Log.e(logTag, " - trade value calc incomplete");
            return 0.0;
        }
        listing.assetClassIdStr.equals("1501");
        return initMrgnReq;
    }
    /**
     * Market value (price - avgCost) * lotSize * qty is rounded up at four decimals and then made
     * positive, so 1.23451 gives 1.2346 while -1.23451 gives 1.2345.
     */
    public double marginRequiredForMFPrice(double price, double avgCost, double qty,
        Listing listing, GCurrency outCur, boolean bSellClose) {
        double mktVal = (price - avgCost) * listing.lotSize * qty;
        double marginReq;
        double dpl = 10000.0;
        if (bSellClose) {
            double imrgn = Math.ceil(mktVal * dpl);
            marginReq = imrgn / dpl;
        } else {
            double imrgn = Math.ceil(mktVal * dpl);
            marginReq = imrgn / dpl;
        }
        return Math.abs(marginReq);
    }

    /**
     * Fills CE from the current margin group's capitalExpenditure and the net deposit from the
     * selected account's stats fundsin minus fundsout, then sets CEmaxDeposit to their difference.
     * Example: CE 5000, in 3000, out 500 gives net 2500 and max 2500. Any value that cannot be
     * read stays 0.
     */
    public void CalcCE()
    {
        CE = 0.0;
        CEnetDeposit = 0.0;
        CEmaxDeposit = 0.0;

        Element mg = CurrentMarginGroup();
        if (mg != null)
        {
            try {
                CE = Double.valueOf(mg.getAttribute("capitalExpenditure"));
            } catch (Exception e) {

            }
            Log.i(".", "CE - " + CE);
        }

        AssetAccount acc = CurrentAssetAccount();
        Element aa = acc != null ? acc.sourceElement : null;
        if (aa != null)
        {
            Element cash = Util.getFirstElementAtPath(aa, "stats");
            if (cash != null)
            {
                double fin = 0;
                double fout = 0;
                // If fundsin parses but fundsout does not, fin keeps its value and fout stays 0.
                try {
                    fin = Double.valueOf(cash.getAttribute("fundsin"));
                    fout = Double.valueOf(cash.getAttribute("fundsout"));
                }
                catch(Exception e)
                {
                    Log.i(".", "CE - no funds in,out");
                }
                CEnetDeposit = fin - fout;
                CEmaxDeposit = CE - CEnetDeposit;
                Log.i(".","CE - net: " + CEnetDeposit + ", max:" + CEmaxDeposit);
            }
            else
             Log.i(".", "CE - net: ?");
        }

    }

}
