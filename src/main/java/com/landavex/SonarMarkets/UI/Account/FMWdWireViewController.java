/*
 * Builds and runs a screen that requests a bank-wire withdrawal. init inflates the layout, fills
 * it with note blocks and fee tables, and points the amount field, the step buttons and the
 * withdraw button at this controller. Amount text goes through ParseAmount into CheckAmount and
 * Complete, which bound it by MaxAmount from the current account. The limit field is filled only
 * when a rates response arrives after ViewControllerDisplayed registers this controller. Withdraw
 * shows a dialog the user cannot cancel and sends the amount and instructions through D.d.ams with
 * this as listener; AmsResponse dismisses that dialog, so Withdraw must run before AmsResponse. A
 * "Success" reply shows a dialog whose OK button pops this screen.
 */
package com.landavex.SonarMarkets.UI.Account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.landavex.SonarMarkets.Custom.InfoButton;
import com.landavex.SonarMarkets.Custom.MyLinearLayout;
import com.landavex.SonarMarkets.CustomLinearLayoutKeyboardEvent;
import com.landavex.SonarMarkets.LoginActivity;
import com.landavex.SonarMarkets.Models.Account;
import com.landavex.SonarMarkets.Models.AmsEvent;
import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.Models.RatesEvent;
import com.landavex.SonarMarkets.R;
import com.landavex.SonarMarkets.SonarMarketsActivity;
import com.landavex.SonarMarkets.Util.LoadingDialog;
import com.landavex.SonarMarkets.Util.NavController;
import com.landavex.SonarMarkets.Util.NavigationBar;
import com.landavex.SonarMarkets.Util.NavigationBar.NavigationBarListener;
import com.landavex.SonarMarkets.Util.ViewController;

import java.math.BigInteger;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * One instance is the listener for keyboard, click, editor, rates and AMS callbacks, so all screen
 * state lives in these fields between those calls.
 */
public class FMWdWireViewController extends ViewController implements CustomLinearLayoutKeyboardEvent, View.OnClickListener, TextView.OnEditorActionListener, RatesEvent, AmsEvent {

    private static String logTag = "WdWire";

    NavigationBar navBar;

    LinearLayout cardLL;
    LinearLayout notes0LL;
    LinearLayout notes0bLL;
    LinearLayout notesLL;
    TextView amountText;
    TextView limitText;
    TextView instrText;
    EditText amountET;
    EditText limitET;
    EditText instrET;
    Button wdButton;

    ScrollView scrollView;

    /**
     * init sets this up for the device locale with exactly two fraction digits. ParseAmount,
     * CheckAmount, the step buttons and getRatesResponse all read it, so init must have run first.
     */
    DecimalFormat formatter;
    /**
     * Only the down-step button uses this floor. CheckAmount instead accepts any amount above 0.
     */
    double MINAMOUNT = 1;

    /**
     * Created in Withdraw and dismissed in AmsResponse.
     */
    LoadingDialog ld;

    /**
     * Assigns every view field used by the callbacks below, so it has to run before the controller
     * is pushed or displayed.
     */
    public void init(Context context) {

        D.d.TrackScreen("Withdraw - Wire");

        Log.i(logTag, "Loaded");

        LayoutInflater inflater = LayoutInflater.from(context);

        view = inflater.inflate(R.layout.account_fm_wwire, null);
        LinearLayout llv = (LinearLayout)view;

        D.d.LocView(llv);

        title = D.d.LocStr("Withdrawals (Bank Wire)");
        String previousTitle = D.d.LocStr("Fund Management");

        navBar= new NavigationBar(context);

        navBar.setBarTitle2(title);
        navBar.setLeftBarButton(previousTitle, R.layout.navbar_button_back);

        // Only the left bar button is handled, and it pops this screen off navController.
        NavigationBarListener navBarListener = new NavigationBarListener() {
            @Override
            public void OnNavigationButtonClick(int Index) {
                Log.i(logTag, "bar button: "+Index);
                if (Index==NavigationBar.NAVIGATION_BUTTON_LEFT) {
                    Log.i(logTag, "bye");
                    navController.popViewController();
                }
            }
        };

        navBar.setNavigationBarListener(navBarListener);

        FrameLayout navBarFrame = (FrameLayout)llv.findViewWithTag("navBar");
        navBarFrame.addView(navBar);

        // Registers with the activity's main layout for keyboard show and hide events, which
        // arrive in KeyboardIsShownEvent below.
        MyLinearLayout mll = (MyLinearLayout)SonarMarketsActivity.instance.findViewById(R.id.main2);
        mll.setKeyboardEventListener(this);

        // The system display density turns dp sizes into pixels for the spacers. For example,
        // 5*density with a density of 2.0 gives a 10-pixel spacer, and the int cast drops any
        // fraction.
        Resources resources = Resources.getSystem();
        float density = resources.getDisplayMetrics().density;

        LinearLayout.LayoutParams lp;

        Locale locale = LoginActivity.instance.getResources().getConfiguration().locale;
        // The cast needs getInstance to return a DecimalFormat. With two fixed fraction digits,
        // 1234.5 formats as "1.234,50" in a German locale.
        formatter = (DecimalFormat)DecimalFormat.getInstance(locale);

        formatter.setMaximumFractionDigits(2);
        formatter.setMinimumFractionDigits(2);


        cardLL = (LinearLayout)view.findViewById(R.id.cardLL);
        notes0LL = (LinearLayout)view.findViewById(R.id.notes0LL);
        notes0bLL = (LinearLayout)view.findViewById(R.id.notes0bLL);

        String[]notes0 = { D.d.LocStr("We will only make a bank wire transfer at our discretion; our preferred method of returning funds is by debit/credit card."),
                D.d.LocStr("When requesting a Bank Wire Refund, please ensure that you include your IBAN and SWIFT numbers in the ‘Special Instructions’ field."),
                D.d.LocStr("Please contact our customer service team if you have any questions.") };


        // notes

        for (String note : notes0) {

            // Every note uses the same note layout, with its dot image hidden.
            LinearLayout lfs = (LinearLayout)inflater.inflate(R.layout.account_fm_note, null);

            TextView tv = (TextView)lfs.findViewById(R.id.noteText);
            tv.setText(note);

            ImageView iv = (ImageView)lfs.findViewById(R.id.noteDot);
            iv.setVisibility(View.GONE);

            notes0LL.addView(lfs);

            // This compares references, so it matches the second array element itself, and only
            // that note is recolored.
            if (note==notes0[1]) {
                // The hex text is too large for a signed int, so it is parsed as a BigInteger, and
                // intValue keeps the low 32 bits as the int that setTextColor takes.
                String colorS = "FFFAC001";
                BigInteger col0 = new BigInteger(colorS, 16);
                int color = col0.intValue();
                tv.setTextColor(color);
            }



            // Spacers go between notes but not after the last one, so three notes get two 5dp
            // spacers.
            if (note != notes0[notes0.length-1]) {
                LinearLayout ll = new LinearLayout(view.getContext());
                LinearLayout.LayoutParams lp2;
                lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(5*density));
                ll.setLayoutParams(lp2);
                notes0LL.addView(ll);
            }
        }

        // When D.d.cards.ccards holds more than one entry, the screen adds a recolored note that
        // points back to card withdrawal, framed by 5dp and 10dp spacers, and hides cardLL and
        // notes0bLL. Otherwise both blocks are shown, and notes0bLL gets its own note.
        if (D.d.cards.ccards.size() > 1) {
            LinearLayout ll = new LinearLayout(view.getContext());
            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(5*density));
            ll.setLayoutParams(lp);
            notes0LL.addView(ll);
            LinearLayout lfs = (LinearLayout)inflater.inflate(R.layout.account_fm_note, null);
            TextView tv = (TextView)lfs.findViewById(R.id.noteText);
            tv.setText(D.d.LocStr("Please go back and make a withdrawal via Credit/Debit card."));
            ImageView iv = (ImageView)lfs.findViewById(R.id.noteDot);
            iv.setVisibility(View.GONE);
            notes0LL.addView(lfs);
            String colorS = "FFFAC001";
            BigInteger col0 = new BigInteger(colorS, 16);
            int color = col0.intValue();
            tv.setTextColor(color);
            ll = new LinearLayout(view.getContext());
            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(10*density));
            ll.setLayoutParams(lp);
            notes0LL.addView(ll);

            cardLL.setVisibility(View.GONE);
            notes0bLL.setVisibility(View.GONE);
        }
        else {

            cardLL.setVisibility(View.VISIBLE);
            notes0bLL.setVisibility(View.VISIBLE);

            LinearLayout lfs = (LinearLayout)inflater.inflate(R.layout.account_fm_note, null);
            TextView tv = (TextView)lfs.findViewById(R.id.noteText);
            tv.setText(D.d.LocStr("To request a CHAPS transfer, please specify this in the ‘Special Instructions’ field. Please view the ‘Bank Charges’ tab to view the charges that may apply."));
            ImageView iv = (ImageView)lfs.findViewById(R.id.noteDot);
            iv.setVisibility(View.GONE);
            notes0bLL.addView(lfs);
        }

        // notesLL collects, in this order: the general notes, a 10dp spacer, one fee table per
        // bank fee entry with a spacer after each, and then the footnotes.
        notesLL = (LinearLayout)view.findViewById(R.id.notesLL);

        TextView notesHeader = (TextView)notesLL.findViewById(R.id.noteHead);
        notesHeader.setText(D.d.LocStr("Please note the following:"));

        // notes

        String[]notesWd = { D.d.LocStr("We will only be able to send funds back to your account. The bank account name must match the name on your trading account name."),
                D.d.LocStr("To ensure that we are not making a 3rd party transfer we will be required to see a copy of your bank statement. Please ensure that it clearly states your name, address, the Account Number and Sort Code. Once received, this will be saved to your file and we will not require this information again."),
                D.d.LocStr("As an anti-money laundering and anti-fraud measure we may request proof of identity before making a payment back to you."),
                D.d.LocStr("Withdrawal requests made after 12:30 (GMT) will be processed the following business day."),
                D.d.LocStr("We do not refund via cheque."),
                D.d.LocStr("We will return funds to source where possible."),
                D.d.LocStr("Please note that if your account balance includes a promotional cash bonus/trading credit which has not fulfilled the relevant terms and conditions for withdrawal, you will not be able to withdraw this amount and we may request that you amend the withdrawal amount accordingly."),
                D.d.LocStr("For Euro denominated payments sent within the EU, Iceland, Norway, Liechtenstein, Switzerland and Monaco, we will attempt to send as a SEPA payment which will not incur a charge. Charges will apply for payments sent in other currencies, to accounts outside of the EU, Iceland, Norway, Liechtenstein, Switzerland and Monaco or if sent as an urgent payment. An overview of the bank charges can be found below:") };


        for (String note : notesWd) {

            LinearLayout lfs = (LinearLayout)inflater.inflate(R.layout.account_fm_note, null);
            TextView tv = (TextView)lfs.findViewById(R.id.noteText);
            tv.setText(note);
            notesLL.addView(lfs);

        }

        // spacer

        LinearLayout ll0 = new LinearLayout(view.getContext());
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(10*density));
        ll0.setLayoutParams(lp);
        notesLL.addView(ll0);

        // fees

        class Fees {
            /**
             * Every Fees object carries the same three column titles, paired by index with its
             * three fee strings. The render loop reads title.get(i) for each fee index, so both
             * lists must be the same length.
             */
            ArrayList<String>title;
            ArrayList<String>fee;
            Fees(String t, String a, String b) {
                title = new ArrayList<String>();
                title.add(D.d.LocStr("Transfer Type"));
                title.add(D.d.LocStr("3 - 5 Days/BACS/SEPA"));
                title.add(D.d.LocStr("Same Day"));
                fee = new ArrayList<String>();
                fee.add(D.d.LocStr(t));
                fee.add(D.d.LocStr(a));
                fee.add(D.d.LocStr(b));
            }
        }

        ArrayList<Fees> bankFees = new ArrayList<Fees>();

        // bank fees

        bankFees.add(new Fees("GBP within UK", "Free of Charge", "£16.00"));
        bankFees.add(new Fees("GBP International", "£12.00", "£16.00"));
        bankFees.add(new Fees("EUR within Germany", "Free of Charge", "€5.00"));
        bankFees.add(new Fees("EUR within EU*", "Free of Charge", "€20.00"));
        bankFees.add(new Fees("EUR Outside EU* up to and including €8,334", "€12.50", "€32.50"));
        bankFees.add(new Fees("EUR Outside EU* over €8,334", "0.15%†", "0.15%† + €20.00"));
        bankFees.add(new Fees("USD", "$15.00", "$26.00"));
        bankFees.add(new Fees("SEK", "100", "100"));
        bankFees.add(new Fees("CHF up to and including €8,334**", "€12.50**", "€32.50**"));
        bankFees.add(new Fees("CHF over €8,334**", "0.15%†**", "0.15† + €20.00**"));

        // Each entry becomes a bank-details block with its header hidden and one label/value row
        // per column. For example, the USD entry gives the rows Transfer Type/USD, 3 - 5
        // Days/BACS/SEPA/$15.00 and Same Day/$26.00.
        for (Fees fees : bankFees) {

            LinearLayout lfs = (LinearLayout)inflater.inflate(R.layout.account_fm_bank_details, null);
            TextView bankHead = (TextView)lfs.findViewById(R.id.bankHead);
            bankHead.setVisibility(View.GONE);

            for (int i=0; i<fees.fee.size(); ++i) {
                LinearLayout lfs2 = (LinearLayout)inflater.inflate(R.layout.account_fm_bank_detail, null);
                TextView tv = (TextView)lfs2.findViewById(R.id.detailLabel);
                TextView tv2 = (TextView)lfs2.findViewById(R.id.detailValue);
                tv.setText(fees.title.get(i));
                tv2.setText(fees.fee.get(i));
                lfs.addView(lfs2);
            }

            notesLL.addView(lfs);

            // spacer

            ll0 = new LinearLayout(view.getContext());
            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(10*density));
            ll0.setLayoutParams(lp);
            notesLL.addView(ll0);

        }


        // Footnotes for the *, ** and † marks used in the fee rows above.
        String[]notesWd2 = { D.d.LocStr("*Additionally Iceland, Norway, Liechtenstein, Switzerland, San Marino and Monaco"),
                D.d.LocStr("**Equivalent amount in CHF"),
                D.d.LocStr("† as a percentage of transaction value")  };

        for (String note : notesWd2) {

            LinearLayout lfs = (LinearLayout)inflater.inflate(R.layout.account_fm_note, null);
            TextView tv = (TextView)lfs.findViewById(R.id.noteText);
            lfs.findViewById(R.id.noteDot).setVisibility(View.GONE);
            tv.setText(note);
            notesLL.addView(lfs);

        }


        // amount

        amountText = (TextView)view.findViewById(R.id.amountLabel);
        amountText.setText(D.d.LocStr("Withdrawal Amount"));
        InfoButton amountIB = (InfoButton)view.findViewById(R.id.amountIB);
        amountIB.titleStr = D.d.LocStr("Withdrawal Amount");
        amountIB.infoStr =  D.d.LocStr("Amount in account base currency. Please enter a minimum of 10.00. Please enter numbers only.");

        // limit

        limitText = (TextView)view.findViewById(R.id.limitLabel);
        limitText.setText(D.d.LocStr("Withdrawal Limit"));
        InfoButton limitIB = (InfoButton)view.findViewById(R.id.limitIB);
        limitIB.titleStr = D.d.LocStr("Withdrawal Limit");
        limitIB.infoStr =  D.d.LocStr("The amount in your base currency that you may withdraw from your account");

        instrText = (TextView)view.findViewById(R.id.instrLabel);
        instrText.setText(D.d.LocStr("Special Instructions"));

        // amount ET

        amountET = (EditText)view.findViewById(R.id.amountEditText);
        // Only the amount field reports editor actions. limitET and instrET get no listeners, and
        // instrET's text is read only in Withdraw.
        amountET.setOnEditorActionListener(this);

        // limit ET

        limitET = (EditText)view.findViewById(R.id.limitEditText);

        instrET = (EditText)view.findViewById(R.id.instrEditText);

        // wd button

        wdButton = (Button)view.findViewById(R.id.wdButton);
        wdButton.setText(D.d.LocStr("Withdraw Funds"));
        wdButton.setOnClickListener(this);

        notesLL.setVisibility(View.VISIBLE);

        scrollView = (ScrollView)view.findViewById(R.id.scrollView);

        // The step buttons and the more-info button share onClick with wdButton, which tells them
        // apart by view id.
        Button amountUB = (Button)view.findViewById(R.id.amountUpButton);
        amountUB.setOnClickListener(this);
        Button amountDB = (Button)view.findViewById(R.id.amountDownButton);
        amountDB.setOnClickListener(this);

        Button infoButton = (Button)view.findViewById(R.id.moreInfoButton);
        infoButton.setOnClickListener(this);

        scrollView = (ScrollView)view.findViewById(R.id.scrollView);

    }

    /**
     * Runs when the screen is shown. It sets D.d.rates.eventReceiver to this, so getRatesResponse
     * below fills the limit field; when D.d.rates is null, nothing is registered.
     */
    @Override
    public void ViewControllerDisplayed() {
        Log.i(logTag, "displayed");
        if (D.d.rates!=null) D.d.rates.eventReceiver = this;
    }

    @Override
    public void ratesLoginResponse(String error) {
    }

    @Override
    public void subscribeToRatesResponse(String error) {

    }

    /**
     * This is the only place limitET is written. Each rates response overwrites it with
     * MaxAmount() at two decimals, so a limit of 500 shows as 500.00 in an English locale.
     */
    @Override
    public void getRatesResponse(String error) {
        limitET.setText(formatter.format(MaxAmount()));
    }

    /**
     * Returns the current account's withdrawalLimit, or 0 when there is no current account. A
     * result of 0 makes CheckAmount reject every amount and makes the up-step set the field to
     * 0.00.
     */
    public double MaxAmount() {
        Account account = D.d.config.CurrentAccount();
        if (account==null) return 0;

        return account.withdrawalLimit();
    }

    /**
     * Reads amountET and returns its value as a double, or 0 when the text is empty or cannot be
     * parsed. Callers treat 0 as invalid through CheckAmount.
     */
    public double ParseAmount() {
        String amountS;
        Log.i("", " - amount?");
        try {
            amountS = amountET.getText().toString();
        }
        catch (Exception e) {
            Log.i("", " - exception - amount");
            // The empty string then fails Double.parseDouble below, so the result stays 0.
            amountS = "";
        }

        double amountD = 0;

        // A comma, or a grouping separator other than a dot, after the first character sends the
        // text through the locale formatter, so "1.234,50" in a German locale gives 1234.5 and
        // "1’234.50" in a Swiss one too. Any other text goes to Double.parseDouble, which accepts
        // only a dot decimal. A leading comma or a failed parse leaves the result at 0.
        char group = formatter.getDecimalFormatSymbols().getGroupingSeparator();
        if (amountS.indexOf(',')>0 || (group != '.' && amountS.indexOf(group)>0)) {
            try {
                amountD = formatter.parse(amountS).doubleValue();
            }
            catch (Exception e) {
                Log.i(logTag, " - could not parse amount: "+amountS);
            }
            Log.i(logTag, " - amount (,): "+amountD);
        }
        else {
            try {
                amountD = Double.parseDouble(amountS);
            }
            catch (Exception e) {
                Log.i(logTag, " - could not parse amount: "+amountS);
            }
            Log.i(logTag, " - amount: "+amountD);
        }

        return amountD;
    }

    /**
     * The amount is valid only when it is above 0 and no more than MaxAmount(). A limit of 0, for
     * example with no current account, rejects every amount. When showFeedback is true, the label turns red
     * on failure. On success the field is reformatted to two decimals, so 1234.5 becomes
     * "1,234.50" in an English locale.
     */
    public boolean CheckAmount(final boolean showFeedback) {

        final double amountD = ParseAmount();

        if (!((amountD>0)&&(amountD<=MaxAmount()))) {
            // The UI changes are posted to amountET's message queue, so they run on the UI thread
            // after the current callback finishes, and the return value does not wait for them.
            if (showFeedback) amountET.post(new Runnable() { public void run() {
                amountText.setTextColor(0xFFFF0000);
            }});
            return false;
        }

        if (showFeedback) amountET.post(new Runnable() { public void run() {
            amountET.setText(formatter.format(amountD));
            amountText.setTextColor(0xFFBBBBBB);
        }});

        return true;
    }

    /**
     * Wraps the single amount check; both calls in the withdraw branch of onClick go through it.
     */
    public boolean Complete(boolean showFeedback) {
        boolean completed = true;
        completed = completed&&CheckAmount(showFeedback);
        return completed;
    }

    /**
     * The withdraw button stays disabled while the keyboard is up. Hiding the keyboard enables the
     * button again and checks the amount with feedback if amountET still has focus.
     */
    @Override
    public void KeyboardIsShownEvent(boolean show) {
        if (show) {
            Log.i(logTag, " - keyboard shown");
            wdButton.setEnabled(false);
        }
        else {
            Log.i(logTag, " - keyboard hidden");
            wdButton.setEnabled(true);
            if (amountET.hasFocus()) CheckAmount(true);
        }
    }

    @Override
    public void onClick(View view) {

        if (view.getId()==R.id.moreInfoButton) {
            Log.i("", " - more info..."+notesLL.getTop());
            // The scroll position is 70 pixels above the top of the notes block.
            scrollView.smoothScrollTo(0, notesLL.getTop()-70);
        }
        else if (view.getId()==R.id.amountDownButton) {
            // The down step subtracts 100, with MINAMOUNT as the floor. For example, 150 gives
            // 50.00 and 80 gives 1.00. The label colour is reset without checking the result
            // against the limit.
            final double amount = ParseAmount();
            double amount2 = Math.max(MINAMOUNT, amount - 100);
            amountET.setText(formatter.format(amount2));
            amountText.setTextColor(0xFFBBBBBB);
        }
        else if (view.getId()==R.id.amountUpButton) {
            double amount = ParseAmount();
            // The up step adds 100, capped at MaxAmount(). For example, 950 with a limit of 1000
            // gives 1,000.00 in an English locale, and empty text with a limit of 300 gives
            // 100.00.
            double amount2 = Math.min(amount + 100, MaxAmount());
            amountET.setText(formatter.format(amount2));
            amountText.setTextColor(0xFFBBBBBB);
        }
        else if (view.getId()==wdButton.getId()) {
            Log.i("", " - wd?");
            // The first check runs with no UI side effects. Only a failure repeats it with
            // showFeedback=true, so a valid field is not reformatted just before sending.
            if (Complete(false)) {
                Log.i("", " - go");
                Withdraw();
            }
            else {
                Complete(true);

            }
        }

    }

    /**
     * Checks the amount with feedback on any editor action from amountET. It returns false so the
     * action is not consumed and the default handling still runs.
     */
    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {

        if (textView.getId()==amountET.getId()) {
            CheckAmount(true);
        }

        return false;
    }


    /**
     * Sends whatever ParseAmount returns at this moment. In the shown code, onClick calls it only
     * after Complete(false) has passed. The loading dialog cannot be cancelled, so the screen
     * stays blocked until AmsResponse dismisses it.
     */
    public void Withdraw() {

        ld = new LoadingDialog(view.getContext(), R.style.LoadingDialog, "");
        ld.setCancelable(false);
        ld.show();

        // Set before the request so that the reply reaches AmsResponse on this controller.
        D.d.ams.listener = this;

        double amount = ParseAmount();

        D.d.ams.Wd(amount, instrET.getText().toString());

    }

    // AmsEvent

    @Override
    public void AmsResponse(String xmlStr, String errorStr) {

        // The dialog from Withdraw is dismissed first, whatever the outcome.
        ld.dismiss();

        // A non-null errorStr takes priority over any reply text. Otherwise only the exact reply
        // "Success" counts as done, and any other reply text is shown to the user in an alert.
        if (errorStr!=null) {
            Log.i("", "Ams wd error - "+errorStr);
            SonarMarketsActivity.instance.ShowAlertDialog(view.getContext(), D.d.LocStr("Please note the following:"), errorStr);
        }
        else {
            Log.i("", "Ams wd OK - "+xmlStr);
            if (xmlStr.equals("Success")) {
                ShowCompleteMessage();
            }
            else {
                SonarMarketsActivity.instance.ShowAlertDialog(view.getContext(), D.d.LocStr("Please note the following:"), xmlStr);
            }
        }
    }

    /**
     * Builds the success message by concatenating three localized sentences. OK dismisses the
     * dialog and pops this screen through navController, which is captured in a final local so the
     * listener can use it.
     */
    public void ShowCompleteMessage() {
        String message = D.d.LocStr("Your withdrawal request has been submitted successfully and will be processed as soon as possible.");
        message += D.d.LocStr("For withdrawal requests via Bank Wire, funds will be debited from your trading account only when the request has been physically processed by our Customer Services Department.");
        message += D.d.LocStr("Please note that opening subsequent positions after you have requested a withdrawal may have an impact on the amount of funds that can be returned to you.");

        final NavController navCtl = navController;
        final AlertDialog alertDialog = new AlertDialog.Builder(view.getContext()).create();
        String title = D.d.LocStr("Withdrawal Request Submitted Successfully");
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);

        alertDialog.setButton(D.d.LocStr("OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
                navCtl.popViewController();
            }
        });

        alertDialog.show();

    }

}
