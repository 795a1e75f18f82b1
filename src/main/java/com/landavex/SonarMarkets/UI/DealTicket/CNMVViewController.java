/*
 * Shows a risk warning that the user must acknowledge by retyping a fixed sentence before Continue
 * is enabled, and pressing Continue sets D.d.acceptedCNMV and pops the screen. init builds the
 * view and starts a text download whose JSON reply, handled in gotServerObject, is put in front of
 * the warning sentence. It also wires two text watchers: one keeps the copy field fixed, the other
 * compares the user's input against it. Once ViewControllerDisplayed registers this object with
 * D.d.rates, getRatesResponse writes the estimated closing cost into the loss sentence, so listing
 * and tradeSize must be set before rates arrive.
 */
package com.landavex.SonarMarkets.UI.DealTicket;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landavex.SonarMarkets.Custom;
import com.landavex.SonarMarkets.CustomLinearLayoutKeyboardEvent;
import com.landavex.SonarMarkets.LoginActivity;
import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.Models.Listing;
import com.landavex.SonarMarkets.Models.Rate;
import com.landavex.SonarMarkets.Models.RatesEvent;
import com.landavex.SonarMarkets.R;
import com.landavex.SonarMarkets.SonarMarketsActivity;
import com.landavex.SonarMarkets.Util.NavigationBar;
import com.landavex.SonarMarkets.Util.ServerObject;
import com.landavex.SonarMarkets.Util.ServerObjectEvent;
import com.landavex.SonarMarkets.Util.ViewController;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CNMVViewController extends ViewController implements
        CustomLinearLayoutKeyboardEvent,
        View.OnClickListener,
        TextView.OnEditorActionListener,
        RatesEvent, ServerObjectEvent {
    /**
     * Downloads the warning text; the reply comes back through gotServerObject because
     * soEventReceiver points at this controller.
     */
    private ServerObject so;

    String logTag = "CNMVVC";

    public double tradeSize;
    public Listing listing;
    TextView lossTV;

    NavigationBar navBar;

    public NumberFormat formatter = NumberFormat.getCurrencyInstance();


    EditText copyET;
    EditText inputET;
    String copyStr;
    Button continueButton;

    public void init(final Context context) {

        so = new ServerObject();
        // The receiver is set before the request starts so that the reply is delivered to
        // gotServerObject.
        so.soEventReceiver = this;
        so.getRequestAMS("", "https://www.broker.example/live/riskWarning.txt");

        D.d.TrackScreen("Risk Warning");
        Log.i(logTag, "Loaded");

        LayoutInflater inflater = LayoutInflater.from(context);

        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.deal_ticket_cnnm, null);

        this.view = view;


        D.d.LocView(view);
        title = D.d.LocStr("Warning");
        String ctitle = D.d.LocStr("Cancel");
        String ptitle = D.d.LocStr("Paste");

        navBar = new NavigationBar(context);
        navBar.setBarTitle2(title);
        navBar.setLeftBarButton(ctitle, R.layout.navbar_button_back);
        navBar.setRightBarButton(ptitle, R.layout.navbar_button);

        NavigationBar.NavigationBarListener barListener = new NavigationBar.NavigationBarListener() {
            @Override
            public void OnNavigationButtonClick(int which) {
                Log.i(logTag, "bar button: " + which);

                if (which == NavigationBar.NAVIGATION_BUTTON_LEFT) {
                    Log.i(logTag, "bye");
                    // Leaving with Cancel pops the screen without setting the accepted flag.
                    navController.popViewController();

                } else {
                    // copy pasta
                    Log.i(logTag, "paste...");
                    // Paste fills the input with the expected sentence; the input watcher then
                    // runs, finds a full-length match and enables Continue.
                    inputET.setText(copyStr);
                }
            }
        };

        navBar.setNavigationBarListener(barListener);

        FrameLayout fl = (FrameLayout) view.findViewWithTag("navBar");

        fl.addView(navBar);




        Custom.MyLinearLayout mainView = (Custom.MyLinearLayout) SonarMarketsActivity.instance.findViewById(R.id.main2);

        // listen for keyboard show/hide
        mainView.setKeyboardEventListener(this);

        if(formatter instanceof DecimalFormat){
            DecimalFormat DF = (DecimalFormat) formatter;
            DF.setNegativePrefix(" -" + D.d.account.assetAccount.currencySymbol);
            DF.setNegativeSuffix("");
            DF.setPositivePrefix(" " + D.d.account.assetAccount.currencySymbol);
            DF.setPositiveSuffix("");
        }

        float density = Resources.getSystem().getDisplayMetrics().density;

        Locale locale = LoginActivity.instance.getResources().getConfiguration().locale;
        // The cost formatter ends up as this locale number format with exactly two fraction
        // digits, so 1234.5 prints as 1,234.50 in an English locale; getRatesResponse prepends the
        // currency symbol itself.
        formatter = (DecimalFormat) NumberFormat.getInstance(locale);
        formatter.setMaximumFractionDigits(2);
        formatter.setMinimumFractionDigits(2);

        lossTV = (TextView) view.findViewById(R.id.cnmv_str_3);

        final String lossStr = D.d.LocStr("Please note that if you decide to close your position, your total costs will be around XXX");
        // Until rates arrive the placeholder is removed so the sentence shows without an amount;
        // getRatesResponse rebuilds it from the same localized string with the cost filled in.
        final String ll = lossStr.replace("XXX", "");
        lossTV.setText(ll);

        TextView tv = (TextView) view.findViewById(R.id.cnmv_str_1);
        String loss2Str = D.d.LocStr("% of retail investor accounts lose money when trading CFDs with this provider. You should consider whether you can afford to take the high risk of losing your money.");

        // The LOADING... prefix stays until gotServerObject succeeds; after a failed download or
        // unparsable reply it remains.
        tv.setText("LOADING..." + loss2Str);

        copyET = (EditText) view.findViewById(R.id.cnmvCopyEditText);
        // Only when the actor group is not flagged appropriate is the sentence replaced by the
        // localized acknowledgment; otherwise the layout's own text is kept as the text to copy.
        if (!D.d.login.actorGroupIsAPPROPRIATE){
            copyET.setText(D.d.LocStr("This is a complex product and it is considered not appropriate for me"));
        }

        continueButton = (Button) view.findViewById(R.id.continueButton);
        // Stays disabled until the input watcher sees an exact, complete match.
        continueButton.setEnabled(false);
        continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Setting this shared flag is the only place this screen records acceptance.
                D.d.acceptedCNMV = true;
                navController.popViewController();
            }
        });

        // Read after the optional replacement above, so copyStr is the sentence actually shown;
        // both watchers and the paste button compare against it.
        copyStr = copyET.getText().toString();

        // lock it so it can't be edited
        final TextWatcher tw = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The listener is removed around setText because setText fires onTextChanged
                // again, which would recurse without end; any edit is thus undone at once.
                copyET.removeTextChangedListener(this);
                copyET.setText(copyStr);
                copyET.addTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        copyET.addTextChangedListener(tw);

        inputET = (EditText) view.findViewById(R.id.cnmvEditText);

        inputET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                // get the value that has been typed so far
                final String typedIn = inputET.getText().toString();

                // indexOf is 0 exactly when copyStr starts with the typed text. With copyStr
                // "abc": typing "ab" gives 0, underlines two characters and keeps Continue
                // disabled; "abc" enables it; "bc" gives 1 and takes the else branch. Empty input
                // also gives 0 and underlines nothing.
                final int foundAt = copyStr.indexOf(typedIn);

                // the value must be found at location 0 and of the exact complete
                // length as the copy string
                if (foundAt == 0){

                    Log.i(".", typedIn);

                    SpannableString wordToSpan = new SpannableString(copyStr);
                    wordToSpan.setSpan(new UnderlineSpan(), 0, typedIn.length(), 0);

                    // The lock watcher is detached while the underlined copy is set; otherwise it
                    // would reset the text and drop the span.
                    copyET.removeTextChangedListener(tw);
                    copyET.setText(wordToSpan);
                    copyET.addTextChangedListener(tw);

                    if (typedIn.length() == copyStr.length()){
                        continueButton.setEnabled(true);
                    } else {
                        continueButton.setEnabled(false);
                    }

                } else {

                    // A mismatch restores the plain copyStr, removing any underline, and disables
                    // Continue even if it was enabled before.
                    copyET.removeTextChangedListener(tw);
                    copyET.setText(copyStr);
                    copyET.addTextChangedListener(tw);

                    continueButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    public void ViewControllerDisplayed() {

        Log.i(logTag, "displayed");

        if (D.d.rates != null) {
            // Rates hold a single receiver field, so this replaces whichever controller was
            // registered and routes updates to getRatesResponse.
            D.d.rates.eventReceiver = this;
        }
    }

    public void ratesLoginResponse(String error) {
    }

    @Override
    public void subscribeToRatesResponse(String error) {
    }


    @Override
    public void getRatesResponse(String error) {

        Rate rate1 = D.d.rates.rateForListing(listing);

        // Without a rate for the listing the sentence keeps its blank amount.
        if (rate1 == null) return;


        // The cost is the access tree's trade value for tradeSize at the current buy and sell
        // prices in the account currency; only its magnitude is shown.
        double cost = D.d.accessTree.tradeValue(tradeSize,
                rate1.buyPrice, rate1.sellPrice,
                listing, D.d.account.assetAccount.currency, true);
        if (cost < 0) {
            // For example a cost of -12.5 becomes 12.5 and is shown as the currency symbol
            // followed by 12.50.
            cost = cost * -1;
        }

        String costStr = D.d.account.assetAccount.currencySymbol + formatter.format(cost);


        final String lossStr = D.d.LocStr("Please note that if you decide to close your position, your total costs will be around XXX");
        final String ll = lossStr.replace("XXX", costStr);
        lossTV.setText(ll);


    }


    @Override
    public void KeyboardIsShownEvent(boolean show) {
        if (show) {
            Log.i(logTag, " - keyboard shown");

        } else {
            Log.i(logTag, " - keyboard hidden");

        }
    }


    // ------------------------------------------------
    // implements OnClickListener
    @Override
    public void onClick(View v) {

        int vId = v.getId();

        switch (vId) {
            case R.id.continueButton: {

            }
            break;

            default:
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        int vId = v.getId();
        int copyId = copyET.getId();

        return false;
    }


    @Override
    public void gotServerObject(Object sender, final String error) {

        // On a download error the LOADING... prefix is left in place.
        if (error != null) {
            return;
        }

        try {
            Object json;
            // The reply is read as a JSON object; its CySec string is placed in front of the
            // localized sentence, which starts with a percent sign, replacing the LOADING... text.
            json = new JSONTokener(((ServerObject)sender).responseStr).nextValue();
            JSONObject riskWarning = (JSONObject) json;

            String loss2Str = riskWarning.getString("CySec");

            TextView tv = (TextView) view.findViewById(R.id.cnmv_str_1);
            String loss3Str = D.d.LocStr("% of retail investor accounts lose money when trading CFDs with this provider. You should consider whether you can afford to take the high risk of losing your money.");

            tv.setText(loss2Str + loss3Str);

        } catch (JSONException e) {
            // A missing key or malformed JSON only logs, leaving the loading text on screen.
            Log.e(logTag, "Can't parse JSON");
        }
    }


}
