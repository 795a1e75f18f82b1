/*
 * Renders each row of the positions list, where a row is either one Position or an aggregated
 * Positions group for a listing. getView reuses or inflates the row, tags every view in it with
 * the row index and attaches the owner's shared click listener, then fills in the name, market
 * status, direction label and colored left bar, entry and stop/limit fields, open P/L and the live
 * market price from the rate found in D.d.rates. Mini-future listings (isMF) reuse the same slots
 * differently: take profit shows leverage, stop loss shows the underlying price and market price
 * shows the margin required. The owner sets rateUpdate before notifying, which decides whether
 * prices flash against their previous value.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.landavex.SonarMarkets.Custom;
import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.Models.Position;
import com.landavex.SonarMarkets.Models.PositionListItem;
import com.landavex.SonarMarkets.Models.Positions;
import com.landavex.SonarMarkets.Models.Rate;
import com.landavex.SonarMarkets.R;
import com.landavex.SonarMarkets.SonarMarketsActivity;
import com.landavex.SonarMarkets.Util.ViewController;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

/**
 * Items must be Position or Positions instances, because getView casts every non-Position item to
 * Positions.
 */
public class AllPositionsArrayAdapter extends ArrayAdapter<PositionListItem> {
    private final Context context;
    private String logTag = "PositionsArrayAdapter";

    /**
     * True only while the owner redraws after a rate tick, so a plain list rebuild never triggers
     * the up/down price flash.
     */
    public boolean rateUpdate = false;
    ViewController parentVC;
    /**
     * Shared by every view of every row and assigned by the owner after construction; until then
     * views get a null listener.
     */
    View.OnClickListener onClickListener = null;

    public AllPositionsArrayAdapter(Context context, List<PositionListItem> values) {
        // the android r.java integer id for the layout of a single row/element
        super(context, R.layout.position_row, values);
        Log.i(logTag, "create");
        this.context = context;
    }

    /**
     * Recursively walks the row's view tree and gives every view the row index as its tag plus the
     * shared listener, so a tap on any child can be traced back to its row through getTag. It runs
     * on every bind because a recycled row may now show a different index.
     */
    void setCViewsListeners(View v, int i) {
        v.setTag(Integer.valueOf(i));
        v.setOnClickListener(onClickListener);

        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int j = 0; j < g.getChildCount(); j++) {
                setCViewsListeners(g.getChildAt(j), i);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PositionListItem pos = getItem(position);

        // reuse the row if possible, otherwise inflate a new one
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.position_row, parent, false);
            // Localizes the row only when it is first inflated; a recycled row was already
            // localized.
            D.d.LocView((ViewGroup) rowView);
        }

        // set up the onclick listener here
        setCViewsListeners(rowView, position);

        TextView cTv = (TextView) rowView.findViewById(R.id.listingName);
        String str = pos.listing.name;
        // For mini futures the word "Future" in the name becomes "Long" or "Short". The cast
        // requires an MF item to be a single Position, which the owner's update ensures by adding
        // MF groups child by child.
        if (pos.listing.isMF()) {
            boolean isLong = ((Position) pos).mfIsLong;
            str = str.replace("Future", isLong ? "Long" : "Short");
        }
        cTv.setText(str);

        // listing market status and image
        cTv = (TextView) rowView.findViewById(R.id.listingMarketStatus);
        // Refreshes the status first so that marketStatusStr and marketStatusResId are current
        // when they are read.
        pos.listing.UpdateMarketStatus();
        cTv.setText(pos.listing.marketStatusStr);
        ImageView iv = ((ImageView) rowView.findViewById(R.id.listingMarketStatusCircle));
        iv.setImageResource(pos.listing.marketStatusResId);

        String cs = pos.listing.currencySymbol();

        TextView buyLabelTxt = (TextView) rowView.findViewById(R.id.buySelllabel);
        String bsStr;
        View leftBar = rowView.findViewById(R.id.leftBar);
        // The sign of units picks the direction: positive gives a buy label with a blue gradient,
        // negative a sell label with red, and zero a combined label with grey. For example, units
        // of -5 on a normal listing show "Sell" plus the formatted units in red.
        if (pos.units > 0) {
            if (pos.listing.isMF()) {
                bsStr = "Mini Long " + pos.FormattedUnits();
            } else {
                bsStr = D.d.LocStr("Buy") + " " + pos.FormattedUnits(true);
            }
            buyLabelTxt.setTextColor(0xFF1278CC);

            GradientDrawable.Orientation go = GradientDrawable.Orientation.TOP_BOTTOM;
            int[] colors = {0xFF37A2FE, 0xFF1D5381};
            GradientDrawable gd;
            gd = new GradientDrawable(go, colors);
            // A new gradient is set on every bind, so a recycled row never keeps the color of its
            // previous item.
            leftBar.setBackgroundDrawable(gd);
        } else if (pos.units < 0) {
            if (pos.listing.isMF()) {
                bsStr = "Mini Short " + pos.FormattedUnits();
            } else {
                bsStr = D.d.LocStr("Sell") + " " +
                        pos.FormattedUnits(true);
            }
            buyLabelTxt.setTextColor(0xFFCC0000);

            GradientDrawable.Orientation go = GradientDrawable.Orientation.TOP_BOTTOM;
            int[] colors = {0xFFE2290D, 0xFF721406};
            GradientDrawable gd;
            gd = new GradientDrawable(go, colors);
            leftBar.setBackgroundDrawable(gd);
        } else {
            if (pos.listing.isMF()) {
                bsStr = "Mini Long/Short " + pos.FormattedUnits();
            } else
                bsStr = D.d.LocStr("Buy") + "/" +
                        D.d.LocStr("Sell") + " " +
                        pos.FormattedUnits(true);
            buyLabelTxt.setTextColor(0xff555555);

            GradientDrawable.Orientation go = GradientDrawable.Orientation.TOP_BOTTOM;
            int[] colors = {0xFF989898, 0xFF4D4D4D};
            GradientDrawable gd;
            gd = new GradientDrawable(go, colors);
            leftBar.setBackgroundDrawable(gd);
        }
        buyLabelTxt.setText(bsStr);

        TextView oplTv = (TextView) rowView.findViewById(R.id.openPL);
        TextView dtNGTv = (TextView) rowView.findViewById(R.id.dtStopNG);
        TextView entPTv = (TextView) rowView.findViewById(R.id.entryPriceLabel);
        TextView epTv = (TextView) rowView.findViewById(R.id.entryPrice);
        TextView tpTv = (TextView) rowView.findViewById(R.id.takeProfit);
        TextView slTv = (TextView) rowView.findViewById(R.id.stopLoss);
        TextView auTv = (TextView) rowView.findViewById(R.id.aggUnits);
        TextView tplTv = (TextView) rowView.findViewById(R.id.takeProfitLabel);
        TextView slLTv = (TextView) rowView.findViewById(R.id.stopLossLabel);
        Custom.FlashingButton mpTv = (Custom.FlashingButton) rowView.findViewById(R.id.marketPrice);

        // adjust the labels
        if (pos.listing.isMF()) {
            tplTv.setText("Leverage:");
            slLTv.setText("Underlying:");
        } else {
            // The stop-loss label gets an asterisk only for a single position with a nonzero stop
            // loss on the account type this check matches.
            if ((pos instanceof Position) &&
                    ((Position) pos).stopLoss != 0 && D.d.CurrentAccountIsAyondo()) {
                slLTv.setText(D.d.LocStr("Stop Loss") + "*:");
            } else {
                slLTv.setText(D.d.LocStr("Stop Loss:"));
            }
            tplTv.setText(D.d.LocStr("Take Profit:"));
        }
        // Spanish and Portuguese get smaller text sizes for the take-profit and market-price
        // labels.
        if ((D.Lang().equals("es")) || (D.Lang().equals("pt"))) {
            tplTv.setTextSize(10);
            TextView mplTv = (TextView) rowView.findViewById(R.id.marketPriceLabel);
            mplTv.setTextSize(11);
        }
        boolean isPos = (pos instanceof Position);
        if (isPos) {
            Position p = (Position) pos;
            entPTv.setVisibility(View.VISIBLE);
            epTv.setText(p.formattedAtPrice);
            epTv.setVisibility(View.VISIBLE);
            if (pos.listing.isMF()) {
                // Leverage is shown as a ratio with no decimals, so a leverage of 10.0 gives
                // "10:1".
                tpTv.setText(String.format("%.0f:1", p.leverage));
                // the underlying, set below once a price exists
                slTv.setText("");
            } else {
                tpTv.setText(p.formattedTakeProfit);
                slTv.setText(p.formattedStopLoss);
            }
            // hide agg units
            auTv.setText("");
            auTv.setVisibility(View.GONE);
            if (oplTv != null) {
                if (p.openPLIsValid) {
                    String value = D.d.account.fpl(p.openPL, pos.listing);
                    oplTv.setText(value);
                    // Only values at or below -0.001 turn the flash-down color, so a rounding
                    // residue such as -0.0005 stays black. The aggregated branch uses -0.01
                    // instead.
                    if (p.openPL <= -0.001) {
                        oplTv.setTextColor(D.d.flashDownColor);
                    } else
                        oplTv.setTextColor(Color.BLACK);
                } else {
                    oplTv.setText("");
                }
            }
        } else

        {
            entPTv.setVisibility(View.GONE);
            epTv.setVisibility(View.GONE);
            slTv.setText("n/a");

            tpTv.setText("n/a");

            // The count text puts sells first whenever there are any, e.g. numSell 2 and numBuy 3
            // give "(2 Sell / 3 Buy)", while numSell 0 and numBuy 4 give "(4 Buy / 0 Sell)".
            Positions p = (Positions) pos;
            if (pos.listing.isMF()) {
                if (p.numSell > 0)
                    auTv.setText("(" + Integer.toString(p.numSell) + " Short / " +
                            Integer.toString(p.numBuy) + " Long)");
                else
                    auTv.setText("(" + Integer.toString(p.numBuy) + " Long / " +
                            Integer.toString(p.numSell) + " Short)");
                tplTv.setText("Leverage:");

                mpTv.setText("n/a");
            } else {
                if (p.numSell > 0)
                    auTv.setText("(" +
                            Integer.toString(p.numSell) + " " +
                            D.d.LocStr("Sell") + " / " +
                            Integer.toString(p.numBuy) + " " +
                            D.d.LocStr("Buy") + ")");
                else
                    auTv.setText("(" +
                            Integer.toString(p.numBuy) + " " +
                            D.d.LocStr("Buy") + " / " +
                            Integer.toString(p.numSell) + " " +
                            D.d.LocStr("Sell") + ")");
            }
            auTv.setVisibility(View.VISIBLE);
            dtNGTv.setVisibility(View.INVISIBLE);

            if (oplTv != null) {
                if (p.totOpenPLIsValid) {
                    // Formats the total in the activity's locale with exactly two decimals and the
                    // listing's currency symbol as a prefix, so -12.5 with "$" becomes "-$12.50",
                    // with the decimal separator taken from the locale.
                    DecimalFormat dfmt = (DecimalFormat)
                            NumberFormat.getInstance(SonarMarketsActivity.instance.getResources().getConfiguration().locale);
                    dfmt.setMaximumFractionDigits(2);
                    dfmt.setMinimumFractionDigits(2);
                    dfmt.setPositivePrefix(cs);
                    dfmt.setNegativePrefix("-" + cs);
                    oplTv.setText(dfmt.format(p.totOpenPL));

                    if (p.totOpenPL <= -0.01) {
                        oplTv.setTextColor(D.d.flashDownColor);
                    } else
                        oplTv.setTextColor(Color.BLACK);
                } else {
                    oplTv.setText("");
                }
            }
        }

        // A missing rate leaves the market price blank and skips every price-based field.
        Rate rate = D.d.rates.rateForListing(pos.listing);
        if (rate == null) {
            mpTv.setText("");
        } else {
            double price;
            double lastPrice;

            // The price side follows the direction: negative units read buyPrice and lastBuyPrice,
            // while zero or positive units read sellPrice and lastSellPrice.
            if (pos.units < 0) {
                price = rate.buyPrice;
                lastPrice = rate.lastBuyPrice;
            } else {
                price = rate.sellPrice;
                lastPrice = rate.lastSellPrice;
            }
            // A zero price is treated as "no quote", which blanks the market price and, for MF
            // listings, the underlying.
            if (price == 0) {
                mpTv.setText("");
                if (pos.listing.isMF()) {
                    slTv.setText("");
                }
            } else {
                if (pos.listing.isMF()) {
                    if (isPos) {
                        Position p = (Position) pos;
                        // reverse for long/short
                        double mfPrice = p.mfIsLong ? rate.sellPrice : rate.buyPrice;
                        // The margin required for one unit at that price is shown in the
                        // market-price slot as an absolute value.
                        double mr = D.d.accessTree.marginRequiredForMFPrice(mfPrice, p.mfFinancingLevel, 1, p.listing, null, p.mfIsLong);
                        mpTv.setText(D.d.formatter4.format(Math.abs(mr)));
                        slTv.setText(pos.listing.formatter.format(mfPrice));
                    } else {
                        // Mini futures show the underlying as market price, taken as
                        // the average of the buy/sell
                        double v = (rate.sellPrice + rate.buyPrice) / 2;
                        slTv.setText(pos.listing.formatter.format(v));
                    }
                } else {
                    mpTv.setText(pos.listing.formatter.format(price));
                    // Flashing needs a rate-driven redraw and a known last price; an unchanged
                    // price does not flash.
                    if (rateUpdate && lastPrice != 0) {
                        if (price > lastPrice) {
                            mpTv.FlashToColor(D.d.flashUpColor);
                        } else if (price < lastPrice) {
                            mpTv.FlashToColor(D.d.flashDownColor);
                        }
                    }
                }
            }
        }

        // dt and ng
        if (isPos == false || pos.listing.isMF()) {
            dtNGTv.setVisibility(View.INVISIBLE);
        } else {
            Position p = (Position) pos;
            if ((p.stopLoss > 0) && (rate != null)) {
                double mktp = 0;
                mktp = p.isBuy ? rate.buyPrice : rate.sellPrice;
                dtNGTv.setVisibility(View.VISIBLE);
                if (p.stopLossG > 0) {
                    dtNGTv.setBackgroundResource(R.drawable.stop_g);
                    dtNGTv.setText("G");
                } else {
                    dtNGTv.setBackgroundResource(R.drawable.stop_n);
                    dtNGTv.setText("N");
                }
            } else {
                dtNGTv.setVisibility(View.INVISIBLE);
            }
        }

        return rowView;
    }

}
