/*
 * Holds one asset account read from an XML element and works out its minimum deposit. The
 * constructor copies the attributes, parses amount, and looks up the currency by assetId in
 * D.d.currenciesById to get its symbol. minDepAmount chooses a per-currency minimum from two
 * checks. IsAyondo follows the account's trading group and config element to an allowed instrument
 * group id, and isFirstDeposit compares the source element's timestamps.
 */
package com.landavex.SonarMarkets.Models;

import android.util.Log;

import org.w3c.dom.Element;

public class AssetAccount
{
    public String id;
    public String accountId;
    public String assetId;
    public String name;
    
    public double amount;
    public String currencySymbol = "";
    public GCurrency currency;
    
    /**
     * Kept so isFirstDeposit can read the timestamps later.
     */
    Element sourceElement;
    
    public AssetAccount(Element el)
    {
        sourceElement = el;
        this.id = el.getAttribute("id");
        this.name = el.getAttribute("name");
        this.accountId = el.getAttribute("accountid");
        this.assetId = el.getAttribute("assetid");
        
        String s = el.getAttribute("amount");
        this.amount = 0;
        // A missing or empty amount gives 0; any other text must parse as a double or the
        // constructor throws NumberFormatException.
        if(s != null && s.length() > 0) this.amount = Double.parseDouble(s);
        
        this.currency = D.d.currenciesById.get(assetId);
        // With no matching currency, the symbol stays empty and currency stays null, which
        // minDepAmount allows for.
        if(this.currency != null) {
            this.currencySymbol = this.currency.symbol;
        } else {
            Log.e("", "Currency not found for asset account");
        }
    }
    
    public boolean IsAyondo()
    {
        //Check account tradingGroup of accountId and if allowedInstrumentGroup id is 1683 or 1684 then return yes
        Element tg = D.d.accessTree.TradingGroupWithID(this.accountId);
        if(tg == null)
        {
            Log.i("Account", "- tg acc not found!");
            return false;
        }
        else
        {
            // The configid names an element in D.d.elementsById, and only allowed group ids 1683
            // and 1684 return true.
            String cfgId = tg.getAttribute("configid");
            String allowedInstId = D.d.elementsById.get(cfgId).getAttribute("allowedInstrumentGroupid");
            
            return allowedInstId.equals("1683") || allowedInstId.equals("1684");
        }
    }
    
    boolean isFirstDeposit()
    {
        if(sourceElement == null) {
            Log.i("Account", "- no aa?");
            return false;
        }
        String modTime = sourceElement.getAttribute("modifiedtime"), creTime = sourceElement.getAttribute("creationtime");
        Log.i("Account", "- created " + creTime + ", modified " + modTime);
        // Equal creation and modified times count as a first deposit; if both attributes are
        // missing, both are empty strings and also compare equal.
        return modTime.equals(creTime);
        
    }
    
    public double minDepAmount(double minAmount)
    {
        
        // The passed minAmount comes back unchanged only when IsAyondo is false; otherwise a table
        // value replaces it. A first GBP deposit gives 2000 and a later one 100, and HKD gives
        // 20000 then 1000.
        if(this.IsAyondo())
        {
            String isoCode = "";
            // With no currency, isoCode stays "" and the default branch applies, 1000 first or 100
            // after.
            if(this.currency != null) isoCode = this.currency.isocode;
            
            Log.i("Account", "- is ayondo " + isoCode);
            boolean first = this.isFirstDeposit();
            if(first)
            {
                Log.i("Account", "- first dep");
                if(isoCode.equals("GBP")
                   ||isoCode.equals("USD")
                   ||isoCode.equals("EUR")
                   ||isoCode.equals("CHF")){
                    minAmount = 2000;
                }else if (isoCode.equals("SGD")){
                    minAmount = 4000;
                }else if (isoCode.equals("HKD")
                          ||isoCode.equals("SEK")
                          ||isoCode.equals("DKK")){
                    minAmount = 20000;
                }else if (isoCode.equals("AUD")){
                    minAmount = 4000;
                }else{
                    //Default
                    minAmount = 1000;
                }
            }
            else
            {
                Log.i("Account", "- not first dep");
                if(isoCode.equals("GBP")
                   ||isoCode.equals("USD")
                   ||isoCode.equals("EUR")
                   ||isoCode.equals("CHF")
                   ||isoCode.equals("SGD")){
                    minAmount = 100;
                }else if (isoCode.equals("SEK")
                          ||isoCode.equals("HKD")
                          ||isoCode.equals("DKK")){
                    minAmount = 1000;
                }else if (isoCode.equals("AUD")){
                    minAmount = 200;
                }else{
                    //Default
                    minAmount = 100;
                }
            }
        }else{
            Log.i("Account", "- not ayondo");
        }
        return minAmount;
        
    }
}
