/*
 * Fetches the login's stored configuration from the server with a getConfig request, reads the XML
 * reply into public fields, and writes single keys back with updateConfig requests. getConfig
 * starts the request and resets the CNMV and suspension state. The reply is handled in
 * gotServerObject, which reads several named ConfigGroup elements and then passes the error string
 * to eventReceiver. SetupAccounts builds the accounts list from the trading groups and picks the
 * current account by matching selAccountId, so it restores a stored selection only after the reply
 * has set that field. CNMV records are gathered locally with AddCNMVRecord and sent to the server
 * as two keys by SetCNMV.
 */
package com.landavex.SonarMarkets.Models;

import android.util.Log;

import com.landavex.SonarMarkets.Util.ServerObject;
import com.landavex.SonarMarkets.Util.ServerObjectEvent;
import com.landavex.SonarMarkets.Util.Util;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

// this looks at the stored config - specifically setting the current account/tgroup

public class Config implements ServerObjectEvent
{
    public String error = null;
    public String token = "";
    /**
     * Called once per handled getConfig reply, including when no document was parsed, with the
     * error string or null.
     */
    public ConfigEvent eventReceiver = null;                        // client gets callback on this object if set
    private String logTag = "Config";
    /**
     * Holds only the pending getConfig request; gotServerObject reads its rootEl and then sets it
     * to null, so a null here when the callback runs is handled like a reply with no document.
     */
    private ServerObject so;

    public ArrayList<Account> accounts = new ArrayList<Account>();  // all of the accounts the login has access to
    /**
     * Set from Account.type in SetupAccounts, so it holds "CFD" or "Spread" once an account is
     * chosen and stays as it was when no accounts are found.
     */
    public String currentAccount = "";                              // type of current account - ( cfd, spread )
    public String currentAccountLabel = "";                         // text label of account type.
    /**
     * First filled from the iOS group's showAccount key; SetupAccounts replaces it with the first
     * account's id when no account matches it.
     */
    public String selAccountId = "";                                // selected account id
    /**
     * Set from the iOS group's useMarginRate key and true only for the exact value "YES"; it keeps
     * its old value when the key is absent.
     */
    public boolean useMarginRate = false;                           // the margin rate shows on the dealing ticket.
    /**
     * True only when the stored value's part after the pipe is exactly "true".
     */
    public boolean trueMarketOrders = false;                        // true market orders
    public boolean twoFactorAuth = false;
    /**
     * Reset to false by getConfig and set again only when the amsUpdates group has an isSuspended
     * key.
     */
    public boolean isSuspended = false;
    public String suspendedGuid = "";

    // migration stuff.
    public boolean isMigrationSuspended = false;
    public String migrateGuid = "";

    public ChartViewDelegate.ChartType chartType = ChartViewDelegate.ChartType.CANDLESTICKS;
    public String chartGran = "";
    public int chartQuoteMode = 2;
    public boolean chartSMA10IsOn = false;
    public boolean chartSMA50IsOn = false;
    public boolean chartSMA200IsOn = false;

    /**
     * Read from the "number|N" counter key and raised by AddCNMVRecord; the server stores it apart
     * from CNMVRecords, so the two need not agree in length.
     */
    public int CNMVCount = 0;
    public JSONArray CNMVRecords = new JSONArray();

    public boolean forceOpenDealTicket = false;
    public boolean forceOpenChart = false;


    /**
     * Returns once the request is handed to ServerObject; the fields are filled in
     * gotServerObject.
     */
    public void getConfig()         // get the config for the selected login
    {
        String req   = "<ServiceRequest><id>req1</id>" + "<service>services.FrontDesk</service><method>getConfig</method><token>" + D.d.login.token + "</token></ServiceRequest>";
        Log.w(logTag, "Request: getConfig" );

        // gotServerObject reads this.so; SetConfigValue sends on its own object, so a value written
        // before the reply arrives leaves this one in place.
        so = new ServerObject();
        so.verbose = true;
        so.soEventReceiver = this;          // our object is the receiver of the event from the so object
        so.GetFromMDS(req );  // result appears in the gotServerObject function

        // gotServerObject sets these values again only when the reply carries the matching keys;
        // otherwise they stay at zero, empty or false after this reset.
        CNMVCount = 0;
        CNMVRecords = new JSONArray();

        this.isSuspended = false;
        this.isMigrationSuspended = false;
    }

    @Override
    public void gotServerObject(Object obj, String err)     // called by so when the so has come back
    {
        Log.i( logTag, "Got server object..." );

        // An error is only logged here; parsing still goes ahead when a document is present, and
        // err is passed to eventReceiver at the end.
        if( err != null )
        {
            Log.e( logTag, "Error: " + err  );
        }

        // With no parsed root element there is nothing to read, so the receiver is told straight
        // away and every field keeps its earlier value.
        if( this.so == null || this.so.rootEl == null )
        {
            this.so = null;

            if( this.eventReceiver != null ) this.eventReceiver.getConfigResponse( err );
            return;
        }

        Element gelem = Util.getFirstElementAtPath( this.so.rootEl, "retval/ConfigGroup", "name", "iOS" );
        if( gelem != null )
        {
            Element uelem = Util.getFirstElementAtPath( gelem, "element", "key", "useMarginRate" );
            if( uelem != null )
            {
                // Any value other than "YES", including an empty string, sets useMarginRate to
                // false.
                String uv = uelem.getAttribute( "value" );
                if( uv != null )
                {
                    this.useMarginRate = uv.equals( "YES" );
                    Log.i( logTag, " --- use margin rate: " + uv );
                }
            }

            Element selid = Util.getFirstElementAtPath( gelem, "element", "key", "showAccount" );
            if( selid != null )
            {
                // Stored exactly as given; SetupAccounts later compares it with each account id.
                this.selAccountId = selid.getAttribute( "value" );
                Log.i( logTag, " --- show account: " + this.selAccountId );
            }
        }

        // try to get the true market pref

        Element fEl = Util.getFirstElementAtPath( this.so.rootEl, "retval/ConfigGroup", "name", "ff.Settings.Storage" );
        if( fEl != null )
        {
            Element tmEl = Util.getFirstElementAtPath( fEl, "element", "key", "/defaults/useTrueMarketOrders" );
            if( tmEl != null )
            {
                String tmv = tmEl.getAttribute( "value" );
                if( tmv != null )
                {
                    Log.i( logTag, " --- true market: " + tmv );
                    // Stored values have the form "type|value", and the pipe is escaped because
                    // split takes a regex. Example: "x|true" splits into two parts and sets true,
                    // and "x|false" sets false. A bare "true", or "x|" (split drops the trailing
                    // empty part), gives one part, so the setting is left unchanged.
                    String[] vecs = tmv.split( "\\|" );
                    if( vecs.length == 2 )
                    {
                        Log.i( logTag, " --- 2: " + vecs[0] + "," + vecs[1] );

                        // everything after the pipe must be true

                        this.trueMarketOrders = vecs[1].equals( "true" );

                        if( this.trueMarketOrders ) Log.i( logTag, " --- true market: YES" );
                        else Log.i( logTag, " --- true market: NO" );
                    }
                    else
                    {
                        Log.i( logTag, " --- ? " + String.valueOf( vecs.length ) );
                    }
                }
                else
                {
                    Log.i( logTag, " --- true market: NF val" );
                }
            }
            else
            {
                Log.i( logTag, " --- true market: NF key" );
            }

            Element dealTicketEl = Util.getFirstElementAtPath( fEl, "element", "key", "/defaults/forceOpen/foOnDealTicket" );
            if( dealTicketEl != null )
            {
                String tmv2 = dealTicketEl.getAttribute( "value" );
                if( tmv2 != null )
                {
                    String[] vec2 = tmv2.split( "\\|" );
                    // As for the true-market key, a value that is not "type|value" leaves the
                    // setting unchanged.
                    if( vec2.length == 2 )
                    {
                        String tv = vec2[1];
                        this.forceOpenDealTicket = tv.equals( "true" );
                    }
                }
            }

            // Uses the same "type|value" rule as the deal ticket key: only a second part of
            // exactly "true" turns it on.
            Element chartEl = Util.getFirstElementAtPath( fEl, "element", "key", "/defaults/forceOpen/foOnChart" );
            if( chartEl != null )
            {
                String tmv2 = chartEl.getAttribute( "value" );
                if( tmv2 != null )
                {
                    String[] vec2 = tmv2.split( "\\|" );
                    if( vec2.length == 2 )
                    {
                        String tv = vec2[1];
                        this.forceOpenChart = tv.equals( "true" );
                    }
                }
            }

            Element tel = Util.getFirstElementAtPath( fEl, "element", "key", "/defaults/tfa" );
            if( tel != null )
            {
                String tmv = tel.getAttribute( "value" );
                if( tmv != null )
                {
                    Log.i( logTag, " --- tfa: " + tmv );
                    String[] vecs = tmv.split( "\\|" );
                    if( vecs.length == 2 )
                    {
                        Log.i( logTag, " --- 2: " + vecs[0] + "," + vecs[1] );
                    }
                    else
                    {
                        Log.i( logTag, " --- ? " + String.valueOf( vecs.length ) );
                    }
                }
                else
                {
                    Log.i( logTag, " --- tfa: NF val" );
                }
            }
            else
            {
                Log.i( logTag, " --- tfa: NF key" );
            }

        }
        else
        {
            Log.i( logTag, " --- tfa: NF group" );
        }

        // The ff.DealTicket group carries the CNMV records and counter, in the same format that
        // SetCNMV writes.
        Element dtgroup = Util.getFirstElementAtPath( this.so.rootEl, "retval/ConfigGroup", "name", "ff.DealTicket" );
        if( dtgroup != null )
        {
            {
                Element cnmvElem = Util.getFirstElementAtPath( dtgroup, "element", "key", "CNMVRecord" );
                if( cnmvElem != null )
                {
                    String cnmv = cnmvElem.getAttribute( "value" );
                    if( cnmv != null )
                    {
                        Log.i( logTag, " --- CNMV record: " + cnmv );

                        // the value looks like: string|, {...}, {...}

                        if( cnmv.length() >= 8 )
                        {
                            String header = cnmv.substring( 0,8 );
                            if( header.equals( "string|," ) )
                            {
                                String content = cnmv.substring( 8 );
                                String json_val_str = "[" + content + "]";

                                try
                                {
                                    this.CNMVRecords = new JSONArray( json_val_str );
                                }
                                catch( Exception e )
                                {
                                    Log.i( ".", " - could not parse..." );
                                    this.CNMVRecords = new JSONArray();
                                }

                                Log.i( ".", "CNMV recs: " + this.CNMVRecords.length() );

                                // The loop only logs each record's keys; an entry that is not an
                                // object is logged as an empty object.
                                for( int x = 0; x < CNMVRecords.length(); x++ )
                                {
                                    Log.i( ".", " " + x );

                                    JSONObject o;
                                    try
                                    {
                                        o = CNMVRecords.getJSONObject( x );
                                    }
                                    catch ( Exception e )
                                    {
                                        o = new JSONObject();
                                    }

                                    Iterator<String> keys = o.keys();
                                    while( keys.hasNext() )
                                    {
                                        String k = keys.next();
                                        try
                                        {
                                            Log.i( ".", " - " + k + " : " + o.get(k) );
                                        } catch ( Exception e ) { }
                                    }

                                }
                            }
                        }
                    }
                    else
                    {
                        Log.i( logTag, " --- no CNMV value" );
                    }
                }
                else
                {
                    Log.i( logTag, " --- no CNMV record" );
                }
            }

            // count

            {
                Element cntElem = Util.getFirstElementAtPath( dtgroup, "element", "key", "CNMVCounter" );
                if( cntElem != null )
                {
                    String cnt = cntElem.getAttribute( "value" );

                    if( cnt != null )
                    {
                        Log.i( logTag, " --- CNMV counter: " + cnt );

                        // Zeroed before parsing, so a counter that is present but malformed reads
                        // as 0. Example: "number|3" gives 3, while "number|abc" or "count|3" gives
                        // 0.
                        this.CNMVCount = 0;
                        if( cnt.length() >= 7 && cnt.substring( 0, 7 ).equals( "number|" ) )
                        {
                            String vstr = cnt.substring( 7 );
                            Log.i( logTag, " --- : " + vstr );

                            try
                            {
                                this.CNMVCount = Integer.parseInt( vstr );
                            }
                            catch( Exception e ) { }

                            Log.i( logTag, String.format( " --- count : %d", this.CNMVCount ) );
                        }
                    }
                    else
                    {
                        Log.i( logTag, " --- no CNMV counter value" );
                    }
                }
                else
                {
                    Log.i( logTag, " --- no CNMV counter" );
                }
            }
        }
        else
        {
            Log.i( logTag, " --- no ff.DealTicket" );
        }

        // the amsUpdates group has a key 'isSuspended' and a key 'guid'

        Element amsgroup = Util.getFirstElementAtPath( this.so.rootEl, "retval/ConfigGroup", "name", "amsUpdates" );
        if( amsgroup != null )
        {
            Log.i(logTag, " --- found amsUpdates group");

            Element sel = Util.getFirstElementAtPath( amsgroup, "element", "key", "isSuspended" );
            if( sel != null )
            {
                String suv = sel.getAttribute( "value" );
                this.isSuspended = ( suv != null && suv.equals( "true" ) );
                Log.i( logTag, " --- " + suv + ", " + (this.isSuspended?"suspended":"not suspended") );
            }

            Element gel = Util.getFirstElementAtPath( amsgroup, "element", "key", "guid" );
            if( gel != null )
            {
                this.suspendedGuid = gel.getAttribute( "value" );
                Log.i( logTag, " --- link: " + this.suspendedGuid );
            }

            // get the migration values - keys isMIgrationSuspended and migrateGuid

            sel = Util.getFirstElementAtPath( amsgroup, "element", "key", "isMIgrationSuspended" );
            if( sel != null )
            {
                String suv = sel.getAttribute( "value" );
                this.isMigrationSuspended = ( suv != null && suv.equals( "true" ) );
                Log.i( logTag, " --- " + suv + ", " + (this.isMigrationSuspended?"migration suspended":"not migration suspended") );
            }

            gel = Util.getFirstElementAtPath( amsgroup, "element", "key", "migrateGuid" );
            if( gel != null )
            {
                this.migrateGuid = gel.getAttribute( "value" );
                Log.i( logTag, " --- link: " + this.migrateGuid );
            }
        }

        

        // Cleared before the callback, so a getConfig started from inside getConfigResponse keeps
        // its new request object.
        this.so = null;

        if( this.eventReceiver != null ) this.eventReceiver.getConfigResponse( err );
    }

    /**
     * SetCNMV then sends an empty string for the records and "number|0" for the counter.
     */
    public void ResetCNMV()     // sets the config values in the CRM to be 0, none
    {
        this.CNMVRecords = new JSONArray();
        this.CNMVCount = 0;
        SetCNMV();
    }

    /**
     * Changes only local state; nothing reaches the server until SetCNMV is called.
     */
    public void AddCNMVRecord( JSONObject rec )
    {
        this.CNMVRecords.put( rec );
        this.CNMVCount++;
    }

    public void SetCNMV()   // sends a message to the CRM to update the value in the CRM
    {
        String rs = "";

        // Writes the same format gotServerObject parses. Example: two records become "string|,
        // {...}, {...}". An empty list sends "", which the parser treats as no records because it
        // is shorter than the 8-character header.
        if( this.CNMVRecords.length() > 0 )
        {
            rs = "string|";
            for( int x = 0; x < CNMVRecords.length(); x++ )
            {
                JSONObject o;
                try
                {
                    o = CNMVRecords.getJSONObject( x );
                }
                catch ( Exception e )
                {
                    o = new JSONObject();
                }
                rs = rs + ", " + o.toString();
            }
        }

        Log.i( ".", " - sending CNMV record:" + rs );
        // The two keys go out as separate requests with no receiver, so their results are not
        // reported back here.
        SetConfigValue( "ff.DealTicket", "CNMVRecord", rs );
        String countValue = "number|" + this.CNMVCount;
        Log.i( ".", " - sending CNMV count:" + countValue );
        SetConfigValue( "ff.DealTicket", "CNMVCounter", countValue );
    }

    // turn the trading groups from the config into an array of accounts that populates the various lists

    public void SetupAccounts()     // creates the accounts array from the struct stored in Config
    {
        ArrayList<Element> tEls = D.d.accessTree.GetTradingGroups( false );

        this.accounts = new ArrayList<Account>();

        Log.i( this.logTag, "Setting up accounts..." );

        for( Element tgEl : tEls )      // each element is a TradingGroup
        {
            String tgName = tgEl.getAttribute( "name" );
            Log.i( this.logTag, " tgroup: " + tgName );

            String cid = tgEl.getAttribute( "configid" );
            Element cfEl = D.d.elementsById.get( cid );

            if( cfEl != null )
            {
                String cfType = cfEl.getAttribute( "configtype" );
                Log.i( this.logTag, " found configEl: " + cfEl.getAttribute( "name" ) + " type:" + cfType );

                String aigid = cfEl.getAttribute( "allowedInstrumentGroupid" );
                if( aigid == null )
                {
                    Log.i(this.logTag, "  - no instr");
                    continue;
                }

                // the instrument group holds the product category (1509 = CFD, 1510 = spread bet)

                Element aigEl = D.d.elementsById.get( aigid );

                if( aigEl == null )
                {
                    Log.i(this.logTag, "  - no instr 2");
                    continue;
                }

                Element catEl = Util.getFirstElementAtPath(aigEl, "categories/Category" );
                if( catEl == null )
                {
                    Log.i(this.logTag, "  - no cat");
                    continue;
                }

                String catId = catEl.getAttribute( "id" );
                if( catId == null )
                {
                    Log.i(this.logTag, "  - no cat 2");
                    continue;
                }

                Log.i(this.logTag, "  - CAT " + catId );

                // Category ids other than these two add no account for the group.
                if( catId.equals( "1509" ) )
                {
                    Account acc = new Account();
                    acc.type = "CFD";
                    acc.name = cfType;
                    acc.id = tgEl.getAttribute( "accountid" );
                    this.accounts.add( acc );
                    Log.i(this.logTag, " -!- acc: " + acc.type + " | " + acc.name + " | " + acc.id );
                }

                if( catId.equals( "1510" ) )
                {
                    Account acc = new Account();
                    acc.type = "Spread";
                    acc.name = cfType;
                    acc.id = tgEl.getAttribute( "accountid" );
                    this.accounts.add( acc );
                    Log.i(this.logTag, " -!- acc: " + acc.type + " | " + acc.name + " | " + acc.id );
                }
            }
            else
            {
                Log.e( this.logTag, " - did not find config el for tgroup - " + cid  );
            }
        }

        // - adjust the labels

        boolean found = false;
        // Only exact configtype names listed here are relabelled, and any other name is kept as it
        // is. The same pass marks the account whose id matches the stored selection.
        for( Account acc : this.accounts )
        {
            if( acc.name.equals( "CFD" ) ) acc.name = "CFD (Trading)";
            if( acc.name.equals( "Spreadbet" ) ) acc.name = "Spread Betting (Trading)";
            if( acc.name.equals( "Ayondo CFD (Follower)" ) ) acc.name = "CFD (Social Follower)";
            if( acc.name.equals( "Ayondo Spreadbet (Follower)" ) ) acc.name = "Spread Betting (Social Follower)";
            if( acc.name.equals( "Ayondo CFD (Provider)" ) ) acc.name = "CFD (Social RMT)";
            if( acc.name.equals( "Ayondo Spreadbet (Provider)" ) ) acc.name = "Spread Betting (Social RMT)";

            if( acc.id.equals( this.selAccountId ) )
            {
                this.selAccountId = acc.id;
                this.currentAccount = acc.type;
                this.currentAccountLabel = acc.name;
                found = true;
                Log.i( this.logTag, " -! found stored account - " + this.selAccountId + " " + this.currentAccountLabel );
            }
        }

        // No trading group gave an account, so there is none to select; Login reports it.
        if( this.accounts.isEmpty() )
            return;

        // Example: a stored id of "" or one no longer in the list selects the first account and
        // overwrites selAccountId with its id.
        if( ! found )
        {
            Account ca = this.accounts.get(0);
            this.currentAccount = ca.type;
            this.currentAccountLabel = ca.name;
            this.selAccountId = ca.id;
            Log.i( this.logTag, " -! init account sel - " + this.selAccountId + " " + this.currentAccountLabel );
        }

        Log.i( logTag, "Current account: " + this.currentAccount );
        Log.i( logTag, " - got accounts: " + this.accounts.size() );

        // Reached only when at least one account exists, because of the early return above.
        this.SetSignalProvider();
    }

    /**
     * The group, key and value are escaped for single-quoted XML attributes. Each call uses its
     * own local ServerObject, so it leaves this.so and any pending getConfig reply untouched.
     */
    public void SetConfigValue( String group, String key, String value )      // sends a message to MDS to set a key val in the config
    {
        String req = "<ServiceRequest><id>req1</id>" +
                "<service>services.FrontDesk</service>" + "<method>updateConfig</method><token>" + D.d.login.token + "</token>" +
                String.format( "<ConfigGroup name='%s' >"+
                                "<element key='%s' value='%s' /></ConfigGroup>", escapeXml( group ), escapeXml( key ), escapeXml( value ) ) +
                "</ServiceRequest>";

        Log.w(logTag, "Request: updateConfig" );

        ServerObject so = new ServerObject();
        so.verbose = true;
        so.soEventReceiver = null;
        so.GetFromMDS(req );
        Log.i( logTag, " --- setting config key " + key + "=" + value );
    }

    /**
     * Same as the three-argument form with the group fixed to iOS, the group that gotServerObject
     * reads useMarginRate and showAccount from.
     */
    public void SetConfigValue( String key, String value )      // sends a message to MDS to set a key val in the config
    {
        String req = "<ServiceRequest><id>req1</id>" +
        "<service>services.FrontDesk</service>" + "<method>updateConfig</method><token>" + D.d.login.token + "</token>" +
        String.format( "<ConfigGroup name='iOS' >"+
            "<element key='%s' value='%s' /></ConfigGroup>", escapeXml( key ), escapeXml( value ) ) +
        "</ServiceRequest>";

        Log.w(logTag, "Request: updateConfig" );

        ServerObject so = new ServerObject();
        so.verbose = true;
        so.soEventReceiver = null;
        so.GetFromMDS(req );
        Log.i( logTag, " --- setting config key " + key + "=" + value );
    }

    /**
     * The ampersand is replaced first so the entities added by later replacements are not escaped
     * again. Example: "a<b&'" becomes "a&lt;b&amp;&apos;". A null input is returned as null.
     */
    private static String escapeXml( String s )     // escapes text placed inside an XML attribute
    {
        if( s == null ) return null;
        return s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "'", "&apos;" ).replace( "\"", "&quot;" );
    }

    /**
     * Reads configid from D.d.accessTree.CurrentTradingGroup(), which must not be null, since
     * getAttribute is called on the result at once. Each flag is true only for its own fixed set
     * of four ids, and any other id clears both. The method then sets fixed trading limits and the
     * unit formatter's precision.
     */
    public void SetSignalProvider()
    {
        Element tgEl = D.d.accessTree.CurrentTradingGroup();
        String cfgid = tgEl.getAttribute( "configid" );

        D.d.isSignalProvider = ( cfgid.equals( "160016" ) || cfgid.equals( "160017" ) || cfgid.equals( "160015" ) || cfgid.equals( "160014" ) );
        Log.i( logTag, " -s- signal provider " + cfgid + " = " + D.d.isSignalProvider );

        D.d.isFollower = ( cfgid.equals( "160018" ) || cfgid.equals( "160019" ) || cfgid.equals( "160020" ) || cfgid.equals( "160021" ) );
        Log.i( logTag, " -s- is follower " + cfgid + " = " + D.d.isFollower );

        // - adjust some of the model stuff

        D.d.tradeThrottleMs = 30000;              // 30s
        D.d.maxMarginUsed = 0.25;                 // 25%
        D.d.maxStopDist = 0.02;                   // 2%
        D.d.maxRiskPerTrade = 0.1;                // 10%

        // Units are shown with exactly 5 decimals when this check is true and 2 otherwise.
        // Example: 1.5 is shown as "1.50000" or "1.50".
        if( D.d.CurrentAccountIsAyondo() )
        {
            D.d.unitsFormatter.setMaximumFractionDigits( 5 );
            D.d.unitsFormatter.setMinimumFractionDigits( 5 );
        }
        else
        {
            D.d.unitsFormatter.setMaximumFractionDigits( 2 );
            D.d.unitsFormatter.setMinimumFractionDigits( 2 );
        }
    }


    /**
     * Linear search that returns null when no id matches, for example while accounts is still
     * empty before SetupAccounts.
     */
    public Account CurrentAccount()   // returns the current account
    {
        for( Account a : this.accounts )
        {
            // Reads the selection from the shared D config instance, not from this object's
            // own field.
            if( a.id.equals( D.d.config.selAccountId ) )
            {
                return a;
            }
        }
        return null;
    }

}
