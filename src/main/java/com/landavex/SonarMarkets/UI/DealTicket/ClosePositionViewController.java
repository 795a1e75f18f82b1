/*
 * Presents a ticket for closing an existing position in full. It shows the product name, size,
 * entry price, live sell and buy prices, open profit or loss and, for non-MF listings, the current
 * trade value, then sends an order in the opposite direction for all of the position's units.
 * position and listing must be set before init, which reads both, and D.d.rates must exist because
 * init looks up the rate directly. Price refreshes arrive in getRatesResponse once
 * ViewControllerDisplayed registers this object. Order results come back through the
 * MdsPlaceOrderEvent callbacks, where PlaceOrderResponse handles failures and TradeOK confirms and
 * leaves the screen.
 */
package com.landavex.SonarMarkets.UI.DealTicket;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landavex.SonarMarkets.Custom;
import com.landavex.SonarMarkets.CustomLinearLayoutKeyboardEvent;
import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.Models.Listing;
import com.landavex.SonarMarkets.Models.MdsPlaceOrder;
import com.landavex.SonarMarkets.Models.MdsPlaceOrderEvent;
import com.landavex.SonarMarkets.Models.Position;
import com.landavex.SonarMarkets.Models.Rate;
import com.landavex.SonarMarkets.Models.RatesEvent;
import com.landavex.SonarMarkets.R;
import com.landavex.SonarMarkets.SonarMarketsActivity;
import com.landavex.SonarMarkets.Util.LoadingDialog;
import com.landavex.SonarMarkets.Util.NavigationBar;
import com.landavex.SonarMarkets.Util.ViewController;

import org.w3c.dom.Element;

public class ClosePositionViewController extends ViewController implements
        View.OnClickListener, RatesEvent,
        CustomLinearLayoutKeyboardEvent,
        TextView.OnEditorActionListener, MdsPlaceOrderEvent {

    private static String logTag = "Close Position";


    TextView tradeSizeLabelTextView;
    TextView tradeSizeValueTextView;
    TextView entryPriceTextView;
    TextView tradeValueTextView;
    TextView plTextView;

    LinearLayout sellButonView;
    LinearLayout buyButtonView;
    TextView sellButtonText;
    TextView buyButtonText;
    Custom.FlashingButton sellFlashingButton;
    Custom.FlashingButton buyFlashingButton;

    /**
     * Decides which side's price becomes marketPrice and which button is highlighted; init
     * overwrites this default from the position.
     */
    public boolean setToBuy = true;			// toggled via sell/buy buttons
    public boolean isMarketOrder = true;	// toggled for market/entry order

    public double tradeSize = 0;
    public double marketPrice = 0;
    public Position position = null;
    /**
     * Set by KeyboardIsShownEvent; while true, getRatesResponse skips refreshing.
     */
    boolean showingKeyboard = false;

    public Listing listing;

    public Rate rate;

    LoadingDialog ld;
    /**
     * Title for the failure alert, prepared in Close before the order is sent so
     * PlaceOrderResponse can show it.
     */
    String respTitle = "";

    Custom.MyScrollView scrollView;

    NavigationBar navBar;


    // ----------------------------------------------------------------------------------------

    public void init(Context context, String leftButtonTitle) {

        D.d.TrackScreen("Close Position");
        Log.i(logTag, "Loaded");

        LayoutInflater inflater = LayoutInflater.from(context);

        // The MF layout is picked from the position's own listing, whereas the name, prices and
        // formats below come from the listing field.
        if (position.listing.isMF()) {

            view = inflater.inflate(R.layout.deal_ticket_close_mf, null);

        } else {

            view = inflater.inflate(R.layout.deal_ticket_close, null);
        }

        LinearLayout rl = (LinearLayout) view;

        D.d.LocView(rl);


        navBar = new NavigationBar(context);
        navBar.setBarTitle(D.d.LocStr("Close Position"));
        navBar.setLeftBarButton(leftButtonTitle, R.layout.navbar_button_back);
        navBar.setRightBarButton(D.d.LocStr("Close"), R.layout.navbar_button_red);

        NavigationBar.NavigationBarListener barListener = new NavigationBar.NavigationBarListener() {
            @Override
            public void OnNavigationButtonClick(int which) {
                Log.i(logTag, "bar button: " + which);

                if (which == NavigationBar.NAVIGATION_BUTTON_LEFT) {
                    Log.i(logTag, "bye");
                    // Going back pops this screen without placing any order.
                    navController.popViewController();

                } else {
                    // The red right button closes the position exactly as the Close Position
                    // button does.
                    Close();
                }
            }
        };

        navBar.setNavigationBarListener(barListener);

        FrameLayout fl = (FrameLayout) view.findViewWithTag("navBar");
        fl.addView(navBar);

        // Listing Name
        String productName = listing.name;
        if (listing.isMF()) {

            // The name follows the position's side (setToBuy is only set further down).
            String prefix = this.position.mfIsLong ? "Long" : "Short";
            // For example a name of Gold Future shows as Gold Long for a long position; names
            // without Future are unchanged.
            productName = productName.replace("Future", prefix);
        }

        TextView textView = (TextView) rl.findViewById(R.id.dealTicketProductName);
        textView.setText(productName);

        // buttons


        sellButonView = (LinearLayout) rl.findViewById(R.id.dealTicketSellView);
        sellButonView.setOnClickListener(this);
        buyButtonView = (LinearLayout) rl.findViewById(R.id.dealTicketBuyView);
        buyButtonView.setOnClickListener(this);
        sellButtonText = (TextView) rl.findViewById(R.id.dealTicketSellText);
        buyButtonText = (TextView) rl.findViewById(R.id.dealTicketBuyText);

        sellFlashingButton = (Custom.FlashingButton) rl.findViewById(R.id.dealTicketSellFB);
        // These colours use the default setToBuy of true because the real side is only decided
        // further down; updateButtons reapplies them once it is set.
        sellFlashingButton.SetBaseColor(this.setToBuy ? 0xff535353 : 0xffffffff);
        sellFlashingButton.setOnClickListener(this);

        buyFlashingButton = (Custom.FlashingButton) rl.findViewById(R.id.dealTicketBuyFB);
        buyFlashingButton.SetBaseColor(this.setToBuy ? 0xffffffff : 0xff535353);
        buyFlashingButton.setOnClickListener(this);

        Button bt = (Button) rl.findViewById(R.id.closePositionButton);
        bt.setOnClickListener(this);

        this.tradeSizeLabelTextView = (TextView) rl.findViewById(R.id.tradeSizeLabel);
        // The label reads Trade Size only for the CFD account and Stake Size otherwise; Close
        // later reuses this label text in its warning.
        if (D.d.config.currentAccount.equals("CFD")) {
            this.tradeSizeLabelTextView.setText(D.d.LocStr("Trade Size") + ":");
        } else {
            this.tradeSizeLabelTextView.setText(D.d.LocStr("Stake Size") + ":");
        }
        this.tradeSizeValueTextView = (TextView) rl.findViewById(R.id.tradeSizeValue);

        this.entryPriceTextView = (TextView) rl.findViewById(R.id.entryPriceValue);
        this.tradeValueTextView = (TextView) rl.findViewById(R.id.tradeValue);
        this.plTextView = (TextView) rl.findViewById(R.id.plValue);

        // Units are passed without their sign, so the shown size does not reflect the position's
        // direction.
        this.tradeSizeValueTextView.setText(this.listing.funits(Math.abs(this.position.units), true) + "  ");

        if (this.position.listing.isMF()) {

            // MF entry prices use the MF price and the shared formatter4 rather than the listing's
            // own price format.
            this.entryPriceTextView.setText(D.d.formatter4.format(position.mfAtPrice) + "  ");

        } else {
            this.entryPriceTextView.setText(this.listing.fprice(this.position.atPrice) + "  ");
        }

        // set buy/sell
        if (this.listing.isMF()) {

            // MF tickets always take the sell side; otherwise the side is opposite the position,
            // so a buy position uses the sell price as its market price.
            this.setToBuy = false;
        } else {

            this.setToBuy = !this.position.isBuy;
        }

        this.scrollView = (Custom.MyScrollView) rl.findViewById(R.id.dealTicketScrollView);


        Custom.MyLinearLayout mainView = (Custom.MyLinearLayout) SonarMarketsActivity.instance.findViewById(R.id.main2);

        // Looked up here so Close has a rate even if no update ever arrives; this line needs
        // D.d.rates to be non-null.
        rate = D.d.rates.rateForListing(listing);
        // Both run only after setToBuy is decided, since updatPrices reads it to pick marketPrice.
        this.updateButtons();
        this.updatPrices();

    }

    // ----------------------------------------------------------------------------------------
    @Override
    public void getRatesResponse(String error) {

        Log.i(logTag, " - got rates");

        // rates coming in during the keyboard edit is unwelcome
        // because it might cause the whole screen to re-draw
        // and thus hide the keyboard and editted data
        if (this.showingKeyboard) return;

        this.updatPrices();
    }

    // ------------------------------------------------
    // implements OnClickListener
    @Override
    public void onClick(View v) {

        int vId = v.getId();

        switch (vId) {
            case R.id.dealTicketSellView:

            case R.id.dealTicketSellFB: {

            }
            break;

            case R.id.dealTicketBuyView:

            case R.id.dealTicketBuyFB: {

            }
            break;

            case R.id.closePositionButton: {

                Log.i(logTag, "Reduce!");
                this.Close();
            }
            break;

            default:
                break;
        }
    }

    //----------------------------------------------------------------------------
    public void ViewControllerDisplayed() {

        Log.i(logTag, "displayed");


        if (D.d.rates!=null){
            // Replaces any previous rates receiver so refreshes reach getRatesResponse while this
            // object stays registered.
            D.d.rates.eventReceiver = this;
        }
    }

    // ----------------------------------------------------------------------------------------
    public void updateButtons() {

        // One side is marked at a time: when setToBuy is true the sell view is selected with dark
        // text and the buy text takes the up colour, and the reverse holds when it is false.
        if (this.setToBuy) {

            this.buyButtonView.setSelected(false);
            this.buyButtonText.setTextColor(D.d.flashUpColor);
            this.buyFlashingButton.SetBaseColor(this.setToBuy ? 0xffffffff : 0xff535353);

            this.sellButonView.setSelected(true);
            this.sellButtonText.setTextColor(0xff3e3e3e);
            this.sellFlashingButton.SetBaseColor(this.setToBuy ? 0xff535353 : 0xffffffff);
        } else {

            this.sellButonView.setSelected(false);
            this.sellButtonText.setTextColor(D.d.flashDownColor);
            this.sellFlashingButton.SetBaseColor(this.setToBuy ? 0xff535353 : 0xffffffff);

            this.buyButtonView.setSelected(true);
            this.buyButtonText.setTextColor(0xff3e3e3e);
            this.buyFlashingButton.SetBaseColor(this.setToBuy ? 0xffffffff : 0xff535353);
        }
    }

    // ----------------------------------------------------------------------------------------
    public void updatPrices() {

        // The rate is re-read on every refresh instead of reusing the one found in init.
        this.rate = D.d.rates.rateForListing(this.listing);

        // A missing rate or a zero sell price counts as no quote: both price buttons are hidden
        // and marketPrice drops to 0, which the trade value below then uses.
        if ((this.rate == null) || (this.rate.sellPrice == 0)) {

            this.sellFlashingButton.setVisibility(View.INVISIBLE);
            this.buyFlashingButton.setVisibility(View.INVISIBLE);
            this.marketPrice = 0;

        } else {

            // marketPrice follows setToBuy: the buy price when true, the sell price when false.
            this.marketPrice = this.setToBuy ? this.rate.buyPrice : this.rate.sellPrice;

            this.sellFlashingButton.setVisibility(View.VISIBLE);
            double sellPrice = this.rate.sellPrice;
            double buyPrice = this.rate.buyPrice;
            // For MF positions each quote is converted through marginRequiredForMFPrice with the
            // position's financing level and a quantity of 1, and short positions show the two
            // results swapped between the buttons.
            if (this.position.listing.isMF()) {

                // MF
                sellPrice = D.d.accessTree.marginRequiredForMFPrice(this.rate.sellPrice, this.position.mfFinancingLevel, 1, this.listing, null, this.position.mfIsLong);
                buyPrice = D.d.accessTree.marginRequiredForMFPrice(this.rate.buyPrice, this.position.mfFinancingLevel, 1, this.listing, null, this.position.mfIsLong);

                if (this.position.mfIsLong) {

                    this.sellFlashingButton.setText(D.d.formatter4.format(sellPrice));
                    this.buyFlashingButton.setText(D.d.formatter4.format(buyPrice));

                } else {

                    this.sellFlashingButton.setText(D.d.formatter4.format(buyPrice));
                    this.buyFlashingButton.setText(D.d.formatter4.format(sellPrice));
                }

            } else {

                // CFD
                this.sellFlashingButton.setText(this.listing.formatter.format(sellPrice));
                this.buyFlashingButton.setText(this.listing.formatter.format(buyPrice));
            }

            // flash it
            if (this.rate.lastSellPrice > 0) {

                // A flash needs a previous price above 0: a rise from 1.1000 to 1.1005 flashes the
                // up colour, a fall flashes down, and an unchanged price does not flash. The buy
                // side below follows the same rule.
                if (this.rate.lastSellPrice < this.rate.sellPrice) {
                    this.sellFlashingButton.FlashToColor(D.d.flashUpColor);
                } else if (this.rate.lastSellPrice > this.rate.sellPrice) {
                    this.sellFlashingButton.FlashToColor(D.d.flashDownColor);
                }
            }

            this.buyFlashingButton.setVisibility(View.VISIBLE);

            if (this.rate.lastBuyPrice > 0) {

                if (this.rate.lastBuyPrice < this.rate.buyPrice) {
                    this.buyFlashingButton.FlashToColor(D.d.flashUpColor);
                } else if (this.rate.lastBuyPrice > this.rate.buyPrice) {
                    this.buyFlashingButton.FlashToColor(D.d.flashDownColor);
                }
            }
        }

        if (this.position.openPLIsValid) {

            // Open P/L is shown only when the position marks it valid; otherwise the field is
            // cleared rather than left showing an old value.
            this.plTextView.setText(D.d.account.fpl(this.position.openPL, this.listing) + "  ");

        } else {
            this.plTextView.setText("");
        }


        if (!this.position.listing.isMF()) {

            // The trade value uses the unsigned size with 0 and marketPrice as the two prices, so
            // with no quote it is computed at a price of 0. MF positions skip this, and the field
            // keeps its layout text.
            double tradeValue = D.d.accessTree.tradeValue(Math.abs(this.position.units),
                    0, this.marketPrice, this.listing, null, true);

            this.tradeValueTextView.setText(D.d.account.fpl(tradeValue, this.listing) + "  ");
        }

    }

    // ----------------------------------------------------------------------------------------
    @Override
    public void KeyboardIsShownEvent(boolean show) {

        if (show) {
            Log.i(logTag, "keyboard shown");

            this.showingKeyboard = true;

        } else {

            this.showingKeyboard = false;
        }
    }

    // ------------------------------------------------
    // implements OnEditorActionListener

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        if (v == null) {
            Log.i(logTag, " - editor - no view");
        } else {
            int vId = v.getId();

            if (vId == R.id.dealTicketTradeSizeEditText) {
                Log.i(logTag, " - editor Trade Size, event: " + actionId);

            }
        }

        return false;
    }

    // ----------------------------------------------------------------------------------------
    public void Close() {

        // The whole position is always closed; the sign is dropped because the direction is passed
        // separately below.
        this.tradeSize = Math.abs(this.position.units);

        // nothing to close
        if (this.tradeSize == 0) {

            // The label is trimmed before its colon becomes a space, so "Trade Size:" ends up as
            // "Trade Size " with a trailing space in the message.
            String tradeSizeStr = this.tradeSizeLabelTextView.getText().toString().trim().replace(':', ' ');
            SonarMarketsActivity.instance.ShowAlertDialog(view.getContext(), D.d.LocStr("Cannot place trade"), "Please select " + tradeSizeStr);
            return;
        }

        // no price to close at
        if (this.rate == null)
            return;

        // Without a rate the method has already returned silently. The order goes the other way
        // from the position and carries the price id of the side it trades at, so a buy position
        // sells using the sell price id.
        String tradeDirStr = this.position.isBuy ? "SELL" : "BUY";
        Double tradeLeverage = this.position.leverage;
        String priceId = this.position.isBuy ? rate.sellPriceIdStr : rate.buyPriceIdStr;
        // The position's XML element and its leverage are passed along with the order.
        Element posElement = this.position.posEl;

        String title = D.d.LocStr("Placing Trade");
        respTitle = D.d.LocStr("The trade could not be placed:");
        // The loading dialog is shown before sending, and only PlaceOrderResponse on error or
        // TradeOK dismiss it.
        ld = new LoadingDialog(view.getContext(),R.style.LoadingDialog, title);

        ld.setTitle(title);
        ld.show();

        MdsPlaceOrder mdsPlaceOrder = new MdsPlaceOrder();
        // Setting the listener before PlaceOrder routes every response to this controller's
        // callbacks.
        mdsPlaceOrder.listener = this;
        mdsPlaceOrder.PlaceOrder(this.listing, tradeDirStr, false,
                this.tradeSize, null, tradeLeverage, "ABSOLUTE", null, null, "false", posElement, null, null, priceId);
    }

    //----------------------------------------------------------------------------
    @Override
    public void PlaceOrderResponse(String errorString) {

        Log.i(logTag, " - place trade/order response");

        // A null error does nothing here, leaving the loading dialog up until TradeOK dismisses
        // it.
        if (errorString != null) {

            Log.e(logTag, " - error: " + errorString);

            this.ld.dismiss();

            // Clearing the async listener detaches this screen from further async results after
            // the failure; TradeOK does the same on success.
            D.d.async.listener = null;

            // The alert is shown only while the activity instance exists; the error text is passed
            // through localization first.
            if (SonarMarketsActivity.instance != null) {
                SonarMarketsActivity.instance.ShowAlertDialog(view.getContext(), respTitle, D.d.LocStr(errorString));
            }
        }
    }


    //----------------------------------------------------------------------------
    @Override
    public void OrderOK(String message) {

        // Only logged; this screen changes nothing on entry order events.
        Log.i(logTag, " - got new entry order");

        // success!
    }

    //----------------------------------------------------------------------------
    @Override
    public void UpdateOrderOK(String message) {

        Log.i(logTag, " - got update entry order");

        // success!
    }

    //----------------------------------------------------------------------------
    @Override
    public void DeleteOrderOK(String message) {

        Log.i(logTag, " - got delete entry order");

        // success!
    }

    // ----------------------------------------------------------------------------------------
    @Override
    public void TradeOK(String message) {

        this.ld.dismiss();

        D.d.async.listener = null;

        final AlertDialog alertDialog = new AlertDialog.Builder(view.getContext()).create();
        alertDialog.setTitle(D.d.LocStr("Trade Confirmed"));
        alertDialog.setMessage(message);
        alertDialog.setButton2(D.d.LocStr("Back to Positions"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                alertDialog.dismiss();
                // Pops two controllers, leaving both this ticket and the screen below it.
                navController.popViewController(2);
            }
        });

        alertDialog.show();
    }

    @Override
    public void ratesLoginResponse(String error) {
    }

    @Override
    public void subscribeToRatesResponse(String error) {
    }
}
