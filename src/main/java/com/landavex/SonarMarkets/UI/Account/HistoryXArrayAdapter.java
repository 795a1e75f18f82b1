/*
 * Builds the list rows for account history records, one HistoryObj per row of the
 * account_history_row layout. getView reuses a recycled row or inflates and localizes a new one,
 * then writes the effective date and product name. It then fills the type label, id, left bar
 * colour and third line according to item.type. The cases are market orders, pending orders
 * (entry, stop loss, take profit), positions (split by listing.isMF), and everything else as a
 * transfer. Every branch writes the bar colour, type label, id and all three third-line views, so
 * no text or colour from a recycled row's previous item survives.
 */
package com.landavex.SonarMarkets.UI.Account;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.Models.History.HistoryObj;
import com.landavex.SonarMarkets.R;
import com.landavex.SonarMarkets.SonarMarketsActivity;

import java.text.DateFormat;
import java.util.List;

public class HistoryXArrayAdapter extends ArrayAdapter<HistoryObj> {
    public String TAG = "HistoryXArrayAdapter";

    public View.OnClickListener onClickListener = null;

    public HistoryXArrayAdapter(Context context, int resource) {
        super(context, resource);
    }

    public HistoryXArrayAdapter(Context context, int resource, int textViewResourceId, List<HistoryObj> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    /**
     * The only constructor that fixes the row layout, although getView always inflates
     * account_history_row itself, whatever resource was passed.
     */
    public HistoryXArrayAdapter(Context context, List<HistoryObj> objects) {
        super(context, R.layout.account_history_row, objects);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        HistoryObj item = getItem(position);

        View v = convertView;

        // Only a fresh inflate is localized; recycled rows were already localized when first
        // created.
        if (v == null)
        {
            LayoutInflater vi;
            vi = (LayoutInflater)SonarMarketsActivity.instance.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated against the parent for layout parameters but not attached, since the list
            // adds the returned view itself.
            v = vi.inflate(R.layout.account_history_row, parent, false);
            D.d.LocView((ViewGroup)v);
            Log.e(TAG, " - inflated row view");
        }

        TextView row3leftView, row3rightLabelView, row3rightValueView;
        TextView typeView;

        TextView effectiveDateView = (TextView)v.findViewById(R.id.effectiveDate);
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(SonarMarketsActivity.instance);
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(SonarMarketsActivity.instance);
        // Date and time are joined by a comma here, unlike the space used on the range screen.
        effectiveDateView.setText(dateFormat.format(item.effectiveDate) + "," + timeFormat.format(item.effectiveDate));

        TextView row2left = (TextView)v.findViewById(R.id.row2left);
        row2left.setText(item.productName);

        typeView = (TextView) v.findViewById(R.id.typeLabel);
        TextView idView = (TextView) v.findViewById(R.id.idTextView);
        View barView = v.findViewById(R.id.leftBar);
        row3leftView = (TextView) v.findViewById(R.id.row3left);
        row3rightLabelView = (TextView) v.findViewById(R.id.row3rightLabel);
        row3rightValueView = (TextView) v.findViewById(R.id.row3rightValue);

        // Types are matched with equals, so item.type must be non-null; any type not listed falls
        // through to the final branch.
        if (item.type.equals("MarketOrder")) {
            barView.setBackgroundColor(0xFF278C21);
            String otype = item.niceRecordType + " " + item.type;
            typeView.setText(D.d.LocStr(otype));
            idView.setText(item.orderId);

            row3leftView.setText(D.d.LocStr(item.direction) + " " + item.listing.funits(item.units));
            row3leftView.setTextColor(item.direction.equals("Sell") ? D.d.flashDownColor : D.d.flashUpColor);

            // Market orders have no price, so both right-hand views are blanked rather than left
            // holding a recycled row's values.
            row3rightLabelView.setText("");
            row3rightValueView.setText("");
        } else if (item.type.equals("EntryOrder") || item.type.equals("StopLossOrder") || item.type.equals("TakeProfitOrder")) {
            barView.setBackgroundColor(0xFF278C21);
            String otype = item.niceRecordType + " " + item.type;
            typeView.setText(D.d.LocStr(otype));
            idView.setText(item.orderId);

            row3leftView.setText(D.d.LocStr(item.direction) + " " + item.listing.funits(item.units));
            row3leftView.setTextColor(item.direction.equals("Sell") ? D.d.flashDownColor : D.d.flashUpColor);

            row3rightLabelView.setText(D.d.LocStr("Price:"));
            row3rightValueView.setText(item.listing.fprice(item.price));
        } else if (item.type.equals("Position")) {
            barView.setBackgroundColor(0xFF855F22);
            String otype = D.d.LocStr("Trade");
            idView.setText(item.tradeId);

            // P/L is appended only when non-zero; for example, pl 0.0 shows just the localized
            // "Trade".
            if (item.pl != 0.0) {
                String plStr = D.d.account.fpl(item.pl, item.listing);
                typeView.setText(otype + ", " + D.d.LocStr("P/L") + ": " + plStr);
            } else
                typeView.setText(otype);

            if (item.listing.isMF()) {
                // direction is "Buy" or "Sell" (HistoryObj), as the colour below also reads it.
                String dir = item.direction.equals("Buy") ? "Mini Long" : "Mini Short";
                row3leftView.setText(D.d.LocStr(dir) + " " + item.listing.funits(item.units));
                row3leftView.setTextColor(item.direction.equals("Sell") ? D.d.flashDownColor : D.d.flashUpColor);
                row3rightLabelView.setText(D.d.LocStr("Entry Price:"));

                // This branch shows position.mfAtPrice formatted with formatter4 instead of the
                // listing's own price formatting.
                String amtStr = D.d.formatter4.format(item.position.mfAtPrice);
                row3rightValueView.setText(amtStr);
            } else {
                row3leftView.setText(D.d.LocStr(item.direction) + " " + item.listing.funits(item.units, true));
                row3leftView.setTextColor(item.direction.equals("Sell") ? D.d.flashDownColor : D.d.flashUpColor);

                row3rightLabelView.setText(D.d.LocStr("Price:"));
                row3rightValueView.setText(item.listing.fprice(item.price));
            }
        } else {
            // Fallback for any type not matched above; it reads the transfer fields.
            barView.setBackgroundColor(0xFF864D88);

            typeView.setText(D.d.LocStr(item.label));
            idView.setText(item.transferId);

            String amtStr;

            // With an asset currency, the amount is formatted through fpl against that currency;
            // otherwise it goes through fbalance.
            if (item.assetCurrency != null) {
                amtStr = D.d.account.fpl(item.transferAmount, item.assetCurrency);
            } else {
                amtStr = D.d.account.fbalance(item.transferAmount);
            }
            row3leftView.setText(amtStr);
            // Negative amounts take the down colour; zero and positive amounts take the up colour.
            row3leftView.setTextColor(item.transferAmount < 0 ? D.d.flashDownColor : D.d.flashUpColor);

            row3rightLabelView.setText(D.d.LocStr("Balance:"));
            amtStr = D.d.account.fbalance(item.balance);
            row3rightValueView.setText(amtStr);
        }

        return v;
    }
}
