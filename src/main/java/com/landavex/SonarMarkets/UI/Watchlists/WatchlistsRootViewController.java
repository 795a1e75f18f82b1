package com.landavex.SonarMarkets.UI.Watchlists;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.landavex.SonarMarkets.Models.AccountWatchlists;
import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.Models.Listing;
import com.landavex.SonarMarkets.Models.WatchLists;
import com.landavex.SonarMarkets.Models.WatchListsEvent;
import com.landavex.SonarMarkets.Models.Watchlist;
import com.landavex.SonarMarkets.R;
import com.landavex.SonarMarkets.SonarMarketsActivity;
import com.landavex.SonarMarkets.Util.LoadingDialog;
import com.landavex.SonarMarkets.Util.NavigationBar;
import com.landavex.SonarMarkets.Util.ViewController;

import java.util.ArrayList;

/**
 * Root of the watchlists tab: lists the current account's watchlists. In edit mode the rows offer
 * rename and delete, and a "New watchlist" placeholder (a Watchlist whose el is null) is appended.
 * listingToAdd is set from outside when a product is to be added to a watchlist; it is handed on to
 * the watchlist screen that the user picks.
 */
public class WatchlistsRootViewController extends ViewController implements AdapterView.OnItemClickListener, View.OnClickListener, WatchListsEvent {

	private static String logTag = "WatchlistsRootVC";
	/**
	 * Read on every update and handed to the watchlist the user opens; null shows no selection
	 * title.
	 */
	public Listing listingToAdd = null;
	LoadingDialog ld = null;
	NavigationBar navBar;
	ListView wlListView;
	TextView titleTextView;
	WatchlistsRootArrayAdapter wlAdapter;

	public void init(Context ctx) {
		D.d.TrackScreen("Watchlists");

		Log.i(logTag,"Loaded");
		LayoutInflater inflater = LayoutInflater.from(ctx);

		view = inflater.inflate(R.layout.watchlists, null);

		final String edit_txt = " " + D.d.LocStr("Edit") + " ";
		final String done_txt = " " + D.d.LocStr("Done") + " ";

		LinearLayout frmLayout = (LinearLayout)view;
		D.d.LocView(frmLayout);
		title = D.d.LocStr("Watchlists");

		navBar = new NavigationBar(ctx);
		navBar.setBarTitle(title);
		navBar.setRightBarButton(edit_txt,R.layout.navbar_button_black);
		NavigationBar.NavigationBarListener nbListener = new NavigationBar.NavigationBarListener()
		{
			public void OnNavigationButtonClick(int index)
			{
				Log.i(logTag,"bar button: " + index);
				if(index==NavigationBar.NAVIGATION_BUTTON_RIGHT)
				{
					// Edit mode is kept on the adapter, and update carries it over to the new
					// adapter it makes.
					wlAdapter.editting = !wlAdapter.editting;
					if(wlAdapter.editting) navBar.setRightBarButton(done_txt,R.layout.navbar_button_black);
					else navBar.setRightBarButton(edit_txt,R.layout.navbar_button_black);

					// Rebuilt rather than only redrawn, since the placeholder row comes and goes with
					// edit mode.
					update();
				}
			}
		};
		navBar.setNavigationBarListener(nbListener);
		FrameLayout navBarContainer = (FrameLayout)frmLayout.findViewWithTag("navBar");
		navBarContainer.addView(navBar);

		titleTextView = (TextView)frmLayout.findViewById(R.id.watchlistsTitle);

		wlListView = (ListView)frmLayout.findViewById(R.id.watchlistsListView);
		wlListView.setOnItemClickListener(this);

		// Login may already have created the watchlists and asked for them; only otherwise are they
		// fetched here.
		if (D.d.watchlists == null) {
			D.d.watchlists = new WatchLists();
			D.d.watchlists.eventReceiver = this;
			ld = new LoadingDialog(view.getContext(), R.style.LoadingDialog, D.d.LocStr("Getting watchlists"));
			ld.show();
			D.d.watchlists.getWatchlists();
		}
		else {
			D.d.watchlists.eventReceiver = this;
		}
	}

	@Override
	public void ViewControllerDisplayed() {
		Log.i(logTag,"displayed");

		// A pushed controller may have claimed the watchlists callbacks, so they are taken back here.
		if (D.d.watchlists != null) D.d.watchlists.eventReceiver = this;
		update();
		super.ViewControllerDisplayed();
	}

	/**
	 * Rebuilds the rows from the current account's watchlists. The adapter gets its own list, so
	 * the placeholder added in edit mode never reaches the model.
	 */
	public void update() {
		// Read from the old adapter before it is replaced; the first update, with no adapter yet,
		// starts out of edit mode.
		boolean editting = (wlAdapter != null && wlAdapter.editting);

		ArrayList<Watchlist> wls = new ArrayList<Watchlist>();
		AccountWatchlists aws = null;
		if (D.d.watchlists != null) aws = D.d.watchlists.CurrentWatchlists();
		// Without current watchlists the list is empty and, even in edit mode, has no placeholder
		// row.
		if (aws != null) {
			wls.addAll(aws.watchlists);
			if (editting) wls.add(new Watchlist()); // "New watchlist" placeholder
		}
		else {
			Log.e(logTag," - no current watchlists");
		}

		wlAdapter = new WatchlistsRootArrayAdapter(view.getContext(), wls);
		wlAdapter.editting = editting;
		wlAdapter.clickListener = this;
		wlListView.setAdapter(wlAdapter);

		// With a product waiting to be added, the title asks the user to pick its watchlist.
		if (listingToAdd != null) {
			titleTextView.setText(D.d.LocStr("Select a watchlist to add") + " " + listingToAdd.name);
			titleTextView.setVisibility(View.VISIBLE);
		}
		else {
			titleTextView.setVisibility(View.GONE);
		}
	}

	// AdapterView.OnItemClickListener
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Clicks that arrive while isVisible is false are ignored.
		if (!isVisible) return;
		Watchlist wl = wlAdapter.getItem(position);
		Log.i(logTag," - clicked row " + position + " - " + wl.name);

		// A null el marks the placeholder row, which opens the rename screen with that empty
		// Watchlist.
		if (wl.el == null) {
			WatchlistRenameViewController vc = new WatchlistRenameViewController();
			vc.editWL = wl;
			vc.init(view.getContext());
			navController.pushViewController(vc);
		}
		else {
			WatchlistListingsViewController vc = new WatchlistListingsViewController();
			// Set before init, since init shows the add strip from it.
			vc.listingToAdd = listingToAdd;
			vc.init(view.getContext(), wl, title);
			navController.pushViewController(vc);
		}
	}

	// Rename and delete buttons of the rows, tagged with their position
	public void onClick(View v) {
		if (!isVisible) return;
		int position = (Integer)v.getTag();
		final Watchlist wl = wlAdapter.getItem(position);

		if (v.getId() == R.id.wlRenameButton) {
			Log.i(logTag,"Rename " + wl.name);
			WatchlistRenameViewController vc = new WatchlistRenameViewController();
			vc.editWL = wl;
			vc.init(view.getContext());
			navController.pushViewController(vc);
		}
		else if (v.getId() == R.id.wlDeleteButton) {
			Log.i(logTag,"Delete " + wl.name);
			// ask for confirmation
			AlertDialog alertDialog = new AlertDialog.Builder(view.getContext()).create();
			alertDialog.setTitle(D.d.LocStr("Please confirm:"));
			alertDialog.setMessage(D.d.LocStr("Delete") + " " + wl.name);

			alertDialog.setButton(D.d.LocStr("Confirm"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// This screen takes the watchlists callbacks just before asking, so the remove
					// reply comes here.
					D.d.watchlists.eventReceiver = WatchlistsRootViewController.this;
					ld = new LoadingDialog(view.getContext(), R.style.LoadingDialog, D.d.LocStr("Removing watchlist"));
					ld.show();
					D.d.watchlists.RemoveWatchlist(wl);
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
	}

	/**
	 * Nulling the field makes a second call do nothing, as several replies can end here.
	 */
	void DismissLoading() {
		if (ld != null) {
			ld.dismiss();
			ld = null;
		}
	}

	// WatchListsEvent
	public void getWatchListsResponse(String error) {
		// Also closes the dialog shown by init when it fetched the watchlists itself.
		DismissLoading();
		if (error != null) {
			// The error text is shown as received, under a localized title.
			SonarMarketsActivity.instance.ShowAlertDialog(view.getContext(),
					D.d.LocStr("The watchlists could not be loaded"),error);
		} else {
			update();
		}
	}

	// Item changes are handled by WatchlistListingsViewController
	public void AddItemResponse(String error) {
	}

	public void RemoveItemResponse(String error) {
	}

	public void RemoveWatchlistResponse(String error) {
		DismissLoading();
		if (error != null) {
			SonarMarketsActivity.instance.ShowAlertDialog(view.getContext(),
					D.d.LocStr("The watchlist could not be removed"),error);
		} else {
			update();
		}
	}

	// ld for create and rename is set up by WatchlistRenameViewController
	public void CreateWatchlistResponse(String error) {
		DismissLoading();
		if (error != null) {
			SonarMarketsActivity.instance.ShowAlertDialog(view.getContext(),
					D.d.LocStr("The watchlist could not be created"),error);
		} else {
			update();
		}
	}

	public void RenameWatchlistResponse(String error) {
		DismissLoading();
		if (error != null) {
			SonarMarketsActivity.instance.ShowAlertDialog(view.getContext(),
					D.d.LocStr("The watchlist could not be renamed"),error);
		} else {
			update();
		}
	}
}
