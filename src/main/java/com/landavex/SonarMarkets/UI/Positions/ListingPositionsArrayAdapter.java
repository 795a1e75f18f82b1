/*
 * Builds each row of a positions list: it reuses or inflates a row view, then fills in the
 * direction and size, entry price, take-profit and stop-loss (or leverage and underlying for
 * isMF() listings), open P/L, the current price from D.d.rates, and a G/N stop badge. The row and
 * its arrow are tagged with the row index and share one click listener set by the owner, so the
 * listener can map a tap back to getItem. The owner sets rateUpdate before each
 * notifyDataSetChanged: true makes a changed price flash, false redraws without flashing.
 */
package com.landavex.SonarMarkets.UI.Positions;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.landavex.SonarMarkets.Custom;
import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.Models.Position;
import com.landavex.SonarMarkets.Models.PositionListItem;
import com.landavex.SonarMarkets.Models.Rate;
import com.landavex.SonarMarkets.R;
import com.landavex.SonarMarkets.Util.ViewController;

import java.util.List;

public class ListingPositionsArrayAdapter extends ArrayAdapter<PositionListItem> {

	private final Context context;
	private String logTag = "PositionsArrayAdapter";
	/**
	 * Read on every getView call and never reset here, so the owner must set it before each
	 * redraw.
	 */
	public boolean rateUpdate = false;
	
	View.OnClickListener onClickListener = null;


	ViewController parentVC;
	
	public ListingPositionsArrayAdapter(Context context, List<PositionListItem> objects) {
		super(context, R.layout.position_row_noname, objects);
		Log.i(logTag, "create");
		this.context = context;
	}


	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView;
		PositionListItem item = this.getItem(position);
		
		// LocView runs only on a freshly inflated row; a recycled row has already been through it
		// once.
		if (convertView == null) {
			// Then we dont have a row ready to re-use, we have to inflate a new one
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.position_row_noname, parent, false); 
			D.d.LocView((ViewGroup)rowView);

		} else {
			rowView = convertView;
		}
		
		// Retagged on every bind because a recycled view still carries the index of the row it
		// showed before.
		rowView.setTag(position);
		rowView.setOnClickListener(onClickListener);
		
		
		View arrow = rowView.findViewById(R.id.discArrowView);
		arrow.setTag(position);
		arrow.setOnClickListener(onClickListener);
		
		TextView takeProfitLabel = (TextView) rowView.findViewById(R.id.takeProfitLabel);
		TextView stopLossLabel = (TextView) rowView.findViewById(R.id.stopLossLabel);
		
		// isMF() rows reuse the take-profit slot for leverage and the stop-loss slot for the
		// underlying price.
		if (item.listing.isMF() == true){
			takeProfitLabel.setText("Leverage:");
			stopLossLabel.setText("Underlying:");
		} else {
			takeProfitLabel.setText(D.d.LocStr("Take Profit:"));

			// The asterisk appears only when the item is a Position with a nonzero stopLoss and
			// the current-account check passes.
			if (((item instanceof Position) && (((Position)item).stopLoss != 0)) && D.d.CurrentAccountIsAyondo()) { //Is there a stop loss set on this position?
				stopLossLabel.setText(D.d.LocStr("Stop Loss") + "*:");
			} else {
				stopLossLabel.setText(D.d.LocStr("Stop Loss:"));
			}
		}
		
		//Adjust font size for specific languages (e.g. Spanish)
		String language = D.Lang();
		
		// Only these two languages shrink the labels; every other language keeps the sizes from
		// the layout.
		if (language.equals("es") || language.equals("pt")) { //Spanish || Portugese
			takeProfitLabel.setTextSize(10);
			TextView marketPriceLabel = (TextView) rowView.findViewById(R.id.marketPriceLabel);
			marketPriceLabel.setTextSize(11);
		}

		TextView takeProfit = (TextView) rowView.findViewById(R.id.takeProfit);
		TextView stopLoss = (TextView) rowView.findViewById(R.id.stopLoss);
		
		
		TextView buySellLabel = (TextView) rowView.findViewById(R.id.buySelllabel);

		String lotString;
		
		View leftbar = rowView.findViewById(R.id.leftBar); // background symlol color code
		
		// The sign of units picks the direction. For example, units of -5 on a non-isMF listing
		// gives the "Sell" text plus FormattedUnits(true) and the second colour set; zero shows
		// both directions.
		if (item.units > 0){
			if (item.listing.isMF() == true) {
				lotString = "Mini Long " + item.FormattedUnits();
			} else {
				lotString = D.d.LocStr("Buy") + " " + item.FormattedUnits(true);
			}
			buySellLabel.setTextColor(0xff1278cc);
			leftbar.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
					new int[] {0xff37a2fe, 0xff1d5381}));
			
		} else if (item.units < 0){
			if (item.listing.isMF() == true) {
				lotString = "Mini Short " + item.FormattedUnits();
			} else {
				lotString = D.d.LocStr("Sell") + " " + item.FormattedUnits(true);
			}
			buySellLabel.setTextColor(0xffcc0000);
			leftbar.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
					new int[] {0xffe2290d, 0xff721406}));
		} else {
			if (item.listing.isMF() == true) {
				lotString =  "Mini Long/Short " + item.FormattedUnits();
			} else {
				lotString = D.d.LocStr("Buy") + "/" + D.d.LocStr("Sell") + " " + item.FormattedUnits(true);
			}
			buySellLabel.setTextColor(0xff555555);
			leftbar.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
					new int[] {0xff989898, 0xff4d4d4d}));
		}
		
		buySellLabel.setText(lotString);
		
		
		TextView openPLView = (TextView) rowView.findViewById(R.id.openPL);
		// Every item must be a Position; this cast throws for any other PositionListItem.
		Position p = (Position)item;
		TextView entryView = (TextView) rowView.findViewById(R.id.entryPrice);
		entryView.setText(p.formattedAtPrice);
		
		if (item.listing.isMF() == true){
			// Leverage is rounded to a whole number, so 20.0 shows "20:1" and 12.6 shows "13:1".
			takeProfit.setText(String.format("%.0f:1", p.leverage));
			// the underlying, set below once a price exists
			stopLoss.setText("");
		} else {
			takeProfit.setText(p.formattedTakeProfit);
			stopLoss.setText(p.formattedStopLoss);
		}
		
		
		// Guarded so that a row layout without an open P/L view still binds.
		if (openPLView != null){
			
			if (p.openPLIsValid){
				openPLView.setText(D.d.account.fpl(p.openPL, item.listing));
				// The threshold ignores tiny losses: -0.005 stays black, while -0.01 or lower
				// takes flashDownColor.
				if (p.openPL <= -0.01){
					openPLView.setTextColor(D.d.flashDownColor); // Red colour for negative PL.
				} else {
					openPLView.setTextColor(Color.BLACK);
				}
			} else {
				openPLView.setText("");
			}
		}
		
		
		TextView dtStopNG = (TextView) rowView.findViewById(R.id.dtStopNG);
		Rate rate = D.d.rates.rateForListing(p.listing);
		
		double price = 0;
		double oldPrice = 0;
		
		Custom.FlashingButton marketPriceButton = (Custom.FlashingButton) rowView.findViewById(R.id.marketPrice);
		if (rate == null) {
			marketPriceButton.setText("");
		} else {
			// Short positions (units < 0) read the buy side; long and zero-unit positions read the
			// sell side, along with the matching previous price.
			if (item.units < 0) {
				price = rate.buyPrice;
				oldPrice = rate.lastBuyPrice;
			} else {
				price = rate.sellPrice;
				oldPrice = rate.lastSellPrice;
			}
		
			// A zero price counts as no quote, so the button is left blank and nothing flashes.
			if (price == 0) {
				marketPriceButton.setText("");
			} else {
				
				if (item.listing.isMF() == true){ //For MiniFutures positions
					//Find the relevant price for this direction (long/short)
					double mfRelPrice = 0;
					// isMF() rows pick the side from mfIsLong rather than from the sign of units.
					if (p.mfIsLong == true) {
						mfRelPrice = rate.sellPrice;
					} else {
						mfRelPrice = rate.buyPrice;
					}
									
					double financingLevel = p.mfFinancingLevel;		
					// Margin is computed for a quantity of 1 and shown as an absolute value, while
					// the stop-loss slot shows the chosen price.
					double marginPerUnit = D.d.accessTree.marginRequiredForMFPrice (mfRelPrice, financingLevel, 1, p.listing, null, p.mfIsLong);
									
					marketPriceButton.setText(D.d.formatter4.format(Math.abs(marginPerUnit)));
					stopLoss.setText(item.listing.formatter.format(mfRelPrice));
					
				} else { //Otherwise show the market price
					marketPriceButton.setText(item.listing.formatter.format(price));
				}				
			
				// Flash the price when a rate update changed it.
				if (rateUpdate == true && oldPrice != 0) {
		
					if (price > oldPrice) {
						marketPriceButton.FlashToColor(D.d.flashUpColor);
					} else if (price < oldPrice) {
						marketPriceButton.FlashToColor(D.d.flashDownColor);
					}
				}
			}
		}
		
		//Show the guaranteed/non-guaranteed stop indicator.
		if (!p.listing.isMF() && (p.stopLoss > 0) && rate != null){
			
			dtStopNG.setVisibility(View.VISIBLE);
			
			if (p.stopLossG > 0) {
				dtStopNG.setBackgroundResource(R.drawable.stop_g);
				dtStopNG.setText("G");
			} else {
				dtStopNG.setBackgroundResource(R.drawable.stop_n);
				dtStopNG.setText("N");
			}
		} else {
			dtStopNG.setVisibility(View.INVISIBLE);
		}
		
		return rowView;
		
	}
	
}
