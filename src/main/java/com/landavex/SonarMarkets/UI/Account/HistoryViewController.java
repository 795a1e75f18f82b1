/*
 * Lets the user pick a date-time range, a sort order and record categories for account history,
 * then opens a results screen with those settings. init inflates the layout, adds a navigation bar
 * whose button pops this screen, and starts the range at the last 15 days. It also registers this
 * object as click listener on both date rows and the fetch button. onClick opens a date-time
 * dialog and stores the tapped row in pickingDateFor; DialogDismissed later reads that field to
 * choose which bound and label to update. The fetch button copies the range, order and checked
 * categories into a new HistoryXViewController, pushes it and calls GetNext.
 */
package com.landavex.SonarMarkets.UI.Account;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.Models.RatesEvent;
import com.landavex.SonarMarkets.R;
import com.landavex.SonarMarkets.Util.DateTimeDialog2;
import com.landavex.SonarMarkets.Util.DateTimeDialogEvent;
import com.landavex.SonarMarkets.Util.NavigationBar;
import com.landavex.SonarMarkets.Util.ViewController;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class HistoryViewController extends ViewController implements View.OnClickListener, DateTimeDialogEvent, RatesEvent {
    private static String TAG = "HistoryViewController";
    NavigationBar navBar = null;

    Date dateFrom;
    Date dateTo;

    LinearLayout dateFromView;
    LinearLayout dateToView;

    /**
     * Row the open date dialog belongs to; set in onClick, read in DialogDismissed, and null after
     * any click that is not on a date row.
     */
    LinearLayout pickingDateFor;

    public void init(Context context) {
        D.d.TrackScreen("History");
        Log.i(TAG, "Loaded!");
        title = D.d.LocStr("Account History");
        view = LayoutInflater.from(context).inflate(R.layout.account_history, null);
        LinearLayout layout = (LinearLayout) view;
        D.d.LocView(layout);

        navBar = new NavigationBar(context);
        navBar.setBarTitle(title);
        navBar.setLeftBarButton(D.d.LocStr("Account"), R.layout.navbar_button_back);

        NavigationBar.NavigationBarListener listener = new NavigationBar.NavigationBarListener() {
            public void OnNavigationButtonClick(int index) {
                Log.i(TAG, "bar button: " + index);
                navController.popViewController();
            }
        };
        navBar.setNavigationBarListener(listener);

        FrameLayout navBarFrame = (FrameLayout) layout.findViewById(R.id.historyNavBar);
        navBarFrame.addView(navBar);


        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(view.getContext());
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(view.getContext());
        // The range ends now and starts at the same clock time 15 calendar days earlier;
        // Calendar.add handles month and year rollover.
        Calendar c = Calendar.getInstance();
        dateTo = c.getTime();
        c.add(Calendar.DATE, -15);
        dateFrom = c.getTime();

        TextView dateFromText = (TextView) view.findViewById(R.id.accountHistoryDateFromText);
        // Labels use the device locale's date and time formats joined by a space, the same form
        // DialogDismissed writes.
        dateFromText.setText(dateFormat.format(dateFrom) + " " + timeFormat.format(dateFrom));

        TextView dateToText = (TextView) view.findViewById(R.id.accountHistoryDateToText);
        dateToText.setText(dateFormat.format(dateTo) + " " + timeFormat.format(dateTo));

        dateFromView = (LinearLayout) view.findViewById(R.id.accountHistoryDateFrom);
        dateFromView.setOnClickListener(this);
        dateToView = (LinearLayout) view.findViewById(R.id.accountHistoryDateTo);
        dateToView.setOnClickListener(this);

        Button getHistoryButton = (Button) view.findViewById(R.id.getHistoryButton);
        getHistoryButton.setOnClickListener(this);
    }

    public void onClick(View v) {
        // Cleared first so a fetch-button click leaves no earlier row as the target.
        pickingDateFor = null;
        if (v == dateFromView) {
            Log.i(TAG, "dateFrom click");
            DateTimeDialog2 dtd = new DateTimeDialog2(view.getContext(), R.style.LoadingDialog, D.d.LocStr("From:"));
            dtd.listener = this;
            dtd.show();
            pickingDateFor = (LinearLayout)v;
        } else if (v == dateToView) {
            Log.i(TAG, "dateTo click");
            DateTimeDialog2 dtd = new DateTimeDialog2(view.getContext(), R.style.LoadingDialog, D.d.LocStr("To"));
            dtd.listener = this;
            dtd.show();
            pickingDateFor = (LinearLayout)v;
        } else {
            // get history
            if (v.getId() == R.id.getHistoryButton) {
                Log.i(TAG, "Get History");
                HistoryXViewController xvc = new HistoryXViewController();
                xvc.fromDate = dateFrom;
                xvc.toDate = dateTo;
                xvc.init(view.getContext(), D.d.LocStr("Account History"));
                // Filled after init; checked boxes add "order", "trade" and "transfer" in that
                // order, and with none checked the list stays empty.
                xvc.getTypes = new ArrayList<String>();
                RadioButton ascBtn = (RadioButton) view.findViewById(R.id.ascendingButton);
                // True only when the ascending radio button is checked, false otherwise.
                xvc.ascending = ascBtn.isChecked();
                CheckBox orderCheck = (CheckBox) view.findViewById(R.id.accountHistoryOrderCheckBox);
                if (orderCheck.isChecked())
                    xvc.getTypes.add("order");
                CheckBox tradeCheck = (CheckBox) view.findViewById(R.id.accountHistoryTradeCheckBox);
                if (tradeCheck.isChecked())
                    xvc.getTypes.add("trade");
                CheckBox transferCheck = (CheckBox) view.findViewById(R.id.accountHistoryTransactionCheckBox);
                if (transferCheck.isChecked())
                    xvc.getTypes.add("transfer");
                // The new screen is pushed before GetNext is called on it.
                navController.pushViewController(xvc);
                xvc.GetNext();
            }
        }
    }

    public void DialogDismissed(Date date) {
        // A null date is the cancel path and leaves both bounds and labels as they were.
        if (date == null) {
            Log.i(TAG, " - date pick cancel");
            return;
        }
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(view.getContext());
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(view.getContext());

        // Any non-null date not meant for the from row updates the to bound, including when
        // pickingDateFor is null.
        if (pickingDateFor == dateFromView) {
            Log.i(TAG, " - date from: " + dateFormat.format(date));
            TextView dateFrom = (TextView) dateFromView.findViewById(R.id.accountHistoryDateFromText);
            dateFrom.setText(dateFormat.format(date) + " " + timeFormat.format(date));
            // `this.` is needed because a local TextView shadows the field of the same name.
            this.dateFrom = date;
        } else {
            Log.i(TAG, " - date to: " + dateFormat.format(date));
            TextView dateTo = (TextView) dateToView.findViewById(R.id.accountHistoryDateToText);
            dateTo.setText(dateFormat.format(date) + " " + timeFormat.format(date));
            this.dateTo = date;
        }
    }

    private void showPickDateDialog() {
    }

    /* rates event receiver */
    public void ViewControllerDisplayed() {
        Log.i(TAG, "displayed");
        // Registers this object as eventReceiver only when a rates object exists; otherwise no
        // rates callbacks are wired here.
        if (D.d.rates != null)
            D.d.rates.eventReceiver = this;
    }

    public void ratesLoginResponse(String error) {

    }
    public void subscribeToRatesResponse(String error) {

    }
    /**
     * The only rates callback that does anything, and it just logs.
     */
    public void getRatesResponse(String error) {
        Log.i(TAG, "got rates");
    }
}
