/*
 * Draws each row of a search-results list from a Listing and its current Rate, and turns an item
 * with an empty idStr into a footer that reports how many results are shown and, while pages
 * remain, offers a button for the next page. The owner sets clickListener, listings and mfsOnly
 * before rows are drawn. getView reads listings only for the footer counts, and wires
 * clickListener to the footer button, each row and both price buttons, tagging them with the item
 * position. Regular listings show prices, day range and change, while listings whose isMF() is
 * true show margins, stop levels and leverage in the same controls.
 */
package com.landavex.SonarMarkets.UI.Listings;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landavex.SonarMarkets.Custom;
import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.Models.Listing;
import com.landavex.SonarMarkets.Models.Listings;
import com.landavex.SonarMarkets.Models.Rate;
import com.landavex.SonarMarkets.R;
import com.landavex.SonarMarkets.SonarMarketsActivity;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

public class SearchedListingsArrayAdapter extends ArrayAdapter<Listing> {
    private String logTag = "SearchedListAA";
	private final Context context;
    /**
     * Set by the owner after construction and attached on every draw to the footer's next button,
     * each row and both price buttons, so it must be set before the first getView.
     */
    View.OnClickListener clickListener;
    /**
     * Paging state read only when drawing the footer: pageAt, numPages, numPerPage and the size of
     * the loaded listings list.
     */
    public Listings listings;
    /**
     * When true, MF rows get the same white background as other rows instead of the MF variant.
     */
    public boolean mfsOnly = false;

    public SearchedListingsArrayAdapter(Context ctx, List<Listing> values)
	{
		// listing_row2 is passed as the default resource, but getView inflates every view itself.
		super(ctx, R.layout.listing_row2, values);
		Log.i(logTag, "create");
		context = ctx;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View rowView = convertView;

		Listing listing = getItem(position);
		// The footer is built fresh on every call and ignores convertView, because it may need
		// either of two layouts depending on whether more pages remain.
		if (listing.idStr.length() == 0) // footer row
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            String showingNumStr;
            // More pages remain while pageAt is below numPages; for example pageAt 1, numPages 3
            // and numPerPage 20 give a "Get next 20" button.
            if (listings.pageAt < listings.numPages) // get next
            {
                rowView = inflater.inflate(R.layout.listings_search_footer_next, parent, false);

                Button b = (Button)rowView.findViewById(R.id.getNext);
                b.setOnClickListener(clickListener);
                b.setText(String.format(D.d.LocStr("Get next %d"), listings.numPerPage));
                // The total is numPages times numPerPage, so with 20 loaded out of 3 pages of 20
                // the text is "Showing 20 of about 60"; the last page may be shorter, hence
                // "about".
                showingNumStr = String.format(String.format(D.d.LocStr("Showing %d of about %d"), listings.listings.size(), listings.numPages*listings.numPerPage));
           }
            else
            {
                rowView = inflater.inflate(R.layout.listings_search_footer, parent, false);
                // With every page loaded the count and total are both the loaded size, for example
                // "Showing 45 of 45".
                showingNumStr = String.format(String.format(D.d.LocStr("Showing %d of %d"), listings.listings.size(), listings.listings.size()));

            }

            TextView t = (TextView)rowView.findViewById(R.id.showingNum);
            t.setText(showingNumStr);

            // The footer is marked not clickable and gets no tag or row listener, unlike regular
            // rows; only its next button, when present, is wired.
            rowView.setClickable(false);

            return rowView;

        }

		// A recycled view is reused only when it is a RelativeLayout; any other recycled view is
		// discarded and a fresh row inflated.
		if (rowView == null || !(rowView instanceof RelativeLayout))
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.listing_row2, parent, false);
            // Runs only on freshly inflated rows, so recycled rows are not passed through it
            // again.
            D.d.LocView((ViewGroup)rowView);
        }

		TextView name = (TextView) rowView.findViewById(R.id.listingName);
		name.setText(listing.name);

        TextView marketStatus = (TextView) rowView.findViewById(R.id.listingMarketStatus);
        // Called before marketStatusStr and marketStatusResId are read, and both are set on every
        // draw, so a recycled row never keeps the previous listing's status.
        listing.UpdateMarketStatus();
        marketStatus.setText(listing.marketStatusStr);

        ImageView marketStatusImage = (ImageView) rowView.findViewById(R.id.listingMarketStatusCircle);
        marketStatusImage.setImageResource(listing.marketStatusResId);

		Custom.FlashingButton sellButton = (Custom.FlashingButton) rowView.findViewById(R.id.listingsSellButton);
		Custom.FlashingButton buyButton = (Custom.FlashingButton) rowView.findViewById(R.id.listingsBuyButton);
		TextView sellButtonT = (TextView) rowView.findViewById(R.id.listingsSellButtonText);
		TextView buyButtonT = (TextView) rowView.findViewById(R.id.listingsBuyButtonText);

        TextView changeT = (TextView) rowView.findViewById(R.id.listingChange);
		TextView changePT = (TextView) rowView.findViewById(R.id.listingChangeP);
		TextView lowT = (TextView) rowView.findViewById(R.id.listingLow);
		TextView highT = (TextView) rowView.findViewById(R.id.listingHigh);

        // Labels and background are set on every call because a recycled row may last have shown
        // the other kind of listing.
        if (listing.isMF())
        {
            sellButtonT.setText(D.d.LocStr("Short"));
            buyButtonT.setText(D.d.LocStr("Long"));
            if (mfsOnly)
                rowView.setBackgroundResource(R.drawable.cell_white_background);
            else
                rowView.setBackgroundResource(R.drawable.cell_white_background_mf);
        }
        else
        {
            sellButtonT.setText(D.d.LocStr("SELL"));
            buyButtonT.setText(D.d.LocStr("BUY"));
            rowView.setBackgroundResource(R.drawable.cell_white_background);
        }

        // The rate is looked up on every draw, so a notifyDataSetChanged after new rates redraws
        // each row with the latest prices.
        Rate rate = D.d.rates.rateForListing(listing);
        // With no rate, or a sell price of zero, both price buttons and their labels are hidden and
        // the four columns cleared.
        if (rate != null && rate.sellPrice != 0.0)
        {
            if (listing.isMF())
            {
                sellButton.setVisibility(View.VISIBLE);
                sellButtonT.setVisibility(View.VISIBLE);
                // The mid price is the reference, for example buy 101 and sell 99 give 100;
                // financingLevel is called with direction 1 for the short side and -1 for the long
                // side, with the same fixed 50 shown as the ratio below.
                double refPrice = (rate.buyPrice + rate.sellPrice) / 2;
                double shortOpenLevel = listing.financingLevel(1, refPrice, 50);
                double longOpenLevel = listing.financingLevel(-1, refPrice, 50);
                double shortStopLoss = listing.stopLevelMF(true, shortOpenLevel);
                double longStopLoss = listing.stopLevelMF(false, longOpenLevel);

                // Margins are for one unit: the short side pairs the buy price with the short open
                // level, the long side pairs the long open level with the sell price.
                double shortMargin = D.d.accessTree.marginRequiredForMFPrice(rate.buyPrice, shortOpenLevel, 1, listing, null, true);
                double longMargin = D.d.accessTree.marginRequiredForMFPrice(longOpenLevel, rate.sellPrice, 1, listing, null, false);

                // The sell button shows longMargin and the buy button shortMargin, each formatted
                // with formatter4 and followed by a space.
                sellButton.setText(D.d.formatter4.format(longMargin) + " ");
                // A flash happens only when a previous price exists (above zero) and differs from
                // the current one; an unchanged price leaves the button as it is.
                if (rate.lastSellPrice > 0) {
                    if (rate.lastSellPrice < rate.sellPrice)
                        sellButton.FlashToColor(D.d.flashUpColor);
                    else if (rate.lastSellPrice > rate.sellPrice)
                        sellButton.FlashToColor(D.d.flashDownColor);
                }

                buyButton.setVisibility(View.VISIBLE);
                buyButtonT.setVisibility(View.VISIBLE);

                buyButton.setText(D.d.formatter4.format(shortMargin) + " ");

                if (rate.lastBuyPrice > 0)
                {
                    if (rate.lastBuyPrice < rate.buyPrice)
                        buyButton.FlashToColor(D.d.flashUpColor);
                    else if (rate.lastBuyPrice > rate.buyPrice)
                        buyButton.FlashToColor(D.d.flashDownColor);
                }

                // In MF rows the low and high columns are reused: low shows the mid price and high
                // the fixed ratio "50:1", each only when the matching day value is non-zero.
                if (rate.sellLow != 0) {
                    lowT.setText(listing.fprice(refPrice));
                } else lowT.setText("");

                if (rate.sellHigh != 0) {
                    highT.setText(String.format("%.0f:1", 50.0));
                } else highT.setText("");

                // The two change columns are reused for stop levels: changeT gets the long stop
                // and changePT the short stop.
                if (rate.sellPrice > 0) {
                    changeT.setText(listing.formatter.format(longStopLoss));
                } else changeT.setText("");

                if (rate.sellPrice > 0) {
                    changePT.setText(listing.formatter.format(shortStopLoss));
                } else changePT.setText("");
            }
            else
            {

                sellButton.setVisibility(View.VISIBLE);
                sellButtonT.setVisibility(View.VISIBLE);

                // Non-MF buttons show the raw sell and buy prices in the listing's own formatter,
                // followed by a space.
                sellButton.setText(listing.formatter.format(rate.sellPrice) + " ");
                if (rate.lastSellPrice > 0) {
                    if (rate.lastSellPrice < rate.sellPrice)
                        sellButton.FlashToColor(D.d.flashUpColor);
                    else if (rate.lastSellPrice > rate.sellPrice)
                        sellButton.FlashToColor(D.d.flashDownColor);
                }

                buyButton.setVisibility(View.VISIBLE);
                buyButtonT.setVisibility(View.VISIBLE);

                buyButton.setText(listing.formatter.format(rate.buyPrice) + " ");

                if (rate.lastBuyPrice > 0)
                {
                    if (rate.lastBuyPrice < rate.buyPrice)
                        buyButton.FlashToColor(D.d.flashUpColor);
                    else if (rate.lastBuyPrice > rate.buyPrice)
                        buyButton.FlashToColor(D.d.flashDownColor);
                }

                if (rate.sellLow != 0) {
                    lowT.setText(listing.fprice(rate.sellLow));
                } else lowT.setText("");

                if (rate.sellHigh != 0) {
                    highT.setText(listing.fprice(rate.sellHigh));
                } else highT.setText("");

                // Change is measured from the previous sell close; for example sell 105 against a
                // close of 100 gives 5 and 5 percent.
                double changeToDisplay = rate.sellPrice - rate.sellPreviousClose;
                double changeToDisplayPercent = changeToDisplay * 100.0 / rate.sellPreviousClose;

                // Changes within one digit past the listing's precision count as flat: precision 2
                // gives 10^-3 = 0.001, so a change of 0.0005 is drawn black.
                double diffMargin = Math.pow(10.0, -(listing.precision + 1));

                if (rate.sellPrice > 0) {
                    changeT.setText(listing.formatter.format(changeToDisplay));
                    if (changeToDisplay > diffMargin)
                        changeT.setTextColor(D.d.flashUpColor);
                    else if (changeToDisplay < -diffMargin)
                        changeT.setTextColor(D.d.flashDownColor);
                    else
                        changeT.setTextColor(Color.BLACK);
                } else changeT.setText("");

                if (rate.sellPrice > 0) {
                    // Uses the activity's locale with exactly two decimals, so 5 percent shows as
                    // "5.00%" in an English locale.
                    DecimalFormat nf = (DecimalFormat) NumberFormat.getInstance(SonarMarketsActivity.instance.getResources().getConfiguration().locale);
                    nf.setMaximumFractionDigits(2);
                    nf.setMinimumFractionDigits(2);
                    changePT.setText(nf.format(changeToDisplayPercent) + "%");
                    // The percentage is colour-tested against the same diffMargin as the absolute
                    // change.
                    if (changeToDisplayPercent > diffMargin)
                        changePT.setTextColor(D.d.flashUpColor);
                    else if (changeToDisplayPercent < -diffMargin)
                        changePT.setTextColor(D.d.flashDownColor);
                    else
                        changePT.setTextColor(Color.BLACK);
                } else changePT.setText("");
            }
        }
        else
        {
            sellButton.setVisibility(View.INVISIBLE);
            sellButtonT.setVisibility(View.INVISIBLE);
            buyButton.setVisibility(View.INVISIBLE);
            buyButtonT.setVisibility(View.INVISIBLE);
            lowT.setText("");
            highT.setText("");
            changeT.setText("");
            changePT.setText("");
        }

        // Position tags let the shared listener find the listing; they match indexes into the
        // owner's listings because the adapter holds those listings in the same order with the
        // footer last. Listeners and tags are set on every call because views are recycled.
        rowView.setTag(position);
        rowView.setOnClickListener(clickListener);

        sellButton.setTag(position);
        sellButton.setOnClickListener(clickListener);

        buyButton.setTag(position);
        buyButton.setOnClickListener(this.clickListener);

		return rowView;
	}
}
