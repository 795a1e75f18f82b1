/*
 * Shows a price chart for one listing as a main chart and a timeline chart that share the same
 * candlestick data and move together. listingId must be set before init, which builds the views
 * and wires the navigation bar, the timeframe button and touch handling. Each time the screen is
 * displayed it registers as the rates event receiver and calls update. update looks up
 * candlesticks for the configured granularity; if they are not loaded yet it subscribes, shows a
 * loading dialog, and waits for getRatesResponse to call update again. One-finger drags pan both
 * charts and two-finger pinches zoom both.
 */
package com.landavex.SonarMarkets.UI.Chart;

import android.content.Context;
import android.gesture.GestureLibraries;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landavex.SonarMarkets.Models.Candlesticks;
import com.landavex.SonarMarkets.Models.ChartView;
import com.landavex.SonarMarkets.Models.ChartViewDelegate;
import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.Models.Granularity;
import com.landavex.SonarMarkets.Models.Listing;
import com.landavex.SonarMarkets.Models.Rate;
import com.landavex.SonarMarkets.Models.RatesEvent;
import com.landavex.SonarMarkets.R;
import com.landavex.SonarMarkets.Util.LoadingDialog;
import com.landavex.SonarMarkets.Util.NavigationBar;
import com.landavex.SonarMarkets.Util.ViewController;

import java.util.ArrayList;
import java.util.List;

public class ChartViewController extends ViewController implements View.OnClickListener, RatesEvent, View.OnTouchListener {
	private static String logTag = "ChartViewController";
	public String listingId;
	LoadingDialog ld = null;
	ChartView mainChart;
	ChartView tlChart;
	Button timeframeButton;
	NavigationBar navBar;
	Granularity gran;
	
	/**
	 * Previous touch sample for the pan and pinch gestures; -1 means there is no previous sample,
	 * so the next event only records a position.
	 */
	float last_x1=-1f, last_y1=-1f, last_x2=-1f, last_y2=-1f, last_r=-1f;
	GestureLibraries gestureLib;
	
	
	public ChartViewController() {
	}
	
	public void init(Context ctx, String lastScreenTitle) {
		D.d.TrackScreen("Chart");
		
		Log.i(logTag, "Loaded");
		
		view = LayoutInflater.from(ctx).inflate(R.layout.chart, null);
		LinearLayout root = (LinearLayout)view;

		D.d.LocView(root);
		
		// If the listing is unknown, init stops here and the chart fields stay null; update checks
		// for this.
		Listing listing = D.d.listingsById.get(listingId);
		if(listing==null) {
			return;
		}		
		
		title = D.d.LocStr("Chart");
		navBar = new NavigationBar(ctx);
		navBar.setBarTitle(title);
		navBar.setLeftBarButton(lastScreenTitle, R.layout.navbar_button_back);
		navBar.setRightBarButton(D.d.LocStr("Settings"), R.layout.navbar_button_black);
		
		NavigationBar.NavigationBarListener listener = new NavigationBar.NavigationBarListener() {
			@Override
			public void OnNavigationButtonClick(int barIndex) {
				Log.i(logTag, "bar button: " + barIndex);
				
				if(barIndex==NavigationBar.NAVIGATION_BUTTON_LEFT) {
					Log.i(logTag, "bye");
					navController.popViewController();
				}
				else {
					ChartSettingsViewController vc = new ChartSettingsViewController();
					vc.listingId = listingId;
					vc.init(view.getContext());
					navController.pushViewController(vc);
				}
			}};
		navBar.setNavigationBarListener(listener);

		FrameLayout navBarContainer = (FrameLayout)root.findViewWithTag("navBar");
		navBarContainer.addView(navBar);

		TextView prodName = (TextView)root.findViewById(R.id.productName);
		prodName.setText(listing.name);		
		
		mainChart = (ChartView)root.findViewById(R.id.mainChart);
		
		mainChart.delegate = new ChartViewDelegate();
		mainChart.delegate.type = D.d.config.chartType;
		mainChart.delegate.listing = listing;
		
		// Both charts send touches here, but onTouch only acts on mainChart events; a touch on the
		// timeline only resets the gesture state.
		mainChart.setOnTouchListener(this);
		
		mainChart.setGestureVisible(false);
		
		tlChart = (ChartView)root.findViewById(R.id.timelineChart);
		tlChart.setOnTouchListener(this);
		
		tlChart.delegate = new ChartViewDelegate();
		tlChart.setGestureVisible(false);
		 		
		timeframeButton = (Button)view.findViewById(R.id.timeframeButton);
		timeframeButton.setOnClickListener(this);
		
		D.d.log("Chart for " + listing.name);
	}
	
	
	public void UpdateRightCS() {
		mainChart.delegate.UpdateRightCS();
		tlChart.delegate.UpdateRightCS();
	}
	
	public void GetCandlesticks() {
		Listing listing = D.d.listingsById.get(listingId);
		if(listing==null) {
			return;
		}
		
		Rate rate = D.d.rates.rateForListing(listing);
		if(rate==null) {
			return;
		}
		
		listing.InitGranularities();
		
		// Falls back to the first entry of listing.Granularities() when the configured granularity
		// is missing, and writes that choice back to config. If the listing has no granularities,
		// it logs and returns without touching the charts or the button text.
		gran = listing.grans.get(D.d.config.chartGran);
		if(gran==null) {
			List<Granularity> sorted = listing.Granularities();
			if(sorted.size()>0) {
				D.d.config.chartGran = sorted.get(0).valueStr;
				Log.i(logTag, "Set initial gran to " + D.d.config.chartGran);
			}
			
			gran = listing.grans.get(D.d.config.chartGran);
			if(gran==null) {
				Log.e(logTag, " - failed to set init gran for chart for " + listing.name);
				return;
			}
		}
		
		Candlesticks cs = rate.candlesticksForGranularity.get(gran.valueStr);
		// Data for this granularity is not loaded yet: subscribe, request candlesticks when usePH
		// or usePH2 is set, and show a loading dialog. Because ld stays non-null until data
		// arrives, later update calls do not subscribe or show a dialog again.
		if(cs == null) {
			Log.e(logTag, " - gran " + gran.valueStr + " - not found in chart for " + listing.name);
			if(ld==null) {
				ArrayList<String> list = new ArrayList<String>();
				list.add(listing.idStr);
				D.d.rates.subscribeToRates(list, true, gran.valueStr);
				if(D.d.usePH || D.d.usePH2)
					D.d.rates.GetCandlesticks(listing, gran.valueStr);
				
				ld = new LoadingDialog(view.getContext(), 
						R.style.LoadingDialog, 
						D.d.LocStr("Getting chart data"), 
						false);		
				
				ld.show();
			}
			// Returning here leaves the timeframe button text as it was until data arrives.
			return;
		}
		else {		
			if(ld!=null) {
				ld.dismiss();
				ld = null;
			}
			
			
			mainChart.delegate.css = cs;
			// Both charts' left and right positions are reset only when the candlestick object
			// differs by identity from the last one drawn. For example, switching to another
			// granularity supplies a different Candlesticks object and resets them, while a
			// refresh that returns the same object keeps the current pan and zoom. Only the main
			// chart tracks lastCss.
			if(mainChart.delegate.lastCss==null || mainChart.delegate.lastCss!=cs) {				
				mainChart.delegate.SetL(0);
				mainChart.delegate.SetR(0);
				tlChart.delegate.SetL(0);
				tlChart.delegate.SetR(0);
			}
			
			mainChart.delegate.lastCss = cs;
			
			tlChart.delegate.css = cs;
		}
		// The label is taken from the English entry and then passed through LocStr for the current
		// language.
		String ttext = D.d.LocStr(gran.labelForLanguage.get("en"));
		timeframeButton.setText(D.d.LocStr("Timeframe") + "\n" + ttext);
	}
	
	public void DrawChart() {		
		mainChart.invalidate();
		tlChart.invalidate();
	}
	
	public void update() {
		GetCandlesticks();
		// init leaves the charts unset for an unknown listing
		if(mainChart==null) return;
		mainChart.invalidate();
		tlChart.invalidate();
	}
	
	@Override
	public void ViewControllerDisplayed() {
		Log.i(logTag, "displayed");
		
		// Registering lets getRatesResponse refresh this screen when rate data arrives; it is
		// cleared again on dismissal so a hidden screen gets no events.
		if(D.d.rates!=null)
			D.d.rates.eventReceiver = this;
		
		super.ViewControllerDisplayed();

		update();
	}

	@Override
	public void ViewControllerDismissed() {
		Log.i(logTag, "not shown");

		if(D.d.rates!=null)
			D.d.rates.eventReceiver = null;

		super.ViewControllerDismissed();
	}

	
	@Override
	public void ratesLoginResponse(String error) {
	}


	@Override
	public void subscribeToRatesResponse(String error) {
	}


	@Override
	public void getRatesResponse(String error) {
		// Arriving data calls update, which dismisses the loading dialog once the candlesticks are
		// present.
		update();
	}
	

	@Override
	public void onClick(View v) {
		Listing listing = D.d.listingsById.get(listingId);
		if(listing==null) {
			return;
		}
		
		if(v.getId() == R.id.timeframeButton) {
			TimeframeSelectViewController vc = new TimeframeSelectViewController();
			vc.listingId = listingId;
			vc.init(view.getContext(), "Chart");
			navController.pushViewController(vc);
		}
	}


	@Override
	public boolean onTouch(View v, MotionEvent ev) {

		int action = ev.getAction();
		if (action == MotionEvent.ACTION_DOWN || 
				action == MotionEvent.ACTION_UP ||
				action == MotionEvent.ACTION_POINTER_DOWN ||
				action == MotionEvent.ACTION_POINTER_2_DOWN) {
			
			// Clearing the state on down, up and a second finger down makes a new gesture start
			// fresh. Without it, the first move would pan from a stale position, or a pinch would
			// zoom from the previous gesture's distance.
			last_x1 = last_y1 = last_x2 = last_y2 = last_r = -1f;
		}
		
		if(v.getId() == R.id.mainChart) {
			if(ev.getPointerCount()==1) {
				float tx = ev.getX(0);
				float ty = ev.getY(0);

				if (last_x1 >=0f) {
					// Movement is previous minus current, so a drag 10 px to the right gives dx =
					// -10.
					float dx = last_x1 - tx;
					float dy = last_y1 - ty;

					mainChart.delegate.PanBy(dx, dy);
					tlChart.delegate.PanBy(dx, dy);
					
					mainChart.invalidate();
					tlChart.invalidate();
				}

				last_x1 = tx;
				last_y1 = ty;
			}
			else if(ev.getPointerCount()==2) {
				float tx1 = ev.getX(0);
				float ty1 = ev.getY(0);
				float tx2 = ev.getX(1);
				float ty2 = ev.getY(1);
				
				
				float dx = tx2 - tx1;
				float dy = ty2 - ty1;
				
				// The distance between the two fingers; spreading them from 100 to 120 px passes
				// dr = 20 to ZoomBy. The last_r > 0 test skips the first sample after a reset,
				// when last_r is -1.
				float r = (float)Math.sqrt(dx*dx + dy*dy);
				if (last_r>0f) {
					float dr = r - last_r;
					
					mainChart.delegate.ZoomBy(dr);
					tlChart.delegate.ZoomBy(dr);
					
					mainChart.invalidate();
					tlChart.invalidate();
				}
				else {
					Log.i(logTag, " ---- pinch start --- " + r);
				}
				
				last_r = r;
			}
						
		}
		// Returning true consumes every touch on either chart.
		return true;
	}
	

}
