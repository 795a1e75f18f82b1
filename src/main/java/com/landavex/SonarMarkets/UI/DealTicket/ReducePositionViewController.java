/*
 * Builds the ticket screen for reducing an open position, where the trade direction is fixed and
 * the user only sets a size. init inflates the layout, wires the navigation bar and buttons, and
 * draws prices and size; the caller must set listing, and position for Reduce, before calling it.
 * The size is changed by half-lot step buttons or by typed text, which is parsed when the keyboard
 * hides or an editor action fires, then clamped by updateTradeSize. Reduce sends the order through
 * MdsPlaceOrder and shows a loading dialog, which the MdsPlaceOrderEvent callbacks dismiss before
 * showing an error or a confirmation. Rate updates redraw the quotes unless the keyboard is up.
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
import android.widget.EditText;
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

public class ReducePositionViewController extends ViewController implements View.OnClickListener, RatesEvent, CustomLinearLayoutKeyboardEvent, TextView.OnEditorActionListener, MdsPlaceOrderEvent
{
    static private String TAG = "Reduce Position";

    Custom.MyLinearLayout mainll;

    Button reduceButton;

    public Listing listing;
    NavigationBar navBar;

    LinearLayout buyButtonView, sellButonView;
    Custom.MyScrollView scrollView;

    /**
     * setToBuy picks which quote, lot limits and price id are used; no click handler changes it,
     * so only the caller can set it.
     */
    public boolean setToBuy = true, isMarketOrder = true;

    Custom.FlashingButton buyFlashingButton;
    Custom.FlashingButton sellFlashingButton;

    TextView tradeSizeTextView;
    EditText tradeSizeEditText;
    TextView sellButtonText;
    TextView buyButtonText;
    public Rate rate;

    /**
     * A tradeSize of 0 means no size entered: updateTradeSize disables both reduce controls and
     * Reduce refuses to send.
     */
    public double tradeSize = 0, marketPrice = 0;
    LoadingDialog loadingDialog;

    /**
     * When null, updateTradeSize clamps to the listing's lot limits instead of the position's
     * size.
     */
    public Position position = null;

    boolean showingKeyboard = false;

    /**
     * Set by Reduce before the order is sent, so that PlaceOrderResponse can title its error
     * dialog.
     */
    String respTitle = "";

    public void init(Context context, String prevViewName)
    {
        // track screen
        D.d.TrackScreen(TAG);

        Log.i(TAG, "Loaded");

        view = LayoutInflater.from(context).inflate(R.layout.deal_ticket_reduce, null);
        LinearLayout l = (LinearLayout)view;

        D.d.LocView(l);

        // set nav bar
        navBar = new NavigationBar(context);
        navBar.setBarTitle(D.d.LocStr("Reduce Position"));
        navBar.setLeftBarButton(prevViewName, R.layout.navbar_button_back);
        navBar.setRightBarButton(D.d.LocStr("Reduce"), R.layout.navbar_button_red);

        NavigationBar.NavigationBarListener nbl = new NavigationBar.NavigationBarListener()
        {
            @Override
            public void OnNavigationButtonClick(int barButton)
            {
                Log.i(TAG, "bar button: " + barButton);

                if (barButton == NavigationBar.NAVIGATION_BUTTON_LEFT)
                {
                    // back
                    Log.i(TAG, "bye");
                    navController.popViewController();
                }
                else
                {
                    // reduce
                    Reduce();
                }
            }
        };

        navBar.setNavigationBarListener(nbl);

        FrameLayout frameLayout = (FrameLayout) l.findViewWithTag("navBar");
        frameLayout.addView(navBar);

        ((TextView)l.findViewById(R.id.dealTicketProductName)).setText(listing.name);

        // setup buy and sell buttons
        sellButonView = (LinearLayout) l.findViewById(R.id.dealTicketSellView);
        sellButonView.setOnClickListener(this);

        buyButtonView = (LinearLayout) l.findViewById(R.id.dealTicketBuyView);
        buyButtonView.setOnClickListener(this);

        sellButtonText = (TextView) l.findViewById(R.id.dealTicketSellText);
        buyButtonText = (TextView) l.findViewById(R.id.dealTicketBuyText);

        sellFlashingButton = l.findViewById(R.id.dealTicketSellFB);
        sellFlashingButton.SetBaseColor(setToBuy ? 0xff535353 : 0xffffffff);
        sellFlashingButton.setOnClickListener(this);

        buyFlashingButton = l.findViewById(R.id.dealTicketBuyFB);
        buyFlashingButton.SetBaseColor(setToBuy ? 0xffffffff : 0xff535353);
        buyFlashingButton.setOnClickListener(this);

        tradeSizeTextView = (TextView) l.findViewById(R.id.dealTicketTradeSizeTextView);
        ((Button)l.findViewById(R.id.dealTicketTradeSizeDown)).setOnClickListener(this);
        ((Button)l.findViewById(R.id.dealTicketTradeSizeUp)).setOnClickListener(this);

        reduceButton = (Button) l.findViewById(R.id.reducePositionButton);
        reduceButton.setOnClickListener(this);

        tradeSizeEditText = (EditText) l.findViewById(R.id.dealTicketTradeSizeEditText);
        tradeSizeEditText.setOnEditorActionListener(this);

        scrollView = (Custom.MyScrollView) l.findViewById(R.id.dealTicketScrollView);

        // The size label depends on the current account type: "Trade Size" for CFD accounts,
        // "Stake Size" for any other.
        if (D.d.config.currentAccount.equals("CFD"))
            tradeSizeTextView.setText(D.d.LocStr("Trade Size") + ":");
        else
            tradeSizeTextView.setText(D.d.LocStr("Stake Size") + ":");

        // keyboard event listener
        mainll = (Custom.MyLinearLayout) SonarMarketsActivity.instance.findViewById(R.id.main2);
        mainll.setKeyboardEventListener(this);

        rate = D.d.rates.rateForListing(listing);

        updateButtons();
        updatPrices();
        updateTradeSize();

        // Both reduce controls end up disabled even when a nonzero tradeSize was set before init
        // and updateTradeSize enabled them; they come back the next time updateTradeSize runs with
        // a nonzero size.
        navBar.rightButton.setEnabled(false);
        reduceButton.setEnabled(false);
    }

    @Override
    public void getRatesResponse(String error)
    {
        Log.i(TAG, " - got rates");
        // Skipping the redraw while the keyboard is up leaves the quote buttons alone during
        // typing; prices are reread from D.d.rates whatever the error argument holds.
        if (showingKeyboard)
            return;

        updatPrices();
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();

        if (id == R.id.dealTicketSellView || id == R.id.dealTicketSellFB)
        {
            // direction cannot be changed when reducing a position
        }
        else if (id == R.id.dealTicketBuyView || id == R.id.dealTicketBuyFB)
        {
            // direction cannot be changed when reducing a position
        }
        else if (id == R.id.dealTicketTradeSizeUp)
        {
            Log.i(TAG, "TradeSize +");
            // The step is half the minimum lot for the current direction; when that lot is 0 it
            // falls back to ten price steps, e.g. priceStep 0.01 gives minLot 0.1 and a step of
            // 0.05.
            double minLot = setToBuy ? listing.minLotLong : listing.minLotShort;
            if (minLot == 0)
                minLot = listing.priceStep * 10;

            tradeSize += minLot * 0.5;
            updateTradeSize();

        }
        else if (id == R.id.dealTicketTradeSizeDown)
        {
            double minLot = setToBuy ? listing.minLotLong : listing.minLotShort;
            if (minLot == 0)
                minLot = listing.priceStep * 10;

            tradeSize -= minLot * 0.5;
            // The floor of 0.01 means the down button can never bring the size back to 0, which
            // would disable the reduce controls.
            tradeSize = Math.max(tradeSize, 0.01);
            Log.i(TAG, "TradeSize down - " + tradeSize);

            updateTradeSize();
        }
        else if (id == R.id.reducePositionButton)
        {
            Log.i(TAG, "Reduce!");
            Reduce();
        }
    }

    @Override
    public void ViewControllerDisplayed()
    {
        // Registered again on each display, so that keyboard and rate callbacks come back to this
        // screen after another one has claimed the single listener field.
        mainll.setKeyboardEventListener(this);
        Log.i(TAG, "displayed");

        if (D.d.rates != null)
            D.d.rates.eventReceiver = this;
    }

    @Override
    public void ViewControllerDismissed()
    {
        // Only the keyboard listener is cleared here; the rates eventReceiver keeps pointing at
        // this controller.
        mainll.setKeyboardEventListener(null);
    }

    public void updateButtons()
    {
        // The selected flag is set on the side opposite to the chosen direction, and the chosen
        // side's text takes the up or down flash colour.
        if (setToBuy)
        {
            // buy
            buyButtonView.setSelected(false);
            buyButtonText.setTextColor(D.d.flashUpColor);
            buyFlashingButton.SetBaseColor(setToBuy ? 0xffffffff : 0xff535353);

            // sell
            sellButonView.setSelected(true);
            sellButtonText.setTextColor(0xff3e3e3e);
            sellFlashingButton.SetBaseColor(setToBuy ? 0xff535353 : 0xffffffff);
        }
        else
        {
            // sell
            sellButonView.setSelected(false);
            sellButtonText.setTextColor(D.d.flashDownColor);
            sellFlashingButton.SetBaseColor(setToBuy ? 0xff535353 : 0xffffffff);

            // buy
            buyButtonView.setSelected(true);
            buyButtonText.setTextColor(0xff3e3e3e);
            buyFlashingButton.SetBaseColor(setToBuy ? 0xffffffff : 0xff535353);
        }
    }

    public void updatPrices()
    {
        rate = D.d.rates.rateForListing(listing);

        // A missing rate or a zero sell price hides both quotes and resets marketPrice to 0.
        if (rate != null && rate.sellPrice != 0)
        {
            // marketPrice follows the direction: the buy quote when buying, the sell quote when
            // selling.
            marketPrice = setToBuy ? rate.buyPrice : rate.sellPrice;

            sellFlashingButton.setVisibility(View.VISIBLE);
            sellFlashingButton.setText(listing.formatter.format(rate.sellPrice));

            // A previous price of 0 counts as no previous quote, so nothing flashes; otherwise a
            // rise, e.g. 1.2000 to 1.2005, flashes the up colour and an equal price does not
            // flash.
            if (rate.lastSellPrice > 0)
            {
                if (rate.lastSellPrice < rate.sellPrice)
                    sellFlashingButton.FlashToColor(D.d.flashUpColor);
                else if (rate.lastSellPrice > rate.sellPrice)
                    sellFlashingButton.FlashToColor(D.d.flashDownColor);
            }

            buyFlashingButton.setVisibility(View.VISIBLE);
            buyFlashingButton.setText(listing.formatter.format(rate.buyPrice) + " ");
            if (rate.lastBuyPrice > 0)
            {
                if (rate.lastBuyPrice < rate.buyPrice)
                    buyFlashingButton.FlashToColor(D.d.flashUpColor);
                else if (rate.lastBuyPrice > rate.buyPrice)
                    buyFlashingButton.FlashToColor(D.d.flashDownColor);
            }
        }
        else
        {
            sellFlashingButton.setVisibility(View.INVISIBLE);
            buyFlashingButton.setVisibility(View.INVISIBLE);

            marketPrice = 0;
        }
    }

    public void updateTradeSize()
    {
        // A size of 0 clears the field and disables both reduce controls without clamping, so 0
        // stays as it is.
        if (tradeSize == 0)
        {
            tradeSizeEditText.setText("");
            reduceButton.setEnabled(false);
            navBar.rightButton.setEnabled(false);

            return;
        }

        reduceButton.setEnabled(true);
        navBar.rightButton.setEnabled(true);

        if (position != null)
        {
            // The smallest lot comes from the position's own direction; the ceiling leaves half a
            // lot open, e.g. units -10 and minLotShort 1 give max 9.5, so a typed 12 becomes 9.5.
            double min = (position.isBuy) ? position.listing.minLotLong : position.listing.minLotShort;
            double max = Math.abs(position.units) - 0.5 * min;
            if (tradeSize < 0.01)
                tradeSize = 0.01;
            else if (tradeSize > max)
                tradeSize = max;
        }
        else
        {
            // Without a position the size is held between the listing's minimum and maximum lot
            // for the current direction.
            tradeSize = Math.max(tradeSize, (setToBuy ? listing.minLotLong : listing.minLotShort));
            tradeSize = Math.min(tradeSize, (setToBuy ? listing.maxLotLong : listing.maxLotShort));
        }

        tradeSizeEditText.setText(listing.funits(tradeSize));
    }

    @Override
    public void KeyboardIsShownEvent(boolean mIsShown)
    {
        if (mIsShown)
        {
            Log.i(TAG, "keyboard shown");
            showingKeyboard = true;

            // Both controls stay disabled while typing, so a size that has not been parsed yet
            // cannot be sent; hiding the keyboard parses it and updateTradeSize enables them again
            // when it is nonzero.
            navBar.rightButton.setEnabled(false);
            reduceButton.setEnabled(false);
        }
        else
        {
            showingKeyboard = false;
            // validate the amount
            validateTradeSize();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent)
    {
        if (v == null)
            Log.i(TAG, " - editor - no view");
        else if (v.getId() == R.id.dealTicketTradeSizeEditText)
        {
            Log.i(TAG, " - editor Trade Size, event: " + actionId);
            validateTradeSize();
        }

        // Returning false leaves the event unconsumed, so the editor's default action handling
        // still runs after validation.
        return false;
    }

    void validateTradeSize()
    {
        // The typed text is converted by listing.uunits and then passed through the clamping in
        // updateTradeSize; text that converts to 0 disables the reduce controls.
        tradeSize = listing.uunits(tradeSizeEditText.getText().toString());
        Log.i(TAG, " - trade size " + tradeSizeEditText.getText().toString() + " -> " + tradeSize);

        updateTradeSize();
    }

    public void Reduce()
    {
        // Besides this size check and the rate check, this method requires that position is
        // already set, because its fields are read without checks.
        if (tradeSize == 0)
        {
            // inform the user that you can't open a trade
            SonarMarketsActivity.instance.ShowAlertDialog(this.view.getContext(), D.d.LocStr("Cannot place trade"), D.d.LocStr("Please enter stake size"));
            return;
        }

        // no price to trade at
        if (rate == null)
            return;

        // The direction, leverage, price id and position element all come from the chosen side and
        // the current position, which link this order to the position it reduces.
        String dir = setToBuy ? "BUY" : "SELL";
        Double leverage = position.leverage;
        Double atPrice = null;
        Double limitPrice = null;
        String condOrdType = "ABSOLUTE";
        Double condOrdPrice = null;
        String priceId = setToBuy ? rate.buyPriceIdStr : rate.sellPriceIdStr;
        Element posEl = position.posEl;

        String loadingTitle = D.d.LocStr("Placing Trade");

        // Stored in a field because the error, if any, arrives later in PlaceOrderResponse.
        respTitle = D.d.LocStr("The trade could not be placed:");

        // place order and show progress dialog
        MdsPlaceOrder o = new MdsPlaceOrder();

        o.listener = this;
        // The result comes back through the MdsPlaceOrderEvent callbacks on this object, set as
        // listener just before.
        o.PlaceOrder(listing, dir, false, tradeSize, atPrice, leverage, condOrdType, condOrdPrice, limitPrice, "false", posEl, null, null, priceId);

        // The dialog is created after the order is dispatched and stays up until
        // PlaceOrderResponse gets an error or TradeOK runs.
        loadingDialog = new LoadingDialog(this.view.getContext(), R.style.LoadingDialog, loadingTitle);

        loadingDialog.setTitle(loadingTitle);
        loadingDialog.show();
    }

    @Override
    public void PlaceOrderResponse(String error)
    {
        Log.i(TAG, " - place trade/order response");
        // A null error does nothing here; on success the loading dialog stays up until TradeOK
        // dismisses it.
        if (error != null)
        {
            Log.e(TAG, " - error: " + error);

            // dismiss progress dialog
            loadingDialog.dismiss();

            // show error dialog
            SonarMarketsActivity.instance.ShowAlertDialog(view.getContext(), respTitle, D.d.LocStr(error));

            // Clearing the async listener stops further responses from reaching this screen after
            // the failure.
            D.d.async.listener = null;
        }
    }

    @Override
    public void OrderOK(String s)
    {
        // Entry-order callbacks are part of the interface and only log here, since this screen
        // places a trade against a position.
        Log.i(TAG, " - got new entry order");
    }

    @Override
    public void UpdateOrderOK(String s)
    {
        Log.i(TAG, " - got update entry order");
    }

    @Override
    public void DeleteOrderOK(String s)
    {
        Log.i(TAG, " - got delete entry order");
    }

    @Override
    public void TradeOK(String message)
    {
        // dismiss progress dialog
        loadingDialog.dismiss();

        // async is no longer needed
        D.d.async.listener = null;

        // show confirmation dialog
        final AlertDialog alertDialog = new AlertDialog.Builder(this.view.getContext()).create();

        alertDialog.setTitle(D.d.LocStr("Trade Confirmed"));
        alertDialog.setMessage(message);

        // The only button closes the dialog and pops this screen, returning to the previous view.
        alertDialog.setButton2(D.d.LocStr("Back to Position"), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // close
                alertDialog.dismiss();

                // back
                navController.popViewController();
            }});

        alertDialog.show();
    }

    @Override
    public void ratesLoginResponse(String error)
    {
    }

    @Override
    public void subscribeToRatesResponse(String error)
    {
    }
}
