/*
 * Shows the current account's positions for one listingId. init builds the views and the adapter
 * once, then update fills the adapter from the account's positions for that listing.
 * ViewControllerDisplayed registers this object for rate events, so getRatesResponse redraws the
 * rows with price flashing. A tap opens the matching editor through a two-step Handler. init must
 * run before update, and listingId must be set first, or update returns without doing anything.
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

public class ListingPositionsViewController extends ViewController implements RatesEvent, View.OnClickListener {

	TextView gsmsTextView; //Tooltip reminder of GSMS limitation	
	static private String logTag = "ListingPositionsVC";

	ListingPositionsArrayAdapter listAdapter;

	ListView listView;

	public ArrayList<PositionListItem> posItems = new ArrayList<PositionListItem>();

	View infTitleView;

	NavigationBar navBar;

	/**
	 * Stays null until a caller sets it; update does nothing when no listing matches it.
	 */
	String listingId = null;

	public void init(Context context, String title) {
		D.d.TrackScreen("Position Details");
		Log.i(logTag, " - init");
		LayoutInflater inflater = LayoutInflater.from(context);

		//Inflate code from XML list of view code
		view = inflater.inflate(R.layout.positions, null);

		LinearLayout topLayout = (LinearLayout) view;

		// create the nav bar for the top of the screen.
		navBar = new NavigationBar(context);

		navBar.setBarTitle(D.d.LocStr("Positions"));

		// The back button is shown only when a title is passed in.
		if (title != null) navBar.setLeftBarButton(title, R.layout.navbar_button_back);

		//What to do when the Back button in the NavBar is pressed.
		NavigationBar.NavigationBarListener navL = new NavigationBar.NavigationBarListener() {
			@Override
			public void OnNavigationButtonClick(int buttonIndex) {
				Log.i(logTag, "bar button: "+buttonIndex);
				if (buttonIndex == NavigationBar.NAVIGATION_BUTTON_LEFT) {
					navController.popViewController();
				}
			}
		};
		navBar.setNavigationBarListener(navL);
		// The nav bar is placed in the FrameLayout tagged "navBar" in the positions layout.
		FrameLayout navBarLayout = (FrameLayout) topLayout.findViewWithTag("navBar");
		navBarLayout.addView(navBar);

		// Retreive list from Java/XML layout via ID
		listView = (ListView)view.findViewById(R.id.positionsListView);
		if (listView == null) {
			Log.e(logTag," - listview not found");
		}

		listView.setDivider(null);
		listView.setDividerHeight(0); // don't draw separator lines.

		// ArrayAdapter keeps a reference to this list, so the clear/add calls in update change
		// this list, not the account's position list.
		posItems = new ArrayList<PositionListItem>();
		// Create our Adapter
		listAdapter = new ListingPositionsArrayAdapter(view.getContext(), posItems);

		listAdapter.parentVC = this;

		// Turned off so that clear and the adds in update do not redraw each time; a single
		// notifyDataSetChanged follows them.
		listAdapter.setNotifyOnChange(false);
		listView.setAdapter(listAdapter);

		// set up callback methods for when its tapped
		listAdapter.onClickListener = this;

		// Inflated once here; update inserts it into the layout the first time it runs.
		infTitleView = inflater.inflate(R.layout.position_row_title, null);

		//Add GSMS tooltip message
		gsmsTextView = (TextView) view.findViewById(R.id.positionsGSMSTooltipTextView);

		gsmsTextView.setText("*In the event that the aggregated single trade size in any single product exceeds the GSMS value, all stop losses for that single product will be executed on a non-guaranteed basis. For additional information, please refer to the terms and conditions or the product information window.");
	}


	public void update(){
		if ((D.d == null) || (D.d.accessTree == null)){
			return;
		}

		Listing listing = D.d.listingsById.get(listingId);
		// shortcut exit
		if (listing == null) {
			return;
		}
		
		Log.i(logTag, "Updating");

		// The listing is never null at this point, so the suffix is always added.
		this.title =  D.d.LocStr("Positions");

		if (listing != null) {
			title += " for " + listing.name;
		}

		// The tag lookup makes sure the title row is inserted only once, as the layout's second
		// child.
		View listTitleView = view.findViewWithTag("titleView");

		if (listTitleView == null) {
			listTitleView = infTitleView;
			listTitleView.setTag("titleView");
			LinearLayout listLayout = (LinearLayout) view;
			listLayout.addView(listTitleView, 1);
		}

		TextView title = (TextView) listTitleView.findViewById(R.id.listingTitle);

		// The "%@" placeholder in the translated string is replaced with the listing name.
		title.setText(D.d.LocStr("Positions for %@").replace("%@", listing.name));
		Log.i(logTag, "Positions for "+listing.name);

		// Looked up by the listing's idStr; when no entry exists the list is shown empty.
		Positions positions = (Positions) D.d.accessTree.CurrentAccountPositions().positionsByListingId.get(listing.idStr);

		if (positions == null) {
			posItems = new ArrayList<PositionListItem>();
		} else {
			posItems = positions.positions;
		}


		//Add GSMS tooltip
		gsmsTextView.setVisibility(View.GONE);

		// The tooltip shows if at least one position has a nonzero stopLoss and the
		// current-account check fails; otherwise it stays hidden.
		for (PositionListItem pli : posItems)
		{
			Position pp = (Position)pli;

			if (pp.stopLoss != 0 && !D.d.CurrentAccountIsAyondo()) //If there's a stop loss on any position, show the tooltip
			{
				gsmsTextView.setVisibility(View.VISIBLE);
			}
		}




		Log.i(logTag, " - "+posItems.size()+" positions");

		// After init this branch is never taken, because init has already created the adapter.
		if (listAdapter == null) {
			Log.i(logTag, " - creating list");
			listAdapter = new ListingPositionsArrayAdapter(view.getContext(), posItems);
			listAdapter.parentVC = this;
			listAdapter.setNotifyOnChange(false);
			listView.setAdapter(listAdapter);

			listAdapter.rateUpdate = false;
			listAdapter.notifyDataSetChanged();
		} else {
			Log.i(logTag, "- updating list");
			// The adapter is refilled, and rateUpdate is cleared so this redraw does not flash
			// prices.
			listAdapter.clear();

			for (PositionListItem pos : posItems) {
				listAdapter.add(pos);
			}

			listAdapter.rateUpdate = false;
			listAdapter.notifyDataSetChanged();
		}
	}


	@Override
	public void ViewControllerDisplayed(){
		Log.i(logTag, "displayed");
		if (D.d != null){
			if (D.d.rates != null) {
				// Replaces whatever receiver was registered before; it is a single field.
				D.d.rates.eventReceiver = ListingPositionsViewController.this;
			}
		}

		super.ViewControllerDisplayed();
	}


	@Override
	public void getRatesResponse(String error) {

		Log.i(logTag, "got rates");
		if (listAdapter == null) return;

		// Marks this redraw as rate-driven so getView flashes any price that changed.
		listAdapter.rateUpdate = true;
		listAdapter.notifyDataSetChanged();

	}
	
	@Override
	public void subscribeToRatesResponse(String error){
		// dont care
	}

	@Override
	public void ratesLoginResponse(String error){
		// dont care
	}

	@Override
	public void onClick(View v) {
		// Taps are ignored once isVisible is cleared below, so a second tap cannot open another
		// editor.
		if (isVisible == false) return;

		// The tag is the row index the adapter set on both the row and its arrow.
		int row = (Integer) v.getTag();

		PositionListItem plistItem = listAdapter.getItem(row);

		Log.i(logTag, " - tapped row "+row+ " : "+plistItem.listing.name);

		Custom.FlashingRow fr = null;
		// A tap on the arrow reaches the row through the arrow's direct parent, which must be the
		// FlashingRow.
		if (v instanceof Custom.FlashingRow) {
			fr = (Custom.FlashingRow) v;
		} else {
			fr = (Custom.FlashingRow) v.getParent();
		}

		// reset the row
		fr.normalId = R.drawable.cell_white_background;
		fr.FlashToBackground(R.drawable.cell_gray_background);

		// fire up the editor
		Position pos = (Position)plistItem;

		// A new handler is created for each tap; Set posts message 0 after 50 ms.
		PositionEditDiscloseTimer editTimer = new PositionEditDiscloseTimer();
		editTimer.Set(pos, this.navController);

		this.isVisible = false;
	}

	/**
	 * Works in two steps on the Looper of the thread that created it: step 0 builds and updates
	 * the editor, then after another 50 ms step 1 pushes it.
	 */
	static class PositionEditDiscloseTimer extends Handler {

		int step;
		NavController nav;
		Position position = null;

		public void Set(Position aPosition, NavController aNav) {
			position = aPosition;
			nav = aNav;
			step = 0;
			// Drops any message still pending before the sequence restarts at step 0.
			this.removeMessages(0);
			Message m = this.obtainMessage(0);
			this.sendMessageDelayed(m, 50);
		}

		@Override
		public void handleMessage(Message msg) {
			this.removeMessages(0);
			if (this.step == 0) {

				// The editor class is chosen by isMF(); both kinds are given the position id, then
				// init and update run before the push.
				if (position.listing.isMF()){
					PositionEditMFViewController eVC = new PositionEditMFViewController();
					eVC.posId = position.id;

					eVC.init(SonarMarketsActivity.instance, D.d.LocStr("Positions"));
					eVC.update();

					pendingController = eVC;
				} else {
					PositionEditViewController eVC = new PositionEditViewController();
					eVC.posId = position.id;

					eVC.init(SonarMarketsActivity.instance, D.d.LocStr("Positions"));
					eVC.update();

					pendingController = eVC;
				}

				this.step++;
				this.sendMessageDelayed(this.obtainMessage(0), 50);
			} else {
				// The references are cleared after the push so the handler does not hold on to the
				// editor, the position or the nav.
				nav.pushViewController(pendingController);

				pendingController = null;
				nav = null;
				position = null;
			}
		}

		/**
		 * Static, so every timer instance shares it; it holds the editor between the two steps.
		 */
		static ViewController pendingController;
	}

}
