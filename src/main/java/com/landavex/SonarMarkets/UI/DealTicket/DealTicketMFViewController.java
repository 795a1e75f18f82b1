/*
 * Drives a deal ticket for a Mini Future listing: it inflates the ticket layout, shows live spot,
 * financing, stop and per-unit margin figures for the chosen leverage, and sends a trade or an
 * entry order to the server. The caller sets listing, isLong and optionally editOrder or
 * againstPositionEl before init, because init reads them straight away. Rate updates arrive
 * through getRatesResponse once ViewControllerDisplayed registers this object as the rates
 * receiver. The navigation bar's right button leads to doPlaceOrder and then placeOrder, which
 * opens a loading dialog. The response callbacks (PlaceOrderResponse, OrderOK, TradeOK,
 * UpdateOrderOK, DeleteOrderOK) close that dialog and report the result.
 */
package com.landavex.SonarMarkets.UI.DealTicket;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.landavex.SonarMarkets.Custom;
import com.landavex.SonarMarkets.CustomLinearLayoutKeyboardEvent;
import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.Models.GCurrency;
import com.landavex.SonarMarkets.Models.Listing;
import com.landavex.SonarMarkets.Models.MdsPlaceOrder;
import com.landavex.SonarMarkets.Models.MdsPlaceOrderEvent;
import com.landavex.SonarMarkets.Models.Order;
import com.landavex.SonarMarkets.Models.Rate;
import com.landavex.SonarMarkets.Models.RatesEvent;
import com.landavex.SonarMarkets.R;
import com.landavex.SonarMarkets.SonarMarketsActivity;
import com.landavex.SonarMarkets.Util.LoadingDialog;
import com.landavex.SonarMarkets.Util.NavController;
import com.landavex.SonarMarkets.Util.NavigationBar;
import com.landavex.SonarMarkets.Util.ViewController;

import org.w3c.dom.Element;

public class DealTicketMFViewController extends ViewController implements View.OnClickListener, RatesEvent, CustomLinearLayoutKeyboardEvent, TextView.OnEditorActionListener, SeekBar.OnSeekBarChangeListener, MdsPlaceOrderEvent
{
	/**
	 * Product being dealt; init and every update method dereference it, so it must be set before
	 * init.
	 */
	public Listing listing;
	/**
	 * Latest quote for the listing, refreshed from D.d.rates by updatPrices; null while no quote
	 * is known.
	 */
	public Rate rate;
	
	private static String logTag = "Deal Ticket";
	
	/**
	 * Which market side the ticket uses: it picks the buy or sell quote for marketPrice, the long
	 * or short lot limits, and which price button is highlighted.
	 */
	public boolean setToBuy = true;
	/**
	 * Direction of the Mini Future itself; it sets the request direction (BUY or SELL), the
	 * financing level sign, the title suffix and the right button colour.
	 */
	public boolean isLong = true;
	/**
	 * True for an immediate trade at market, false for an entry order that needs entryPrice.
	 */
	public boolean isMarketOrder = true;
	
	/**
	 * Trade size in listing units; 0.0 means nothing entered, which keeps the place button
	 * disabled and the margin label empty.
	 */
	public double tradeSize = 0.0;
	/**
	 * Entry level for an order; 0.0 means unset, and the first up/down press seeds it from
	 * marketPrice.
	 */
	public double entryPrice = 0.0;
	public double marketPrice = 0.0;
	/**
	 * Stop and limit levels; placeOrder sends them only when positive, so 0.0 means none.
	 */
	public double stopLoss = 0.0;
	public double takeProfit = 0.0;
	
	/**
	 * Leverage ratio shown as "x:1"; init starts it at the listing maximum, and the seek bar maps
	 * it onto the range 1 to that maximum.
	 */
	public double leverage = 0.0;
	public String orderExpiry;
	public String waitingFor;
	
	
	TextView tradeSizeTextView;
	TextView marginUsedTextView;
	EditText tradeSizeEditText;
	
	NavigationBar navBar;
	
	
	Custom.FlashingButton buyFlashingButton;
	Custom.FlashingButton sellFlashingButton;
	
	TextView buyButtonText;
	TextView sellButtonText;
	
	LinearLayout buyButtonView;
	LinearLayout sellButonView;
	
	Custom.MyScrollView scrollView;
	TextView leverageMinTextView;
	TextView leverageMaxTextView;
	SeekBar leverageSeekBar;
	LinearLayout leverageBarView;
	
	
	// Editing Existing Order
	public Order editOrder;
	
	/**
	 * When set, the ticket deals against an existing position: the minimum size drops to 0.02 and
	 * this element is passed with the request.
	 */
	public Element againstPositionEl;
	
	// loading dialog
	LoadingDialog loadingDialog;
	
	TextView leverageText;
	TextView underlyingText;
	TextView stopText;
	TextView financingText;
	
	
	public DealTicketMFViewController()
	{
		super();
		
	}
	
	
	public void update()
	{
		
	}
	
	/**
	 * Builds the ticket view and wires every listener. It copies values from editOrder when one is
	 * given, then runs the update methods in a fixed order so prices, size, leverage and margin
	 * all reflect the starting state.
	 */
	public void init(Context context, String leftButtonStr)
	{
		// track view
		D.d.TrackScreen("Deal Ticket - Mini Futures");
		Log.i(logTag, "Loaded Deal Ticket!");
		
		view = LayoutInflater.from(context).inflate(R.layout.deal_ticket_mf, null);
			
		LinearLayout myView = (LinearLayout)view;
		
		D.d.LocView(myView);
		
		navBar = new NavigationBar(context);
		navBar.setBarTitle(D.d.LocStr("Deal Ticket"));
		navBar.setLeftBarButton(leftButtonStr, R.layout.navbar_button_back);
		
		String rbName = D.d.LocStr("Buy");		
		// Only the "Buy" word goes through LocStr; the Long/Short suffix is appended unlocalised.
		rbName += " " + (isLong ? "Long" : "Short");
		
		navBar.setRightBarButton(rbName, isLong ? R.layout.navbar_button_blue : R.layout.navbar_button_red);
		
		NavigationBar.NavigationBarListener navListener = new NavigationBar.NavigationBarListener()
		{
			public void OnNavigationButtonClick(int barTag)
			{
				Log.i(logTag, "bar button: " + barTag);
				
				if (barTag == NavigationBar.NAVIGATION_BUTTON_LEFT)
				{
					Log.i(logTag, "bye");
					navController.popViewController();
				}
				else
				{
					Log.i(logTag, "place trade");
					doPlaceOrder();
				}
				
			}
			
		};
		navBar.setNavigationBarListener(navListener);
		
		// add bar
		FrameLayout fl = (FrameLayout)myView.findViewWithTag("navBar");
		fl.addView(navBar);
		
		String productName = listing.name;
		
		// replace variable part of name
		
		if (listing.isMF())
		{
			// Mini Future names contain "Future" where the direction belongs, e.g. "DAX Future"
			// shown as "DAX Long" when isLong.
			productName = productName.replace("Future", (!isLong) ? "Short" : "Long");
		}
		
		TextView dctv = (TextView)myView.findViewById(R.id.dealTicketProductName);
		dctv.setText(productName);
		
		
		sellButonView = (LinearLayout)myView.findViewById(R.id.dealTicketSellView);
		sellButonView.setOnClickListener(this);
		
		buyButtonView = (LinearLayout)myView.findViewById(R.id.dealTicketBuyView);
		buyButtonView.setOnClickListener(this);
		
		sellButtonText = (TextView)myView.findViewById(R.id.dealTicketSellText);
		buyButtonText = (TextView)myView.findViewById(R.id.dealTicketBuyText);
		
		
		sellFlashingButton = (Custom.FlashingButton)myView.findViewById(R.id.dealTicketSellFB);
		// The button for the side not in use gets a grey base colour and the active side gets
		// white; updateButtons repeats this once the views exist.
		sellFlashingButton.SetBaseColor( setToBuy ? Color.rgb(0x53,0x53,0x53) : Color.WHITE );
		sellFlashingButton.setOnClickListener(this);

		
		buyFlashingButton = (Custom.FlashingButton)myView.findViewById(R.id.dealTicketBuyFB);
		buyFlashingButton.SetBaseColor( setToBuy ? Color.WHITE : Color.rgb(0x53,0x53,0x53) );
		buyFlashingButton.setOnClickListener(this);
		
		
		tradeSizeTextView = (TextView)myView.findViewById(R.id.dealTicketTradeSizeTextView);
		marginUsedTextView = (TextView)myView.findViewById(R.id.dealTicketMarginUsed);
			
		Button b = (Button)myView.findViewById(R.id.dealTicketTradeSizeDown);
		b.setOnClickListener(this);
		b = (Button)myView.findViewById(R.id.dealTicketTradeSizeUp);
		b.setOnClickListener(this);
		
		tradeSizeEditText = (EditText)myView.findViewById(R.id.dealTicketTradeSizeEditText);
		tradeSizeEditText.setOnEditorActionListener(this);
		
		leverageMinTextView = (TextView)myView.findViewById(R.id.dtleverageMinTextView);
		leverageMaxTextView = (TextView)myView.findViewById(R.id.dtleverageMaxTextView);
	
		leverageSeekBar = (SeekBar)myView.findViewById(R.id.dtleverageSeekBar);

		leverageBarView = (LinearLayout)myView.findViewById(R.id.dtleverageBarView);
		
		leverageText = (TextView)myView.findViewById(R.id.leverageValue);
		underlyingText = (TextView)myView.findViewById(R.id.underlyingValue);
		stopText = (TextView)myView.findViewById(R.id.stopLossValue);
		financingText = (TextView)myView.findViewById(R.id.financingValue);
		
	
		scrollView = (Custom.MyScrollView)myView.findViewById(R.id.dealTicketScrollView);
		
		// lBarMax is declared further down, but field initialisers run at construction, so it
		// already holds 1000 here.
		leverageSeekBar.setMax((int)lBarMax);
		leverageSeekBar.setOnSeekBarChangeListener(this);
		
		// set up trade size label
		String acctId = D.d.config.currentAccount;
		
		// CFD accounts label the amount "Trade Size"; any other account id shows "Stake Size", and
		// doPlaceOrder reuses this label text in its alerts.
		if (acctId.equals("CFD"))
			tradeSizeTextView.setText(D.d.LocStr("Trade Size:"));
		else
			tradeSizeTextView.setText(D.d.LocStr("Stake Size:"));
		
		Custom.InfoButton ibtn = (Custom.InfoButton)myView.findViewById(R.id.marginRequiredIB);
		ibtn.infoStr = D.d.LocStr("The margin requirement for Mini Future products is the amount of funds (in base account currency) required to open the trade or order. This can be calculated as follows:");
		
		ibtn.infoStr += "\n\n";
		ibtn.infoStr += D.d.LocStr("Price of the Mini Future x Trade Size");
		ibtn.infoStr += "\n\n";
		ibtn.infoStr += D.d.LocStr("Please note that the Margin Requirement/Cost of an Opening Order/OCO order for a Mini Future is indicative.");
		
		ibtn.titleStr = D.d.LocStr("Margin Requirement");
		
		// keyboard changes
		Custom.MyLinearLayout vr = (Custom.MyLinearLayout)SonarMarketsActivity.instance.findViewById(R.id.main2);
		vr.setKeyboardEventListener(this);
		
		// editing order?
		if (editOrder != null)
		{
			// An edited order brings its own levels and size, and always opens in entry-order mode
			// with its original direction.
			entryPrice = editOrder.entryPrice;
			tradeSize = editOrder.units;
			takeProfit = editOrder.takeProfit;
			stopLoss = editOrder.stopLoss;
			leverage = editOrder.leverage;
			
			isMarketOrder = false;
			
			// editing order, establish direction
			setToBuy = editOrder.isBuy;
			
			Log.i(logTag, " - init stop loss " + stopLoss);
			
			double levDelta = Math.abs(leverage - listing.getMaxLeverage(null));
			
			Button cancelBtn = (Button)myView.findViewById(R.id.dealTicketCancelOrder);
			
			cancelBtn.setOnClickListener(this);

		}
		else
		{
			// set default leverage
			leverage = listing.getMaxLeverage(null);
			
		}
		
		// start with market price (picked up by update)
		
		rate = D.d.rates.rateForListing(listing);
		
		// Order matters: updatPrices needs leverage set above, and updateLeverageLabels moves the
		// seek bar, which fires onProgressChanged and recomputes leverage from the integer
		// position.
		updateButtons();
		updatPrices();
		updateTradeSize();
		updateLeverage();
		updateLeverageLabels();
		
		Log.i(logTag, " - now stop loss " + stopLoss);
		
		updateTradeValueAndMargin();

		double guaranteedStopMax = listing.guaranteedStopMax;
		

		setCViewFocusable(view);
		
		// Starts disabled even when an edited order supplies a size; a later updatePlaceOrder call
		// or the keyboard closing enables it.
		navBar.rightButton.setEnabled(false);
		
	
		// The watcher is attached last so that the setText calls made during init do not re-enter
		// it.
		tradeSizeEditText.addTextChangedListener(sizeTextWatcher);
	
		
	}
	
	/**
	 * Walks the view tree and makes every non-EditText view unfocusable, so focus moves only
	 * between input fields. An EditText returns early, so its own children keep their focusable
	 * state.
	 */
	void setCViewFocusable(View v)
	{
		// only edit fields stay focusable, so focus moves from field to field
		
		if (v instanceof EditText)
			return;
		
		v.setFocusable(false);
		
		if (v instanceof ViewGroup)
		{
			ViewGroup vg = (ViewGroup)v;
			for (int n = 0; n < vg.getChildCount(); n++)
			{
				setCViewFocusable(vg.getChildAt(n));
			}
		}	
		
	}
	
	
	
	//price update
	public void getRatesResponse(String error)
	{
		
		// Rate updates are ignored while the keyboard is up; prices and leverage labels catch up
		// on the next update after it closes.
		if (showingKeyboard)
			return;
		
		
		updatPrices();
		updateLeverageLabels();
		
		
		
	}
	
	
	boolean showingKeyboard = false;
	
	/**
	 * Handles every ticket tap by view id. Mode switches reset entryPrice, the size buttons step
	 * and clamp tradeSize, and stop and limit changes go through the listing's increment helpers.
	 * Direction taps do nothing because the side is fixed for this ticket.
	 */
	public void onClick(View v)
	{
		int currentID = v.getId();
		
		if (currentID == R.id.dealTicketPlaceOrderText)
		{
			Log.i(logTag, " - place order");
			// Switching to order mode clears entryPrice, so the next entry press starts again from
			// the market price.
			if (!isMarketOrder)
				return;
			
			isMarketOrder = false;
			updateButtons();
			entryPrice = 0.0;
		}
		else if (currentID == R.id.dealTicketPlaceTradeText)
		{
			Log.i(logTag, " - place trade");
			if (isMarketOrder)
				return;
			
			isMarketOrder = true;
			updateButtons();
			entryPrice = 0.0;
		}
		else if (currentID == R.id.dealTicketSellFB || currentID == R.id.dealTicketSellView ||
				 currentID == R.id.dealTicketBuyFB || currentID == R.id.dealTicketBuyView)
		{
			// direction is fixed on this ticket
		}
		else if (currentID == R.id.dealTicketEntryPriceUp)
		{
			Log.i(logTag, "Entry price +");
			
			if (rate == null)
				return;
			
			// The first press starts from the live price. With marketPrice 101.5 and priceStep
			// 0.5, one up press gives 102.0.
			if (entryPrice == 0.0)
			{
				entryPrice = marketPrice;
			}
			
			entryPrice += listing.priceStep;
		}
		else if (currentID == R.id.dealTicketEntryPriceDown)
		{
			Log.i(logTag, "Entry price -");
			if (rate == null)
				return;
			
			if (entryPrice == 0.0)
			{
				entryPrice = marketPrice;
			}
			
			entryPrice -= listing.priceStep;
			
		}
		else if (currentID == R.id.dealTicketTradeSizeUp)
		{
			Log.i(logTag, "TradeSize +");
			
			// Each press moves half a minimum lot, falling back to ten price steps when the
			// listing has no lot size. With minLotLong 1.0, a first press from 0 gives 0.5, which
			// updateTradeSize clamps up to 1.0; the next press gives 1.5.
			double lotSize = setToBuy ? listing.minLotLong : listing.minLotShort;
			
			if (lotSize == 0.0)
			{
				lotSize = listing.priceStep * 10.0;
			}
			
			tradeSize += lotSize * 0.5; // half steps
			
			updateTradeSize();
		}
		else if (currentID == R.id.dealTicketTradeSizeDown)
		{
			Log.i(logTag, "TradeSize -");

			double lotSize = setToBuy ? listing.minLotLong : listing.minLotShort;
			
			if (lotSize == 0.0)
			{
				lotSize = listing.priceStep * 10.0;
			}
			
			// Pressing down at the minimum or from zero comes back to the minimum after clamping:
			// 1.0 - 0.5 = 0.5, clamped back to 1.0.
			tradeSize -= lotSize * 0.5;
			
			updateTradeSize();
		}
		else if (currentID == R.id.dealTicketStopLossUp)
		{
			Log.i(logTag, "StopLoss +");

			if (rate == null)
				return;
			
			// The listing helper computes the new stop from the current one, a ±1 step, the side,
			// the mode, the quote and the entry level.
			stopLoss = listing.stopLossIncr(stopLoss, 1.0, setToBuy, isMarketOrder, rate, entryPrice);

		}
		else if (currentID == R.id.dealTicketStopLossDown)
		{
			Log.i(logTag, "StopLoss -");
			
			stopLoss = listing.stopLossIncr(stopLoss, -1.0, setToBuy, isMarketOrder, rate, entryPrice);
		}
		else if (currentID == R.id.dealTicketTakeProfitUp)
		{
			Log.i(logTag, "TakeProfit +");
			
			takeProfit = listing.takeProfitIncr(takeProfit, 1.0, setToBuy, isMarketOrder, rate, entryPrice);

		}
		else if (currentID == R.id.dealTicketTakeProfitDown)
		{
			Log.i(logTag, "TakeProfit -");
	
			takeProfit = listing.takeProfitIncr(takeProfit, -1.0, setToBuy, isMarketOrder, rate, entryPrice);

		}
		else if (currentID == R.id.dtleverageTextView || currentID == R.id.dtleverageLeftView || 
				 currentID == R.id.dtleverageRightView)
		{
			Log.i(logTag, "leverage...");
			
		}
		else if (currentID == R.id.dealTicketCancelOrder)
		{
			Log.i(logTag, "cancel order...");
		}
	}
	
	/**
	 * Must run before rate updates reach this ticket, because getRatesResponse is only called on
	 * the registered eventReceiver.
	 */
	public void ViewControllerDisplayed()
	{
		Log.i(logTag, "displayed");
		
		// make sure we're the rates event receiver
		if (D.d.rates != null)
			D.d.rates.eventReceiver = this;
	}
	
	public void ViewControllerDismissed()
	{
		tradeSizeEditText.removeTextChangedListener(sizeTextWatcher);
	}
	
	/**
	 * Highlights the active side: the inactive side's view is marked selected and its text greyed,
	 * while the active side keeps its flash colour as text colour.
	 */
	public void updateButtons()
	{
		
		if (!setToBuy)
		{
			sellButonView.setSelected(false);
			sellButtonText.setTextColor(D.d.flashDownColor);
			sellFlashingButton.SetBaseColor(setToBuy ? Color.rgb(0x53,0x53,0x53) : Color.WHITE);
			
			buyButtonView.setSelected(true);
			buyButtonText.setTextColor(Color.rgb(0x3e, 0x3e, 0x3e));
			buyFlashingButton.SetBaseColor(!setToBuy ? Color.rgb(0x53,0x53,0x53) : Color.WHITE);		
		}
		else
		{
			
			buyButtonView.setSelected(false);
			buyButtonText.setTextColor(D.d.flashUpColor);
			buyFlashingButton.SetBaseColor(setToBuy ? Color.WHITE : Color.rgb(0x53,0x53,0x53));
			
			
			sellButonView.setSelected(true);
			sellButtonText.setTextColor(Color.rgb(0x3e, 0x3e, 0x3e));
			sellFlashingButton.SetBaseColor(setToBuy ? Color.rgb(0x53,0x53,0x53) : Color.WHITE);

		}
	}
		
	
	
	
	/**
	 * Refreshes the rate and every price-derived label. With no quote, or a zero sell price, it
	 * hides both price buttons, zeroes marketPrice and disables placing. Otherwise the buttons
	 * show per-unit margin rather than price, and they flash against the previous quote.
	 */
	public void updatPrices()
	{
		rate = D.d.rates.rateForListing(listing);
		
		if (rate == null || rate.sellPrice == 0.0)
		{
			sellFlashingButton.setVisibility(View.INVISIBLE);
			buyFlashingButton.setVisibility(View.INVISIBLE);
			marketPrice = 0.0;
			navBar.rightButton.setEnabled(false);
			return;
		}

		// The trading side's quote becomes the market price used for entry seeding and for
		// market-trade margin.
		marketPrice = setToBuy ? rate.buyPrice : rate.sellPrice;
		
		// Spot is the quote midpoint, e.g. sell 100 and buy 102 give 101. Financing and stop
		// levels derive from it with a +1/-1 sign for long or short.
		double spotLevel = (rate.sellPrice + rate.buyPrice) / 2.0;
		double financingLevel = listing.financingLevel(isLong ? 1.0 : -1.0, spotLevel, leverage);
		double stopLevel = listing.stopLevelMF(isLong, financingLevel);
		
		double buyMarginToShow = Math.abs(D.d.accessTree.marginRequiredForMFPrice(isLong ? rate.buyPrice : rate.sellPrice, financingLevel,
																	   1.0, listing, null, isLong));
		double sellMarginToShow = Math.abs(D.d.accessTree.marginRequiredForMFPrice(financingLevel, isLong ? rate.sellPrice : rate.buyPrice,
																		1.0, listing, null, isLong));
		
		// spot level is the same as the underlying
		underlyingText.setText(listing.formatter.format(spotLevel));
		stopText.setText(listing.formatter.format(stopLevel));
		financingText.setText(listing.formatter.format(financingLevel));
		leverageText.setText(String.format("%.1f:1", leverage));	
		
		
		sellFlashingButton.setVisibility(View.VISIBLE);
		String marStr = D.d.formatter4.format(sellMarginToShow) + " ";
		sellFlashingButton.setText(marStr);
		
		
		// Flashes only when a previous price exists (above zero) and differs: up colour if the
		// price rose, down colour if it fell, no flash if unchanged.
		if (rate.lastSellPrice > 0.0)
		{
			if (rate.lastSellPrice < rate.sellPrice)
			{
				sellFlashingButton.FlashToColor(D.d.flashUpColor);
			}
			else if (rate.lastSellPrice > rate.sellPrice)
			{
				sellFlashingButton.FlashToColor(D.d.flashDownColor);
			}
		}
		
		
		buyFlashingButton.setVisibility(View.VISIBLE);
		marStr = D.d.formatter4.format(buyMarginToShow) + " ";
		buyFlashingButton.setText(marStr);
		
		
		if (rate.lastBuyPrice > 0.0)
		{
			if (rate.lastBuyPrice < rate.buyPrice)
			{
				buyFlashingButton.FlashToColor(D.d.flashUpColor);
			}
			else if (rate.lastBuyPrice > rate.buyPrice)
			{
				buyFlashingButton.FlashToColor(D.d.flashDownColor);
			}
		}
	
	}
	
	/**
	 * Enables placing when the required inputs are non-zero: a size alone for a market trade, and
	 * both size and entry price for an order.
	 */
	void updatePlaceOrder()
	{
		// if nothing entered, disabled
		if (isMarketOrder)
		{
			if (tradeSize != 0.0)
			{
				navBar.rightButton.setEnabled(true);
			}
			else
			{
				navBar.rightButton.setEnabled(false);
			}
			
		}
		else
		{
			if (tradeSize == 0.0 || entryPrice == 0.0)
				navBar.rightButton.setEnabled(false);
			else
				navBar.rightButton.setEnabled(true);
		}
		
	}
	
	/**
	 * Normalises tradeSize after a press or an editor action. Zero clears the field. Otherwise the
	 * value is clamped to the side's lot range, written back formatted through listing.funits, and
	 * the margin and button state are refreshed.
	 */
	public void updateTradeSize()
	{
		// called when field is entered/incremented
		
		if (tradeSize == 0.0)
		{
			tradeSizeEditText.setText("");
			updateTradeValueAndMargin();
			return;
		}
		
		// against a position a smaller minimum applies
		if (againstPositionEl != null)
		{
			// Against a position the floor is a fixed 0.02 instead of the listing minimum; the
			// ceiling is still the side's maximum lot.
			tradeSize = Math.max(tradeSize, 0.02);
			tradeSize = Math.min(tradeSize, setToBuy ? listing.maxLotLong : listing.maxLotShort);
		}
		else
		{
			double minLotSize = setToBuy ?  listing.minLotLong : listing.minLotShort;
			double maxLotSize = setToBuy ?  listing.maxLotLong : listing.maxLotShort;
			
			tradeSize = Math.max(tradeSize, minLotSize);
			tradeSize = Math.min(tradeSize, maxLotSize);
		}
		
		String tss = listing.funits(tradeSize);
		// setText also fires sizeTextWatcher once it is attached, which re-parses the formatted
		// text back into tradeSize.
		tradeSizeEditText.setText(tss);
		
		updateTradeValueAndMargin();
		
		// update availability of button
		updatePlaceOrder();
	}
	
	public void updateLeverage()
	{
		updatPrices();
		updateTradeValueAndMargin();
	}
	
	/**
	 * Sets the 1:1 and maximum labels and places the seek bar. Progress is (leverage - 1) / (max -
	 * 1) scaled to lBarMax: with max 10 and leverage 5.5, that is 0.5 × 1000 = 500.
	 */
	public void updateLeverageLabels()
	{
		String one = "1:1";
		String max = String.format("%.1f:1", listing.getMaxLeverage(null));
		
		leverageMinTextView.setText(one);
		leverageMaxTextView.setText(max);
		
		double prog = (leverage - 1.0) / (listing.getMaxLeverage(null) - 1.0);
		
		// Android reports programmatic progress changes too, so this call re-enters
		// onProgressChanged, which recomputes leverage from the truncated integer.
		leverageSeekBar.setProgress((int)(prog * lBarMax));
		
	}
	
	/**
	 * Inverse of updateLeverageLabels: progress 500 with max 10 gives 0.5 × 9 + 1 = 5.5. The
	 * prices and margin are then recomputed through updateLeverage.
	 */
	public void onProgressChanged(SeekBar seekbar, int progress, boolean touch)
	{
		// called when progress is changed
		Log.i(logTag, " leverage bar: " + progress);
		
		double delf = progress / lBarMax;
		
		leverage = delf * (listing.getMaxLeverage(null) - 1.0) + 1.0;
		
		updateLeverage();
		
	}
	
	public void onStartTrackingTouch(SeekBar seekbar)
	{
		
	}
	
	public void onStopTrackingTouch(SeekBar seekbar)
	{
		
	}
	/**
	 * Seek bar resolution; leverage moves in steps of (max - 1) / 1000.
	 */
	double lBarMax = 1000.0;
	
	
	/**
	 * Shows the margin for the whole size: the absolute per-unit margin at the current financing
	 * level, times tradeSize, converted to the account currency. Any missing input leaves just the
	 * label.
	 */
	public void updateTradeValueAndMargin()
	{
		String tsStr = D.d.LocStr("Trade Size");
		String marginLabel = D.d.LocStr("Margin Required");
		
		if (tradeSize == 0.0)
		{
			marginUsedTextView.setText(marginLabel + ":");
			return;
		}
		
		// Market trades are valued at the live price and orders at their entry price. Either being
		// zero, or no rate for the spot, leaves the margin label blank.
		double price = isMarketOrder ? marketPrice : entryPrice;
		// not enough to calculate with
		if (tradeSize == 0.0 || price == 0.0 || rate == null)
		{
			marginUsedTextView.setText(marginLabel + ":");
			return;
		}
		// An out-of-range size shows no figure rather than a margin for an invalid trade.
		if (!listing.tradeSizeIsValid(tradeSize, setToBuy))
		{
			marginUsedTextView.setText(marginLabel + ":");
			return;
		}
		
		// Only CFD accounts pass the asset account's currency to the conversion; other accounts
		// pass null.
		GCurrency cf = D.d.config.currentAccount.equals("CFD") ? D.d.account.assetAccount.currency : null;
		
		double baseSpot = 0.0;
		// calculate using spot, not the mini future price
 		baseSpot = (rate.sellPrice + rate.buyPrice) / 2.0;
		double financingLevel = listing.financingLevel(isLong ? 1.0 : -1.0, baseSpot, leverage);
		// Per-unit margin times size, e.g. 2.5 per unit × 4 units = 10.0 in listing terms before
		// conversion.
		double margin = Math.abs(D.d.accessTree.marginRequiredForMFPrice(isLong ? rate.buyPrice : rate.sellPrice,
																					  financingLevel,
																					  1.0, listing, null, isLong)) * tradeSize;


		boolean mktOnly = true;
		double convertedMargin = D.d.accessTree.convert(margin, listing, cf, mktOnly);
		
		String convertedMarginStr = D.d.account.fmargin(convertedMargin);
		
		marginUsedTextView.setText(marginLabel + ": " + convertedMarginStr);
	}
	
	/**
	 * Parses each edit into tradeSize without clamping, colouring the text red while the listing
	 * rejects the size, and keeps the margin label live as the user types.
	 */
	TextWatcher sizeTextWatcher = new TextWatcher()
	{
		@Override
		public void afterTextChanged(Editable editable)
		{
			tradeSize = listing.uunits(tradeSizeEditText.getText().toString());
			
			if (!listing.tradeSizeIsValid(tradeSize, setToBuy))
			{
				tradeSizeEditText.setTextColor(Color.RED);
			}
			else
				tradeSizeEditText.setTextColor(Color.WHITE);
			
			updateTradeValueAndMargin();
			
			
		}

		@Override
		public void beforeTextChanged(CharSequence cs, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence cs, int start, int before, int count)
		{
		}		
	};
	
	
	/**
	 * Keeps placing disabled while the keyboard is shown and enables it when the keyboard hides;
	 * the flag also pauses rate refreshes.
	 */
	public void KeyboardIsShownEvent(boolean shown)
	{
		if ((showingKeyboard = shown) == true)
		{
			Log.i(logTag, "keyboard shown");
			navBar.rightButton.setEnabled(false);
		}
		else
		{
			navBar.rightButton.setEnabled(true);
			
		}
	}
	
	//
	// editor changes
	//

	@Override
	public boolean onEditorAction(TextView tv, int actionId, KeyEvent kv)
	{
		if (tv == null)
		{
			Log.i(logTag, " - editor - no view");
		}
		else if (tv.getId() == R.id.dealTicketEntryPriceEditText)
		{
			Log.i(logTag, " - editor Entry Price, event: " + actionId);
		}
		else if (tv.getId() == R.id.dealTicketTradeSizeEditText)
		{
			Log.i(logTag, " - editor Trade Size, event: " + actionId); 
			validateTradeSize();
		}
		else if (tv.getId() == R.id.dealTicketStopLossEditText)
		{
			Log.i(logTag, " - editor Stop Loss, event: " + actionId);
		}
		else if (tv.getId() == R.id.dealTicketTakeProfitEditText)
		{
			Log.i(logTag, " - editor Take Profit, event: " + actionId);
		}
		
		// Returning false leaves the editor action unconsumed, so the system's default handling
		// still runs.
		return false;
	} 
	
	/**
	 * Commits typed text: it re-parses the field, then lets updateTradeSize clamp it and rewrite
	 * it in the listing's format.
	 */
	void validateTradeSize()
	{        
        tradeSize = listing.uunits(tradeSizeEditText.getText().toString());
        

        updateTradeSize();
    }
	
	//
	// place position
	//

	public void doPlaceOrder()
	{
		if (isMarketOrder && tradeSize == 0.0)
		{
			// alert
			Context context = view.getContext();
			
			String tts = D.d.LocStr("Cannot place trade");
			String msg = "Please select ";
			msg += tradeSizeTextView.getText().toString().trim().replace(':', ' ');
			
			SonarMarketsActivity.instance.ShowAlertDialog(context, tts, msg);
			
			return;
			
		}
		else if (!isMarketOrder && ((tradeSize == 0.0) || (entryPrice == 0.0)))
		{
			// Alert error
			Context context = view.getContext();
			
			String tts = D.d.LocStr("Cannot place order");
			String msg = "Please select Entry Price and ";
			msg += tradeSizeTextView.getText();
			
			SonarMarketsActivity.instance.ShowAlertDialog(context, tts, msg);
			
			return;
		}
		else if (!isMarketOrder && (editOrder == null))
		{
			// check if entry price far away from market
			double mktPrice = setToBuy ? rate.buyPrice : rate.sellPrice;
			// Distance is relative to the side's live quote, so this path expects rate to be
			// non-null.
			double delt = Math.abs(entryPrice - mktPrice) / mktPrice;
			
			
			if (delt > 0.25)
			{
				// confirm order
				String title = D.d.LocStr("Please confirm");
				String info = D.d.LocStr("Entry price of opening order is over 25% away from the current market price. Please confirm that you wish to place this order.");
				
				final AlertDialog alertDialog = new AlertDialog.Builder( SonarMarketsActivity.instance ).create();
				
				alertDialog.setTitle(title);
				alertDialog.setMessage(info);
				
				String butBack = D.d.LocStr("Cancel");
				String butOK = D.d.LocStr("Confirm");			
				
				alertDialog.setButton(butBack, new DialogInterface.OnClickListener()
				{
				  public void onClick(DialogInterface dialog, int which)
				  {
					  dialog.dismiss();
				  }
				});
				
				alertDialog.setButton2(butOK, new DialogInterface.OnClickListener()
				{
				  public void onClick(DialogInterface dialog, int which)
				  {
					  // Placing runs only from the confirm button; the dialog return below stops
					  // the normal path from placing it as well.
					  placeOrder();
					  dialog.dismiss();
				  }
				});
				
				alertDialog.show();
				
				return;

			}
			
		}
		
		if (this.editOrder == null || isMarketOrder)
			placeOrder();

	}
	
	String respTitle = "";
	
	/**
	 * Builds and sends the place request with this object as listener. A market trade sends a null
	 * price, and non-positive stop or limit values go as null. The price id matches the Mini
	 * Future's direction. respTitle is stored for any error response.
	 */
	public void placeOrder()
	{
		String dir = isLong ? "BUY" : "SELL";
		
		Double posPrice = isMarketOrder ? null : entryPrice;
		
		Double stopLoss = (this.stopLoss > 0.0) ? this.stopLoss : null;
		Double profit = (this.takeProfit > 0.0) ? this.takeProfit : null;
		Double leverage = this.leverage;
		String priceId = isLong ? rate.buyPriceIdStr : rate.sellPriceIdStr;
		
		String waitingFor = isMarketOrder ? D.d.LocStr("Placing Trade") : D.d.LocStr("Placing Order");
		
		respTitle = isMarketOrder ? D.d.LocStr("The trade could not be placed:") : D.d.LocStr("The order could not be placed:");
		
		
		MdsPlaceOrder mpo = new MdsPlaceOrder();
		mpo.listener = this;
		mpo.PlaceOrder(listing, dir, false, tradeSize, posPrice, leverage, "ABSOLUTE",
				 stopLoss, profit, "true", againstPositionEl,
				 null, null, priceId);

		// and set up loading dialog
		loadingDialog = new LoadingDialog(view.getContext(), R.style.LoadingDialog, waitingFor);
		loadingDialog.setTitle(waitingFor);
		loadingDialog.show();
		
	}
	
	/**
	 * Only the error case is handled here: the loading dialog closes, the localised error appears
	 * under respTitle, and the shared async listener is cleared.
	 */
	public void PlaceOrderResponse(String err)
	{
		Log.i(logTag, " - place trade/order response");
		
		if (err != null)
		{
			Log.e(logTag, " - error: " + err);

			loadingDialog.dismiss();
			
			SonarMarketsActivity.instance.ShowAlertDialog(view.getContext(), respTitle, D.d.LocStr(err));
			
			// and clear
			D.d.async.listener = null;
			
			return;
		}
		
	}
	
	
	/**
	 * Entry order accepted: the server text is shown with a choice to stay on the ticket or jump
	 * to the orders screen.
	 */
	public void OrderOK(String resp)
	{
		Log.i(logTag, " - got new entry order");
					
		loadingDialog.dismiss();
		
		// and clear
		D.d.async.listener = null;
		
		// confirm order
		
		Context context = view.getContext();

		String title = D.d.LocStr("Confirmed:");
		String msg = resp;
		
		String butBack = D.d.LocStr("Back to Deal Ticket");
		String butOrders = D.d.LocStr("Go to Orders");
		
		final AlertDialog alertDialog = new AlertDialog.Builder( context ).create();
		
		alertDialog.setTitle(title);
		alertDialog.setMessage(msg);

		
		alertDialog.setButton(butBack, new DialogInterface.OnClickListener()
		{
		  public void onClick(DialogInterface dialog, int which)
		  {
			  // just close
			  alertDialog.dismiss();
		  }
		});
		
		alertDialog.setButton2(butOrders, new DialogInterface.OnClickListener()
		{
		  public void onClick(DialogInterface dialog, int which)
		  {
			  alertDialog.dismiss();
			  SonarMarketsActivity.instance.GoToOrders();
		  }
		});
		
		alertDialog.show();

	}
	
	public void UpdateOrderOK(String resp)
	{
		Log.i(logTag, " - got update entry order");
					
		loadingDialog.dismiss();
		
		// and clear
		D.d.async.listener = null;
		
		// confirm update
		
		Context context = view.getContext();
		// Copied to a final local so that the dialog's listener can pop this ticket after the user
		// confirms.
		final NavController navigator = navController;

		String title = D.d.LocStr("Confirmed:");
		String msg = resp;
		String butstr = D.d.LocStr("OK");
		
		final AlertDialog alertDialog = new AlertDialog.Builder( context ).create();
		
		alertDialog.setTitle(title);
		alertDialog.setMessage(msg);

		
		alertDialog.setButton(butstr, new DialogInterface.OnClickListener()
		{
		  public void onClick(DialogInterface dialog, int which)
		  {
			  alertDialog.dismiss();		  
			  navigator.popViewController();
		  }
		});
		
		
		alertDialog.show();

	}
	
	
	// GOT DELETE RESPONSE
	
	public void DeleteOrderOK(String resp)
	{
		Log.i(logTag, " - got delete entry order");
					
		loadingDialog.dismiss();
		
		// and clear
		D.d.async.listener = null;
		
		Context context = view.getContext();
		final NavController navigator = navController;
		
		final AlertDialog alertDialog = new AlertDialog.Builder( context ).create();
		
		String title = "Order Canceled";
		alertDialog.setTitle(title);
		String butstr = D.d.LocStr("OK");
		
		alertDialog.setButton(butstr, new DialogInterface.OnClickListener()
		{
		  public void onClick(DialogInterface dialog, int which)
		  {
			  alertDialog.dismiss();		  
			  navigator.popViewController();
		  }
		});
		
		
		alertDialog.show();

	}
	
	
	
	/**
	 * Trade filled: the server text is shown with a choice to stay on the ticket or jump to
	 * positions.
	 */
	public void TradeOK(String resp)
	{
		loadingDialog.dismiss();
				
		// and clear
		D.d.async.listener = null;
		
		// confirm trade
		
		String title = D.d.LocStr("Trade Confirmed:");
		Context context = view.getContext();

		String msg = resp;
		
		String butBack = D.d.LocStr("Back to Deal Ticket");
		String butPos = D.d.LocStr("Go to Positions");
		
		final AlertDialog alertDialog = new AlertDialog.Builder( context ).create();
		
		alertDialog.setTitle(title);
		alertDialog.setMessage(msg);

		
		alertDialog.setButton(butBack, new DialogInterface.OnClickListener()
		{
		  public void onClick(DialogInterface dialog, int which)
		  {
			  // just close
			  alertDialog.dismiss();		  
		  }
		});
		
		
		
		alertDialog.setButton2(butPos, new DialogInterface.OnClickListener()
		{
		  public void onClick(DialogInterface dialog, int which)
		  {
			  alertDialog.dismiss();
			  SonarMarketsActivity.instance.GoToPositions();
		  }
		});
		
		alertDialog.show();
		
	}
	
	
	public void ratesLoginResponse(String error) {
	}
	
	public void subscribeToRatesResponse(String error) {
	}

}
