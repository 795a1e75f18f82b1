/*
 * Builds and drives a screen for withdrawing funds to a stored payment card. init inflates the
 * layout, wires the back button to pop this controller, builds a localized notes list that
 * includes a per-transaction limit chosen by the account's currency, and lists matching cards as
 * radio buttons through SetupCards. The typed amount goes through ParseAmount and is checked
 * against MaxAmount by CheckAmount, while rates responses refresh the limit field. Withdraw shows
 * a modal loading dialog, makes this object the cards listener and starts the request. Error,
 * Complete or Sent then clear that listener, dismiss the dialog and show an alert, and OK on the
 * success alert pops the screen.
 */
package com.landavex.SonarMarkets.UI.Account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.landavex.SonarMarkets.Custom;
import com.landavex.SonarMarkets.CustomLinearLayoutKeyboardEvent;
import com.landavex.SonarMarkets.LoginActivity;
import com.landavex.SonarMarkets.Models.Account;
import com.landavex.SonarMarkets.Models.AssetAccount;
import com.landavex.SonarMarkets.Models.CCard;
import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.Models.MdsCardsEvent;
import com.landavex.SonarMarkets.Models.RatesEvent;
import com.landavex.SonarMarkets.R;
import com.landavex.SonarMarkets.SonarMarketsActivity;
import com.landavex.SonarMarkets.Util.LoadingDialog;
import com.landavex.SonarMarkets.Util.NavController;
import com.landavex.SonarMarkets.Util.NavigationBar;
import com.landavex.SonarMarkets.Util.ViewController;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class FMWdCardViewController extends ViewController implements CustomLinearLayoutKeyboardEvent, TextView.OnEditorActionListener, View.OnClickListener, RatesEvent, MdsCardsEvent
{
    static private String logTag = "WdCard";

    /**
     * Minimum withdrawal in the account's base currency. CheckAmount does not apply it; only the
     * withdraw button handler and the down button do, and init writes it into a help string.
     */
    double MINAMOUNT = 10.0;

    NavigationBar	navBar;
    LoadingDialog	ld;

    TextView        cardsText;
    LinearLayout    cardsLL, selLL;
    Button          wdButton;
    /**
     * Stays null until a card radio button is clicked, and is passed as it stands to
     * WithdrawCheckOutCard.
     */
    CCard           selCard = null;
    LinearLayout    notesLL;
    TextView        amountText, limitText;
    EditText        amountET, limitET;

    LinearLayout    cardLL;

    /**
     * Locale formatter with exactly two fraction digits, used both to show amounts and, in
     * ParseAmount, to read back text that it wrote.
     */
    DecimalFormat formatter;
    ScrollView scrollView;

    public void init(Context context)
    {
        MINAMOUNT = 10.0;

        D.d.TrackScreen("Withdraw - Card");

        Log.i(logTag, "Loaded");

        LayoutInflater inflater = LayoutInflater.from(context);

        this.view = inflater.inflate(R.layout.account_fm_wcard, null);
        LinearLayout main = (LinearLayout)this.view;

        D.d.LocView(main);

        this.title = D.d.LocStr("Withdrawals (Card)");

        String backStr = D.d.LocStr("Fund Management");

        this.navBar = new NavigationBar(context);
        this.navBar.setBarTitle(this.title);
        this.navBar.setLeftBarButton(backStr, R.layout.navbar_button_back);

        NavigationBar.NavigationBarListener navBarListener = new NavigationBar.NavigationBarListener() {
            public void OnNavigationButtonClick(int which)
            {
                Log.i(logTag, "bar button: " + which);

                if (which == NavigationBar.NAVIGATION_BUTTON_LEFT) // back
                {
                    Log.i(logTag, "bye");

                    navController.popViewController();
                }
            }
        };
        this.navBar.setNavigationBarListener(navBarListener);
        // add navbar to nav bar FrameLayout
        FrameLayout navBarLayout = (FrameLayout)main.findViewWithTag("navBar");
        navBarLayout.addView(this.navBar);

        // Registers this controller for keyboard show and hide events from the activity's root
        // layout, so KeyboardIsShownEvent can validate the amount when the keyboard closes.
        Custom.MyLinearLayout mainLayout = (Custom.MyLinearLayout) SonarMarketsActivity.instance.findViewById(R.id.main2);
        mainLayout.setKeyboardEventListener(this);


        this.formatter = (DecimalFormat) NumberFormat.getInstance(LoginActivity.instance.getResources().getConfiguration().locale);
        this.formatter.setMaximumFractionDigits(2);
        this.formatter.setMinimumFractionDigits(2);

        // Looks up the selected asset account. A missing account or currency leaves the ISO code
        // as the empty string, which matches no branch below.
        AssetAccount account = D.d.assetAccountsById.get(D.d.config.selAccountId);

        String s = account != null && account.currency != null ? account.currency.isocode : "";

        double limit = 0.0;
        String limitSymbol = "";

        // Picks the per-transaction card limit and its display symbol by currency code. Any other
        // code keeps a limit of 0.0 and no symbol, so the note would show just "0.00".
        if (s.equals("GBP"))
        {
            limit = 30000.0;
            limitSymbol = "£";
        }
        else if (s.equals("EUR"))
        {
            limit = 35000.0;
            limitSymbol = "€";
        }
        else if (s.equals("CHF"))
        {
            limit = 45000.0;
            limitSymbol = "CHF";
        }
        else if (s.equals("SEK"))
        {
            limit = 350000.0;
            limitSymbol = "SEK";
        }
        else if (s.equals("USD"))
        {
            limit = 50000.0;
            limitSymbol = "$";
        }

        String noteStr = D.d.LocStr("Due to restrictions imposed by Visa and MasterCard, the maximum amount that can be sent back per transaction is 10.00. This limit is subject to change and can fluctuate based on currency exchange rates.");
        // Replaces the placeholder "10.00" in the localized note with the formatted limit. For EUR
        // in an English locale that gives "€35,000.00". If a translation does not contain the
        // literal "10.00", the text is left unchanged.
        noteStr = noteStr.replace("10.00", limitSymbol + formatter.format(limit));

        this.notesLL = (LinearLayout)main.findViewById(R.id.notesLL);
        TextView heading = (TextView)notesLL.findViewById(R.id.noteHead);
        heading.setText(D.d.LocStr("Please note the following:"));

        String[] notes =
        {
            D.d.LocStr("We will only return funds to their source."),
            D.d.LocStr("For withdrawals via Credit/Debit card, funds will be debited from your trading account when your withdrawal request is sent to us."),
            D.d.LocStr("Sending funds back via Credit/Debit card is free of charge and should arrive within 5 business days after the request is processed."),
            D.d.LocStr("We will only make a bank wire transfer at our discretion; our preferred method of returning funds is by debit/credit card. If you wish to request a Bank Transfer, please contact Client Services.*"),
            D.d.LocStr("Withdrawal requests made after 12:30 (GMT) will be processed the following business day. You should normally receive your payment within 5 business days after the request is processed."),
            D.d.LocStr("We do not refund via cheque."),
            noteStr,
            D.d.LocStr("We will return funds to source where possible."),
            D.d.LocStr("Please note that if your account balance includes a promotional cash bonus/trading credit which has not fulfilled the relevant terms and conditions for withdrawal, you will not be able to withdraw this amount and we may request that you amend the withdrawal amount accordingly."),
            D.d.LocStr("*Charges may apply")
        };

        for (String n : notes)
        {
            LinearLayout noteLayout = (LinearLayout) inflater.inflate(R.layout.account_fm_note, null);
            TextView noteText = (TextView)noteLayout.findViewById(R.id.noteText);
            noteText.setText(n);
            notesLL.addView(noteLayout);

            // Identity comparison is enough here because n is taken from the same array. It hides
            // the bullet dot only on the last entry, the footnote.
            if (n == notes[notes.length-1])
            {
                ImageView noteDot = (ImageView) noteLayout.findViewById(R.id.noteDot);
                noteDot.setVisibility(View.GONE);
            }
        }

        this.cardsText = (TextView)main.findViewById(R.id.storedCardsLabel);
        this.cardsText.setText(D.d.LocStr("Stored Cards"));
        Custom.InfoButton storedIB = (Custom.InfoButton)main.findViewById(R.id.storedCardsIB);
        storedIB.titleStr = D.d.LocStr("Stored Cards");
        storedIB.infoStr = D.d.LocStr("Please select a card previously used to make a deposit");

        this.amountText = (TextView)main.findViewById(R.id.amountLabel);
        this.amountText.setText(D.d.LocStr("Withdrawal Amount"));
        Custom.InfoButton amountIB = (Custom.InfoButton)main.findViewById(R.id.amountIB);
        amountIB.titleStr = D.d.LocStr("Withdrawal Amount");
        String minS = D.d.LocStr("Amount in account base currency. Please enter a minimum of 10.00. Please enter numbers only.");
        // Puts the real minimum, formatted by the account's own formatter, in place of the "10.00"
        // placeholder in the help text.
        minS  = minS.replace("10.00", D.d.account.formatter2.format(MINAMOUNT));
        amountIB.infoStr = minS;

        this.limitText = (TextView)main.findViewById(R.id.limitLabel);
        this.limitText.setText(D.d.LocStr("Withdrawal Limit"));
        Custom.InfoButton limitIB = (Custom.InfoButton)main.findViewById(R.id.limitIB);
        limitIB.titleStr = D.d.LocStr("Withdrawal Limit");
        limitIB.infoStr = D.d.LocStr("The amount in your base currency that you may withdraw from your account");

        this.cardsLL = (LinearLayout) main.findViewById(R.id.dcardsLL);

        this.cardLL = (LinearLayout) main.findViewById(R.id.cardLL);
        // The card details section stays hidden until onClick handles a card radio button.
        this.cardLL.setVisibility(View.GONE);

        this.amountET = (EditText) main.findViewById(R.id.amountEditText);
        this.amountET.setOnEditorActionListener(this);

        this.limitET = (EditText) main.findViewById(R.id.limitEditText);

        this.wdButton = (Button) main.findViewById(R.id.wdButton);
        this.wdButton.setText(D.d.LocStr("Withdraw Funds"));
        this.wdButton.setOnClickListener(this);

        // Needs cardsText, which is assigned above, because the no-cards branch writes into it.
        this.SetupCards();

        this.selLL = (LinearLayout)main.findViewById(R.id.selLL);
        this.selLL.setVisibility(View.VISIBLE);
        this.notesLL.setVisibility(View.VISIBLE);
        this.scrollView = (ScrollView)main.findViewById(R.id.scrollView);

        final Button amountUpButton = (Button)main.findViewById(R.id.amountUpButton);
        amountUpButton.setOnClickListener(this);

        final Button amountDownButton = (Button)main.findViewById(R.id.amountDownButton);
        amountDownButton.setOnClickListener(this);

        Button moreInfoButton = (Button)main.findViewById(R.id.moreInfoButton);
        moreInfoButton.setOnClickListener(this);

        this.scrollView = (ScrollView)main.findViewById(R.id.scrollView);
    }

    /**
     * Makes this controller the receiver of rates events whenever it is shown, so getRatesResponse
     * can update the limit field. If no rates object exists yet, nothing is registered.
     */
    public void ViewControllerDisplayed()
    {
        Log.i(logTag, "displayed");

        if (D.d.rates != null)
        {
            D.d.rates.eventReceiver = this;
        }
    }

    // rates listener
    public void subscribeToRatesResponse(String error)
    {
    }
    public void ratesLoginResponse(String error)
    {
    }
    /**
     * Ignores the error argument. In the shown code this is the only place the limit field gets a
     * value, which is the current MaxAmount formatted with two decimals.
     */
    public void getRatesResponse(String error)
    {
        limitET.setText(this.formatter.format(this.MaxAmount()));
    }

    /**
     * Rebuilds the card list from scratch on each call. Entries in D.d.cards.ccards start at index
     * 1, so a list whose size is 0 or 1 has nothing to show.
     */
    void SetupCards()
    {
        LayoutInflater inflater = LayoutInflater.from(this.view.getContext());

        this.cardsLL.removeAllViews();

        if (D.d.cards.ccards.size() <= 1) // empty
        {
            this.cardsText.setText(D.d.LocStr("There are no stored cards currently available."));
            Custom.InfoButton ib = (Custom.InfoButton)this.view.findViewById(R.id.storedCardsIB);
            ib.infoStr = D.d.LocStr("There are no stored cards currently available.");
        }
        else
        {
            // Id of the current trading group, used below as one of the two ways a card can match
            // this account.
            String accId = D.d.accessTree.CurrentTradingGroup().getAttribute("id");
            Log.i(logTag, " - acc id: " + accId);

            for (int i = 1; i < D.d.cards.ccards.size(); ++i)
            {
                CCard card = D.d.cards.ccards.get(i);

                Log.i(logTag, " - card: " + card.title);

                // A card is listed if its type equals the configured current account or its accId
                // equals the trading group id. Either null field only makes that test fail.
                if ( ( (card.type != null && card.type.equals(D.d.config.currentAccount)) || (card.accId != null && card.accId.equals(accId)) ) )
                {
                    // add card radio button
                    LinearLayout cardLayout = (LinearLayout) inflater.inflate(R.layout.account_fm_dcard_rb, null);
                    card.rb = (RadioButton) cardLayout.findViewById(R.id.cardRB);
                    card.rb.setText(card.title);
                    card.rb.setChecked(false);
                    card.rb.setOnClickListener(this);
                    // The radio button is detached from its inflated wrapper first, because an
                    // Android view can have only one parent, and adding it to cardsLL while still
                    // attached would throw.
                    cardLayout.removeView(card.rb);
                    this.cardsLL.addView(card.rb);

                    // The tag holds the card's index in ccards. onClick uses it to find the card
                    // and to decide which button stays checked.
                    card.rb.setTag(i);
                }
            }
        }
    }

    public double ParseAmount()
    {
        double famount = 0.0;

        String amount = "";

        Log.i("", " - amount?");

        try
        {
            // If reading the text fails, amount stays empty, which then fails to parse and gives
            // 0.0.
            amount = this.amountET.getText().toString();
        }
        catch (Exception e)
        {
            Log.i("", " - exception - amount");
        }

        // A comma, or a grouping separator other than a dot, anywhere past the first character
        // sends the text through the locale formatter, so "1,000.50" in an English locale, "10,5"
        // in a German one or "1’000.00" in a Swiss one parse correctly. Anything else goes to
        // Double.parseDouble. Text that cannot be parsed, or empty text, yields 0.0.
        char group = this.formatter.getDecimalFormatSymbols().getGroupingSeparator();
        if (amount.indexOf(',') > 0 || (group != '.' && amount.indexOf(group) > 0))
        {
            try
            {
                famount = this.formatter.parse(amount).doubleValue();
            }
            catch (Exception e)
            {
                Log.i(logTag, " - could not parse amount: " + amount);
            }
            Log.i(logTag, " - amount (,): " + famount);
        }
        else
        {
            try
            {
                // Plain text such as "250" or "250.5" ends up here and is read with a dot as the
                // decimal point, whatever the locale.
                famount = Double.parseDouble(amount);
            }
            catch (Exception e)
            {
                Log.i(logTag, " - could not parse amount: " + amount);
            }
            Log.i(logTag, " - amount: " + famount);
        }

        return famount;
    }

    /**
     * The amount is valid only in the range above zero up to MaxAmount. The minimum is not checked
     * here. UI feedback is posted to the field's thread: red label text on failure, or on success
     * the field is rewritten in locale form, for example "1234.5" becoming "1,234.50" in English.
     * ParseAmount reads that form back as 1234.5 through the comma branch.
     */
    public boolean CheckAmount(boolean showFeedback)
    {
        final double famount = ParseAmount();

        // If no current account exists, MaxAmount is 0.0, so every amount fails this check.
        if (famount <= 0.0 || famount > this.MaxAmount())
        {
            if (showFeedback)
                this.amountET.post(new Runnable()
                {
                    public void run()
                    {
                        amountText.setTextColor(0xFFFF0000);
                    }
                });
            return false;
        }
        else
        {
            if (showFeedback)
                this.amountET.post(new Runnable()
                {
                    public void run()
                    {
                        amountET.setText(formatter.format(famount));
                        amountText.setTextColor(0xFFBBBBBB);
                    }
                });
            return true;
        }
    }

    /**
     * Currently the only rule a completed form must meet is a valid amount.
     */
    public boolean Complete(boolean showFeedback)
    {
        return(CheckAmount(showFeedback));
    }

    // keyboard event
    public void KeyboardIsShownEvent(boolean keyboardIsShown)
    {
        if (keyboardIsShown)
        {
            Log.i(logTag, " - keyboard shown");
        }
        else
        {
            Log.i(logTag, " - keyboard hidden");

            // Validates when the keyboard is hidden without the editor action being pressed, but
            // only if the amount field still has focus.
            if (this.amountET.hasFocus())
            {
                CheckAmount(true);
            }
        }
    }

    // from interface
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        if (v.getId() == this.amountET.getId())
        {
            CheckAmount(true);
        }

        // Returning false leaves the event unconsumed, so the editor's default action, such as
        // closing the keyboard, still runs.
        return false;
    }

    public void onClick(View v)
    {
        if (v.getId() == R.id.moreInfoButton)
        {
            int top = this.notesLL.getTop();
            Log.i("", " - more info..." + top);

            // Scrolls the notes block into view, stopping 70 pixels above its top edge.
            this.scrollView.smoothScrollTo(0, top-70);
        }
        else if (v.getId() == R.id.cardRB)
        {
            int index = ((Integer)v.getTag()).intValue();
            this.selCard = D.d.cards.ccards.get(index);
            Log.i(logTag, " - sel card " + index + " " + this.selCard.title + " - " + this.selCard.alias);

            // Counts from 0 across every card so that i lines up with the tag index set by
            // SetupCards. Only cards that were given a radio button are touched, and only the
            // clicked one stays checked.
            int i = 0;
            for (CCard card : D.d.cards.ccards)
            {
                if (card.rb != null)
                    card.rb.setChecked(i == index);
                i++;
            }

            this.cardLL.setVisibility(View.VISIBLE);
        }
        else if (v.getId() == R.id.amountDownButton)
        {
            double famount = ParseAmount();
            // Steps down by 100 but never below the minimum. For example, 150 becomes 50 and 60
            // becomes 10. Empty text parses as 0 and therefore becomes the minimum.
            famount = Math.max(MINAMOUNT, famount - 100.0);

            this.amountET.setText(formatter.format(famount));
            this.amountText.setTextColor(0xFFBBBBBB);
        }
        else if (v.getId() == R.id.amountUpButton)
        {
            double famount = ParseAmount();
            // Steps up by 100, capped at MaxAmount. Empty text becomes 100, or the limit if that
            // is lower. With no current account the cap is 0.
            famount = Math.min(famount + 100.0, MaxAmount());

            this.amountET.setText(formatter.format(famount));
            this.amountText.setTextColor(0xFFBBBBBB);
        }
        else if (v.getId() == this.wdButton.getId())
        {
            Log.i("", " - wd?");

            // A false result means the amount is out of range, and the else branch repeats the
            // check with visible feedback. A valid amount must also reach MINAMOUNT before the
            // request is sent.
            if (Complete(false))
            {
                Log.i("", " - go");

                if (ParseAmount() >= MINAMOUNT)
                {
                    Withdraw();
                }
                else
                {
                    String s = D.d.LocStr("Please enter a minimum of 10.00.");
                    s = s.replace("10.00", D.d.account.formatter2.format(MINAMOUNT));
                    SonarMarketsActivity.instance.ShowAlertDialog(this.view.getContext(), D.d.LocStr("Please note the following:"), s);
                }
            }
            else
            {
                Complete(true);
            }
        }
    }

    /**
     * Reads the withdrawal limit from the current account each time it is called, so the value
     * follows whatever the account reports at that moment.
     */
    public double MaxAmount()
    {
        Account account = D.d.config.CurrentAccount();
        if (account == null)
            return 0.0;

        return account.withdrawalLimit();
    }

    // withdraw
    void Withdraw()
    {
        // The dialog cannot be cancelled, which keeps the user on this screen until Error or
        // Complete dismisses it.
        this.ld = new LoadingDialog(this.view.getContext(), R.style.LoadingDialog, D.d.LocStr("Processing Transaction"));
        this.ld.setCancelable(false);
        this.ld.show();

        // Set before the request starts so its callbacks reach this controller. Every outcome
        // handler below sets it back to null.
        D.d.cards.listener = this;

        D.d.cards.WithdrawCheckOutCard(selCard, ParseAmount());
    }

    // from interface
    public void Error(String error)
    {
        D.d.cards.listener = null;

        this.ld.dismiss();

        if (error != null)
        {
            SonarMarketsActivity.instance.ShowAlertDialog(this.view.getContext(), D.d.LocStr("Please note the following:"), error);
        }
    }

    // from MdsCardsEvent interface
    public void Sent()
    {
        // Sent carries no transaction id, so the confirmation shows an empty id.
        Complete("");
    }
    public void Complete(String id)
    {
        D.d.cards.listener = null;

        this.ld.dismiss();

        // Runs after the loading dialog is dismissed, so the early return inside
        // ShowCompleteMessage leaves no dialog open.
        ShowCompleteMessage(id);
    }
    public void Redirect(String str)
    {
    }
    public void CheckOutRedirect(String redirectURL)
    {
    }

    public void ShowCompleteMessage(String id)
    {
        if (D.d.config.CurrentAccount() == null)
        {
            Log.e("", "No sel account?");
            return;
        }

        // Copied into a final local so the anonymous click listener can pop the navigation stack
        // after the dialog closes.
        final NavController nc = this.navController;
        // The amount is parsed again from the field, so the confirmation shows whatever text the
        // field holds at this moment.
        double famount = ParseAmount();

        String amount = D.d.LocStr("Amount:") + " " + D.d.account.formatter.format(famount);
        String idstr = D.d.LocStr("Transaction ID:");
        String message = idstr + " " + id + "\n" + amount + "\n" + D.d.LocStr("Method: Card Transfer") + "\n" + D.d.LocStr("Type: Withdrawal") + "\n\n" + D.d.LocStr("Your withdrawal request has been received and will be processed in accordance with the information opposite.");

        final AlertDialog alertDialog = new AlertDialog.Builder(this.view.getContext()).create();

        alertDialog.setTitle(D.d.LocStr("Withdrawal in Progress"));
        alertDialog.setMessage(message);
        alertDialog.setButton(D.d.LocStr("OK"), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                alertDialog.dismiss();

                // Leaves the withdrawal screen only after the user acknowledges the confirmation.
                nc.popViewController();
            }
        });
        alertDialog.show();
    }
};
