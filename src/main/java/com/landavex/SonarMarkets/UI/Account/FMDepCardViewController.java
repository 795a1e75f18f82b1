/*
 * Builds and runs the card deposit screen. init inflates the layout, fills the localized notes and
 * info buttons, and lists the stored cards as radio buttons through SetupCards. The user picks a
 * card and sets an amount, typed or stepped by 100 with the up and down buttons. Tapping deposit
 * checks the amount against MINAMOUNT and, for AYPM accounts, against D.d.accessTree.CEmaxDeposit,
 * then calls Deposit. Deposit registers this object as the listener of D.d.cards, whose callbacks
 * switch between the form and an embedded WebView and end with a confirmation dialog that appears
 * at once or after five seconds depending on the redirected flag.
 */
package com.landavex.SonarMarkets.UI.Account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.landavex.SonarMarkets.Custom;
import com.landavex.SonarMarkets.CustomLinearLayoutKeyboardEvent;
import com.landavex.SonarMarkets.LoginActivity;
import com.landavex.SonarMarkets.Models.Account;
import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.Models.CCard;
import com.landavex.SonarMarkets.Models.MdsCardsEvent;
import com.landavex.SonarMarkets.R;
import com.landavex.SonarMarkets.SonarMarketsActivity;
import com.landavex.SonarMarkets.Util.LoadingDialog;
import com.landavex.SonarMarkets.Util.NavController;
import com.landavex.SonarMarkets.Util.NavigationBar;
import com.landavex.SonarMarkets.Util.ViewController;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own listener for keyboard, click, editor and card-service events, so every callback
 * works on the same fields below.
 */
public class FMDepCardViewController extends ViewController implements CustomLinearLayoutKeyboardEvent, View.OnClickListener, RadioGroup.OnCheckedChangeListener, TextView.OnEditorActionListener, MdsCardsEvent {

    private static String logTag = "DepCard";

    /**
     * Lowest amount CheckAmount accepts and the floor of the down button; init replaces this
     * default with CurrentDepositMin and may lower it further to CE.
     */
    double MINAMOUNT = 1.00;
    /**
     * When true, init prefills the amount field with a question mark, which ParseAmount reads as
     * 0.
     */
    boolean ITEST = false;

    /**
     * Card picked by the last radio click; Deposit and ShowCompleteMessage read it, and it stays
     * null until a card is clicked.
     */
    CCard selCard = null;
    String newCardType = null;

    LinearLayout selLL;
    LinearLayout cardsLL;
    LinearLayout cardLL;
    LinearLayout newCardLL;
    LinearLayout notesLL;
    ScrollView scrollView;
    WebView webView;

    EditText amountET;
    EditText mmET;
    EditText yyyyET;
    EditText numberET;
    EditText codeET;
    TextView amountText;

    Button depositButton;

    /**
     * Locale number format with exactly two fraction digits, used to show amounts and by
     * ParseAmount for comma or grouped text, so 1234.5 shows as 1,234.50 in an English locale.
     */
    DecimalFormat formatter;

    /**
     * Processing dialog shown by Deposit; Error and both redirect callbacks dismiss it, but Sent
     * does not.
     */
    LoadingDialog ld;
    NavigationBar navBar;

    // true while the deposit is being handled through a redirect
    boolean redirected;

    /**
     * Must run before the screen is used, since every other method relies on the views, formatter
     * and MINAMOUNT it assigns.
     */
    public void init(Context context) {
        D.d.TrackScreen("Deposits - Card");
        Log.i(logTag, "Loaded");
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.account_fm_dcard, null);
        final LinearLayout view = (LinearLayout) this.view;
        D.d.LocView(view);

        title = D.d.LocStr("Deposits (Card)");
        String backTitle = D.d.LocStr("Fund Management");

        navBar = new NavigationBar(context);
        navBar.setBarTitle(title);
        navBar.setLeftBarButton(backTitle, R.layout.navbar_button_back);

        NavigationBar.NavigationBarListener listener = new NavigationBar.NavigationBarListener() {
            public void OnNavigationButtonClick(int which) {
                Log.i(logTag, "bar button: " + which);
                if (which == NavigationBar.NAVIGATION_BUTTON_LEFT) {
                    Log.i(logTag, "bye");
                    // The back button removes this screen from the navigation stack.
                    navController.popViewController();
                }
            }
        };
        navBar.setNavigationBarListener(listener);
        FrameLayout flayout = (FrameLayout) view.findViewWithTag("navBar");
        flayout.addView(navBar);

        // Keyboard hide events on the activity's main2 layout reach KeyboardIsShownEvent, which
        // revalidates the amount.
        Custom.MyLinearLayout myll = (Custom.MyLinearLayout) SonarMarketsActivity.instance.findViewById(R.id.main2);
        myll.setKeyboardEventListener(this);

        formatter = (DecimalFormat) NumberFormat.getInstance(LoginActivity.instance.getResources().getConfiguration().locale);
        formatter.setMaximumFractionDigits(2);
        formatter.setMinimumFractionDigits(2);

        notesLL = (LinearLayout)view.findViewById(R.id.notesLL);
        TextView th = (TextView)notesLL.findViewById(R.id.noteHead);
        th.setText(D.d.LocStr("Please note the following:"));

        Log.i(logTag, "notes...");

        ArrayList<String> notes = new ArrayList<String>();
        notes.add("Please note that for your added security, where possible, we will only accept deposits made from cards that are 3d secure enrolled. If your card is not 3d secure enrolled your deposit may not be accepted. Please contact your bank or card provider to enrol for 3d secure.");
        notes.add("Credit/debit card deposits are free of charge. Only cards that are issued outside of the EEA will be charged a 1.75% transaction fee.");
        notes.add("Your bank or card provider may treat deposits that you place with us as a cash advance (and charge you accordingly). Your bank or card provider may also impose a maximum transaction limit for cash advances. Unfortunately, we are unable to tell if this will be the case. Please contact your bank or card provider for clarification.");
        notes.add("We do not accept American Express.");
        notes.add("By clicking 'Deposit Funds', you confirm that the name on your trading account matches the name on your card and that you are authorised to make a payment.");
        notes.add("If your card has expired, please contact our Customer Services Department to request for your card to be removed.");
        notes.add("BUX has an internal policy not to accept 3rd party payments where it is able to identify such instances.\u00a0 This may result in funds being returned to source and subsequent closure of open positions (of which you will retain the liability for).\u00a0 Please therefore ensure that you fund your account using your own funds.");

        LinearLayout nll;
        for(int i=0;i<notes.size();i++) {
            String note = notes.get(i);
            nll = (LinearLayout)inflater.inflate(R.layout.account_fm_note, null);
            TextView tv = (TextView)nll.findViewById(R.id.noteText);
            tv.setText(D.d.LocStr(note));
            notesLL.addView(nll);
            // Only the first note, at index 0, gets the highlight colour.
            if(i==0) tv.setTextColor(0xFFFAC001);
        }
        Log.i(logTag, "cards...");

        TextView tcards = (TextView)view.findViewById(R.id.storedCardsLabel);
        tcards.setText(D.d.LocStr("Stored Cards"));

        Custom.InfoButton ib = (Custom.InfoButton)view.findViewById(R.id.storedCardsIB);
        ib.titleStr = D.d.LocStr("Stored Cards");
        ib.infoStr = D.d.LocStr("Select either a previously saved card or add a new card");

        amountText = (TextView)view.findViewById(R.id.amountLabel);
        amountText.setText(D.d.LocStr("Deposit Amount"));

        Custom.InfoButton iba = (Custom.InfoButton)view.findViewById(R.id.amountIB);
        iba.titleStr = D.d.LocStr("Deposit Amount");
        // The info text on the next line is built from this value before the AYPM cap below, so a
        // MINAMOUNT lowered to CE does not appear in it.
        this.MINAMOUNT = D.d.accessTree.CurrentDepositMin();
        iba.infoStr = D.d.LocStr("Amount in account base currency. Please enter a minimum of 10.00. Please enter numbers only.").replace("10.00", formatter.format(this.MINAMOUNT));

        cardsLL = (LinearLayout)view.findViewById(R.id.dcardsLL);

        cardLL = (LinearLayout)view.findViewById(R.id.cardLL);
        cardLL.setVisibility(View.GONE);

        amountET = (EditText)view.findViewById(R.id.amountEditText);
        if(ITEST) amountET.setText("?");
        amountET.setOnEditorActionListener(this);

        depositButton = (Button)view.findViewById(R.id.depositButton);
        depositButton.setText(D.d.LocStr("Deposit Funds"));
        depositButton.setOnClickListener(this);

        LinearLayout ll = (LinearLayout)view.findViewById(R.id.aypmLL);

        // CalcCE runs first so that CE, CEnetDeposit and CEmaxDeposit are current when read below.
        D.d.accessTree.CalcCE();
        // The AYPM block shows only when D.d.isAYPM is set and CE is above zero; there MINAMOUNT
        // is capped at CE, so a minimum of 10 with CE of 5 becomes 5.
        if(D.d.isAYPM && !(D.d.accessTree.CE <= 0)) {
            if(MINAMOUNT >= D.d.accessTree.CE) {
                MINAMOUNT = D.d.accessTree.CE;
            }

            ll.setVisibility(View.VISIBLE);

            ib = (Custom.InfoButton)view.findViewById(R.id.investmentIB);
            ib.titleStr = D.d.LocStr("Investment");
            ib.infoStr = D.d.LocStr("Due to regulatory guidelines we need to ensure that our product is suitable for you. Due to the details that you provided regarding your financial circumstances, a maximum deposit for Social Trading with BUX has been determined.");
            TextView tinvest = (TextView)view.findViewById(R.id.investmentText);
            tinvest.setText(D.d.account.formatter.format(D.d.accessTree.CE));

            ib = (Custom.InfoButton)view.findViewById(R.id.depositedIB);
            ib.titleStr = D.d.LocStr("Already deposited");
            ib.infoStr = D.d.LocStr("Funds allocated for Social Trading");
            TextView tdep = (TextView)view.findViewById(R.id.depositedText);
            tdep.setText(D.d.account.formatter.format(D.d.accessTree.CEnetDeposit));

            ib = (Custom.InfoButton)view.findViewById(R.id.availableIB);
            ib.titleStr = D.d.LocStr("Available to deposit");
            ib.infoStr = D.d.LocStr("Funds allocated for Social Trading");
            TextView tavail = (TextView)view.findViewById(R.id.availableText);
            tavail.setText(D.d.account.formatter.format(D.d.accessTree.CEmaxDeposit));

            ib = (Custom.InfoButton)view.findViewById(R.id.availableIB2);
            ib.titleStr = D.d.LocStr("Funds available to deposit");
            ib.infoStr = D.d.LocStr("Due to regulatory guidelines we need to ensure that our product is suitable for you. Due to the details that you provided regarding your financial circumstances, a maximum deposit for Social Trading with BUX has been determined. This means that we cannot accept more than @. Please ensure that you do not deposit more than the 'available to deposit' amount. Funds that are deposited in excess of this amount will be returned to source.").replace("@", D.d.account.formatter.format(D.d.accessTree.CE));
        } else {
            ll.setVisibility(View.GONE);
        }
        // Runs after cardsLL is assigned, since SetupCards fills it.
        SetupCards();

        selLL = (LinearLayout)view.findViewById(R.id.selLL);
        selLL.setVisibility(View.VISIBLE);
        notesLL.setVisibility(View.VISIBLE);

        scrollView = (ScrollView)view.findViewById(R.id.scrollView);
        webView = (WebView)view.findViewById(R.id.webView);
        webView.setVisibility(View.GONE);

        Button b;
        b = (Button)view.findViewById(R.id.amountUpButton);
        b.setOnClickListener(this);
        b = (Button)view.findViewById(R.id.amountDownButton);
        b.setOnClickListener(this);
        b = (Button)view.findViewById(R.id.moreInfoButton);
        b.setOnClickListener(this);
    }

    /**
     * Rebuilds cardsLL from D.d.cards.ccards. A card gets a radio button if it is a new card, if
     * its type equals D.d.config.currentAccount, or if its accId equals the current trading
     * group's id. Skipped cards get rb set to null, which onClick relies on, and still advance i
     * so each tag keeps matching the card's list position.
     */
    void SetupCards() {
        Log.i(logTag, "Setting up cards...");
        LayoutInflater inflater = LayoutInflater.from(view.getContext());
        cardsLL.removeAllViews();

        LinearLayout cll;

        String trgAccId = D.d.accessTree.CurrentTradingGroup().getAttribute("id");
        Log.i(logTag, " - acc id: " + trgAccId);

        int i=0;
        for(CCard card: D.d.cards.ccards) {
            Log.i(logTag, " - card: " + card.title);
            if(!card.newCard && (card.type==null || !card.type.equals(D.d.config.currentAccount)) && (card.accId==null || !card.accId.equals(trgAccId))) {
                card.rb = null;
                i++;
                continue;
            }

            cll = (LinearLayout)inflater.inflate(R.layout.account_fm_dcard_rb, null);
            card.rb = (RadioButton)cll.findViewById(R.id.cardRB);
            card.rb.setText(card.title);
            card.rb.setChecked(false);
            card.rb.setOnClickListener(this);
            // The button is detached from its inflated parent before being added to cardsLL,
            // because a view can have only one parent.
            cll.removeView(card.rb);

            cardsLL.addView(card.rb);
            // the tag holds the card's index in ccards
            card.rb.setTag(i);
            i++;
        }
    }

    /**
     * The result depends only on CheckAmount; showMessages decides whether the field and label are
     * updated.
     */
    public boolean Complete(boolean showMessages) {
        int selRB = D.d.cards.ccards.indexOf(selCard);

        if(!CheckAmount(showMessages)) return false;
        return true;
    }

    /**
     * Validates with messages when an editor action fires on the amount field; returning false
     * leaves the action to default handling.
     */
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if(view.getId()==amountET.getId()) CheckAmount(true);
        return false;
    }

    /**
     * Reads the amount field on every call, so callers always see the current text rather than a
     * stored value.
     */
    public double ParseAmount() {
        double amount = 0;
        String text = "";

        Log.i("", " - amount?");
        try {
            text = amountET.getText().toString();
        } catch(Exception e) {
            Log.i("", " - exception - amount");
        }

        // A comma, or a grouping separator other than a dot, after the first character means locale
        // parsing is used, as with "1.234,56" or "1’234.56". Otherwise Double.parseDouble is used.
        // Text that fails to parse, or empty text, gives 0.
        char group = formatter.getDecimalFormatSymbols().getGroupingSeparator();
        // Text written back by CheckAmount round-trips here: 1234.5 becomes 1,234.50 in an English
        // locale or 1.234,50 in a German one, both contain a comma, and both parse back through
        // the formatter as 1234.5.
        if(text.indexOf(',') > 0 || (group != '.' && text.indexOf(group) > 0)) {
            try {
                amount = formatter.parse(text).doubleValue();
            } catch(Exception ex) {
                Log.i(logTag, " - could not parse amount: " + text);
            }
            Log.i(logTag, " - amount (,): " + amount);
        } else {
            try {
                amount = Double.parseDouble(text);
            } catch(Exception ex) {
                Log.i(logTag, " - could not parse amount: " + text);
            }
            Log.i(logTag, " - amount: " + amount);
        }
        return amount;
    }

    /**
     * Passes when the parsed amount is at least MINAMOUNT, so empty or unparsable text, read as 0,
     * fails whenever MINAMOUNT is positive. With showMessages, success rewrites the field in
     * locale format and resets the label to grey, and failure turns the label red. These updates
     * are posted to the field so they run on the UI thread.
     */
    public boolean CheckAmount(boolean showMessages) {
        final double famount = ParseAmount();
        if(famount >= MINAMOUNT) {
            if(showMessages) {
                amountET.post(new Runnable() {
                    @Override
                    public void run() {
                        amountET.setText(formatter.format(famount));
                        amountText.setTextColor(0xFFBBBBBB);
                    }
                });
            }
            return true;
        }

        if(showMessages) {
            amountET.post(new Runnable() {
                @Override
                public void run() {
                    amountText.setTextColor(0xFFFF0000);
                }
            });
        }
        return false;
    }

    @Override
    public void KeyboardIsShownEvent(boolean state) {
        if(state) Log.i(logTag, " - keyboard shown");
        else {
            Log.i(logTag, " - keyboard hidden");
            // The amount is validated, with messages, only if its field has focus when the
            // keyboard hides.
            if(amountET.hasFocus()) CheckAmount(true);
        }
    }

    /**
     * Empty, because the card radio buttons sit in cardsLL rather than a RadioGroup and are
     * handled in onClick.
     */
    public void onCheckedChanged(RadioGroup group, int checkedId) {
    }

    /**
     * Dispatches on the clicked view's id: card radio buttons, amount stepping, deposit, and more
     * info.
     */
    public void onClick(View view) {

        if(view.getId() == R.id.cardRB) {

            // The tag is the card's position in ccards, set by SetupCards, so j indexes the same
            // list.
            int j = ((Integer)view.getTag()).intValue();
            selCard = D.d.cards.ccards.get(j);
            Log.i(logTag, " - sel card " + j + " " + selCard.title + " - " + selCard.alias);
            int i=0;
            for(CCard card: D.d.cards.ccards) {
                // With no RadioGroup, exclusivity is kept by hand: only the card at j stays
                // checked, and cards without a button are skipped.
                if(card.rb != null) card.rb.setChecked(i==j);
                i++;
            }

            if(j == 0) {
                cardLL.setVisibility(View.VISIBLE);
            } else {
                cardLL.setVisibility(View.VISIBLE);
            }
        } else if(view.getId()==R.id.amountDownButton) {
            double famount = ParseAmount();
            // Steps down by 100 but not below MINAMOUNT: with MINAMOUNT 10, 150 becomes 50 and 60
            // becomes 10.
            famount = Math.max(this.MINAMOUNT, famount - 100);
            amountET.setText(formatter.format(famount));

        } else if(view.getId()==R.id.amountUpButton) {
            double famount = ParseAmount();
            // Steps up by 100 with no upper bound; empty text counts as 0, so it becomes 100.
            famount += 100;
            amountET.setText(formatter.format(famount));

        } else if(view.getId()==depositButton.getId()) {
            Log.i("", " - deposit?");

            // For AYPM accounts with a positive CE, a negative CEmaxDeposit or an amount above it
            // stops the deposit with an alert before the amount check runs.
            if(D.d.isAYPM && D.d.accessTree.CE > 0) {
                //check amount...
                double dep = ParseAmount();
                if(D.d.accessTree.CEmaxDeposit < 0 || dep > D.d.accessTree.CEmaxDeposit) {
                    String message = D.d.LocStr("The maximum amount of Investment of @1 for Social Trading has been reached. Please don't transfer more than the amount @2 still available to deposit.").replace("@1", D.d.account.formatter.format(D.d.accessTree.CE)).replace("@2", D.d.account.formatter.format(D.d.accessTree.CEmaxDeposit));
                    SonarMarketsActivity.instance.ShowAlertDialog(this.view.getContext(), D.d.LocStr("Please note the following"), message);
                    return;
                }
            }

            // The first, silent check decides whether to deposit; on failure it runs again with
            // messages so the label turns red.
            if(Complete(false)) {
                Log.i("", " - go");
                Deposit();
            } else {
                Complete(true);
            }

        } else if(view.getId()==R.id.moreInfoButton) {
            Log.i("", " - more info..." + notesLL.getTop());
            scrollView.post(new Runnable() {
                // Posted so the scroll uses notesLL's laid-out position; it scrolls to 70 pixels
                // above the top of the notes.
                public void run() {scrollView.smoothScrollTo(0, notesLL.getTop()-70);}
            });

        }
    }

    /**
     * Shows a non-cancellable processing dialog and sets this object as D.d.cards.listener so the
     * callbacks below arrive here, then starts checkout. A selected card at position 0 takes the
     * new-card path; any other card is passed in with the amount. redirected is set true after the
     * request is issued; CheckOutRedirect clears it and Redirect sets it again.
     */
    public void Deposit() {
        ld = new LoadingDialog(view.getContext(), R.style.LoadingDialog, D.d.LocStr("Processing Transaction"));
        ld.setCancelable(false);
        ld.show();

        D.d.cards.listener = this;

        double famount = ParseAmount();
        if(D.d.cards.ccards.indexOf(selCard) == 0) {
            D.d.cards.DepositNewCheckOutCard(famount);
        } else {
            D.d.cards.DepositCheckOutCard(selCard, famount);
        }

        redirected = true;
    }

    @Override
    public void Sent() {
        scrollView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
    }

    @Override
    public void Error(String error) {
        // Dismisses the dialog and restores the form; the alert appears only for a non-null error,
        // and it shows a fixed message rather than the error text.
        ld.dismiss();

        scrollView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);

        if(error != null) {
            SonarMarketsActivity.instance.ShowAlertDialog(view.getContext(), D.d.LocStr("Please note the following"), D.d.LocStr("Your request could not be submitted. Please contact customer services."));
        }
    }

    @Override
    public void CheckOutRedirect(String url) {
        ld.dismiss();

        Log.i(logTag, "Redirect");
        Log.i(logTag, url);

        scrollView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        redirected = false;
    }

    @Override
    public void Redirect(String url) {
        ld.dismiss();

        Log.i("", "Entering webview...");

        String urlStr = "action=\"";
        int start = url.indexOf(urlStr);
        String aurl = url.substring(start + urlStr.length());
        int end = aurl.indexOf("\"");
        aurl = aurl.substring(0, end);
        Log.i("", " - action url: " + aurl);

        scrollView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("", " - loading url: " + url);
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics dm = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(dm);

                // Screen width in density-independent pixels: 1080 pixels at density 3 gives 360,
                // and the script then zooms a 720-wide page by 0.5.
                int width = (int)(dm.widthPixels / dm.density);

                Log.i("", " - page finished url: " + url + " width:" + width);

                // scale the page to fit the screen width
                webView.loadUrl("javascript:var scale = " + width + " / document.body.scrollWidth; document.body.style.zoom = scale;");
            }

            @Override
            public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
                Log.i("", " - page error: " + errorCode + " " + description + " - " + failingUrl);
            }
        });

        webView.loadDataWithBaseURL("secure.ogone.com", url, "text/html", "UTF-8", null);
        // Set true so that a Complete arriving after this form is shown waits before showing its
        // dialog.
        redirected = true;
    }

    /**
     * Restores the form and shows a confirmation with the transaction id, the selected card's name
     * (N/A when absent), the current account's name and id, and the amount reread from the field.
     * OK closes the dialog and pops this screen. With no current account it only logs and returns,
     * so no dialog appears.
     */
    public void ShowCompleteMessage(String transactionId) {
        scrollView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);

        Account acc = D.d.config.CurrentAccount();
        if(acc == null) {
            Log.e("", "No sel account?");
            return;
        }
        double famount = ParseAmount();

        String from = "N/A";
        if(selCard.name != null) from = selCard.name;

        String dets = D.d.LocStr("Transaction ID:") + " " + transactionId + "\n\n";
        dets = dets + D.d.LocStr("From:") + "\n" + from + "\n\n";
        dets = dets + D.d.LocStr("To:") + "\n" + acc.name + "\n" + D.d.LocStr("Account ID:") + " " + acc.id + "\n\n" + D.d.LocStr("Amount:") + " " + D.d.account.formatter.format(famount);

        // Copied to a final local so the dialog's click listener can reach it.
        final NavController nc = navController;

        final AlertDialog alertDialog = new AlertDialog.Builder(view.getContext()).create();
        alertDialog.setTitle(D.d.LocStr("Confirmed:"));
        alertDialog.setMessage(dets);
        alertDialog.setButton(D.d.LocStr("OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
                nc.popViewController();
            }
        });
        alertDialog.show();
    }

    @Override
    public void Complete(final String transactionId) {
        // Without a redirect, the confirmation shows at once.
        if(!redirected) {
            ShowCompleteMessage(transactionId);
            return;
        }

        // after a redirect, show the confirmation with a delay
        class secondTask extends TimerTask {
            /**
             * Runs on the Timer's own thread, so the dialog is built through runOnUiThread; if the
             * activity instance is gone, nothing is shown.
             */
            public void run() {
                if(SonarMarketsActivity.instance != null) {
                    SonarMarketsActivity.instance.runOnUiThread(new Runnable() {
                        public void run() {
                            ShowCompleteMessage(transactionId);
                        }
                    });
                }
            }
        }
        // 5000 milliseconds, five seconds; each call creates a new Timer.
        new Timer().schedule(new secondTask(), 5000);
        Log.i("", " - scheduled timer!");
    }
}
