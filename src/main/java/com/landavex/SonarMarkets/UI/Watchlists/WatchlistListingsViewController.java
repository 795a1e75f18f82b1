/*
 * Shows one watchlist's items as a list under a navigation bar, with an edit mode, and taps that
 * open a listing or a buy/sell deal ticket or confirm adding or removing a product. init builds
 * the views, subscribes to rates for the watchlist's listing ids and calls update, which refills
 * the adapter from watchlist.items. Add and remove requests are sent with this controller as the
 * watchlists event receiver. AddItemResponse or RemoveItemResponse then closes the loading dialog
 * and either alerts or refreshes. Moves to other screens go through the nested Timer handler
 * rather than being pushed from the click.
 */
package com.landavex.SonarMarkets.UI.Watchlists;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.landavex.SonarMarkets.Custom;
import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.Models.Listing;
import com.landavex.SonarMarkets.Models.RatesEvent;
import com.landavex.SonarMarkets.Models.WatchListsEvent;
import com.landavex.SonarMarkets.Models.Watchlist;
import com.landavex.SonarMarkets.Models.WatchlistItem;
import com.landavex.SonarMarkets.R;
import com.landavex.SonarMarkets.SonarMarketsActivity;
import com.landavex.SonarMarkets.UI.DealTicket.DealTicketMFViewController;
import com.landavex.SonarMarkets.UI.DealTicket.DealTicketViewController;
import com.landavex.SonarMarkets.UI.Listings.ListingDetailsViewController;
import com.landavex.SonarMarkets.Util.LoadingDialog;
import com.landavex.SonarMarkets.Util.NavController;
import com.landavex.SonarMarkets.Util.NavigationBar;
import com.landavex.SonarMarkets.Util.ViewController;

import java.util.ArrayList;

public class WatchlistListingsViewController extends ViewController implements AdapterView.OnItemClickListener, RatesEvent, View.OnClickListener,WatchListsEvent {
	
	private static String logTag = "WatchlistViewController";
	Watchlist watchlist;
	/**
	 * Set from outside this class; while non-null, update shows the add-product bar with this
	 * listing's name and its Add and Cancel buttons.
	 */
	public Listing listingToAdd = null;
	/**
	 * Checked and cleared in ViewControllerDisplayed, so a removal requested while this screen is
	 * hidden is confirmed once it is shown.
	 */
	public Listing listingToRemove = null;
	/**
	 * Set in onClick to the tapped listing's id and passed to ListingIds when rates are
	 * unsubscribed on dismissal.
	 */
	public String goingToListingId = null;
	NavigationBar navBar;
	ListView wlListView;
	WatchlistListingsArrayAdapter wlAdapter;
	LinearLayout headerView;
	LinearLayout headerRow;
	View titleView;
	/**
	 * Shown while an add or remove request is pending; each response dismisses it and sets it back
	 * to null.
	 */
	LoadingDialog loadingDialog = null;
	
	/**
	 * wl must be non-null, since its name and items are read throughout. A null lastTxt leaves the
	 * bar without a back button.
	 */
	public void init(Context ctx,Watchlist wl,String lastTxt) {
		D.d.TrackScreen("Watchlist");
		watchlist = wl;

	    Log.i(logTag,"Loaded");
		LayoutInflater inflater = LayoutInflater.from(ctx);

        view = inflater.inflate(R.layout.listings_list, null);

        // The labels are padded with one space on each side and swap on the right button as edit
        // mode is toggled.
        String edit_txt = " " + D.d.LocStr("Edit") + " ";
        String done_txt = " " + D.d.LocStr("Done") + " ";

        LinearLayout frmLayout = (LinearLayout)view;
        D.d.LocView(frmLayout);
		title = D.d.LocStr(watchlist.name);
		
		navBar = new NavigationBar(ctx);
		navBar.setBarTitle(title);
		if(lastTxt!=null) navBar.setLeftBarButton(lastTxt,R.layout.navbar_button_back);
		
        navBar.setRightBarButton(edit_txt,R.layout.navbar_button_black);
        NavigationBar.NavigationBarListener nbListener = new NavigationBar.NavigationBarListener()
        {
			public void OnNavigationButtonClick(int index)
			{
				Log.i(logTag,"bar button: " + index);
				if(index==NavigationBar.NAVIGATION_BUTTON_LEFT)
		        {
		        	Log.i(logTag,"Closing...");
                    // Leaving by the back button calls subscribeToRates with false for the ids
                    // from ListingIds(null), the same call init made with true.
                    D.d.rates.subscribeToRates(watchlist.ListingIds(null),false,null);
		    		navController.popViewController();
		        }
		        else if(index==NavigationBar.NAVIGATION_BUTTON_RIGHT)
		        {
					// The adapter is created in update at the end of init. The toggle flips its
					// editting flag, swaps Edit and Done, and notifies so every row is redrawn in
					// the new mode.
					if (wlAdapter == null) return;
		        wlAdapter.editting = !wlAdapter.editting;
					if(wlAdapter.editting) navBar.setRightBarButton(done_txt,R.layout.navbar_button_black);
					else navBar.setRightBarButton(edit_txt,R.layout.navbar_button_black);

					wlAdapter.notifyDataSetChanged();
		        }
			}
        };
        navBar.setNavigationBarListener(nbListener);
	    FrameLayout navBarContainer = (FrameLayout)frmLayout.findViewWithTag("navBar");
		navBarContainer.addView(navBar);

	    headerView = (LinearLayout)frmLayout.findViewById(R.id.listingsHeader);
        // The exact name "Mini Futures" selects a different header layout; onClick tests the same
        // string when checking which products may be added.
        if(watchlist.name.equals("Mini Futures")){
            headerRow = (LinearLayout)inflater.inflate(R.layout.listing_header_mfwl, null);
        }else {
            headerRow = (LinearLayout)inflater.inflate(R.layout.listing_header, null);
        }
        D.d.LocView(headerRow);
		// Hint row used in place of the column header while the watchlist has no items; update
		// swaps between the two.
		titleView = inflater.inflate(R.layout.position_row_title,null);
		((TextView)titleView.findViewById(R.id.listingTitle)).setText(
				D.d.LocStr("Search products to add to this Watchlist"));

		wlListView = (ListView)view.findViewById(R.id.watchlistListView);
	
		// onItemClick does nothing; taps are acted on in onClick, which the adapter is given as
		// its clickListener in update.
		wlListView.setOnItemClickListener(this);
		wlListView.setDivider(null);
		wlListView.setDividerHeight(0);
        D.d.rates.subscribeToRates(watchlist.ListingIds(null),true,null);

        this.update();
	}
	
	@Override
	public void ViewControllerDisplayed() {
		Log.i(logTag,"displayed");

        // Makes this screen the receiver of rate events whenever it is shown, so getRatesResponse
        // redraws its rows.
        if(D.d.rates != null)D.d.rates.eventReceiver = this;
        // A removal can be requested by another controller while this one is hidden. It runs here
        // so the confirmation dialog appears on this screen. If no item matches, nothing is asked.
        if(listingToRemove != null) {
            WatchlistItem toRem = null;
            for(WatchlistItem wi : watchlist.items) if(wi.listingId.equals(listingToRemove.idStr))toRem = wi;
            if(toRem != null) RemoveListing(toRem,listingToRemove);
            listingToRemove = null;
        }
		super.ViewControllerDisplayed();
	}	

	@Override
	public void ViewControllerDismissed() {
        Log.i(logTag," -------------- watchlists dismissed ---------------------");

		// Unsubscribes this watchlist's rates, passing goingToListingId to ListingIds as well.
		D.d.rates.subscribeToRates(watchlist.ListingIds(goingToListingId),false,null);
		
		super.ViewControllerDismissed();
	}	
	
	
	

	public void update() {
		if (wlAdapter == null) {
			// The first call builds the adapter over a clone of watchlist.items. ArrayList.clone
			// is shallow, so the items are shared but the list itself is separate.
			ArrayList<WatchlistItem> wis = (ArrayList<WatchlistItem>)watchlist.items.clone();
			wlAdapter = new WatchlistListingsArrayAdapter(view.getContext(), wis);
			wlAdapter.clickListener = this;
			wlListView.setAdapter(wlAdapter);
		}
		else {
			// clear runs while auto-notify is still on, so it notifies by itself. The adds after
			// setNotifyOnChange(false) notify nothing until the single notifyDataSetChanged, which
			// in ArrayAdapter also turns auto-notify back on.
			wlAdapter.clear();
			wlAdapter.setNotifyOnChange(false);
			for (WatchlistItem wi : watchlist.items) wlAdapter.add(wi);
			wlAdapter.notifyDataSetChanged();
		}
		
		// Each view is looked up by id before it is added or removed, so repeated calls never add
		// it twice. Going from 0 items to 3, for example, adds headerRow and removes the hint row.
		if (watchlist.items.size() == 0) {
			View listingHeaderV = headerView.findViewById(R.id.listingHeader);
			if (listingHeaderV != null) headerView.removeView(listingHeaderV);
			if (headerView.findViewById(R.id.positionRowTitle) == null) headerView.addView(titleView);
		}
		else {
			if (headerView.findViewById(R.id.listingHeader) == null) headerView.addView(headerRow);
			View titleV = headerView.findViewById(R.id.positionRowTitle);
			if (titleV != null) headerView.removeView(titleV);
		}
		
		// The add-product bar is visible only while listingToAdd is non-null; otherwise it is GONE
		// and takes no space.
		LinearLayout addProdView = (LinearLayout)view.findViewById(R.id.addProductView);
        if (listingToAdd != null) {
        	addProdView.setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(R.id.addProductName)).setText(listingToAdd.name);
            ((Button)view.findViewById(R.id.addProductCancelButton)).setOnClickListener(this);
            ((Button)view.findViewById(R.id.addProductAddButton)).setOnClickListener(this);
        }
        else {
        	addProdView.setVisibility(View.GONE);
        }
	}
	
	// AdapterView.OnItemClickListener
	public void onItemClick(AdapterView<?> parent, View view, int index, long l) {
	}
	
	// RatesEvent
	public void ratesLoginResponse(String err) {
	}
	
	/**
	 * Redraws the rows so they show the latest rates; err is not read.
	 */
	public void getRatesResponse(String err) {
		Log.i(logTag,"got rates");
		wlAdapter.notifyDataSetChanged();
	}
	
	public void subscribeToRatesResponse(String err) {
	}
	
	// WatchListsEvent
	public void getWatchListsResponse(String error) {
	}
	public void CreateWatchlistResponse(String error) {
	}
	public void RenameWatchlistResponse(String error) {
	}
	public void RemoveWatchlistResponse(String error) {
	}

	// Builds the target controller on one message and pushes it on the next
	static class Timer extends Handler {
		String backTitle;
		Listing listing;
		/**
		 * null opens listing details; true or false opens a deal ticket for buying or selling.
		 */
		Boolean setToBuy;
		NavController navigator;
		int step;
		
		/**
		 * Static, so it is shared by every Timer instance and holds the controller built on the
		 * first message until the second pushes it.
		 */
		static ViewController pendingController;
		
		/**
		 * Stores the target, resets step to 0, drops any pending message and posts one for 50 ms
		 * later.
		 */
		public void ToDealTicket(Listing l,boolean buy,NavController nc,String lastTitle) {
			listing = l;
			setToBuy = buy;
			navigator = nc;
			backTitle = lastTitle;
			step = 0;
	        removeMessages(0);
			sendMessageDelayed(obtainMessage(0),50);
			Log.i("PositionsArrayAdapter", " - set");
		}
		
		public void ToListing(Listing l,NavController nc,String lastTitle) {
			listing = l;
			setToBuy = null;
			navigator = nc;
			backTitle = lastTitle;
			step = 0;
	        removeMessages(0);
			sendMessageDelayed(obtainMessage(0),50);
			Log.i("PositionsArrayAdapter", " - set");
		}
		
		@Override
		public void handleMessage(Message msg) {
			// Removing queued messages first leaves at most one message per step.
			removeMessages(0);
	        if (step == 0) {
	        	ViewController vc;
	        	if (setToBuy == null) { // not buy/sell, show listing
	        		ListingDetailsViewController lvc = new ListingDetailsViewController();
	        		lvc.listing = listing;
	        		lvc.init(SonarMarketsActivity.instance,backTitle); // parent window title
	        		vc = lvc;
	        	}
	        	else { // buy or sell, show deal ticket
                    // For a listing where isMF() is true, setToBuy on the ticket is set to true
                    // and the buy/sell choice is passed as isLong instead. A Sell tap, for
                    // example, gives isLong false.
                    if(listing.isMF()){
                        DealTicketMFViewController vc1= new DealTicketMFViewController();
                        vc1.listing = listing;
                        vc1.setToBuy=true;
                        vc1.isLong=setToBuy;
                        vc1.init(SonarMarketsActivity.instance,backTitle);
                        vc=vc1;
                    }else{
                        DealTicketViewController vc1 = new DealTicketViewController();
                        vc1.setToBuy = setToBuy;
                        vc1.listingId=listing.idStr;
                        vc1.init(SonarMarketsActivity.instance, backTitle); // parent window title
                        vc=vc1;
                    }
                }
	        	
	        	// Build and push happen on separate messages: step 0 constructs and stores the
	        	// controller, then posts again 50 ms later, and step 1 pushes it and clears the
	        	// references.
	        	pendingController = vc;
	        	step++;
	        	sendMessageDelayed(obtainMessage(0),50);
	        }
	        else {
	        	navigator.pushViewController(pendingController);
	        	navigator = null;
	        	pendingController = null;
	        	listing = null;
	        }
		}
	};
	
	public void onClick(View v) {
        // isVisible is set to false after each tap that navigates, so further taps are ignored
        // while it stays false.
        if(!isVisible)return;
		// A non-null tag is read as the adapter position, and the listing is found in listingsById
		// by that item's listingId.
		Integer tag = (Integer)v.getTag();
		WatchlistItem wi = null;
		Listing l = null;
		if (tag != null) {
			int row = tag;
			wi = wlAdapter.getItem(row);
			l = D.d.listingsById.get(wi.listingId);
		
			Log.i(logTag,"Listing " + row + " - " + l.name);
			goingToListingId = l.idStr; // for unsubscribing in dismissed callback
		}
		// The tapped row flashes gray, then returns to white, the background set as normalId.
		if (v.getId() == R.id.listingRow) {
			if (v instanceof Custom.FlashingRow) {
				Custom.FlashingRow row = (Custom.FlashingRow)v;
				row.normalId = R.drawable.cell_white_background;
				row.FlashToBackground(R.drawable.cell_gray_background);
			}
			else if (v instanceof Custom.FlashingRow2) {
				Custom.FlashingRow2 row = (Custom.FlashingRow2)v;
				row.normalId = R.drawable.cell_white_background;
				row.FlashToBackground(R.drawable.cell_gray_background);
			}
	        
			Timer toDetails = new Timer();
			toDetails.ToListing(l,navController,D.d.LocStr(watchlist.name));

            isVisible=false;
		}
		else if (v.getId() == R.id.listingsSellButton) {
			Log.i(logTag,"Sell " + l.name);
			Timer toDealTicket = new Timer();
			toDealTicket.ToDealTicket(l,false,navController,D.d.LocStr(watchlist.name));
            isVisible=false;
		}
		else if (v.getId() == R.id.listingsBuyButton) {
			Log.i(logTag,"Buy " + l.name);
			Timer toDealTicket = new Timer();
			toDealTicket.ToDealTicket(l,true,navController,D.d.LocStr(watchlist.name));
            isVisible=false;
		}
        else if (v.getId() == R.id.addProductCancelButton) {
            listingToAdd = null;
            this.update();

            // Now forward to root wl vc
            WatchlistsRootViewController rvc = (WatchlistsRootViewController)navController.viewControllers.get(0);
            rvc.listingToAdd = null;
            rvc.update();
        }
        else if (v.getId() == R.id.addProductAddButton) {
            // Mini Futures listings and other listings each belong only in their own kind of
            // watchlist, checked against the watchlist's own name, as in init.
            if(!listingToAdd.isMF() && watchlist.name.equals("Mini Futures")) {
                SonarMarketsActivity.instance.ShowAlertDialog(SonarMarketsActivity.instance,"Cannot add product","You cannot add this product here since it is not a Mini Future. Please add it to another watchlist.");
                return;
            }
            if(listingToAdd.isMF() && !watchlist.name.equals("Mini Futures")) {
                SonarMarketsActivity.instance.ShowAlertDialog(SonarMarketsActivity.instance,"Cannot add product","You cannot add this product here since it is a Mini Future. Please add it to the Mini Futures watchlist.");
                return;
            }
            // The listing is kept in a local before the field is cleared, so update can hide the
            // bar while the request still has its id.
            Listing add = listingToAdd;
            listingToAdd = null;
            this.update();

            // Now forward to root wl vc
            WatchlistsRootViewController rvc = (WatchlistsRootViewController)navController.viewControllers.get(0);
            rvc.listingToAdd = null;
            rvc.update();

            // This screen becomes the watchlists receiver before the request, so AddItemResponse
            // comes here and closes the dialog shown below.
            D.d.watchlists.eventReceiver = this;
            D.d.watchlists.AddListing(add.idStr,watchlist.idStr);
            loadingDialog = new LoadingDialog(view.getContext(), R.style.LoadingDialog,D.d.LocStr("Adding product to watchlist"));
            loadingDialog.show();
        }
        else if (v.getId() == R.id.listingDeleteButton || v.getId() == R.id.listingDeleteButtonMF) {
            RemoveListing(wi,l);
        }
	}

    /**
     * Only asks for confirmation; the remove request is sent only from Confirm, and Cancel just
     * closes the dialog. The receiver is set beforehand so RemoveItemResponse comes to this
     * screen.
     */
    public void RemoveListing(final WatchlistItem wif,final Listing listing)
    {
        Log.i(logTag,"Removing listing: " + listing.name);
        D.d.watchlists.eventReceiver = this;
        // ask for confirmation
        AlertDialog alertDialog = new AlertDialog.Builder(view.getContext()).create();
        alertDialog.setTitle(D.d.LocStr("Please confirm:"));
        String deleteMessage = D.d.LocStr("Delete") + " " + listing.name;
        alertDialog.setMessage(deleteMessage);

        alertDialog.setButton(D.d.LocStr("Confirm"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The request carries the item id, the listing id and this watchlist's id.
                D.d.watchlists.RemoveListing(wif.itemId,wif.listingId,watchlist.idStr);
                loadingDialog = new LoadingDialog(view.getContext(), R.style.LoadingDialog,D.d.LocStr("Removing from watchlist"));
                loadingDialog.show();
            }
        });
        alertDialog.setButton2(D.d.LocStr("Cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Closes any loading dialog first, then shows the error in an alert, or rebuilds the list from
     * watchlist.items on success.
     */
    public void RemoveItemResponse(String error) { // watchlist item removed
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (error != null) {

            SonarMarketsActivity.instance.ShowAlertDialog(view.getContext(),
                    D.d.LocStr("The product could not be removed"),error);
        } else {
            this.update();
        }
    }

    public void AddItemResponse(String error) { // watchlist item added
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (error != null) {

            SonarMarketsActivity.instance.ShowAlertDialog(view.getContext(),
                    D.d.LocStr("The product could not be added"),error);
        } else {
            this.update();
        }
    }

}
