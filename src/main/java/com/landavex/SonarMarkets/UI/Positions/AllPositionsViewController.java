/*
 * Runs the screen that lists the current account's open positions. init must run first: it builds
 * the layout, the navigation bar with a back button, the list adapter and the footnote text. Each
 * time the screen is displayed it registers as the rates event receiver and calls update, which
 * rebuilds the rows from the account's positions. Each later rate response only redraws those rows
 * with flashing enabled. The adapter sends row taps to onClick, which flashes the row and starts a
 * two-step Handler that first builds a detail controller and then pushes it on the next message.
 */
package com.landavex.SonarMarkets.UI.Positions;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.landavex.SonarMarkets.Custom;
import com.landavex.SonarMarkets.Models.AccountPositions;
import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.Models.Listing;
import com.landavex.SonarMarkets.Models.Position;
import com.landavex.SonarMarkets.Models.PositionListItem;
import com.landavex.SonarMarkets.Models.Positions;
import com.landavex.SonarMarkets.Models.RatesEvent;
import com.landavex.SonarMarkets.R;
import com.landavex.SonarMarkets.SonarMarketsActivity;
import com.landavex.SonarMarkets.Util.NavController;
import com.landavex.SonarMarkets.Util.NavigationBar;
import com.landavex.SonarMarkets.Util.ViewController;

import java.util.ArrayList;

public class AllPositionsViewController extends ViewController
        implements RatesEvent, View.OnClickListener {

    private static String logTag = "AllPositionsVC";

    NavigationBar navBar;
    AllPositionsArrayAdapter listAdapter;
    /**
     * Replaced by update and then copied into the adapter, so after the first update this is not
     * the list the adapter holds internally.
     */
    public ArrayList<PositionListItem> posItems = new ArrayList<PositionListItem>();

    View infTitleView;
    ListView listView;
    TextView gsmsTextView;

    /**
     * The error argument is ignored; any response redraws the rows with rateUpdate set so changed
     * prices flash. Before init there is no adapter and nothing happens.
     */
    @Override
    public void getRatesResponse(String error) {
        Log.i(logTag, "got rates");
        // update the row contents
        if (listAdapter == null) return;
        listAdapter.rateUpdate = true;
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void ratesLoginResponse(String err) {
    }

    @Override
    public void subscribeToRatesResponse(String err) {
    }


    /**
     * Must run before update, which uses view, listView and gsmsTextView. A back button is added
     * only when a title is given, and tapping it pops this controller.
     */
    public void init(Context context, String title) {
        D.d.TrackScreen("Positions");

        Log.i(logTag, " - init");

        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.positions, null);

        LinearLayout hier = (LinearLayout) view;

        navBar = new NavigationBar(context);
        navBar.setBarTitle(D.d.LocStr("Positions"));

        if (title != null) {
            // set the title of the back button
            navBar.setLeftBarButton(title, R.layout.navbar_button_back);
        }
        NavigationBar.NavigationBarListener listener;
        listener = new NavigationBar.NavigationBarListener() {
            @Override
            public void OnNavigationButtonClick(int whichButton) {
                Log.i(logTag, "bar button: " + whichButton);
                if (whichButton == NavigationBar.NAVIGATION_BUTTON_LEFT) {
                    // go back
                    navController.popViewController();
                }
            }
        };
        navBar.setNavigationBarListener(listener);

        FrameLayout fl = (FrameLayout) hier.findViewWithTag("navBar");
        fl.addView(navBar);

        listView = (ListView) view.findViewById(R.id.positionsListView);
        if (listView == null)
            Log.e(logTag, " - listview not found");

        // no dividers between rows
        listView.setDivider(null);
        listView.setDividerHeight(0);

        posItems = new ArrayList<PositionListItem>();
        listAdapter = new AllPositionsArrayAdapter(view.getContext(), posItems);
        listAdapter.parentVC = this;
        // Turning off auto-notify stops update's clear and add calls from redrawing once per item;
        // update notifies once at the end instead.
        listAdapter.setNotifyOnChange(false);
        listView.setAdapter(listAdapter);

        // want to handle this in one place and have access to the data/VC/etc
        listAdapter.onClickListener = this;

        infTitleView = inflater.inflate(R.layout.position_row_title, null);

        gsmsTextView = ((TextView) view.findViewById(R.id.positionsGSMSTooltipTextView));
        gsmsTextView.setText("*In the event that the aggregated single trade size in any single product exceeds the GSMS value, all stop losses for that single product will be executed on a non-guaranteed basis. For additional information, please refer to the terms and conditions or the product information window.");
    }

    /**
     * Does nothing until D.d and its accessTree exist. The footnote is hidden first and shown
     * again if any included position has a nonzero stop loss and the account check is false.
     */
    public void update() {
        if ((D.d != null) && (D.d.accessTree != null)) {
            Log.i(logTag, "Updating");
            title = D.d.LocStr("Positions");

            gsmsTextView.setVisibility(View.GONE);

            Log.i(logTag, " - root positions view");
            AccountPositions allPositions = D.d.accessTree.CurrentAccountPositions();

            // Snapshots the groups keyed by listing id; each value is cast to Positions.
            PositionListItem[] positionSet = allPositions.positionsByListingId.values().
                    toArray(new PositionListItem[allPositions.positionsByListingId.size()]);
            posItems = new ArrayList<PositionListItem>();
            for (PositionListItem pli : positionSet) {
                Positions p = (Positions) pli;
                // A group with one member is replaced by that Position, so its row opens the edit
                // screen instead of the listing screen.
                if (p.positions.size() == 1) {
                    // just add the sole order
                    Position p0 = (Position) p.positions.get(0);
                    posItems.add(p0);
                    if (p0.stopLoss != 0 && D.d.CurrentAccountIsAyondo() == false) {
                        gsmsTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    for (PositionListItem child : p.positions) {
                        if (((Position) child).stopLoss != 0 && D.d.CurrentAccountIsAyondo() == false) {
                            gsmsTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    // MF groups are expanded into their individual positions because the adapter
                    // renders MF rows only as single positions; other groups stay as one
                    // aggregated row.
                    if (p.positions.get(0).listing.isMF()) {
                        // add them all
                        for (PositionListItem child : p.positions) {
                            posItems.add(child);
                        }
                    } else
                        posItems.add(p);
                }
            }
            // With no positions, a "no open positions" title row is inserted at index 1 of the
            // root layout, and only once, since the lookup by id finds it on later calls. When
            // positions exist again, it is removed.
            if (posItems.size() == 0) {
                // add a no positions row

                // see if the title view is defined
                View pv = view.findViewById(R.id.positionRowTitle);
                if (pv == null) {
                    Log.i(logTag, " - didn't find title view");
                    // render it now
                    LinearLayout hier = (LinearLayout) view;
                    LayoutInflater inflater = LayoutInflater.from(view.getContext());
                    View v = inflater.inflate(R.layout.position_row_title, null);
                    TextView t = (TextView) v.findViewById(R.id.listingTitle);
                    t.setText(D.d.LocStr("There are currently no Open Positions"));
                    t.setTextColor(view.getContext().getResources().getColor(R.color.table_header_color_white));
                    hier.addView(v, 1);
                }
            } else {
                View pv = view.findViewById(R.id.positionRowTitle);
                if (pv != null) {
                    LinearLayout hier = (LinearLayout) view;
                    hier.removeView(pv);
                }
            }

            Log.i(logTag, " - " + posItems.size() + " positions");
            if (listAdapter == null) {
                Log.i(logTag, " - creating list");
                listAdapter = new AllPositionsArrayAdapter(view.getContext(), posItems);
                listAdapter.parentVC = this;
                listAdapter.setNotifyOnChange(false);
                listView.setAdapter(listAdapter);
                // reset the flag
                listAdapter.rateUpdate = false;
                listAdapter.notifyDataSetChanged();
            } else {
                Log.i(logTag, "- updating list");
                // Copies the new items into the adapter's own list and then redraws once.
                // rateUpdate is cleared first so the rebuild does not flash prices.
                listAdapter.clear();
                for (PositionListItem pli : posItems) {
                    listAdapter.add(pli);
                }
                listAdapter.rateUpdate = false;
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void ViewControllerDisplayed() {
        Log.i(logTag, "displayed");
        // Registers before update so that rate responses arriving afterwards redraw this list.
        if ((D.d != null) && (D.d.rates != null))
            D.d.rates.eventReceiver = this;
        update();

        super.ViewControllerDisplayed();
    }

    @Override
    public void onClick(View v) {
        // isVisible goes false once a detail screen is scheduled, so further taps before the push
        // are ignored.
        if (!isVisible) return;
        // The tag is the row index set by the adapter's setCViewsListeners.
        Integer i = (Integer) v.getTag();
        PositionListItem row = listAdapter.getItem(i);
        Log.i(logTag, " - tapped row " + i + " : " + row.listing.name);

        // climb up to the enclosing flashing row
        while ((!(v instanceof Custom.FlashingRow)) && (v != null))
            v = (View) v.getParent();
        Custom.FlashingRow fr = (Custom.FlashingRow) v;
        // background to restore after the flash
        fr.normalId = R.drawable.cell_white_background;
        fr.FlashToBackground(R.drawable.cell_gray_background);

        // An aggregated row opens the listing's positions screen; a single position opens its edit
        // screen.
        if (row instanceof Positions) {
            new Timer().Set(row.listing, navController);
            isVisible = false; // after Set so the references are from this VC
        } else if (row instanceof Position) {
            Position pos = (Position) row;
            PositionEditDiscloseTimer t = new PositionEditDiscloseTimer();
            t.Set(pos, navController);
            isVisible = false; // after Set so the references are from this VC
        }
    }

    // builds the listing positions controller, then pushes it on the next message
    static class Timer extends Handler {
        int step;
        Listing listing;
        NavController navController;
        static ListingPositionsViewController pVC;

        Timer() {
            super();
            listing = null;
        }

        public void Set(Listing listing, NavController navController) {
            this.listing = listing;
            this.navController = navController;
            step = 0;
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), 50);
            Log.i("PositionsArrayAdapter", " - set");
        }

        @Override
        public void handleMessage(Message msg) {
            removeMessages(0);
            if (step == 0) {
                // build the controller
                pVC = new ListingPositionsViewController();
                pVC.init(SonarMarketsActivity.instance, D.d.LocStr("Positions"));
                pVC.listingId = listing.idStr;
                pVC.update();
                // start the next step
                step++;
                sendMessageDelayed(obtainMessage(0), 50);
            } else {
                // push it
                navController.pushViewController(pVC);
            }
        }
    }

    // builds the position edit controller, then pushes it on the next message
    static class PositionEditDiscloseTimer extends Handler {
        int step;
        Position position = null;
        NavController navController;
        static ViewController vc;

        public void Set(Position position, NavController navController) {
            this.position = position;
            this.navController = navController;
            step = 0;
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), 50);
        }

        @Override
        public void handleMessage(Message msg) {
            removeMessages(0);
            if (step == 0) {
                // build the controller
                if (position.listing.isMF()) {
                    PositionEditMFViewController pVC = new PositionEditMFViewController();
                    pVC.posId = position.id;
                    pVC.init(SonarMarketsActivity.instance, D.d.LocStr("Positions"));
                    pVC.update();
                    vc = pVC;
                } else {
                    PositionEditViewController pVC = new PositionEditViewController();
                    pVC.posId = position.id;
                    pVC.init(SonarMarketsActivity.instance, D.d.LocStr("Positions"));
                    pVC.update();
                    vc = pVC;
                }
                // start the next step
                step++;
                sendMessageDelayed(obtainMessage(0), 50);
            } else {
                // push it and drop the references
                navController.pushViewController(vc);
                navController = null;
                vc = null;
                position = null;
            }
        }
    }
}
