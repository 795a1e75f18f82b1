/*
 * Lists the granularities available for one listing and lets the user choose the chart timeframe.
 * listingId must be set before init, which builds the navigation bar with a back button and fills
 * the list through TimeframeSelectArrayAdapter. Tapping a row flashes it, stores the chosen value
 * in config.chartGran, and pops back; ChartViewController reads that value in GetCandlesticks.
 */
package com.landavex.SonarMarkets.UI.Chart;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.landavex.SonarMarkets.Custom;
import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.Models.Granularity;
import com.landavex.SonarMarkets.Models.Listing;
import com.landavex.SonarMarkets.R;
import com.landavex.SonarMarkets.Util.NavigationBar;
import com.landavex.SonarMarkets.Util.ViewController;

import java.util.List;

public class TimeframeSelectViewController extends ViewController implements AdapterView.OnItemClickListener, View.OnClickListener {
	private static String logTag = "TimeframeSelectVC";
	public String listingId;
	TimeframeSelectArrayAdapter adapter;
	ListView listView;
	NavigationBar navBar;
	
	public TimeframeSelectViewController() {
	}
	
	public void init(Context ctx, String lastScreenTitle) {
		Log.i(logTag, "Loaded");
		
		view = LayoutInflater.from(ctx).inflate(R.layout.timeframe_select, null);
		LinearLayout root = (LinearLayout)view;

		D.d.LocView(root);
		
		title = D.d.LocStr("Timeframe");

		navBar = new NavigationBar(ctx);
		navBar.setBarTitle(title);
		navBar.setLeftBarButton(lastScreenTitle, R.layout.navbar_button_back);
		
		NavigationBar.NavigationBarListener listener = new NavigationBar.NavigationBarListener() {
			@Override
			public void OnNavigationButtonClick(int barIndex) {
				Log.i(logTag, "bar button: " + barIndex);
				
				if(barIndex==NavigationBar.NAVIGATION_BUTTON_LEFT) {
					navController.popViewController();
				}
			}};
		navBar.setNavigationBarListener(listener);

		FrameLayout navBarContainer = (FrameLayout)root.findViewWithTag("navBar");
		navBarContainer.addView(navBar);
		
		listView = (ListView)view.findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
		
		// For an unknown listing the list view is left without an adapter, so it shows no rows and
		// onItemClick never fires.
		Listing listing = D.d.listingsById.get(listingId);
		if(listing==null) {
			return;
		}		
		List<Granularity> grans = listing.Granularities();
		
		adapter = new TimeframeSelectArrayAdapter(view.getContext(), grans);
		adapter.clickListener = this;
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	

	@Override
	public void onItemClick(AdapterView<?> parent, View rowView, int position, long id) {
		Log.i(logTag, " - clicked row " + position);
		
		// The cast requires the root of row_with_checkmark to be a Custom.FlashingRow. The row's
		// normal background is set to white before it flashes gray.
		Custom.FlashingRow row = (Custom.FlashingRow)rowView;
		row.normalId = R.drawable.cell_white_background;
		row.FlashToBackground(R.drawable.cell_gray_background);
		
		Granularity gran = adapter.getItem(position);
		// Only the shared config is changed here; the chart screen picks up the new granularity
		// the next time it updates.
		D.d.config.chartGran = gran.valueStr;
		
		navController.popViewController();
	}

	
	@Override
	public void onClick(View v) {
	}


	public void update() {
	}
}
