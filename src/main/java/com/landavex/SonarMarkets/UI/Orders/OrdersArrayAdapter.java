/*
 * Builds one list row per Order by inflating a fresh row layout on every call and filling in the
 * listing name, market status, buy/sell label and side bar, the entry, take-profit and stop-loss
 * prices, a G/N stop badge, the margin and the current market price. Orders in the same group are
 * linked with top or bottom markers. The owning controller sets parentVC and onClickListener after
 * construction. It sets rateUpdate once rate responses arrive, after which later rebinds flash the
 * price button when that side's price has moved.
 */
package com.landavex.SonarMarkets.UI.Orders;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.landavex.SonarMarkets.Custom;
import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.Models.Order;
import com.landavex.SonarMarkets.Models.Rate;
import com.landavex.SonarMarkets.R;
import com.landavex.SonarMarkets.Util.ViewController;

import java.util.List;

public class OrdersArrayAdapter extends ArrayAdapter<Order> {
	
	private String logTag="OrdersArrayAdapter";
	
	ViewController parentVC;
	private final Context context;
    View.OnClickListener onClickListener;


	boolean noName=false;
	
	/**
	 * Starts false so the first binds show prices without flashing; nothing here resets it, so
	 * once set every later bind compares the current price with the last one.
	 */
	boolean rateUpdate=false;
	
	public OrdersArrayAdapter(Context context, List<Order> objects) {
		super(context, R.layout.order_row, objects);
		Log.i(logTag,"create");
		this.context = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int layoutId=R.layout.order_row;
		
		Order order = getItem(position);
		
		LayoutInflater inflater= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// convertView is ignored and each row starts from the layout's default visibilities, which
		// the group markers below depend on because they are only ever switched to VISIBLE.
		View rowView = inflater.inflate(layoutId, parent, false);
		
		D.d.LocView((ViewGroup) rowView);
		
		TextView v;
		String s;
		
		v=(TextView)rowView.findViewById(R.id.listingName);
		v.setText(order.listing.name);

		v=(TextView)rowView.findViewById(R.id.listingMarketStatus);
		// Called before reading so that marketStatusStr and marketStatusResId describe the status
		// at bind time.
		order.listing.UpdateMarketStatus();
		v.setText(order.listing.marketStatusStr);

		ImageView img=(ImageView)rowView.findViewById(R.id.listingMarketStatusCircle);
		img.setImageResource(order.listing.marketStatusResId);
		
		v=(TextView)rowView.findViewById(R.id.buySelllabel);
		View lv=rowView.findViewById(R.id.leftBar);
		
		if (order.isBuy){
			// The side comes from isBuy and the count from the absolute value, so units of -5 on a
			// sell reads Sell followed by 5 as formatted by unitsFormatter.
			s= D.d.LocStr("Buy") + " " + D.d.unitsFormatter.format(Math.abs(order.units));
			v.setTextColor(-15566644);
			lv.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {-13131010,-14855295} ));
		} else {
			s= D.d.LocStr("Sell") +" " + D.d.unitsFormatter.format(Math.abs(order.units));
			v.setTextColor(-3407872);
			lv.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {-1955571,-9300986} ));
		}
		v.setText(s);
		
		v=(TextView)rowView.findViewById(R.id.entryPrice);
		v.setText(order.formattedEntryPrice);
		
		v=(TextView)rowView.findViewById(R.id.takeProfit);
		v.setText(order.formattedTakeProfit);
		
		v=(TextView)rowView.findViewById(R.id.stopLoss);
		v.setText(order.formattedStopLoss);
		
		TextView ng=(TextView)rowView.findViewById(R.id.dtStopNG);
		
		TextView st=(TextView)rowView.findViewById(R.id.stopLossTextView);
		
		// The asterisk refers to the GSMS footnote, which OrdersViewController shows under the
		// same condition: a positive stop loss and a false result from CurrentAccountIsAyondo.
		if (order.stopLoss>0 && !D.d.CurrentAccountIsAyondo()){
			st.setText( D.d.LocStr("Stop Loss")+"*:");
		} else {
			st.setText(D.d.LocStr("Stop Loss:"));
		}

		
		if (order.stopLoss>0){
			ng.setVisibility(View.VISIBLE);
			// Whether the badge reads G or N depends on guaranteedStop, given the entry price,
			// stop level and units.
			if (order.listing.guaranteedStop(order.entryPrice,
				order.stopLoss,
				order.units)){
				ng.setBackgroundResource(R.drawable.stop_g); // guaranteed
				ng.setText("G");
			} else {
				ng.setBackgroundResource(R.drawable.stop_n); // not guaranteed
				ng.setText("N");
			}
		} else {
			 // invisible, but reserve space
			ng.setVisibility(View.INVISIBLE);
		}
		
		// For the language codes es and pt, both labels are set to size 9, which is in sp because
		// that is the setTextSize default unit.
		if (D.Lang().equals("es") || D.Lang().equals("pt")){
			v=(TextView)rowView.findViewById(R.id.takeProfitLabel);
			v.setTextSize(9);
			v=(TextView)rowView.findViewById(R.id.marketPriceLabel);
			v.setTextSize(9);
		}
		
		v=(TextView)rowView.findViewById(R.id.marginRequired);
		// marginRequired may be missing from the layout, hence the null check; when the margin is
		// invalid the field is blanked so it never keeps an earlier value.
		if (v!=null){
			if (order.marginIsValid){
				v.setText(D.d.account.fmargin(order.margin));
			} else {
				v.setText("");
			}
		}
		
		Custom.FlashingButton fb=(Custom.FlashingButton)rowView.findViewById(R.id.marketPrice);
		
		Rate rate=D.d.rates.rateForListing(order.listing);
		
		if (rate==null){
			fb.setText("");
		} else {
			double v0, vLast;
			// The quoted price matches the order's side: buy orders show the buy price and sell
			// orders show the sell price.
			if (order.isBuy){
				v0=rate.buyPrice;
				vLast=rate.lastBuyPrice;
			} else {
				v0=rate.sellPrice;
				vLast=rate.lastSellPrice;
			}
			// A zero price counts as no quote and blanks the button.
			if (v0==0){
				fb.setText("");
			} else {
				fb.setText(order.listing.formatter.format(v0));
				// Flashing needs a rate response and a previous price; e.g. last 1.10 and now 1.12
				// flashes the up colour, 1.08 flashes the down colour, and equal prices do not
				// flash.
				if (rateUpdate && vLast!=0){
					if (v0>vLast){
						fb.FlashToColor(D.d.flashUpColor);
					} else if(v0<vLast){
						fb.FlashToColor(D.d.flashDownColor);								
					}
				}
			}
		}
		
		// The position tag on both the row and the chart image is read back as an Integer in
		// OrdersViewController.onClick to look up the order, and the ImageView type then picks
		// chart over edit.
		rowView.setTag(position);
        rowView.setOnClickListener(onClickListener);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.chartImageView);
		imageView.setTag(position);
        imageView.setOnClickListener(onClickListener);
		
		// A group's first order followed by a non-first grouped order gets the top marker, and a
		// non-first grouped order right after a first one gets the bottom marker; e.g. rows [A
		// first, B] mark A top and B bottom, while an ungrouped neighbour gives no marker.
		if (order.orderGroupId!=null){
			Order prevOrder=null;
			if (position>0){ prevOrder=this.getItem(position-1); }
			Order nextOrder=null;
			if ((position+1)<getCount()){ nextOrder=this.getItem(position+1); }
			if ( (order.firstOrderInGroup)
				 && (nextOrder!=null)
				 && (nextOrder.orderGroupId!=null)
				 && (!nextOrder.firstOrderInGroup)){
				rowView.findViewById(R.id.oco_top).setVisibility(View.VISIBLE);
			} else if ( (!order.firstOrderInGroup)
				&& (prevOrder!=null)
				&& (prevOrder.orderGroupId!=null)
				&& (prevOrder.firstOrderInGroup)){
				rowView.findViewById(R.id.oco_bottom).setVisibility(View.VISIBLE);
			}
			
		}

        return rowView;
    }
}
