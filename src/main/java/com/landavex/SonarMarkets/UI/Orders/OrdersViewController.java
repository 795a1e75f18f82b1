/*
 * Screen listing the current account's open orders. init inflates the layout, places a
 * NavigationBar in the navBar placeholder and wires up the list. update reads the account orders,
 * toggles the GSMS footnote and an empty-state title, and creates or refills the
 * OrdersArrayAdapter. Once the screen is displayed it registers as the rates receiver, and each
 * rates response enables flashing and rebinds the rows. A tap on a row or chart icon starts a
 * Handler-based Timer that builds the chart or deal-ticket controller in one step and pushes it in
 * the next.
 */
package com.landavex.SonarMarkets.UI.Orders;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.landavex.SonarMarkets.Models.AccountOrders;
import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.Models.Order;
import com.landavex.SonarMarkets.Models.RatesEvent;
import com.landavex.SonarMarkets.R;
import com.landavex.SonarMarkets.SonarMarketsActivity;
import com.landavex.SonarMarkets.UI.Chart.ChartViewController;
import com.landavex.SonarMarkets.UI.DealTicket.DealTicketViewController;
import com.landavex.SonarMarkets.Util.NavController;
import com.landavex.SonarMarkets.Util.NavigationBar;
import com.landavex.SonarMarkets.Util.ViewController;

import java.util.ArrayList;

public class OrdersViewController extends ViewController 
implements View.OnClickListener, AdapterView.OnItemClickListener, RatesEvent {
	
	private static String logTag="OrdersViewController";

	NavigationBar navBar;

	ListView listView;
	OrdersArrayAdapter listAdapter;	
	
	TextView gsmsTextView;

	public void init(Context context){
		
		D.d.TrackScreen("Opening Orders");

		Log.i(logTag," - init");
		
		LayoutInflater inflater = LayoutInflater.from(context);
		view = (LinearLayout)inflater.inflate(R.layout.orders, null);
		
		LinearLayout baseView=(LinearLayout)this.view; // alias for calls below
		
		this.title=D.d.LocStr("Opening Orders");
		
		navBar=new NavigationBar(context);
		navBar.setBarTitle(this.title);
		
		NavigationBar.NavigationBarListener navBarListener=new NavigationBar.NavigationBarListener(){
			public void OnNavigationButtonClick(int buttonIndex){
				Log.i(logTag,"bar button: "+buttonIndex);
			}
		};
		
		navBar.setNavigationBarListener(navBarListener);

		// add navbar to placeholder
		FrameLayout fl=(FrameLayout)baseView.findViewWithTag("navBar");
		// The layout must contain a FrameLayout tagged navBar; the bar is added into it.
		fl.addView(navBar);

		listView=(ListView)view.findViewById(R.id.ordersListView);
		
		if (listView==null){
			Log.e(logTag," - listview not found");
		}
		
		listView.setOnItemClickListener(this);
		// Together with the zero height, this leaves no default divider between rows.
		listView.setDivider(null);
		listView.setDividerHeight(0);

		gsmsTextView = (TextView) view.findViewById(R.id.positionsGSMSTooltipTextView);
        // This text is fixed English and, unlike the other labels, does not go through LocStr.
        gsmsTextView.setText("*In the event that the aggregated single trade size in any single product exceeds " +
                "the GSMS value, all stop losses for that single product will be executed on a non-guaranteed " +
                "basis. For additional information, please refer to the terms and conditions or the product information window.");
	}
	
	public void update(){
		// Returns without doing anything until the shared state, config and access tree all exist,
		// so an early call does nothing.
		if (D.d==null){ return; }
		if (D.d.config==null){ return; }
		if (D.d.accessTree==null){ return; }
		
		Log.i(logTag,"Updating for "+D.d.config.currentAccount);
		
		AccountOrders a=D.d.accessTree.CurrentAccountOrders();
		
		Log.i(logTag," - "+a.orders.size()+" orders");
		boolean toView = false;
		// The footnote is shown if any order has a positive stop loss and CurrentAccountIsAyondo
		// returns false, the same rule that adds the asterisk in each row.
		for (Order order : a.orders) {
			if (order.stopLoss > 0 && !D.d.CurrentAccountIsAyondo())
				toView = true;
		}
        if (toView) {
            gsmsTextView.setVisibility(View.VISIBLE);
        } else {
            gsmsTextView.setVisibility(View.GONE);
		}

        // With no orders, a title row saying so is inserted at index 1 of the base view, after its
        // first child. The positionRowTitle lookup stops repeated updates from adding a second
        // copy, and any non-empty update removes it.
        if (a.orders.size() == 0) {
			View v;
			v=this.view.findViewById(R.id.positionRowTitle);
			if (v==null){
				Log.i(logTag," - didn't find title view");
				// need to create
				LinearLayout baseView=(LinearLayout)this.view;
				LayoutInflater inflater = LayoutInflater.from(this.view.getContext());
				v=
					inflater.inflate(R.layout.position_row_title, null);
				D.d.LocView((ViewGroup)v);
				TextView tv=(TextView)v.findViewById(R.id.listingTitle);
				tv.setText(D.d.LocStr("There are currently no Opening Orders"));
				tv.setTextColor(this.view.getContext().getResources().getColor(R.color.table_header_color_white));
				baseView.addView(v, 1); // index==1
			}
		} else {
			View v = this.view.findViewById(R.id.positionRowTitle);
			if (v!=null){
				((LinearLayout)this.view).removeView(v);
			}
		}

        // The adapter is created once from a copy of the orders, and later updates clear and
        // re-add into it. With setNotifyOnChange(false), each clear or add does not notify, so the
        // single notifyDataSetChanged causes one rebind.
        if (listAdapter==null){
			Log.i(logTag," - creating list");
			ArrayList<Order> objects=new ArrayList<Order>();
			
			for (Order order : a.orders){
				objects.add(order);
			}
			
			listAdapter=new OrdersArrayAdapter(this.view.getContext(),
					objects);
			listAdapter.setNotifyOnChange(false);
			listView.setAdapter(listAdapter);

			// This controller becomes the click listener that getView attaches to every row and
			// chart image.
			listAdapter.parentVC=this;
            listAdapter.onClickListener=this;
		} else {
			Log.i(logTag,"- updating list");
			// adapter already exists, just update
			listAdapter.clear();
			for (Order order : a.orders){
				listAdapter.add(order);
			}
			listAdapter.notifyDataSetChanged();
		}
	}
	
	// implement the OnClickListener interface
	public void onClick(View v){
		// The first tap clears isVisible so later taps return early, which stops a second
		// controller from being queued.
		if (isVisible==false){ return; }
		isVisible=false;
		
		// The tag is the adapter position set in getView.
		Integer tag=(Integer)v.getTag();
		
		Order order=listAdapter.getItem(tag);
		
		Log.i(logTag,"Tapped row "+tag+" : "+order.listing.name);
		
		Timer timer=new Timer();

		// The chart image is the only ImageView click target, so the view type chooses chart
		// versus edit; an edit tap also gives the row a gray background as feedback.
		if (v instanceof ImageView){
			Log.i(logTag, " - Chart! - set disclosure timer");
			timer.Set(order, this.navController, true);
		} else {
			v.setBackgroundResource(R.drawable.cell_gray_background);
			Log.i(logTag, " - Edit! - set disclosure timer");
			timer.Set(order, this.navController, false);
		}
	}
	
	// implement OnItemClickListener; only logs the tapped row
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
    	Log.i(logTag," - clicked row "+position);
    }
    
	@Override
	public void ViewControllerDisplayed(){
		Log.i(logTag,"displayed");
		if (D.d.rates!=null){
			// Rates responses go to the single eventReceiver, so showing this screen sends them
			// here.
			D.d.rates.eventReceiver=this;
		}
		// need to call the parent's function
		super.ViewControllerDisplayed();
	}
	
    // implement RatesEvent
 	public void getRatesResponse(String error){
		// Responses that arrive before update has created the adapter are ignored.
		if (listAdapter==null) return;
		listAdapter.rateUpdate=true;
		
		listAdapter.notifyDataSetChanged();
		
	}
 	
	public void ratesLoginResponse(String error){
		// not implemented
	}
	
	public void subscribeToRatesResponse(String error){
		// not implemented
	}
	
	/**
	 * Two-step Handler sequence: 50 ms after Set it builds the target controller, and 50 ms after
	 * that it pushes the controller. step records the phase, and Set resets it and removes pending
	 * messages on this handler.
	 */
	static class Timer extends Handler {
		int step;
		Order order;
		boolean toChart;
		NavController nc;
		ViewController toVC;

		public void Set(Order orderIn, NavController ncIn, boolean toChartIn){
			order=orderIn;
			nc=ncIn;
			step=0;
			toChart=toChartIn;
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), 50);
		}

		public void handleMessage(Message msg){
			removeMessages(0);
			if (step==0){
				if (toChart){
					ChartViewController cvc=new ChartViewController();
					cvc.listingId=order.listing.idStr;
					cvc.init(SonarMarketsActivity.instance, "Orders");
					toVC=cvc;
				} else {
					DealTicketViewController dtvc=new DealTicketViewController();
					dtvc.listingId=order.listing.idStr;
					dtvc.editOrderId=order.id;
					dtvc.init(SonarMarketsActivity.instance, "Orders");
					toVC=dtvc;
				}
				step++;
				sendMessageDelayed(obtainMessage(0), 50);
			} else {
				// The fields are nulled after the push so the handler no longer references the
				// order, the controller or the navigation stack.
				nc.pushViewController(toVC);
				nc=null;
				toVC=null;
				order=null;
			}
		}
	}

}
