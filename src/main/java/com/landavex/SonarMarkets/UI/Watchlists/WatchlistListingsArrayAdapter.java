/*
 * Fills the rows of a watchlist list: each item's listingId is looked up in D.d.listingsById, and
 * the listing picks one of two layouts, listing_row_mf for MF listings and listing_row2 for the
 * rest, which getViewTypeCount and getItemViewType declare so recycled rows keep the right layout.
 * Prices come from D.d.rates.rateForListing. Plain rows show sell and buy prices, the day's low
 * and high and the change since the previous close. MF rows show margin amounts from
 * D.d.accessTree with mid price, leverage, financing and stop levels for a long and a short side.
 * Every bound row and its buttons carry the row position as a tag and share clickListener, and
 * editting decides whether the delete button shows; both fields are read on each bind, so a change
 * shows only on rows bound afterwards.
 */
package com.landavex.SonarMarkets.UI.Watchlists;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.landavex.SonarMarkets.Custom;
import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.Models.Listing;
import com.landavex.SonarMarkets.Models.Rate;
import com.landavex.SonarMarkets.Models.WatchlistItem;
import com.landavex.SonarMarkets.R;
import com.landavex.SonarMarkets.SonarMarketsActivity;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

/**
 * Binds watchlist items to rows, looking each listing up by id in the shared D; MF listings
 * get a two-sided row layout.
 */
public class WatchlistListingsArrayAdapter extends ArrayAdapter<WatchlistItem> {
	
	/**
	 * The list is handed to ArrayAdapter, which serves getItem and the row count from it; getView
	 * below inflates its own two layouts.
	 */
	public WatchlistListingsArrayAdapter(Context context, List<WatchlistItem> values) {
		
		super(context, R.layout.watchlists_row, values);
		Log.i(logTag, "create");
		// Kept for getting the layout inflater when getView builds a new row.
		this.context = context;
	}
	
	
	private String logTag = "WatchlistsListArrayAdapter";
	
	public boolean editting = false; // set to true if we are in edit mode
	public View.OnClickListener clickListener; // handles row, buy, sell and delete clicks
	private final Context context;
		
	@Override
	public int getViewTypeCount() {
		// Must match getItemViewType, which returns only 0 or 1; the list recycles a row only into
		// a slot of the same type.
		return 2;
	}
	
	// 1 for an MF listing (listing_row_mf), 0 for any other (listing_row2)
	@Override
	public int getItemViewType(int position) {
		// A listing missing from the map counts as type 0, the same listing_row2 layout getView
		// inflates for it.
		Listing listing = D.d.listingsById.get(getItem(position).listingId);
		return (listing != null && listing.isMF()) ? 1 : 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		WatchlistItem watchlistItem = getItem(position);
		
		String listingId = watchlistItem.listingId;
		
		Listing listing = D.d.listingsById.get(listingId);
		
		// getItemViewType keeps MF rows and plain rows apart, so a recycled convertView has this
		// item's layout. An unknown listing always gets a fresh row, so no earlier item's texts,
		// tags or listeners stay on it.
		if (convertView == null || listing == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
			if (listing != null && listing.isMF())
				convertView = inflater.inflate(R.layout.listing_row_mf, parent, false);
			else
				convertView = inflater.inflate(R.layout.listing_row2, parent, false);
			// Runs only on a newly inflated row; a recycled row went through it when it was first
			// made.
			D.d.LocView((ViewGroup) convertView);
		}

		// An unknown listing only clears the name of its fresh row.
		if (listing == null) {
			Log.e(logTag, "Listing not found");
			// This row gets no tag or click listener, so clicks on it are not passed to
			// clickListener.
			TextView name = (TextView) convertView.findViewById(R.id.listingName);
			name.setText("");			
		}
		else
		if (!listing.isMF()) {		
			TextView name = (TextView) convertView.findViewById(R.id.listingName);
			name.setText(listing.name);
			
			TextView marketStatus = (TextView) convertView.findViewById(R.id.listingMarketStatus);
			// Refreshes the listing's status before marketStatusStr and marketStatusResId are
			// read, so the text and the circle icon agree.
			listing.UpdateMarketStatus();
			marketStatus.setText(listing.marketStatusStr);
			
			ImageView marketStatusCircle = (ImageView) convertView.findViewById(R.id.listingMarketStatusCircle);
			marketStatusCircle.setImageResource(listing.marketStatusResId);
			
			Custom.FlashingButton sellButton = (Custom.FlashingButton) convertView.findViewById(R.id.listingsSellButton);
			Custom.FlashingButton buyButton = (Custom.FlashingButton) convertView.findViewById(R.id.listingsBuyButton);

			TextView change = (TextView) convertView.findViewById(R.id.listingChange);
			TextView changePercent = (TextView) convertView.findViewById(R.id.listingChangeP);

			TextView low = (TextView) convertView.findViewById(R.id.listingLow);
			
			TextView high = (TextView) convertView.findViewById(R.id.listingHigh);
			
			TextView sellButtonText = (TextView) convertView.findViewById(R.id.listingsSellButtonText);
			TextView buyButtonText = (TextView) convertView.findViewById(R.id.listingsBuyButtonText);
			
			Rate rate = D.d.rates.rateForListing(listing);
			
			// Without a rate or with a zero sell price, both buttons and their captions are hidden
			// rather than showing a zero price, and the figures are cleared.
			if ((rate == null) || (rate.sellPrice == 0)) {
				sellButton.setVisibility(View.INVISIBLE);
				sellButtonText.setVisibility(View.INVISIBLE);							
				buyButton.setVisibility(View.INVISIBLE);	
				buyButtonText.setVisibility(View.INVISIBLE);
				low.setText("");
				high.setText("");
				change.setText("");
				changePercent.setText("");
			}
			else {
				sellButton.setVisibility(View.VISIBLE);
				sellButtonText.setVisibility(View.VISIBLE);				
				// The price is formatted with the listing's own formatter and a trailing space.
				sellButton.setText(listing.formatter.format(rate.sellPrice) + " ");
				
				// A last price of zero or below means there is no earlier price to compare
				// against. Example: last 1.2500, now 1.2510 flashes up; equal prices flash
				// nothing.
				if (rate.lastSellPrice > 0) { // a last sell price was defined
					if (rate.lastSellPrice < rate.sellPrice) {
						sellButton.FlashToColor(D.d.flashUpColor);
					}
					else
					if (rate.lastSellPrice > rate.sellPrice) {
						sellButton.FlashToColor(D.d.flashDownColor);
					}
				}
				
				buyButton.setVisibility(View.VISIBLE);	
				buyButtonText.setVisibility(View.VISIBLE);
				buyButton.setText(listing.formatter.format(rate.buyPrice) + " ");
	
				
				if (rate.lastBuyPrice > 0) { // a last buy price was defined
					if (rate.lastBuyPrice < rate.buyPrice) {
						buyButton.FlashToColor(D.d.flashUpColor);
					}
					else
					if (rate.lastBuyPrice > rate.buyPrice) {
						buyButton.FlashToColor(D.d.flashDownColor);
					}
				}			
	
				// A zero low or high shows blank rather than a zero price.
				if (rate.sellLow != 0)
					 low.setText(listing.fprice(rate.sellLow));
				else
					low.setText("");
				
				if (rate.sellHigh != 0)
				 high.setText(listing.fprice(rate.sellHigh));
				else
					high.setText("");			
			
				// Both figures are measured against sellPreviousClose. Example: sellPrice 1.2510
				// and previous close 1.2500 give diff 0.0010 and p 0.08.
				double diff = rate.sellPrice - rate.sellPreviousClose;
				double p = 100 * diff / rate.sellPreviousClose;			
				
				// With precision 4, noise is 0.00001, so a diff within plus or minus 0.00001 is
				// drawn black instead of up or down colour; the same threshold is applied to the
				// percent below.
				double noise = Math.pow(10,-(listing.precision+1));
				
				// sellPrice is non-zero here, so this only blanks the change for a negative sell
				// price.
				if (rate.sellPrice > 0) {
					change.setText(listing.formatter.format(diff));

					if (diff > noise)
						change.setTextColor(D.d.flashUpColor);
					else
					if (diff < -noise)
						change.setTextColor(D.d.flashDownColor);
					else
						change.setTextColor(Color.BLACK);	
				}
				else
					change.setText("");
				
				if (rate.sellPrice > 0) { 
					changePercent.setVisibility(View.VISIBLE); 
					// Built on every bind from the activity's current locale with exactly two
					// decimals, so p 0.08 reads "0.08%", or "0,08%" in a locale with a decimal
					// comma.
					DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(SonarMarketsActivity.instance.getResources().getConfiguration().locale);
					formatter.setMaximumFractionDigits(2);
					formatter.setMinimumFractionDigits(2);
					changePercent.setText(formatter.format(p) + "%");

					if (p > noise)
						changePercent.setTextColor(D.d.flashUpColor);
					else
					if (p < -noise)
						changePercent.setTextColor(D.d.flashDownColor);
					else
						changePercent.setTextColor(Color.BLACK);	
				}
				else { 
					changePercent.setText("");				
				}
			}
			
			// Re-tagged on every bind, so a recycled row reports its current position to
			// clickListener, not the one it was built for.
			convertView.setTag(Integer.valueOf(position));
			convertView.setOnClickListener(clickListener);
			
			sellButton.setTag(Integer.valueOf(position));
			sellButton.setOnClickListener(clickListener);
	
			buyButton.setTag(Integer.valueOf(position));
			buyButton.setOnClickListener(clickListener);
	
			Button deleteButton = (Button) convertView.findViewById(R.id.listingDeleteButton);
			
			// The delete button gets its tag and listener only in edit mode; otherwise it is
			// hidden but keeps whatever it was given before.
			if (editting) {
				deleteButton.setTag(Integer.valueOf(position));
				deleteButton.setVisibility(View.VISIBLE);
				deleteButton.setOnClickListener(clickListener);
			}
			else
				deleteButton.setVisibility(View.INVISIBLE);			
		}
		else { // it is a MF
			
			TextView name = (TextView) convertView.findViewById(R.id.listingName);
			// The MF row shows one listing as two sides, naming them by replacing "Future" in the
			// listing name with "Long" here and "Short" below.
			name.setText(listing.name.replace("Future", "Long"));
			
			TextView name2 = (TextView) convertView.findViewById(R.id.listingName2);
			name2.setText(listing.name.replace("Future", "Short"));
			
			TextView marketStatus = (TextView) convertView.findViewById(R.id.listingMarketStatus);
			listing.UpdateMarketStatus();
			marketStatus.setText(listing.marketStatusStr);
			
			ImageView marketStatusCircle = (ImageView) convertView.findViewById(R.id.listingMarketStatusCircle);
			marketStatusCircle.setImageResource(listing.marketStatusResId);

			Custom.FlashingButton sellButton = (Custom.FlashingButton) convertView.findViewById(R.id.listingsSellButton);
			Custom.FlashingButton buyButton = (Custom.FlashingButton) convertView.findViewById(R.id.listingsBuyButton);

			TextView leverage = (TextView) convertView.findViewById(R.id.mfLeverage);
			TextView leverage2 = (TextView) convertView.findViewById(R.id.mfLeverage2);

			TextView underlying = (TextView) convertView.findViewById(R.id.mfUnderlying);
			TextView underlying2 = (TextView) convertView.findViewById(R.id.mfUnderlying2);

			TextView fLev = (TextView) convertView.findViewById(R.id.mfFLev);
			TextView fLev2 = (TextView) convertView.findViewById(R.id.mfFLev2);
			
			TextView sLev = (TextView) convertView.findViewById(R.id.mfSLev);
			TextView sLev2 = (TextView) convertView.findViewById(R.id.mfSLev2);
						
			TextView sellButtonText = (TextView) convertView.findViewById(R.id.listingsSellButtonText);
			TextView buyButtonText = (TextView) convertView.findViewById(R.id.listingsBuyButtonText);

			// Both captions read "BUY", one for each side.
			sellButtonText.setText("BUY");
			buyButtonText.setText("BUY");
			
			Rate rate = D.d.rates.rateForListing(listing);
			
			// As for plain rows, a missing rate or zero sell price hides both buttons and blanks
			// every MF figure.
			if ((rate == null) || (rate.sellPrice == 0)) {
				sellButton.setVisibility(View.INVISIBLE);
				sellButtonText.setVisibility(View.INVISIBLE);							
				buyButton.setVisibility(View.INVISIBLE);	
				buyButtonText.setVisibility(View.INVISIBLE);
				underlying.setText("");
				underlying2.setText("");
				leverage.setText("");
				leverage2.setText("");
				sLev2.setText("");
				sLev.setText("");
				fLev2.setText("");
				fLev.setText("");
			}
			else {
				sellButton.setVisibility(View.VISIBLE);
				sellButtonText.setVisibility(View.VISIBLE);				

				// The mid price is the average of buy and sell, so buy 101 and sell 99 give 100.
				double mid = (rate.buyPrice + rate.sellPrice) / 2;
				// Leverage is taken with a null argument, and the financing level is worked out at
				// the mid price for direction 1.0 (long) and -1.0 (short).
				double lev = listing.getMaxLeverage(null);
				double fLevel = listing.financingLevel(1.0, mid, lev);
				double fLevel2 = listing.financingLevel(-1.0, mid, lev);
				
				// Each stop level is derived from its own side's financing level, true selecting
				// the long side.
				double stopLevel = listing.stopLevelMF(true, fLevel);
				double stopLevel2 = listing.stopLevelMF(false, fLevel2);
				
				// Margin for one unit: the buy side uses buyPrice with fLevel, and the sell side
				// is called with fLevel2, sellPrice and false.
				double buyMargin = D.d.accessTree.marginRequiredForMFPrice(rate.buyPrice, fLevel, 1.0, listing, null, true);
				double sellMargin = D.d.accessTree.marginRequiredForMFPrice(fLevel2, rate.sellPrice, 1.0, listing, null, false);
				

				// Unlike plain rows, the buttons show margin amounts formatted by D.d.formatter4,
				// not prices.
				sellButton.setText(D.d.formatter4.format(sellMargin) + " ");

				// The flash still follows moves in the sell and buy prices, not in the margin
				// shown.
				if (rate.lastSellPrice > 0) { // a last sell price was defined
					if (rate.lastSellPrice < rate.sellPrice) {
						sellButton.FlashToColor(D.d.flashUpColor);
					}
					else
					if (rate.lastSellPrice > rate.sellPrice) {
						sellButton.FlashToColor(D.d.flashDownColor);
					}
				}
				
				buyButton.setVisibility(View.VISIBLE);	
				buyButtonText.setVisibility(View.VISIBLE);
				buyButton.setText(D.d.formatter4.format(buyMargin) + " ");

				if (rate.lastBuyPrice > 0) { // a last buy price was defined
					if (rate.lastBuyPrice < rate.buyPrice) {
						buyButton.FlashToColor(D.d.flashUpColor);
					}
					else
					if (rate.lastBuyPrice > rate.buyPrice) {
						buyButton.FlashToColor(D.d.flashDownColor);
					}
				}			
	
				// Whether the detail figures appear is keyed on sellLow only; a zero sellLow
				// blanks them all.
				if (rate.sellLow != 0) {
					underlying.setText(listing.fprice(mid));
					underlying2.setText(listing.fprice(mid));

					// The leverage is printed with no decimals, so 20 shows as "20:1";
					// String.format uses the default locale.
					leverage.setText(String.format("%.0f:1", lev));
					leverage2.setText(String.format("%.0f:1", lev));

					sLev2.setText(listing.formatter.format(stopLevel2));
					sLev.setText(listing.formatter.format(stopLevel));

					fLev2.setText(listing.formatter.format(fLevel2));
					fLev.setText(listing.formatter.format(fLevel));
				}
				else {
					underlying.setText("");
					underlying2.setText("");

					leverage.setText("");
					leverage2.setText("");

					sLev2.setText("");
					sLev.setText("");
					
					fLev2.setText("");
					fLev.setText("");
				}
			}
			
			// Same tagging as for plain rows, so clickListener handles both row kinds by position
			// alone.
			convertView.setTag(Integer.valueOf(position));
			convertView.setOnClickListener(clickListener);
			
			sellButton.setTag(Integer.valueOf(position));
			sellButton.setOnClickListener(clickListener);
	
			buyButton.setTag(Integer.valueOf(position));
			buyButton.setOnClickListener(clickListener);
	
			Button deleteButton = (Button) convertView.findViewById(R.id.listingDeleteButton);
			
			// Same edit-mode handling as for plain rows.
			if (editting) {
				deleteButton.setTag(Integer.valueOf(position));
				deleteButton.setVisibility(View.VISIBLE);
				deleteButton.setOnClickListener(clickListener);
			}
			else
				deleteButton.setVisibility(View.INVISIBLE);			
		}
		// Each branch returns the row it filled; an unknown listing's row carries only an empty
		// name.
		return convertView;
	}


}
