/*
 * Fetches account history for each record type in getTypes (order, trade, transfer), merges the
 * pages into one de-duplicated set and shows it in a list. GetMore resets the per-type cursor and
 * calls GetNext, which starts or continues one history request. Each Got...History callback merges
 * its records into hosByTimeById and calls GetNext again, so the types are fetched one after
 * another, never in parallel. When the cursor passes the last type, GotAll dismisses the loading
 * dialog and rebuilds the adapter from the merged map. One loading dialog spans the whole round,
 * and an error stops the round.
 */
package com.landavex.SonarMarkets.UI.Account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.Models.History.HistoryObj;
import com.landavex.SonarMarkets.Models.History.OrderHistory;
import com.landavex.SonarMarkets.Models.History.OrderHistoryEvent;
import com.landavex.SonarMarkets.Models.History.TradeHistory;
import com.landavex.SonarMarkets.Models.History.TradeHistoryEvent;
import com.landavex.SonarMarkets.Models.History.TransferHistory;
import com.landavex.SonarMarkets.Models.History.TransferHistoryEvent;
import com.landavex.SonarMarkets.Models.RatesEvent;
import com.landavex.SonarMarkets.R;
import com.landavex.SonarMarkets.Util.LoadingDialog;
import com.landavex.SonarMarkets.Util.NavigationBar;
import com.landavex.SonarMarkets.Util.Util;
import com.landavex.SonarMarkets.Util.ViewController;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Element;

public class HistoryXViewController extends ViewController implements RatesEvent, View.OnClickListener, OrderHistoryEvent, TradeHistoryEvent, TransferHistoryEvent {
    private static String TAG = "HistoryXViewController";

    /**
     * Query window and sort direction; each is read when a type's history object is first created,
     * and ascending also steers paging and list order.
     */
    public Date		fromDate;
    public Date		toDate;
    public boolean	ascending;

    NavigationBar		navBar;
    ListView			listView;
    /**
     * Loading dialog for the current fetch round; null means none is showing, so GetNext creates
     * it only once per round.
     */
    LoadingDialog       ld;
    HistoryXArrayAdapter	listAdapter;

    /**
     * Set when any type returned more than numPerPage records in this round; GotAll uses it to
     * decide whether to show the Get More bar button.
     */
    boolean             moreToGet;
    /**
     * Types to fetch, in order, with getTypeAt as the index of the next one; GetNext advances the
     * index before it issues each request.
     */
    List<String>        getTypes;
    int                 getTypeAt;
    /**
     * Merged records keyed by effectiveTime, then by id; the inner key lets a record already
     * stored be skipped instead of listed twice.
     */
    HashMap<String, HashMap<String, HistoryObj>> hosByTimeById;
    List<Long>          sortedTimes;

    int                 scrollToRow;
    Button		        getMoreButton;
    String              messageStr;

    /**
     * Records kept per page for each type; requests ask for one more, so a surplus record signals
     * that further pages exist. init sets this to 4.
     */
    int                 numPerPage = 5;

    public void init(Context context, String backTitle) {
        D.d.TrackScreen("History Records");
        Log.i(TAG, " - init");

        this.view = LayoutInflater.from(context).inflate(R.layout.account_history_x, null);

        LinearLayout linLayout = (LinearLayout) this.view;

        navBar = new NavigationBar(context);
        navBar.setBarTitle(D.d.LocStr("Account History"));
        if (backTitle != null)
            navBar.setLeftBarButton(backTitle, R.layout.navbar_button_back);

        // The left button goes back; any other button, which is only set up as Get More, fetches
        // the next page of every type.
        NavigationBar.NavigationBarListener listener = new NavigationBar.NavigationBarListener() {
            public void OnNavigationButtonClick(int buttonIndex) {
                Log.i(TAG, "bar button: " + buttonIndex);
                if (buttonIndex == NavigationBar.NAVIGATION_BUTTON_LEFT)
                    navController.popViewController();
                else {
                    Log.i(TAG, "Get more!");
                    GetMore();
                }
            }
        };
        navBar.setNavigationBarListener(listener);
        FrameLayout frame = (FrameLayout) linLayout.findViewWithTag("navBar");
        frame.addView(navBar);

        listView = (ListView)this.view.findViewById(R.id.historyListView);
        if (listView == null)
            Log.e(TAG, " - listview not found");

        //Create list of items
        final ArrayList<HistoryObj> list = new ArrayList<HistoryObj>();

        listAdapter = new HistoryXArrayAdapter(this.view.getContext(), list);
        // Automatic notifications are off so GotAll can rebuild the whole list and notify once at
        // the end.
        listAdapter.setNotifyOnChange(false);
        listView.setAdapter(listAdapter);

        listAdapter.onClickListener = this;

        getMoreButton = (Button)this.view.findViewById(R.id.getMoreRecordsButton);
        getMoreButton.setText(D.d.LocStr("Get More"));
        // The in-layout button stays hidden; further pages are offered through the navigation
        // bar's right button, set in GotAll.
        getMoreButton.setVisibility(View.GONE);

        getTypeAt = 0;
        moreToGet = false;

        numPerPage = 4;

        hosByTimeById = new HashMap<>();

        Log.i(TAG, " - init - " );
    }

    /**
     * Starts a new round from the first type; moreToGet is cleared so only this round's responses
     * decide whether another page exists.
     */
    public void GetMore() {
        moreToGet = false;
        getTypeAt = 0;
        GetNext();
    }

    /**
     * Issues the request for the type at getTypeAt, or finishes the round through GotAll once
     * every type has been asked.
     */
    public void GetNext() {

        if (ld == null) {
            ld = new LoadingDialog(view.getContext(), R.style.LoadingDialog, D.d.LocStr("Getting history"), false);
            ld.show();
        }
        if (getTypeAt < getTypes.size()) {
            String type = getTypes.get(getTypeAt);
            getTypeAt++;

            Log.i(TAG, "--------------- Getting " + type + "------------------");

            if (type.equals("order"))
            {
                // A type's first request creates its history object with the date window,
                // direction and a limit of numPerPage + 1; later rounds call Get() on the same
                // object, whose start or end the previous callback moved.
                if (orderHistory == null) {
                    orderHistory = new OrderHistory();
                    orderHistory.eventReceiver = this;
                    orderHistory.GetOrderHistory(fromDate, toDate, ascending ? "ASC" : "DESC", numPerPage + 1);
                }
                else
                    orderHistory.Get();
            }
            else if (type.equals("trade"))
            {
                if (tradeHistory == null) {
                    tradeHistory = new TradeHistory();
                    tradeHistory.eventReceiver = this;
                    tradeHistory.GetTradeHistory(fromDate, toDate, ascending ? "ASC" : "DESC", numPerPage + 1);
                }
                else
                    tradeHistory.Get();
            }
            else if (type.equals("transfer"))
            {
                if (transferHistory == null)
                {
                    Log.i(TAG, " - start: " + type);
                    transferHistory = new TransferHistory();
                    transferHistory.eventReceiver = this;
                    transferHistory.GetTransferHistory(fromDate, toDate, ascending ? "ASC" : "DESC", numPerPage+1);
                }
                else
                {
                    Log.i(TAG, " - next: " + type);
                    transferHistory.Get();
                }
            }
        }
        else
        {
            GotAll();
        }
    }

    /**
     * Shows error as the title and responseError as the message; confirming closes this screen, so
     * every error, including an empty result, returns to the previous view.
     */
    public void HandleError(String error, String responseError) {

        AlertDialog alertDialog = new AlertDialog.Builder(this.view.getContext()).create();
        alertDialog.setTitle(error);
        alertDialog.setMessage(responseError);
        alertDialog.setButton(D.d.LocStr("Confirm"), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                navController.popViewController();
            }
        });
        alertDialog.show();
    }

    public void GotAll()
    {
        Log.i(TAG, "----------------------------- Got " + hosByTimeById.size() + " -------------------");

        if (ld != null)
        {
            ld.dismiss();
            ld = null;
        }

        // No records from any type is treated as an error, which also leaves the screen.
        if (hosByTimeById.size() == 0)
        {
            HandleError(D.d.LocStr("No records found for specified date and time range."), "");
            return;
        }

        if (moreToGet)
            navBar.setRightBarButton(D.d.LocStr("Get More"), R.layout.navbar_button_black);
        else
            navBar.setRightBarButton(null, 0);

        // sort by time
        Set<String> tKeys = hosByTimeById.keySet();
        // TreeSet orders the time keys by String comparison, and the list is built in that order.
        List<String> tList = new ArrayList<String>(new TreeSet<String>(tKeys));
        String [] tArr = tList.toArray(new String[tList.size()]);

        listAdapter.clear();

        for (String t: tArr) {
            HashMap<String, HistoryObj> m = hosByTimeById.get(t);
            for (HistoryObj ho : m.values()) {
                Log.i(TAG, " - " + ho.effectiveTime + " - " + ho.type);

                // Ascending appends; descending inserts each record at the front, reversing the
                // key order, so keys A, B, C list as C, B, A. Records sharing one time follow the
                // inner HashMap's order.
                if (ascending)
                    listAdapter.add(ho);
                else
                    listAdapter.insert(ho, 0);

            }
        }

        listAdapter.notifyDataSetChanged();
        TextView tv = (TextView) view.findViewById(R.id.numRecords);
        tv.setText(listAdapter.getCount() + " " + D.d.LocStr("records"));
    }

    public void getRatesResponse(String errorStr) {

    }

    @Override
    public void ViewControllerDisplayed() {

        Log.i(TAG, "displayed");
        // Registers for rates events only while a rates object exists; the handlers here do
        // nothing with them.
        if (D.d.rates != null)
            D.d.rates.eventReceiver = this;

        super.ViewControllerDisplayed();
    }

    public void onClick(View v) {
    }

    public void ratesLoginResponse(String errorStr) {}

    public void subscribeToRatesResponse(String errorString) {}

    // get order history
    OrderHistory    orderHistory = null;
    /**
     * Handles one order-history response: on error it dismisses the loading dialog and reports;
     * otherwise it trims the surplus record, merges the rest and moves on to the next type.
     */
    public void GotOrderHistory(String error) {

        Log.i(TAG, "Got Order History!");

        if (error != null) {
            if (ld != null) {
                ld.dismiss();
                ld = null;
            }
            HandleError(D.d.LocStr("Could not get Order History at this time"), error);
            return;
        }
        List<Element> recs = Util.getElementsAtPath(orderHistory.xmlDoc, "retval/ObjectRecord");

        Log.i(TAG, " --- got " + recs.size() + " records");

        // With numPerPage 4 the limit is 5: receiving 5 records means more exist, so the fifth is
        // removed and its time becomes the next request's start (ascending) or end (descending).
        // Four or fewer records leave the boundary unchanged.
        if (recs.size() > numPerPage) {
            moreToGet = true;

            Element xml = recs.get(recs.size() - 1);
            HistoryObj ho = new HistoryObj(xml);

            recs.remove(recs.size() - 1);
            if (ascending)
                orderHistory.start = ho.effectiveTimeLong;
            else
                orderHistory.end = ho.effectiveTimeLong;
        }

        for (Element r: recs) {
            HistoryObj ho = new HistoryObj(r);

            // A record already stored under the same time and id is skipped, so one seen in an
            // earlier page or response is listed once.
            HashMap<String, HistoryObj> o = hosByTimeById.get(ho.effectiveTime);
            if (o != null)
            {
                Log.i(TAG, " - found prev obj with same time");
                HistoryObj o2 = o.get(ho.id);
                if (o2 != null)
                {
                    Log.i(TAG, " - found prev obj with same ID");
                    continue;
                }
            }
            else
            {
                o = new HashMap<>();
                hosByTimeById.put(ho.effectiveTime, o);
            }

            o.put(ho.id, ho);

            Log.i(TAG, " + " + ho.effectiveTime + " - " + ho.type);
        }

        // Moves on to the next type; after the last type GetNext calls GotAll.
        GetNext();
    }


    // get trade history
    TradeHistory    tradeHistory = null;
    /**
     * Same steps as GotOrderHistory for trade records: report on error, else trim the surplus
     * record into the next boundary, merge by time and id, and continue.
     */
    public void GotTradeHistory(String error) {

        Log.i(TAG, "Got Trade History!");

        if (error != null) {
            if (ld != null) {
                ld.dismiss();
                ld = null;
            }
            HandleError(D.d.LocStr("Could not get Trade History at this time"), error);
            return;
        }
        List<Element> recs = Util.getElementsAtPath(tradeHistory.xmlDoc, "retval/ObjectRecord");

        Log.i(TAG, " --- got " + recs.size() + " records");

        if (recs.size() > numPerPage) {
            moreToGet = true;

            Element xml = recs.get(recs.size() - 1);
            HistoryObj ho = new HistoryObj(xml);

            recs.remove(recs.size() - 1);
            if (ascending)
                tradeHistory.start = ho.effectiveTimeLong;
            else
                tradeHistory.end = ho.effectiveTimeLong;
        }

        for (Element r: recs) {
            HistoryObj ho = new HistoryObj(r);

            HashMap<String, HistoryObj> o = hosByTimeById.get(ho.effectiveTime);
            if (o != null)
            {
                Log.i(TAG, " - found prev obj with same time");
                HistoryObj o2 = o.get(ho.id);
                if (o2 != null)
                {
                    Log.i(TAG, " - found prev obj with same ID");
                    continue;
                }
            }
            else
            {
                o = new HashMap<>();
                hosByTimeById.put(ho.effectiveTime, o);
            }

            o.put(ho.id, ho);

            Log.i(TAG, " + " + ho.effectiveTime + " - " + ho.type);
        }

        GetNext();
    }

    // get transfer history
    TransferHistory transferHistory = null;
    /**
     * Same steps as the order and trade handlers for transfer records, with the XML response also
     * printed to the log.
     */
    public void GotTransferHistory(String error) {

        Log.i(TAG, "Got Transfer History!");

        if (error != null) {
            if (ld != null) {
                ld.dismiss();
                ld = null;
            }
            HandleError(D.d.LocStr("Could not get Transfer History at this time"), error);
            return;
        }
        List<Element> recs = Util.getElementsAtPath(transferHistory.xmlDoc, "retval/ObjectRecord");

        Log.i(TAG, " --- got " + recs.size() + " records");
        Util.printXmlNode(transferHistory.xmlDoc, 3);

        // A count above numPerPage means the surplus record is present and another page exists.
        if (recs.size() > numPerPage) {
            moreToGet = true;

            Element xml = null;
            // As for orders and trades, the last (surplus) record is dropped and its time is the
            // next page's boundary.
            if (ascending) {
                xml = recs.get(recs.size() - 1);
                HistoryObj ho = new HistoryObj(xml);

                recs.remove(recs.size() - 1);
                transferHistory.start = ho.effectiveTimeLong;
            }
            else {
                xml = recs.get(recs.size() - 1);
                HistoryObj ho = new HistoryObj(xml);

                recs.remove(recs.size() - 1);
                transferHistory.end = ho.effectiveTimeLong;
            }
        }

        for (Element r: recs) {
            HistoryObj ho = new HistoryObj(r);

            HashMap<String, HistoryObj> o = hosByTimeById.get(ho.effectiveTime);
            if (o != null)
            {
                Log.i(TAG, " - found prev obj with same time");
                HistoryObj o2 = o.get(ho.id);
                if (o2 != null)
                {
                    Log.i(TAG, " - found prev obj with same ID");
                    continue;
                }
            }
            else
            {
                o = new HashMap<>();
                hosByTimeById.put(ho.effectiveTime, o);
            }

            o.put(ho.id, ho);

            Log.i(TAG, " + " + ho.effectiveTime + " - " + ho.type);
        }

        GetNext();
    }
}
