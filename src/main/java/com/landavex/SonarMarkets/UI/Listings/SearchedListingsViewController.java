/*
 * Shows a page of searched listings, keeps their rates subscribed while the screen is up, and
 * opens a listing's details or a deal ticket when a row or price button is tapped. init builds the
 * navigation bar and header, then update fills SearchedListingsArrayAdapter with the listings plus
 * a footer item, subscribes them and adds or removes the MF header. Rate events redraw the list,
 * and the footer's next button asks Listings for another page, which comes back through
 * getListingsResponse into update. Navigation goes through Timer, which builds the next controller
 * and pushes it in two delayed steps.
 */
package com.landavex.SonarMarkets.UI.Listings;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.landavex.SonarMarkets.Custom;
import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.Models.Listing;
import com.landavex.SonarMarkets.Models.Listings;
import com.landavex.SonarMarkets.Models.ListingsEvent;
import com.landavex.SonarMarkets.Models.RatesEvent;
import com.landavex.SonarMarkets.R;
import com.landavex.SonarMarkets.SonarMarketsActivity;
import com.landavex.SonarMarkets.UI.DealTicket.DealTicketMFViewController;
import com.landavex.SonarMarkets.UI.DealTicket.DealTicketViewController;
import com.landavex.SonarMarkets.Util.LoadingDialog;
import com.landavex.SonarMarkets.Util.NavController;
import com.landavex.SonarMarkets.Util.NavigationBar;
import com.landavex.SonarMarkets.Util.ViewController;

import java.util.ArrayList;

public class SearchedListingsViewController extends ViewController implements AdapterView.OnItemClickListener, RatesEvent, View.OnClickListener, ListingsEvent
{
	private static String logTag = "WatchlistViewController";

    /**
     * headerView is the container taken from the layout; mfHeader is added to it while any listing
     * is MF and is null otherwise.
     */
    LinearLayout                headerView = null, mfHeader = null;

	LoadingDialog loadingDialog;

	NavigationBar				navBar;
	ListView					slListView;
	SearchedListingsArrayAdapter     slAdapter;
	LayoutInflater				inflater;
    Listings                     listings;
    /**
     * The listing being opened from this screen; ViewControllerDismissed leaves its id out of the
     * ids it collects.
     */
    Listing                     goingToListing = null;

    /**
     * Read in init and copied to the adapter when update first creates it, so it must be set
     * before init.
     */
    public boolean              mfsOnly = false;

	/**
	 * Call once, after mfsOnly is set; backTitle may be null, in which case no back button is
	 * added. It ends by calling update, which fills the list.
	 */
	public void init(final Context screen, Listings listings, final String backTitle)
	{
        D.d.TrackScreen("Listings - Search Results");

        this.listings = listings;
		Log.i(logTag, "Init");

		inflater = LayoutInflater.from(screen);

		view = inflater.inflate(R.layout.listings_list, null);
		LinearLayout contentView = (LinearLayout)view;
        D.d.LocView(contentView);

        navBar = new NavigationBar(screen);
        navBar.setBarTitle(D.d.LocStr("Search Results"));
        if (backTitle != null)
            navBar.setLeftBarButton(backTitle, R.layout.navbar_button_back);

        NavigationBar.NavigationBarListener navListener = new NavigationBar.NavigationBarListener() {
            @Override
            public void OnNavigationButtonClick(int index) {
                Log.i(SearchedListingsViewController.logTag, "bar button: " + index);

                // Only the left (back) button is handled; it releases the listing subscriptions
                // before popping this controller.
                if (index == NavigationBar.NAVIGATION_BUTTON_LEFT)
                {
                    Log.i(SearchedListingsViewController.logTag, "Closing...");

                    D.d.rates.UnSubscribeListings(SearchedListingsViewController.this.listings.listings);
                    SearchedListingsViewController.this.navController.popViewController();
                }
            }
        };
        navBar.setNavigationBarListener(navListener);

        FrameLayout navBarContainer = (FrameLayout)contentView.findViewWithTag("navBar");
        navBarContainer.addView(navBar);

        headerView = (LinearLayout)contentView.findViewById(R.id.listingsHeader);

        // The regular column header is added only when mfsOnly is false; the MF header is managed
        // separately in update.
        if (!mfsOnly) {
             LinearLayout header = (LinearLayout) inflater.inflate(R.layout.listing_header, null);
            D.d.LocView(header);
            headerView.addView(header);
        }

        slListView = (ListView)this.view.findViewById(R.id.watchlistListView);
		slListView.setOnItemClickListener(this);
		slListView.setDivider(null);
		slListView.setDividerHeight(0);

		update();
	}

	/**
	 * Called from init and after each next page arrives; it resubscribes every listing and
	 * rebuilds the adapter contents from listings.listings.
	 */
	public void update()
	{
        Log.i(logTag, " - updating listings array for " + listings.listings.size() + " listings");

        D.d.rates.SubscribeToListings(listings.listings);

        if (slAdapter == null) {
			// The adapter gets a shallow copy of the list, so appending the footer item does not
			// change listings.listings; setNotifyOnChange(false) stops each add from redrawing,
			// and one notifyDataSetChanged follows.
			slAdapter = new SearchedListingsArrayAdapter(view.getContext(), (ArrayList<Listing>) listings.listings.clone());
			slAdapter.setNotifyOnChange(false);
            slAdapter.clickListener = this;
            slAdapter.listings = listings;
            slAdapter.mfsOnly = mfsOnly;
            slListView.setFooterDividersEnabled(false);
			slListView.setAdapter(slAdapter);

            // An extra Listing is appended last for the adapter to draw as the footer, which is
            // why every refresh adds a new one after the real listings.
            Listing footerObject = new Listing(); // just to show footer
            slAdapter.add(footerObject);

            slAdapter.notifyDataSetChanged();
		}
        else {
			slAdapter.clear();
			for (Listing listing: listings.listings)
				slAdapter.add(listing);

            Listing footerObject = new Listing(); // just to show footer
            slAdapter.add(footerObject);

            slAdapter.notifyDataSetChanged();
		}

        // The MF header is added once when the first MF listing is found and the method returns
        // there; only a list with no MF listing reaches the removal below.
        for (Listing listing : listings.listings)
        {
            if (listing.isMF()) {
                if (mfHeader == null) {
                    mfHeader = (LinearLayout) inflater.inflate(R.layout.listing_header_mf, null);
                    headerView.addView(mfHeader);
                }
                return;
            }
        }
        if (mfHeader != null) {
            headerView.removeView(mfHeader);
            mfHeader = null;
        }
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
	{
		// Row taps are acted on in onClick instead, where the adapter routes them; this only logs.
		Listing listing = slAdapter.getItem(position);
		Log.i(logTag, " - clicked row " + position + " - " + listing.name);
	}


	@Override
	public void ViewControllerDisplayed()
	{
		Log.i(logTag, "displayed");

        // Makes this screen the rate event receiver each time it is shown, so getRatesResponse
        // redraws it; nothing is registered when rates is null.
        if (D.d.rates != null)
            D.d.rates.eventReceiver = this;
    }

	@Override
	public void ViewControllerDismissed()
	{
        Log.i(logTag, " -------------- listings dismissed ---------------------");

        // Collects ids of every real row, skipping the footer by its empty idStr and the listing
        // being opened, and passes them to subscribeToRates with false.
        ArrayList<String> idsToInvalidate = new ArrayList<String>();
        for (int i = 0; i < slAdapter.getCount(); ++i)
        {
            Listing listing = slAdapter.getItem(i);
            if (listing.idStr.length() != 0 && (goingToListing == null || !goingToListing.idStr.equals(listing.idStr)))
            {
                idsToInvalidate.add(listing.idStr);
            }
        }

        D.d.rates.subscribeToRates(idsToInvalidate, false, null);

        super.ViewControllerDismissed();
	}

    @Override
    public void getRatesResponse(String error)
    {
        Log.i(logTag, "got rates");

        // A redraw is enough because getView looks up each listing's rate as it draws.
        slAdapter.notifyDataSetChanged();
    }


	@Override
	public void onClick(View v)
	{
        // This controller listens to the footer button, rows and both price buttons, told apart
        // here by view id.
        if (v.getId() == R.id.getNext)
        {
            Log.i(logTag, "Get more listings...");

            // The dialog is stored so getListingsResponse can dismiss it when the page arrives.
            loadingDialog = new LoadingDialog(view.getContext(), R.style.LoadingDialog, D.d.LocStr("Getting products"));
            loadingDialog.show();

            this.listings.eventReceiver = this;
            this.listings.getNext();
        }
        else if (v.getId() == R.id.listingRow)
        {
            // The tag is the adapter position, which indexes listings.listings directly because
            // the footer is the only extra item and comes last.
            int listingI = (Integer)v.getTag();
            Listing listing = listings.listings.get(listingI);
            goingToListing = listing;
            Log.i(logTag, "Listing " + listingI + " " +  listing.name);

            // The row view is cast to Custom.FlashingRow; its normal background is set to plain
            // white before it flashes gray.
            Custom.FlashingRow row = (Custom.FlashingRow)v;
            row.normalId = R.drawable.cell_white_background;
            row.FlashToBackground(R.drawable.cell_gray_background);

            // A new Timer per tap defers building and pushing the next screen.
            Timer t = new Timer();
            t.ToListing(listing, navController, D.d.LocStr("Search Results"));

            this.isVisible = false;
        }
        else if (v.getId() == R.id.listingsSellButton)
		{
			int listingI = (Integer)v.getTag();
			Listing listing = listings.listings.get(listingI);
            goingToListing = listing;
            Log.i(logTag, "Sell " + listingI + " " +  listing.name);

            Timer t = new Timer();
            // setToBuy false here; the buy branch below passes true.
            t.ToDealTicket(listing, false, navController, D.d.LocStr("Search Results"));

            this.isVisible = false;
		}
		else if (v.getId() == R.id.listingsBuyButton)
		{
			int listingI = (Integer)v.getTag();
			Listing listing = listings.listings.get(listingI);
            goingToListing = listing;
            Log.i(logTag, "Buy " + listingI + " " +  listing.name);

            Timer t = new Timer();
            t.ToDealTicket(listing, true, navController, D.d.LocStr("Search Results"));

            this.isVisible = false;
        }
	}

	/**
	 * Left empty; only rate and listing responses trigger work on this screen.
	 */
	@Override
	public void ratesLoginResponse(String error)
	{
	}

	@Override
	public void subscribeToRatesResponse(String error)
	{
	}

    @Override
    public void getListingsResponse(String error)
    {
        // Expects loadingDialog to exist, which holds when the request was started from the footer
        // button in onClick.
        loadingDialog.dismiss();

        update();
    }

    /**
     * Handler that opens the next screen in two steps 50 ms apart: the first builds and inits the
     * controller, the second pushes it. It uses the looper of the thread that creates it, the UI
     * thread when created from onClick.
     */
    static class Timer extends Handler
    {
        ViewController pendingController;

        String  backTitle;
        NavController navController;
        Listing listing;
        /**
         * null means open listing details; true or false means a deal ticket with that buy
         * setting.
         */
        Boolean setToBuy;
        int step;

        public void ToDealTicket(Listing listing, boolean setToBuy, NavController navController, String backTitle)
        {
            this.listing = listing;
            this.setToBuy = setToBuy;
            this.navController = navController;
            this.backTitle = backTitle;
            step = 0;
            // Drops any step still pending on this instance and resets step to 0, so the sequence
            // starts over.
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), 50);
            Log.i("PositionsArrayAdapter", " - set");
        }

        public void ToListing(Listing listing, NavController navController, String backTitle)
        {
            this.listing = listing;
            this.setToBuy = null;
            this.navController = navController;
            this.backTitle = backTitle;
            step = 0;
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), 50);
            Log.i("PositionsArrayAdapter", " - set");
        }

        @Override public void handleMessage(Message msg)
        {
            removeMessages(0);
            if (step == 0)
            {
                if (setToBuy == null)
                {
                    ListingDetailsViewController detailsController = new ListingDetailsViewController();
                    detailsController.listing = listing;
                    detailsController.init(SonarMarketsActivity.instance, backTitle);
                    pendingController = detailsController;
                }
                else
                if (listing.isMF())
                {
                    DealTicketMFViewController ticketController = new DealTicketMFViewController();
                    ticketController.listing = listing;
                    ticketController.setToBuy = true;
                    ticketController.isLong = setToBuy;
                    ticketController.init(SonarMarketsActivity.instance, backTitle);
                    pendingController = ticketController;
                }
                else {
                    DealTicketViewController ticketController = new DealTicketViewController();
                    ticketController.setToBuy = setToBuy;
                    ticketController.listingId = listing.idStr;
                    ticketController.init(SonarMarketsActivity.instance, backTitle);
                    pendingController = ticketController;
                }

                // step advances so the next message, 50 ms later, pushes the built controller
                // instead of building again.
                step++;
                sendMessageDelayed(obtainMessage(0), 50);
            }
            else {
                navController.pushViewController(pendingController);
                // References are cleared after the push so the handler no longer holds the
                // controller, listing or nav controller.
                navController = null;
                pendingController = null;
                listing = null;
            }
        }
    }
}
