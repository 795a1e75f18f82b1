/*
 * Runs a deal-ticket screen where the user picks buy or sell, a market trade or an order at an
 * entry price, and a size, stop loss, take profit and leverage, then submits. init builds the
 * views and seeds the working fields, either from the order being edited or from defaults. Rate
 * callbacks, button clicks, text watchers, keyboard events and the leverage seek bar then change
 * those shared fields and call the update methods, which clamp values through the Listing and
 * redraw prices, labels, trade value and margin. The margin worked out there is stored in
 * D.d.orderMarginReq, and doPlaceOrder checks it before placeOrder or updateOrder hands the
 * request to MdsPlaceOrder; the outcome comes back through PlaceOrderResponse and the OK
 * callbacks. init must run before ViewControllerDisplayed, which attaches the text watchers and
 * listeners that ViewControllerDismissed removes.
 */
package com.landavex.SonarMarkets.UI.DealTicket;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.landavex.SonarMarkets.Custom;
import com.landavex.SonarMarkets.CustomLinearLayoutKeyboardEvent;
import com.landavex.SonarMarkets.Models.AccountOrders;
import com.landavex.SonarMarkets.Models.AccountPositions;
import com.landavex.SonarMarkets.Models.AsyncEvent;
import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.Models.GCurrency;
import com.landavex.SonarMarkets.Models.Listing;
import com.landavex.SonarMarkets.Models.MdsPlaceOrder;
import com.landavex.SonarMarkets.Models.MdsPlaceOrderEvent;
import com.landavex.SonarMarkets.Models.Order;
import com.landavex.SonarMarkets.Models.Position;
import com.landavex.SonarMarkets.Models.PositionListItem;
import com.landavex.SonarMarkets.Models.Rate;
import com.landavex.SonarMarkets.Models.RatesEvent;
import com.landavex.SonarMarkets.R;
import com.landavex.SonarMarkets.SonarMarketsActivity;
import com.landavex.SonarMarkets.Util.LoadingDialog;
import com.landavex.SonarMarkets.Util.NavController;
import com.landavex.SonarMarkets.Util.NavigationBar;
import com.landavex.SonarMarkets.Util.ViewController;

import java.util.Date;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * One instance receives clicks, rate updates, keyboard show and hide events, editor actions, seek
 * bar moves and order-placement callbacks; it is registered for these in init and
 * ViewControllerDisplayed.
 */
public class DealTicketViewController extends ViewController implements View.OnClickListener, RatesEvent,
		 CustomLinearLayoutKeyboardEvent, TextView.OnEditorActionListener, SeekBar.OnSeekBarChangeListener, MdsPlaceOrderEvent, AsyncEvent {
	// log tag
	private static String logTag = "Deal Ticket";
		
	
	// view
	Custom.MyScrollView scrollView;
	/**
	 * Tappable sell area; along with the sell flashing button it switches the ticket to selling.
	 */
	LinearLayout sellButonView;
	TextView sellButtonText;
	LinearLayout buyButtonView;
	TextView buyButtonText;
	/**
	 * The flashing buttons show the live sell and buy prices; updatPrices flashes them up or down
	 * on a price change, and the base colour marks which side is chosen.
	 */
	Custom.FlashingButton sellFlashingButton;
	Custom.FlashingButton buyFlashingButton;
	/**
	 * Holds the entry price row, shown only when isMarketOrder is false.
	 */
	LinearLayout entryPriceView;
	/**
	 * Its checked state is sent as the "true"/"false" force-open flag with each placed or modified
	 * order.
	 */
	CheckBox forceOpenCheckBox;
	
	/**
	 * Row that shows whether the order is a Stop or a Limit, visible only in order mode.
	 */
	LinearLayout orderTypeView;
	
	/**
	 * Text is set by updateOrderType and cleared when there is no rate or no entry price.
	 */
	TextView orderTypeTextView;
	
	/**
	 * The trade value and margin labels are both written by updateTradeValueAndMargin, which
	 * leaves only the bare caption when it cannot compute a figure.
	 */
	TextView tradeValueTextView;
	TextView marginUsedTextView;
	/**
	 * Shows the minimum stop distance as a price, filled in by updateSLLabel.
	 */
	TextView minDistanceTextView;
	/**
	 * Relabelled in init when the listing offers no guaranteed stops.
	 */
	TextView minDistanceLabelView;
	/**
	 * The stop loss, take profit and trade size fields get their text watchers in
	 * ViewControllerDisplayed; updateSLLabel, updateTPLabel, updateTradeSize and updateEntryPrice
	 * rewrite their text after clamping.
	 */
	EditText stopLossEditText, takeProfitEditText, tradeSizeEditText, entryPriceEditText;
	/**
	 * Shows "G" or "N" depending on whether the current stop would be guaranteed; hidden when the
	 * stop, size or price is not usable.
	 */
	TextView stopNGView;
	TextView tradeSizeTextView;
	TextView entryPriceTextView;
	/**
	 * The leverage bar row is shown only while editLeverage is true.
	 */
	LinearLayout leverageBarView;
	TextView leverageTextView;
	/**
	 * The value text shows leverage as "x:1" or, when the margin-rate setting is on, as a
	 * percentage.
	 */
	TextView leverageValueTextView, leverageLabelTextView, leverageMaxTextView, leverageMinTextView;
	/**
	 * Only one of the left and right views is visible at a time, depending on editLeverage;
	 * tapping either toggles it.
	 */
	View leverageLeftView, leverageRightView;
	/**
	 * Runs over 0..lBarMax; onProgressChanged maps its position to leverage in a straight line.
	 */
	SeekBar leverageSeekBar;
	/**
	 * The trade and order tab labels switch isMarketOrder when tapped.
	 */
	TextView placeTradeTextView;
	TextView placeOrderTextView;
	
	// navigation bar
	NavigationBar navBar;
	// loading dialog
	LoadingDialog ld;
	/**
	 * Layout that reports keyboard show and hide; this controller listens while displayed and
	 * stops on dismissal.
	 */
	Custom.MyLinearLayout mainll;
	
	// order being placed
	boolean placingOrder;
	// init from above
	public String listingId;
	/**
	 * Assigned by the caller before init, like the other public fields below.
	 */
	public String orderExpiry;
	/**
	 * Chosen side; it picks the buy or sell rate price as the reference and the long or short lot
	 * limits.
	 */
	public boolean setToBuy=true;
	/**
	 * True for a trade at market price, false for an order at entryPrice; init sets it false when
	 * an existing order is loaded.
	 */
	public boolean isMarketOrder=true;
	/**
	 * When set and the order still exists, init loads its values and shows the cancel row, and
	 * doPlaceOrder sends a modification instead of a new order.
	 */
	public String editOrderId=null;
	/**
	 * When set, updateTradeSize uses a fixed 0.02 minimum instead of the listing's minimum lot,
	 * and the position's element is passed with the request.
	 */
	public String againstPositionId=null;
	public String waitingFor;
	
	// values
	public double tradeSize=0, entryPrice=0, marketPrice=0, stopLoss=0, takeProfit=0, leverage=0;
	// edit leverage
	boolean editLeverage=false;
	// seek bar range for leverage
	double lBarMax = 1000;
	
	// keyboard handling
	boolean showingKeyboard=false;
	
	// mds
	MdsPlaceOrder placeOrder;
	
	// text edit changes
	TextWatcher stopLossTextWatcher = new TextWatcher() {
		// Runs after each edit to the stop loss field. It reads the typed value and only recolours
		// the text red or white, without rewriting the field, so it does not set off itself again.
		// It then refreshes margin and the N/G marker, since both depend on the stop.
		@Override
		public void afterTextChanged(Editable s) {
			Log.i(logTag, " - SL changed to " + s.toString());
			Listing listing = D.d.listingsById.get(listingId);
			if (listing == null)
				return;
			Rate r = D.d.rates.rateForListing(listing);
			if (r == null)
				return;
			stopLoss = listing.uprice(s.toString());
			// The reference price is the live price on the chosen side for trades, or the typed
			// entry price for orders; for example, a buy trade with a buy price of 1.2345 checks
			// the stop against 1.2345.
			double p = (isMarketOrder?(setToBuy?r.buyPrice:r.sellPrice):entryPrice);
			// red when invalid
			if (listing.stopLossIsValid(stopLoss, p, setToBuy))
				stopLossEditText.setTextColor(0xffffffff);
			else
				stopLossEditText.setTextColor(0xffff0000);
			updateTradeValueAndMargin();
			updateStopG();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	};
	
	/**
	 * Same pattern as the stop loss watcher, but it does not refresh margin, because take profit
	 * is not used in the margin calculation.
	 */
	TextWatcher takeProfitTextWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			Listing listing = D.d.listingsById.get(listingId);
			if (listing == null)
				return;
			Rate r = D.d.rates.rateForListing(listing);
			if (r == null)
				return;
			// Parsed into the field on every edit, so a half-typed value is what the increment
			// buttons and placement see until the keyboard closes and validation runs.
			takeProfit = listing.uprice(s.toString());
			double p = (isMarketOrder?(setToBuy?r.buyPrice:r.sellPrice):entryPrice);
			// red when invalid
			if (listing.takeProfitIsValid(takeProfit, p, setToBuy))
				takeProfitEditText.setTextColor(0xffffffff);
			else
				takeProfitEditText.setTextColor(0xffff0000);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	};
	
	/**
	 * Parses the size on every edit and colours it red when the listing rejects it. It does not
	 * clamp; clamping happens in updateTradeSize when the keyboard closes.
	 */
	TextWatcher sizeTextWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			Listing listing = D.d.listingsById.get(listingId);
			if (listing == null)
				return;
			// Reads the field directly; this is the same text as s.
			tradeSize = listing.uunits(tradeSizeEditText.getText().toString());
			// red when invalid
			if (listing.tradeSizeIsValid(tradeSize, setToBuy))
				tradeSizeEditText.setTextColor(0xffffffff);
			else
				tradeSizeEditText.setTextColor(0xffff0000);
			updateTradeValueAndMargin();
			updateStopG();
			// Enables or disables the place button as soon as the size becomes zero or non-zero.
			updatePlaceOrder();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	};
	
	/**
	 * Parses the entry price and refreshes margin and the N/G marker, which both use entryPrice in
	 * order mode.
	 */
	TextWatcher entryPriceTextWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			Listing listing = D.d.listingsById.get(listingId);
			if (listing == null)
				return;
			entryPrice = listing.uprice(entryPriceEditText.getText().toString());
			updateTradeValueAndMargin();
			updateStopG();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	};
	
	// set up the view
	public void init(Context context,String leftButtonStr) {
		// analytics
		D.d.TrackScreen("Deal Ticket");
		// reset cnmv flag
		D.d.acceptedCNMV=false;
		
		// mds
		placeOrder = new MdsPlaceOrder();
		
		// no order yet
		placingOrder = false;
		
		// Builds the screen from the layout, wires every control to this controller, and seeds the
		// working values before the first redraw.
		Log.i(logTag,"Loaded Deal Ticket!");
		LayoutInflater li = LayoutInflater.from(context);
		// Inflated with no parent; the caller places the view.
		view = li.inflate(R.layout.deal_ticket, null);
		
		// convert strings
		LinearLayout view0 = (LinearLayout)view;
		// Replaces the layout's strings with localised text before any text is set from code.
		D.d.LocView(view0);
		
		// nav bar
		navBar = new NavigationBar(context);
		navBar.setBarTitle(D.d.LocStr("Deal Ticket"));
		navBar.setLeftBarButton(leftButtonStr, R.layout.navbar_button_back);
		// The place button is blue for buy and red for sell; updateButtons later makes it gold
		// when editing an order.
		navBar.setRightBarButton(D.d.LocStr("Place Trade"), setToBuy?R.layout.navbar_button_blue:R.layout.navbar_button_red);

		// The left button pops this controller; any other button goes through doPlaceOrder and its
		// checks.
		NavigationBar.NavigationBarListener buttonListener = new NavigationBar.NavigationBarListener() {
			@Override
			public void OnNavigationButtonClick(int button) {
				Log.i(logTag, "bar button: " + button);
				// first button (0) is back
				if (button == NavigationBar.NAVIGATION_BUTTON_LEFT) {
					Log.i(logTag, "bye");
					// self destruct
					navController.popViewController();
				} else {
					Log.i(logTag, "place trade");
					// place trade or order
					doPlaceOrder();
				}
			}
		};
		navBar.setNavigationBarListener(buttonListener);
		FrameLayout p = (FrameLayout) view.findViewWithTag("navBar");
		p.addView(navBar);
		
		// get listing
		Listing listing = D.d.listingsById.get(listingId);
		// Without a listing, setup stops here with only the navigation bar attached and none of
		// the control fields assigned.
		if (listing == null) {
			return;
		}
		
		// get product name
		TextView productNameTextView = (TextView) view.findViewById(R.id.dealTicketProductName);
		productNameTextView.setText(listing.name);
		
		// place order
		// text
		placeOrderTextView=(TextView) view.findViewById(R.id.dealTicketPlaceOrderText);
		placeOrderTextView.setOnClickListener(this);
		// text
		placeTradeTextView=(TextView) view.findViewById(R.id.dealTicketPlaceTradeText);
		placeTradeTextView.setOnClickListener(this);
		
		// sell + buy buttons
		// sell
		sellButonView = (LinearLayout) view.findViewById(R.id.dealTicketSellView);
		sellButonView.setOnClickListener(this);
		// buy
		buyButtonView = (LinearLayout) view.findViewById(R.id.dealTicketBuyView);
		buyButtonView.setOnClickListener(this);
		// button text, sell
		sellButtonText = (TextView) view.findViewById(R.id.dealTicketSellText);
		// button text
		buyButtonText = (TextView) view.findViewById(R.id.dealTicketBuyText);
		// sell flashing button
		sellFlashingButton = (Custom.FlashingButton) view.findViewById(R.id.dealTicketSellFB);
		// White base colour marks the chosen side and grey the other; for example, with setToBuy
		// true the sell button is grey and the buy button white.
		sellFlashingButton.SetBaseColor(setToBuy?0xff535353:0xffffffff);
		sellFlashingButton.setOnClickListener(this);
		// buy flashing button
		buyFlashingButton = (Custom.FlashingButton) view.findViewById(R.id.dealTicketBuyFB);
		buyFlashingButton.SetBaseColor(setToBuy?0xffffffff:0xff535353);
		buyFlashingButton.setOnClickListener(this);
		
		// trade size
		tradeSizeTextView=(TextView) view.findViewById(R.id.dealTicketTradeSizeTextView);
		// entry price
		entryPriceView = (LinearLayout) view.findViewById(R.id.dealTicketEntryPriceView);
		// order type
		orderTypeView = (LinearLayout) view.findViewById(R.id.dealTicketOrderTypeView);
		orderTypeTextView = (TextView) view.findViewById(R.id.dealTicketOrderTypeText);
		// entry price hidden
		entryPriceView.setVisibility(isMarketOrder?View.GONE:View.VISIBLE);
		orderTypeView.setVisibility(isMarketOrder?View.GONE:View.VISIBLE);
		// entry price label
		entryPriceTextView =(TextView) view.findViewById(R.id.dealTicketEntryPriceEditText);
		// trade value
		tradeValueTextView = (TextView) view.findViewById(R.id.dealTicketTradeValueTextView);
		// margin used
		marginUsedTextView = (TextView) view.findViewById(R.id.dealTicketMarginUsed);
		
		// button ups/downs
		// down buttons
		Button b;
		// entry price down
		b = (Button) view.findViewById(R.id.dealTicketEntryPriceDown);
		b.setOnClickListener(this);
		// entry price up
		b = (Button) view.findViewById(R.id.dealTicketEntryPriceUp);
		b.setOnClickListener(this);
		// trade size down
		b = (Button) view.findViewById(R.id.dealTicketTradeSizeDown);
		b.setOnClickListener(this);
		// trade size up
		b = (Button) view.findViewById(R.id.dealTicketTradeSizeUp);
		b.setOnClickListener(this);
		// sl down
		b = (Button) view.findViewById(R.id.dealTicketStopLossDown);
		b.setOnClickListener(this);
		// sl up
		b = (Button) view.findViewById(R.id.dealTicketStopLossUp);
		b.setOnClickListener(this);
		// tp down
		b = (Button) view.findViewById(R.id.dealTicketTakeProfitDown);
		b.setOnClickListener(this);
		// tp up
		b = (Button) view.findViewById(R.id.dealTicketTakeProfitUp);
		b.setOnClickListener(this);
		
		// leverage
		leverageLabelTextView = (TextView) view.findViewById(R.id.dtLeverageLabel);
		leverageValueTextView = (TextView) view.findViewById(R.id.dtLeverageValue);
		// min distance
		minDistanceTextView = (TextView) view.findViewById(R.id.dealTicketMinDistanceText);
		minDistanceLabelView = (TextView) view.findViewById(R.id.dealTicketMinDistanceLabel);
		// editing text
		stopLossEditText = (EditText) view.findViewById(R.id.dealTicketStopLossEditText);
		takeProfitEditText = (EditText) view.findViewById(R.id.dealTicketTakeProfitEditText);
		tradeSizeEditText = (EditText) view.findViewById(R.id.dealTicketTradeSizeEditText);
		entryPriceEditText = (EditText) view.findViewById(R.id.dealTicketEntryPriceEditText);
		stopLossEditText.setOnEditorActionListener(this);
		takeProfitEditText.setOnEditorActionListener(this);
		tradeSizeEditText.setOnEditorActionListener(this);
		entryPriceEditText.setOnEditorActionListener(this);
		// stop n/g
		stopNGView = (TextView) view.findViewById(R.id.dtStopNG);
		
		// Returns false so the edit texts still handle the touch themselves.
		View.OnTouchListener lt = new View.OnTouchListener() {
			public boolean onTouch(View touched, MotionEvent event) {
				return false;
			}
		};
		stopLossEditText.setOnTouchListener(lt);
		takeProfitEditText.setOnTouchListener(lt);

		// leverage
		leverageLeftView = view.findViewById(R.id.dtleverageLeftView);
		leverageRightView = view.findViewById(R.id.dtleverageRightView);
		leverageTextView = (TextView) view.findViewById(R.id.dtleverageTextView);
		leverageMinTextView = (TextView) view.findViewById(R.id.dtleverageMinTextView);
		leverageMaxTextView = (TextView) view.findViewById(R.id.dtleverageMaxTextView);
		leverageSeekBar = (SeekBar) view.findViewById(R.id.dtleverageSeekBar);
		leverageBarView = (LinearLayout) view.findViewById(R.id.dtleverageBarView);
		
		leverageLeftView.setOnClickListener(this);
		leverageRightView.setOnClickListener(this);
		leverageTextView.setOnClickListener(this);
		
		// scroll view
		scrollView = (Custom.MyScrollView) view.findViewById(R.id.dealTicketScrollView);
		
		// The bar works in integer steps from 0 to 1000, which gives the leverage mapping a
		// resolution of one thousandth of its range.
		leverageSeekBar.setMax((int)lBarMax);
		leverageSeekBar.setOnSeekBarChangeListener(this);
		
		// force open
		forceOpenCheckBox = (CheckBox) view.findViewById(R.id.dealTicketForceOpen);
		// The configured default only ticks the box; the user can still clear it unless the branch
		// below hides it.
		if (D.d.config.forceOpenDealTicket)
			forceOpenCheckBox.setChecked(true);

		TextView forceOpenTextView = (TextView) view.findViewById(R.id.dealTicketForceOpenLabel);
		
		// get info button
		Custom.InfoButton infoButton = (Custom.InfoButton) view.findViewById(R.id.forceOpenIB);
		// for these account types this is just information
		if (D.d.CurrentAccountIsAyondo() | D.d.isFollower | D.d.isSignalProvider) {
			// For the account types tested just above (combined with non-short-circuit |, so all
			// three are evaluated) force open is always on and hidden, and the label becomes a
			// one-line disclaimer.
			forceOpenCheckBox.setChecked(true);
			forceOpenCheckBox.setVisibility(View.INVISIBLE);
			forceOpenTextView.setText(D.d.LocStr("Disclaimer"));
			infoButton.titleStr = D.d.LocStr("Disclaimer");
			infoButton.infoStr = D.d.LocStr("The placing of manual trades and orders via this deal ticket will always result in the creation of new positions. Netting of open positions will not occur.");;
			// single line
			forceOpenTextView.setLines(1);
			forceOpenTextView.setSingleLine(true);
			forceOpenTextView.setTextSize(11);
		} else {
			infoButton.titleStr = D.d.LocStr("Force Open");
			infoButton.infoStr = D.d.LocStr("Selecting this will allow both long and short positions in the same product to be opened. If this is not selected, the platform will treat positions on a first in first out basis and position netting will occur where possible.");
		}
		// Spanish and Portuguese labels get a two-line, smaller layout; this runs after the
		// account branch and overrides its single-line setting.
		if (D.Lang().equals("es") || D.Lang().equals("pt")) {
			// smaller text
			forceOpenTextView.setTextSize(11);
			forceOpenTextView.setLines(2);
			forceOpenTextView.setSingleLine(false);
		}
		
		// check for CFD vs spreadbet
		if (D.d.config.currentAccount.equals("CFD"))
			tradeSizeTextView.setText(D.d.LocStr("Trade Size:"));
		else
			tradeSizeTextView.setText(D.d.LocStr("Stake Size:"));
		
		// margin required infobutton
		infoButton = (Custom.InfoButton) view.findViewById(R.id.marginRequiredIB);
		// Static help text for the margin info button; only the title and body are set here.
		infoButton.infoStr = D.d.LocStr("The margin requirement is the amount of funds (in base account currency) required to open a trade or order. This can be calculated as follows:\n\nEffective Margin Rate x Trade Value\n\nPlease note that the Margin Requirement of an Opening Order/OCO order is indicative.");
		infoButton.titleStr = D.d.LocStr("Margin Requirement");
		
		// get the Viewer
		mainll = (Custom.MyLinearLayout) SonarMarketsActivity.instance.findViewById(R.id.main2);
		// start listening to keyboard events
		mainll.setKeyboardEventListener(this);
		
		// taking an order?
		Order order = (editOrderId==null)?null:D.d.accessTree.CurrentOrderWithId(editOrderId);
		// Editing an existing order: its values replace the defaults and the ticket switches to
		// order mode on the order's side.
		if (order != null) {
			// initial values
			entryPrice = order.entryPrice;
			tradeSize = order.units;
			takeProfit = order.takeProfit;
			stopLoss = order.stopLoss;
			// A leverage that differs from the listing maximum by more than 0.0001 opens the
			// leverage editor; editLeverage starts false, so the single toggle turns it on without
			// resetting leverage.
			leverage = order.leverage;
			isMarketOrder = false;
			setToBuy = order.isBuy;
			Log.i(logTag, " - init stop loss " + stopLoss);
			// update force open
			forceOpenCheckBox.setChecked(order.forceOpen);
			// toggle leverage if it's required
			if (Math.abs(leverage-listing.getMaxLeverage(null)) > 0.0001)
				ToggleEditLeverage();
			// cancel button
			Button bb = (Button) view.findViewById(R.id.dealTicketCancelOrder);
			bb.setOnClickListener(this);
		} else {
			// we don't need to cancel anything
			LinearLayout ll = (LinearLayout) view.findViewById(R.id.dealTicketCancelOrderLL);
			ll.setVisibility(View.GONE);
			// New tickets start at the listing's maximum leverage, which is the value shown as
			// "Default".
			leverage = listing.getMaxLeverage(null);
		}
		// init
		updateSLLabel();
		updateTPLabel();
		updateButtons();
		updatPrices();
		updateTradeSize();
		updateEntryPrice();
		updateLeverage();
		updateLeverageLabels();
		Log.i(logTag, " - now stop loss " + stopLoss);
		updateTradeValueAndMargin();
		
		// Without guaranteed stops the minimum distance shows only the normal stop figure, so the
		// label drops the G part.
		if (listing.guaranteedStopMax == 0.0) {
			minDistanceLabelView.setText(D.d.LocStr("Min. Dist. N(G)"));
		}
		
		// make everything non-focusable except for the edittexts
		setCViewFocusable(view);
		// can't place yet
		navBar.rightButton.setEnabled(false);
	
		// mcurrency
		GCurrency mcurrency = null;
		// Only CFD accounts pass the asset account currency to the margin calculation; other
		// accounts pass null.
		if (D.d.config.currentAccount.equals("CFD")) {
			mcurrency = D.d.account.assetAccount.currency;
		}
		
		// Made with unit price, size and conversion values; its return value is not used here.
		D.d.accessTree.marginRequiredForPrice(1.0, stopLoss,
				false, leverage, 1.0, listing, mcurrency, 1.0, null);
	}	
	
	/**
	 * Walks the whole view tree and makes every view non-focusable except EditTexts, so focus and
	 * the keyboard can only go to the input fields.
	 */
	void setCViewFocusable(View view) {
		// Returning here also leaves any children of an EditText untouched.
		if (view instanceof EditText)
			// don't worry about edittexts
			return;
		view.setFocusable(false);
		if (view instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) view;
			for (int i=0;i<g.getChildCount();i++) {
				setCViewFocusable(g.getChildAt(i));
			}
		}
	}

	// rates request back
	@Override
	public void getRatesResponse(String error) {
		// Prices and flashing always follow the rate, but labels are not rewritten while the
		// keyboard is up, so text the user is typing is not overwritten.
		updatPrices();
		
		if (showingKeyboard)
			return;
		
		updateSLLabel();
		updateTPLabel();
		updateLeverageLabels();
		
		// have to update order type
		updateOrderType();
	}

	/**
	 * Dispatches on the clicked view's id; each branch returns, so at most one action runs per
	 * click.
	 */
	@Override
	public void onClick(View v) {
		// place order		
		if (v.getId() == R.id.dealTicketPlaceOrderText) {
			Log.i(logTag, " - place order");
			// current place?
			if (!isMarketOrder)
				// no, leave
				return;
			// Switching to order mode; the early return above makes a repeated tap a no-op.
			isMarketOrder=false;
			updateButtons();
			// reset entry price
			entryPrice = 0;
			// With entryPrice at 0 the field is cleared and updatePlaceOrder disables the button
			// until an entry price is set.
			updateEntryPrice();
			return;
		}
		// place trade
		if (v.getId() == R.id.dealTicketPlaceTradeText) {
			Log.i(logTag, " - place trade");
			// current place?
			if (isMarketOrder)
				// no, leave
				return;
			isMarketOrder=true;
			updateButtons();	
			entryPrice = 0;
			updateEntryPrice();
			return;
		}
		// selling?
		if ((v.getId() == R.id.dealTicketSellView) || (v.getId() == R.id.dealTicketSellFB)) {
			// already selling?
			if (!setToBuy)
				// yes, leave
				return;
			// Switching to sell clears stop loss and take profit, because levels placed for a buy
			// sit on the wrong side of the price for a sell.
			setToBuy=false;
			updateButtons();
			// The zeros are redrawn as empty fields by updateSLLabel and updateTPLabel below.
			takeProfit = 0;
			stopLoss = 0;
			// update prices
			updatPrices();
			updateSLLabel();
			updateTPLabel();
			updateOrderType();
			return;
		}
		// buying?
		if ((v.getId() == R.id.dealTicketBuyView) || (v.getId() == R.id.dealTicketBuyFB)) {
			// already buying?
			if (setToBuy)
				// yes, leave
				return;
			setToBuy=true;
			updateButtons();
			takeProfit = 0;
			stopLoss = 0;
			updatPrices();
			updateSLLabel();
			updateTPLabel();
			updateOrderType();
			return;
		}
		if (v.getId() == R.id.dealTicketEntryPriceUp) {
			Listing listing = D.d.listingsById.get(listingId);
			if (listing == null)
				return;
			Rate r = D.d.rates.rateForListing(listing);
			if (r == null)
				return;
			// entry price up
			Log.i(logTag, "Entry price +");
			if (r == null)
				return;
			// default
			if (entryPrice == 0)
				entryPrice = marketPrice;
			// With no entry price yet, the first step starts from the market price; for example, a
			// market of 1.2000 and a price step of 0.0001 give 1.2001 on the first tap.
			entryPrice += listing.priceStep;
			updateEntryPrice();
			return;
		}
		if (v.getId() == R.id.dealTicketEntryPriceDown) {
			Listing listing = D.d.listingsById.get(listingId);
			if (listing == null)
				return;
			Rate r = D.d.rates.rateForListing(listing);
			if (r == null)
				return;
			// entry price down
			Log.i(logTag, "Entry price -");
			if (r == null)
				return;
			// default
			if (entryPrice == 0)
				entryPrice = marketPrice;
			entryPrice -= listing.priceStep;

			updateEntryPrice();
			return;
		}
		if (v.getId() == R.id.dealTicketTradeSizeUp) {
			Listing listing = D.d.listingsById.get(listingId);
			if (listing == null)
				return;
			// trade size up
			Log.i(logTag, "TradeSize +");
			// Each tap moves the size by half the minimum lot on the chosen side; a minimum below
			// 0.0001 is treated as 0.02, giving steps of 0.01.
			double m = setToBuy?listing.minLotLong:listing.minLotShort;
			if (m < 0.0001)
				m = 0.02;
			// updateTradeSize then clamps the result; for example, with a minimum lot of 1 a first
			// tap from 0 gives 0.5, which is raised to 1.
			tradeSize += 0.5 * m;
			updateTradeSize();
			return;
		}
		if (v.getId() == R.id.dealTicketTradeSizeDown) {
			// trade size down
			Listing listing = D.d.listingsById.get(listingId);
			if (listing == null)
				return;
			// trade size down
			Log.i(logTag, "TradeSize -");
			double m = setToBuy?listing.minLotLong:listing.minLotShort;
			if (m < 0.0001)
				m = 0.02;
			// Lowering below the minimum is undone by the clamp; for example, size 1 with a
			// minimum of 1 becomes 0.5 and is raised back to 1.
			tradeSize -= 0.5 * m;
			updateTradeSize();
			return;
		}
		if (v.getId() == R.id.dealTicketStopLossUp) {
			Log.i(logTag, "StopLoss +");
			// stop loss up
			Listing listing = D.d.listingsById.get(listingId);
			if (listing == null)
				return;
			Rate r = D.d.rates.rateForListing(listing);
			if (r == null)
				return;

			// The listing works out the next stop level from the side, mode, live rate and entry
			// price; updateSLLabel then revalidates and rounds it.
			stopLoss = listing.stopLossIncr(stopLoss, 1.0, setToBuy, isMarketOrder, r, entryPrice);
			
			updateSLLabel();
			return;
		}
		if (v.getId() == R.id.dealTicketStopLossDown) {
			Log.i(logTag, "StopLoss -");
			// stop loss down
			Listing listing = D.d.listingsById.get(listingId);
			if (listing == null)
				return;
			Rate r = D.d.rates.rateForListing(listing);
			if (r == null)
				return;
			// Same as the up button, with a step direction of -1.
			stopLoss = listing.stopLossIncr(stopLoss, -1.0, setToBuy, isMarketOrder, r, entryPrice);
			updateSLLabel();
			return;
		}
		if (v.getId() == R.id.dealTicketTakeProfitUp) {
			// take profit up
			Listing listing = D.d.listingsById.get(listingId);
			if (listing == null)
				return;
			Rate r = D.d.rates.rateForListing(listing);
			if (r == null)
				return;
			Log.i(logTag, "TakeProfit +");
			// Take profit steps are handled by the listing the same way as stop loss steps, then
			// revalidated by updateTPLabel.
			takeProfit = listing.takeProfitIncr(takeProfit, 1.0, setToBuy, isMarketOrder, r, entryPrice);
			updateTPLabel();
			return;
		}
		if (v.getId() == R.id.dealTicketTakeProfitDown) {
			// take profit down
			Listing listing = D.d.listingsById.get(listingId);
			if (listing == null)
				return;
			Rate r = D.d.rates.rateForListing(listing);
			if (r == null)
				return;
			Log.i(logTag, "TakeProfit -");
			takeProfit = listing.takeProfitIncr(takeProfit, -1.0, setToBuy, isMarketOrder, r, entryPrice);
			updateTPLabel();
			return;
		}
		// The leverage label and both side views all toggle the leverage editor.
		if ((v.getId() == R.id.dtleverageTextView) ||(v.getId() == R.id.dtleverageLeftView) ||(v.getId() == R.id.dtleverageRightView)) {
			// toggle edit leverage
			Log.i(logTag, "leverage...");
			ToggleEditLeverage();
			return;
		}
		// cancel order?
		if (v.getId() == R.id.dealTicketCancelOrder) {			
			// cancel button
			Log.i(logTag,"cancel order...");
			// Asks for confirmation first; the request is only sent from the dialog's Confirm
			// button.
			CancelOrder();
			return;
		}
	}

	/**
	 * Opening shows the seek bar and offers "Default". Closing hides the bar and resets leverage
	 * to the listing maximum, so leaving the editor always drops any custom leverage.
	 */
	public void ToggleEditLeverage() {
		// The flag is flipped before the listing lookup, so it changes even if the method returns
		// early below.
		editLeverage = !editLeverage;
		if (editLeverage) {
			// The scroll by 200 that follows keeps the newly shown bar in view.
			leverageBarView.setVisibility(View.VISIBLE);			
			leverageLeftView.setVisibility(View.GONE);
			leverageRightView.setVisibility(View.VISIBLE);			
			leverageTextView.setText(D.d.LocStr("Default"));
			leverageTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			// ensure we can see the bar
			scrollView.planScrollBy(0, 200);
		} else {
			// get listing
			Listing listing = D.d.listingsById.get(listingId);
			if (listing == null)
				return;
			leverageBarView.setVisibility(View.GONE);
			leverageLeftView.setVisibility(View.VISIBLE);
			leverageRightView.setVisibility(View.GONE);			
			leverageTextView.setText(D.d.LocStr("Amend"));
			leverageTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			
			// restore max leverage
			leverage = listing.getMaxLeverage(null);

			// Redraws the value and margin with the restored maximum; the bar position is only
			// reset by updateLeverageLabels.
			updateLeverage();
		}
	}
	/**
	 * Runs each time the screen comes to the front and makes this controller the receiver of
	 * keyboard, rate and async events while it is shown.
	 */
	@Override
	public void ViewControllerDisplayed() {
		// key handling
		mainll.setKeyboardEventListener(this);
		// The rate receiver is only set when the rates object exists.
		Log.i(logTag, "displayed");
		// register for rate events
		if (D.d.rates != null)
			D.d.rates.eventReceiver = this;
		// mds events
		D.d.async.listener=this;
		
		// register for text edit changes
		stopLossEditText.addTextChangedListener(stopLossTextWatcher);
		// Watchers are attached here rather than in init, so the setText calls made during init do
		// not fire them.
		takeProfitEditText.addTextChangedListener(takeProfitTextWatcher);
		tradeSizeEditText.addTextChangedListener(sizeTextWatcher);

	}

	/**
	 * Removes the watchers added in ViewControllerDisplayed, so showing the screen again does not
	 * attach a second copy of each.
	 */
	@Override
	public void ViewControllerDismissed() {
		mainll.setKeyboardEventListener(null);
		// Clearing the async listener stops order callbacks reaching a screen that is not shown.
		stopLossEditText.removeTextChangedListener(stopLossTextWatcher);
		takeProfitEditText.removeTextChangedListener(takeProfitTextWatcher);		
		tradeSizeEditText.removeTextChangedListener(sizeTextWatcher);
		
		D.d.async.listener = null;
	}
	
	/**
	 * Left empty; redraws go through the specific update methods.
	 */
	public void update() {
	}

	// update button buy/sell text
	public void updateButtons() {
		// order vs trade tab
		if (!isMarketOrder) {
			// The active tab gets the highlighted background and white text; the other tab has no
			// background and grey text.
			placeOrderTextView.setBackgroundResource(R.drawable.button_order_type);
			placeOrderTextView.setTextColor(0xffffffff);
			placeTradeTextView.setBackgroundDrawable(null);
			placeTradeTextView.setTextColor(0xff494949);
		} else {
			placeTradeTextView.setBackgroundResource(R.drawable.button_order_type);
			placeTradeTextView.setTextColor(0xffffffff);
			placeOrderTextView.setBackgroundDrawable(null);
			placeOrderTextView.setTextColor(0xff494949);
		}
		
		// now selling?
		if (!setToBuy) {
			// setSelected is inverted relative to the chosen side: the chosen side's view is
			// unselected and the other side's view is selected, so the layout's selected state
			// styles the inactive side.
			sellButonView.setSelected(false);
			sellButtonText.setTextColor(D.d.flashDownColor);
			sellFlashingButton.SetBaseColor(setToBuy?0xff535353:0xffffffff);
			buyButtonView.setSelected(true);
			buyButtonText.setTextColor(0xff3e3e3e);
			buyFlashingButton.SetBaseColor(!setToBuy?0xff535353:0xffffffff);
		} else {
			buyButtonView.setSelected(false);
			buyButtonText.setTextColor(D.d.flashUpColor);
			buyFlashingButton.SetBaseColor(setToBuy?0xffffffff:0xff535353);
			sellButonView.setSelected(true);
			sellButtonText.setTextColor(0xff3e3e3e);
			sellFlashingButton.SetBaseColor(setToBuy?0xff535353:0xffffffff);
		}

		// place order/trade button?
		Order order = (editOrderId==null)?null:D.d.accessTree.CurrentOrderWithId(editOrderId);
		// The button reads "Place Trade" in trade mode, "Update Order" when editing an existing
		// order, and "Place Order" otherwise.
		String s = isMarketOrder?D.d.LocStr("Place Trade"):
			(order!=null)?D.d.LocStr("Update Order"):D.d.LocStr("Place Order");
		// Gold for editing an existing order in order mode, otherwise blue for buy and red for
		// sell.
		int r = !isMarketOrder && (order!=null)?R.layout.navbar_button_gold:
			setToBuy?R.layout.navbar_button_blue:R.layout.navbar_button_red;
		navBar.setRightBarButton(s, r);
		// entry price hidden
		entryPriceView.setVisibility(isMarketOrder?View.GONE:View.VISIBLE);
		orderTypeView.setVisibility(isMarketOrder?View.GONE:View.VISIBLE);
	}

	// update prices
	public void updatPrices() {
		// get listing
		Listing listing = D.d.listingsById.get(listingId);
		// Redraws the two price buttons from the latest rate and sets marketPrice to the price on
		// the chosen side.
		if (listing == null)
			return;
		// get rate
		Rate r = D.d.rates.rateForListing(listing);
		if (r == null)
			// no rate to update
			return;
		// get rate2
		r = D.d.rates.rateForListing(listing);
		// A sell price of 0 counts as no price: both buttons are hidden, marketPrice goes to 0 and
		// the place button is disabled.
		if ((r == null) || (r.sellPrice == 0)) {
			// only pay attention to valid rates
			sellFlashingButton.setVisibility(View.INVISIBLE);
			buyFlashingButton.setVisibility(View.INVISIBLE);
			// no price
			marketPrice = 0.0;
			// can't place trade
			navBar.rightButton.setEnabled(false);
			orderTypeTextView.setText("");
			return;
		}
		// check existing sl/tp
		validateStopLoss();
		// Stop loss and take profit are rechecked against each new rate before marketPrice is
		// updated; both validations do nothing while the keyboard is up.
		validateTakeProfit();
		
		// market price
		marketPrice = setToBuy?r.buyPrice:r.sellPrice;
		
		// update the buttons
		// sell price
		sellFlashingButton.setVisibility(View.VISIBLE);
		// The sell price text is shown with the listing's own formatter, so it has the listing's
		// number of decimals.
		sellFlashingButton.setText(listing.formatter.format(r.sellPrice));
		// may have to flash
		if (r.lastSellPrice > 0) { 
			// A flash needs a known previous price above 0; for example, a last price of 1.2000
			// and a new one of 1.2002 flash up, and an unchanged price does not flash.
			if (r.lastSellPrice < r.sellPrice)
				sellFlashingButton.FlashToColor(D.d.flashUpColor);
			else if (r.lastSellPrice > r.sellPrice)
				sellFlashingButton.FlashToColor(D.d.flashDownColor);
		}
		// buy price
		buyFlashingButton.setVisibility(View.VISIBLE);				
		// The buy price is given a trailing space.
		buyFlashingButton.setText(listing.formatter.format(r.buyPrice) + " ");
		// may have to flash
		if (r.lastBuyPrice > 0) {
			if (r.lastBuyPrice < r.buyPrice)
				buyFlashingButton.FlashToColor(D.d.flashUpColor);
			else if (r.lastBuyPrice > r.buyPrice)
				buyFlashingButton.FlashToColor(D.d.flashDownColor);
		}
	}

	// order type (entry price vs market price)
	void updateOrderType() {
		// get listing
		Listing listing = D.d.listingsById.get(listingId);
		if (listing == null)
			return;
		// get rate
		Rate r = D.d.rates.rateForListing(listing);
		if (r == null)
			// no rate to update
			return;
		r = D.d.rates.rateForListing(listing);
		// No order type is shown for trades or when no entry price is set.
		if ((r == null) || (isMarketOrder) || (entryPrice == 0)) {
			orderTypeTextView.setText("");
			return;
		}
		// determine order type
		if (setToBuy) {
			// compare to buy price
			if (entryPrice > r.buyPrice) {
				// A buy above the current buy price is a Stop, and at or below it a Limit; for
				// example, with a buy price of 1.2000 an entry of 1.2050 shows Stop.
				orderTypeTextView.setText(D.d.LocStr("Stop"));
			} else {
				orderTypeTextView.setText(D.d.LocStr("Limit"));
			}
		} else {
			// compare to sell price
			if (entryPrice < r.sellPrice) {
				// For a sell the test is reversed: an entry below the sell price is a Stop, and at
				// or above it a Limit.
				orderTypeTextView.setText(D.d.LocStr("Stop"));
			} else {
				orderTypeTextView.setText(D.d.LocStr("Limit"));
			}
		}
	}
	
	// update place order button
	void updatePlaceOrder() {
		// deal with only trade and order size for now
		if (isMarketOrder) {
			// market order needs a size
			if (tradeSize != 0)
				navBar.rightButton.setEnabled(true);
			else
				navBar.rightButton.setEnabled(false);
		} else {
			// place order needs a size and price			
			if ((tradeSize != 0) && (entryPrice != 0))
				navBar.rightButton.setEnabled(true);
			else
				navBar.rightButton.setEnabled(false);
		}
	}
	
	// update trade size
	public void updateTradeSize() {
		// validate
		if (tradeSize == 0) {
			// A size of 0 clears the field and skips clamping, so 0 is not raised to the minimum
			// lot; the place button state is left as it was.
			tradeSizeEditText.setText("");
			updateTradeValueAndMargin();
			updateSLLabel();
			return;
		}
		// get listing
		Listing listing = D.d.listingsById.get(listingId);
		if (listing == null)
			return;
		// get rate
		Rate r = D.d.rates.rateForListing(listing);
		if (r == null)
			// no rate to update
			return;
		// Sizes against an existing position use a fixed minimum of 0.02 but still respect the
		// listing's maximum on the chosen side; for example, 150 with a long maximum of 100
		// becomes 100.
		if (againstPositionId != null) {
			// closing an existing position?
			// minimum trade size
			tradeSize = Math.max(tradeSize, 0.02);
			// max trade size from the listing
			tradeSize = Math.min(tradeSize, setToBuy?listing.maxLotLong:listing.maxLotShort);
		} else {
			// validate trade size
			Log.i(logTag," tr size: " + tradeSize + " " + listing.minLotLong + " " + listing.minLotShort);
			// Clamped into the listing's lot range for the side; for example, a sell of 0.3 with a
			// short minimum of 1 becomes 1.
			tradeSize = Math.max(tradeSize, setToBuy?listing.minLotLong:listing.minLotShort);
			tradeSize = Math.min(tradeSize, setToBuy?listing.maxLotLong:listing.maxLotShort);
		}
		// Writing the formatted size back fires sizeTextWatcher when it is attached, which parses
		// the text again into tradeSize.
		tradeSizeEditText.setText(listing.funits(tradeSize));
		// Size changes the trade value, the margin and whether the stop would be guaranteed, so
		// all are refreshed along with the button state.
		updateTradeValueAndMargin();

		// update stop n(G)
		updateStopG();
		// place order active?
		updatePlaceOrder();
	}
	
	// entry price
	public void updateEntryPrice() {
		// get listing
		Listing listing = D.d.listingsById.get(listingId);
		// Shows the entry price when positive, otherwise an empty field, then refreshes every
		// value that depends on it.
		if (listing == null)
			return;
		// entry price
		if (entryPrice > 0)
			entryPriceEditText.setText(listing.fprice(entryPrice));
		else
			entryPriceEditText.setText("");
		// The later calls matter: order-mode stop validation, the place button's need for an entry
		// price, and the Stop/Limit label all read entryPrice.
		updateTradeValueAndMargin();
		updateSLLabel();
		updatePlaceOrder();
		updateOrderType();
	}
	
	// leverage
	public void updateLeverage() {
		// Margin-rate mode shows 100/leverage as a percentage; for example, leverage 20 shows
		// "5.0%", and otherwise it shows "20.0:1".
		if (D.d.config.useMarginRate)
			// margin rate in % terms
			leverageValueTextView.setText(String.format("%.1f%%",100.0/leverage));
		else
			leverageValueTextView.setText(String.format("%.1f:1",leverage));
		updateTradeValueAndMargin();
	}
	
	/**
	 * Sets the bar's end labels and moves the bar to match the current leverage, then sets the
	 * label and help text for the chosen display mode.
	 */
	public void updateLeverageLabels() {
		// get listing
		Listing listing = D.d.listingsById.get(listingId);
		if (listing == null)
			return;
		// In margin-rate mode the bar runs from the lowest margin rate (100 divided by the maximum
		// leverage) on the left to 100% on the right.
		if (D.d.config.useMarginRate) {
			// margin rate in % terms
			leverageMinTextView.setText(String.format("%.1f%%",100.0/listing.getMaxLeverage(null)));
			leverageMaxTextView.setText("100%");
			// For example, with a maximum leverage of 20 the rate runs from 5% to 100%.
			double leverageMinRate = 100.0/listing.getMaxLeverage(null);
			double leverageMaxRate = 100.0;
			double newLev = 100.0 / leverage;
			// A leverage of 10 gives a 10% rate, so progress is (10-5)/(100-5)*1000 = 52.6,
			// truncated to 52.
			double l = (newLev - leverageMinRate) / (leverageMaxRate - leverageMinRate) * lBarMax;
			// setProgress calls onProgressChanged when the value changes, which recomputes
			// leverage from the truncated position.
			leverageSeekBar.setProgress((int)l);
		} else {
			leverageMinTextView.setText("1:1");
			leverageMaxTextView.setText(String.format("%.1f:1", listing.getMaxLeverage(null)));
			// In leverage mode the bar runs from 1:1 to the maximum; for example, leverage 10 with
			// a maximum of 20 gives (10-1)/19*1000 = 473.7, truncated to 473.
			double l = (leverage - 1.0) / (listing.getMaxLeverage(null) - 1.0) * lBarMax;
			// That truncated position maps back through onProgressChanged to 1+0.473*19 = 9.987,
			// so leverage can move slightly when the labels are redrawn.
			leverageSeekBar.setProgress((int)l);
		}
		// change leverage details
		Custom.InfoButton levIB = (Custom.InfoButton) view.findViewById(R.id.leverageIB);
		if (D.d.config.useMarginRate) {
			leverageLabelTextView.setText(D.d.LocStr("Effective Margin Rate:"));
			levIB.titleStr = D.d.LocStr("Effective Margin Rate");
			levIB.infoStr = D.d.LocStr("The Effective Margin Rate is used to determine the margin requirement for opening a trade/order and is the highest value of the Base Margin Rate, the amended margin rate as defined by the user or the overall account margin rate default value.");
		} else {
			leverageLabelTextView.setText(D.d.LocStr("Effective Leverage:"));
			levIB.titleStr = D.d.LocStr("Effective Leverage");
			levIB.infoStr = D.d.LocStr("The Effective Leverage is used to determine the margin requirement for opening a trade/order and is the highest value of the Base Leverage, the amended leverage as defined by the user or the overall account leverage default value.");
		}
	}
	
	// seek bar functions
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// get listing
		Listing listing = D.d.listingsById.get(listingId);
		if (listing == null)
			return;
		// fromUser is not checked, so positions set from code change leverage the same way drags
		// do.
		Log.i(logTag," leverage bar: " + progress);
		if (D.d.config.useMarginRate) {
			double leverageMinRate = 100.0/listing.getMaxLeverage(null);
			double leverageMaxRate = 100.0;
			// The inverse of updateLeverageLabels' mapping; for example, with a maximum leverage
			// of 20, progress 0 gives a 5% rate (leverage 20) and progress 1000 gives 100%
			// (leverage 1).
			double newLev = leverageMinRate + (double)progress / lBarMax * (leverageMaxRate - leverageMinRate);
			// In this mode, moving right lowers leverage, the opposite of the other mode.
			leverage = 100.0 / newLev;						
		} else {
			double l = (double)progress / lBarMax;
			// For example, progress 500 with a maximum of 21 gives 1 + 0.5*20 = 11.
			leverage = 1.0 + l * (listing.getMaxLeverage(null) - 1.0);
		}
		updateLeverage();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
	
	// update sl label
	public void updateSLLabel() {
		// get listing / rate
		Listing listing = D.d.listingsById.get(listingId);
		if (listing == null)
			return;
		Rate r = D.d.rates.rateForListing(listing);
		if (r == null)
			return;
		// update sl in case they've been messing with text
		stopLoss = listing.validateStopLoss(stopLoss, setToBuy, isMarketOrder, r, entryPrice);
		// Formatting and parsing again rounds the stored stop to the displayed precision, so the
		// field and the value sent with the order agree.
		stopLoss = listing.uprice(listing.fprice(stopLoss));

		// A stop of 0 or below means none and shows as an empty field.
		if (stopLoss > 0)
			stopLossEditText.setText(listing.fprice(stopLoss));
		else
			stopLossEditText.setText("");

		// market price?
		double p = (isMarketOrder?marketPrice:entryPrice);
		if (p == 0)
			minDistanceTextView.setText("");
		else {
			// The minimum distance is the listing's fractional distance times the reference price;
			// for example, 0.005 at 1.2000 shows 0.0060.
			String minStop = listing.fprice(listing.minStopDistance() * p);
			String minG = listing.fprice(listing.minGuaranteedStopDist * p);
			// With guaranteed stops available both figures are shown, for example
			// "0.0060(0.0120)".
			String s = listing.guaranteedStopMax==0.0 ? String.format("%s", minStop) : String.format("%s(%s)", minStop, minG);
			minDistanceTextView.setText(s);
		}

		updateTradeValueAndMargin();

		// could be G/N
		updateStopG();
	}
	
	// update stop N/G indicator
	public void updateStopG() {
		// get listing / rate
		Listing listing = D.d.listingsById.get(listingId);
		if (listing == null)
			return;
		Rate r = D.d.rates.rateForListing(listing);
		if (r == null)
			return;
		// stop n/g
		double p = (isMarketOrder?(setToBuy?r.buyPrice:r.sellPrice):entryPrice);
		// Uses the same reference price as the watchers: the live side price for trades, the entry
		// price for orders.
		boolean valid = listing.stopLossIsValid(stopLoss, p, setToBuy);
		// The marker only appears when stop, size and price are all positive and the stop is
		// valid.
		if ((stopLoss > 0) && (tradeSize > 0) && (p > 0) && valid) {
			// The listing decides from price, stop and size whether the stop counts as guaranteed.
			boolean isG = listing.guaranteedStop(p, stopLoss, tradeSize);
			// update stop g/n
			stopNGView.setVisibility(View.VISIBLE);
			if (isG) {
				stopNGView.setBackgroundResource(R.drawable.stop_g);
				stopNGView.setText("G");
			} else {
				stopNGView.setBackgroundResource(R.drawable.stop_n);
				stopNGView.setText("N");
			}
		} else
			stopNGView.setVisibility(View.INVISIBLE);
	}
	
	// update tp label
	public void updateTPLabel() {
		// get listing / rate
		Listing listing = D.d.listingsById.get(listingId);
		if (listing == null)
			return;
		Rate r = D.d.rates.rateForListing(listing);
		if (r == null)
			return;
		// update tp
		takeProfit = listing.validateTakeProfit(takeProfit, setToBuy, isMarketOrder, r, entryPrice);
		// Rounded to the displayed precision like the stop loss, so the field and the value sent
		// with the order agree.
		takeProfit = listing.uprice(listing.fprice(takeProfit));
		if (takeProfit > 0)
			takeProfitEditText.setText(listing.fprice(takeProfit));
		else
			takeProfitEditText.setText("");
	}
	
	// update tradevalue / margin req.
	public void updateTradeValueAndMargin() {
		// enure we have a listing / rate
		// get listing
		Listing listing = D.d.listingsById.get(listingId);
		if (listing == null)
			return;
		// get rate
		Rate r = D.d.rates.rateForListing(listing);
		if (r == null)
			// no rate to update
			return;
		
		// labels
		String trv = D.d.LocStr("Trade Value");
		D.d.LocStr("Trade Size");
		String mr = D.d.LocStr("Margin");
		// Reset first, so every early return below leaves the margin requirement that doPlaceOrder
		// reads at 0.
		D.d.orderMarginReq = 0.0;
		// Until there is a size, price, valid size and valid stop, only the bare captions are
		// shown.
		if (tradeSize == 0) {
			tradeValueTextView.setText(trv + ":");
			marginUsedTextView.setText(mr + ":");
			return;
		}
		// get the entry price
		double p = (isMarketOrder)?(setToBuy?r.buyPrice:r.sellPrice):entryPrice;
		// no point updating if we don't have trade size or price
		if ((tradeSize == 0) || (p == 0)) {
			tradeValueTextView.setText(trv + ":");			
			marginUsedTextView.setText(mr + ":");
			return;
		}

		// The listing's size check on the chosen side must pass before any figure is shown.
		if (!listing.tradeSizeIsValid(tradeSize, setToBuy)) {
			tradeValueTextView.setText(trv + ":");
			marginUsedTextView.setText(mr + ":");
			return;			
		}

		// An invalid stop blanks both figures, because the margin depends on the stop.
		if (!listing.stopLossIsValid(stopLoss, p, setToBuy)) {
			tradeValueTextView.setText(trv + ":");
			marginUsedTextView.setText(mr + ":");
			return;
		}
		// Whether the stop is guaranteed is passed into the margin calculation.
		boolean isG = listing.guaranteedStop(p, stopLoss, tradeSize);

		// trade value
		D.d.accessTree.calcComplete=true;
		// The completion flag is set just before the call; the value is only shown if the flag is
		// still true afterwards.
		double tv = D.d.accessTree.tradeValue(tradeSize, 0.0, p, listing, null, true);
		// Formatted with the account's formatter for the listing.
		if (D.d.accessTree.calcComplete) {
			tradeValueTextView.setText(trv + ": " + D.d.account.fpl(tv, listing));
		} else {
			tradeValueTextView.setText(trv + ":");
		}
		
		// mcurrency
		GCurrency mcurrency = null;
		if (D.d.config.currentAccount.equals("CFD")) {
			mcurrency = D.d.account.assetAccount.currency;
		}
		
		// margin
		double ml = 0;
		// Units are signed by side; for example, selling 3 passes -3.
		double ut = (setToBuy?tradeSize:-tradeSize);
		D.d.accessTree.calcComplete=true;
		// Uses the same reference price for pricing and conversion, along with the stop, the
		// guaranteed flag and the chosen leverage.
		ml = D.d.accessTree.marginRequiredForPrice(p, stopLoss,
				isG, leverage, ut, listing, mcurrency, p, null);
		Log.i("Margin",String.format("Margin %.2f, u:%s, price:%s, sl:%s, G:%s, lev:%.1f, cur:%s\n", ml,listing.funits(ut),listing.fprice(marketPrice),listing.fprice(stopLoss),(isG?"Y":"N"),leverage,(mcurrency!=null?mcurrency.isocode:"-")));
		if (D.d.accessTree.calcComplete) {
			// Stored for doPlaceOrder's comparison with available margin; an incomplete
			// calculation stores 0 and shows only the caption.
			D.d.orderMarginReq = ml;
			marginUsedTextView.setText(mr + ": " + D.d.account.fmargin(ml));
		} else {
			D.d.orderMarginReq = 0;
			marginUsedTextView.setText(mr + ":");
			
		}
	}

	// keyboard event
	public void KeyboardIsShownEvent(boolean shown) {
		// keyboard shown or not?
		if (shown) {
			Log.i(logTag, "keyboard shown");
			// While this flag is set, validateStopLoss, validateTakeProfit and the label redraws
			// in getRatesResponse do nothing, so typing is not overwritten.
			showingKeyboard=true;
			// get listing
			Listing listing = D.d.listingsById.get(listingId);
			if (listing == null)
				return;
			// get rate
			Rate r = D.d.rates.rateForListing(listing);
			if (r == null)
				return;
			
		} else {
			Log.i(logTag, "keyboard gone");
			// On hiding the keyboard every typed value is read back and enforced, in this order:
			// stop, take profit, entry price, size.
			showingKeyboard=false;
			// enforce sl / tp
			validateStopLoss();
			validateTakeProfit();
			// updateEntryPrice calls updateSLLabel again, so the stop is rechecked against a newly
			// typed entry price.
			validateEntryPrice();
			validateTradeSize();
		}
	}
	
	// editor events
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (v == null) {
			Log.i(logTag, " - editor - no view");
		} else if (v.getId() == R.id.dealTicketEntryPriceEditText) {
			Log.i(logTag, " - editor Entry Price, event: " + actionId);			
		} else if (v.getId() == R.id.dealTicketTradeSizeEditText) {
			Log.i(logTag, " - editor Trade Size, event: " + actionId);
		} else if (v.getId() == R.id.dealTicketStopLossEditText) {
			Log.i(logTag, " - editor Stop Loss, event: " + actionId);
		} else if (v.getId() == R.id.dealTicketTakeProfitEditText) {
			Log.i(logTag, " - editor Take Profit, event: " + actionId);		
		}
		// Returning false leaves the editor action unconsumed, so the keyboard's default handling
		// still runs.
		return false;
	}
	
	// ensure stoploss value is correct
	void validateStopLoss() {
		// get listing / rate
		Listing listing = D.d.listingsById.get(listingId);
		if (listing == null)
			return;
		Rate r = D.d.rates.rateForListing(listing);
		if (r == null)
			return;
		// showing keyboard?
		if (showingKeyboard)
			return;
		// read value from text
		stopLoss = listing.uprice(stopLossEditText.getText().toString());
		// The typed text overrides the field value before validation; updateSLLabel then validates
		// and rounds it once more and redraws.
		stopLoss = listing.validateStopLoss(stopLoss, setToBuy, isMarketOrder, r, entryPrice);
		updateSLLabel();
	}

	// ensure takeprofit value is correct
	void validateTakeProfit() {
		// get listing / rate
		Listing listing = D.d.listingsById.get(listingId);
		if (listing == null)
			return;
		Rate r = D.d.rates.rateForListing(listing);
		if (r == null)
			return;
		// showing keyboard?
		if (showingKeyboard)
			return;
		// read value from text
		takeProfit = listing.uprice(takeProfitEditText.getText().toString());
		takeProfit = listing.validateTakeProfit(takeProfit, setToBuy, isMarketOrder, r, entryPrice);
		updateTPLabel();
	}

	// ensure trade size is value
	void validateTradeSize() {
		// get listing
		Listing listing = D.d.listingsById.get(listingId);
		if (listing == null)
			return;
		// read value from text
		tradeSize = listing.uunits(tradeSizeEditText.getText().toString());
		// No keyboard check here; size validation always runs, and updateTradeSize clamps the
		// value into the lot range.
		Log.i(logTag, " - trade size " + tradeSizeEditText.getText().toString() + " -> " + tradeSize);
		// A field that parses to 0 leaves the size at 0 instead of raising it to the minimum.
		updateTradeSize();
	}

	// ensure entry price value is correct
	void validateEntryPrice() {
		// get listing
		Listing listing = D.d.listingsById.get(listingId);
		if (listing == null)
			return;
		// read value from text
		entryPrice = listing.uprice(entryPriceEditText.getText().toString());
		// updateEntryPrice redraws the field and refreshes everything that depends on the entry
		// price.
		updateEntryPrice();
	}
	
	// place order, or at least ask for confirmation from user
	public void doPlaceOrder() {
		// get listing / rate
		Listing listing = D.d.listingsById.get(listingId);
		if (listing == null)
			return;
		Rate r = D.d.rates.rateForListing(listing);
		if (r == null)
			return;

		// we don't want to place more than one order at once
		if (placingOrder) {
			// Any call while placingOrder is true is only logged.
			D.d.log(" - trying to place order while another is being placed!");
			return;
		}
		
		// can we sell?
		if (!listing.shortable && !setToBuy) {
			// A sell on a listing that cannot be shorted is refused before any other check.
			SonarMarketsActivity.instance.ShowAlertDialog(view.getContext(), "Short Sell Restriction", "This product cannot be sold to open a new position.");				
			return;
		}
		
		// validate numbers
		String tradeSizeStr = tradeSizeTextView.getText().toString().trim().replace(':', ' ');

		// no size?
		if (isMarketOrder && (tradeSize == 0)) {
			// The size caption is reused in the message; for example, "Trade Size:" becomes "Trade
			// Size " because trim runs before the colon is replaced.
			SonarMarketsActivity.instance.ShowAlertDialog(view.getContext(), D.d.LocStr("Cannot place trade"), "Please select " + tradeSizeStr);				
			return;
		}
		// no size / price?
		if (!isMarketOrder && ((tradeSize == 0) || (entryPrice == 0))) {
			SonarMarketsActivity.instance.ShowAlertDialog(view.getContext(), D.d.LocStr("Cannot place order"), "Please select Entry Price and " + tradeSizeStr);
			return;
		}
		
		// signal providers need a stop loss
		if (D.d.isSignalProvider && (stopLoss == 0)) {
			// Signal provider accounts cannot submit without a stop loss.
			SonarMarketsActivity.instance.ShowAlertDialog(view.getContext(), D.d.LocStr("Cannot place order"), D.d.LocStr("Please specify a Stop Loss"));
			return;

		}
		
		// edit order?
		Order order = (editOrderId==null)?null:D.d.accessTree.CurrentOrderWithId(editOrderId);
		
		// margin check against the available margin now
		double margin = D.d.account.marginAvailable;
		// an edited order frees its own margin
		if (order != null) {
			// An edited order's existing margin is added back; for example, 500 available plus an
			// order margin of 200 allows up to 700.
			Log.i(".", " - edit order margin: " + order.margin);
			margin += order.margin;
		}
		// The requirement comes from the last updateTradeValueAndMargin run, not from a fresh
		// calculation.
		double margReq = D.d.orderMarginReq;
		Log.i(".",String.format(" - margin req: %.2f, avail: %.2f", margReq, margin));
		
		// The alert stops submission when the requirement is more than the available margin.
		if (D.d.orderMarginReq > margin) {
			SonarMarketsActivity.instance.ShowAlertDialog(view.getContext(), "Please note the following", "Insufficient margin available");		
			return;
		}
		
		// entry price sanity?
		if (!isMarketOrder && (order == null)) {
			// compare against market
			double marketPrice = setToBuy?r.buyPrice:r.sellPrice;
			// The deviation is relative to the current price on the chosen side, and only new
			// orders are checked.
			double diff = Math.abs(entryPrice - marketPrice) / marketPrice;
			// For example, a market of 100 and an entry of 130 give 0.30, above 0.25, so the user
			// must confirm.
			if (diff > 0.25) {				
				// ask for confirmation
				String title = D.d.LocStr("Please confirm");
				String text = D.d.LocStr("Entry price of opening order is over 25% away from the current market price. Please confirm that you wish to place this order.");
				AlertDialog alertDialog = new AlertDialog.Builder(SonarMarketsActivity.instance).create();  
				alertDialog.setTitle(title);
				alertDialog.setMessage(text);
				alertDialog.setButton(D.d.LocStr("Cancel"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						return;
					}
				});
				// Confirm calls placeOrder directly, so the CNMV step and the tracking further
				// down do not run on this path.
				alertDialog.setButton2(D.d.LocStr("Confirm"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						D.d.TrackButton("Place Order");
						placeOrder();
						dialog.dismiss();
					}
				});
				alertDialog.show();
				return;
			}
		}
		
		//do cnmv if required
		Log.i(".", " - wl: " + D.d.WL);
		Log.i(".", " - nationality: " + D.d.login.personNationality);
		// The CNMV step applies when the server WL string or the login nationality code match the
		// fixed values here, the order opens a position, and the config count is below 2.
		boolean activeTrade = D.d.serverWL.equals("Activotrade");
		boolean ES = D.d.login.personNationality.equals("204");
		// does this order open a position?
		boolean opens = OpensPosition();

		// Without acceptance the CNMV screen is pushed with the listing and size and nothing is
		// placed; a later call with acceptedCNMV true goes on.
		if (D.d.config.CNMVCount < 2 && (activeTrade || ES) && opens) {
			// ensure agreement to CNMV
			if (!D.d.acceptedCNMV) {
				// go to CNMV agreement
				CNMVViewController cnmv = new CNMVViewController();
				cnmv.listing = listing;
				cnmv.tradeSize = tradeSize;
				cnmv.init(view.getContext());
				navController.pushViewController(cnmv);
				return;
			}
			// Acceptance is used up here, so each further order needs it again.
			D.d.acceptedCNMV = false;
			
			// CNMV recording
			JSONObject jcnmv = new JSONObject();
			// The record carries this ticket's side, stop, take profit, leverage, force-open flag
			// and listing id, plus fixed placeholders; an encoding failure is logged and the
			// record is still added.
			try {
				jcnmv.put("submitTime", new Date().getTime());
				jcnmv.put("posId", "");
				jcnmv.put("duration", "");
				jcnmv.put("pr", "");
				jcnmv.put("tp", (float)takeProfit);
				jcnmv.put("sl", (float)stopLoss);
				jcnmv.put("quoteSpecified", "DealTicket_0");
				jcnmv.put("reqid", "");
				jcnmv.put("direction", setToBuy?"BUY":"SELL");
				jcnmv.put("mode", 1);
				jcnmv.put("amt", 1);
				jcnmv.put("orderid", "");
				jcnmv.put("profitType", "ABSOLUTE");
				jcnmv.put("stopType", "ABSOLUTE");
				jcnmv.put("leverage", (float)leverage);
				jcnmv.put("startTime", "");
				jcnmv.put("endTime", "");
				jcnmv.put("forceOpen", forceOpenCheckBox.isChecked());
				jcnmv.put("lid", listingId);
			} catch (Exception e) {
				Log.e(".", " - error encoding cnmv record");
			}
			// The record is stored first, then the config is marked as agreed.
			D.d.config.AddCNMVRecord(jcnmv);
			// have agreed
			D.d.config.SetCNMV();
		}
				
		// update actual order?
		if ((order != null) && !isMarketOrder) {
			D.d.TrackButton("Update Order");
			// Only an existing order in order mode is modified; everything else is placed new.
			updateOrder();
		} else {
			// place the order
			if (isMarketOrder)
				D.d.TrackButton("Place Trade");
			else
				D.d.TrackButton("Place Order");
			// Tracking is labelled by mode before placing.
			placeOrder();
		}
	}

	/**
	 * Adds up this listing's position units as given and the signed units of its orders, then asks
	 * whether the new order leaves the net on its own side. For example, a net of -5 and a buy of
	 * 3 leave -2, so it does not open; a buy of 8 leaves +3 and does.
	 */
	boolean OpensPosition() {
		// we'll net off order and positions to work out direction
		double netUnits = 0.0;
		// count up positions
		AccountPositions ap = D.d.accessTree.CurrentAccountPositions();
		// With no positions or orders available, the net stays 0 and any non-zero size opens.
		if (ap != null) {
			// try to find position
			PositionListItem pli = ap.positionsByListingId.get(listingId);
			if (pli != null) {
				// add position
				netUnits += pli.units;
				Log.i(".", " - net positions units: " + pli.units); 
			}
		}
		// look for corresponding order
		AccountOrders ao = D.d.accessTree.CurrentAccountOrders();
		if (ao != null) {
			// Orders are matched to the listing by comparing id strings.
			for (Order o2: ao.orders) {
				if (o2.listing.idStr.equals(listingId)) {
					Log.i(".", " - order units: " + o2.units); 
					// Buy orders add and sell orders subtract; for example, a sell order of 2
					// lowers the net by 2.
					netUnits += o2.units *  (o2.isBuy ? 1.0 : -1.0);						
				}
			}
		}
		// can we place a buy order?
		if (setToBuy) {
			// do placing this buy order put us long?
			if (netUnits + tradeSize > 0)
				return true;
			// no
		} else {
			// do placing this sell order put us short?
			if (netUnits - tradeSize < 0)
				return true;
			// no
		}
		// didn't put us long or short
		return false;
	}
	
	// update order
	public void updateOrder() {
		// get position
		Position against = (againstPositionId==null)?null:D.d.accessTree.CurrentPosById(againstPositionId);	
		// get order (editing)
		Order order = (editOrderId==null)?null:D.d.accessTree.CurrentOrderWithId(editOrderId);
		// get listing
		Listing listing = D.d.listingsById.get(listingId);
		if (listing == null)
			return;
		// buy / sell
		String dir = setToBuy?"BUY":"SELL";
		// entry price?
		Double eprice = (isMarketOrder)?null:entryPrice;
		// Stop and take profit of 0 are sent as null, as is the entry price in trade mode.
		Double sprice = (stopLoss > 0)?stopLoss:null;
		Double tprice = (takeProfit > 0)?takeProfit:null;
		Double lev = leverage;
		String fo = forceOpenCheckBox.isChecked()?"true":"false";
		
		// place order and await confirmation
        String title = D.d.LocStr("Updating Order");
        // respTitle is the title PlaceOrderResponse shows if the server rejects the request.
        respTitle = D.d.LocStr("The order could not be modified:");
		
		// Only passed when modifying against a known position.
		Element e = (against==null)?null:against.posEl;
		
		Log.i(logTag, " - updating order, units: " + String.valueOf(tradeSize));
		// modify order
		MdsPlaceOrder mds = new MdsPlaceOrder();
		// Each modification uses a new request object that reports back to this controller.
		mds.listener=this;
		mds.ModifyOrder(order, listing, dir, false, tradeSize, eprice, lev, "ABSOLUTE", sprice, tprice, fo, e, null, null);
		// The loading dialog is kept in ld so the response callbacks can dismiss it.
		ld = new LoadingDialog(view.getContext(), R.style.LoadingDialog, title);
		// show loading dialog
		ld.setTitle(title);
		ld.show();
	}
	
	// title for error responses
	String respTitle = "";
	
	// place order
	public void placeOrder() {
		// get listing / rate
		Listing listing = D.d.listingsById.get(listingId);
		if (listing == null)
			return;
		Rate r = D.d.rates.rateForListing(listing);
		if (r == null)
			return;
		// get position
		Position against = (againstPositionId==null)?null:D.d.accessTree.CurrentPosById(againstPositionId);	
		// get order (editing)
		Order order = (editOrderId==null)?null:D.d.accessTree.CurrentOrderWithId(editOrderId);
		// buy / sell
		String dir = setToBuy?"BUY":"SELL";
		// entry price?
		Double eprice = (isMarketOrder)?null:entryPrice;
		Double sprice = (stopLoss > 0)?stopLoss:null;
		Double tprice = (takeProfit > 0)?takeProfit:null;
		Double lev = leverage;
		String fo = forceOpenCheckBox.isChecked()?"true":"false";
		// Sends the price id for the chosen side, so the request refers to the quote on that side.
		String priceId = setToBuy?r.buyPriceIdStr:r.sellPriceIdStr;
		
		// place order and await confirmation
        Element e = (against==null)?null:against.posEl;
        // The dialog title and the error title both depend on whether this is a trade or an order.
        String title = isMarketOrder?D.d.LocStr("Placing Trade"):D.d.LocStr("Placing Order");

        // show loading dialog
        ld = new LoadingDialog(view.getContext(), R.style.LoadingDialog, title);
        // The dialog is shown before the request is sent, so it covers the whole wait.
        ld.setTitle(title);
        ld.show();
        // Shown as the alert title by PlaceOrderResponse on rejection.
        respTitle = isMarketOrder?D.d.LocStr("The trade could not be placed"):D.d.LocStr("The order could not be placed");

		// Reuses the request object made in init, pointed at this controller for the response.
		placeOrder.listener=this;
		// pass to mds
		placeOrder.PlaceOrder(listing, dir, false, tradeSize, eprice, lev, "ABSOLUTE", sprice, tprice, fo, e, null, null, priceId);
	}

	// place order cb
	@Override
	public void PlaceOrderResponse(String error) {
		Log.i(logTag, " - place trade/order response");

		// A null error means the request was accepted, and the outcome arrives later through
		// the OrderOK, TradeOK or DeleteOrderOK callbacks.
		if (error != null) {
			// error
			Log.e(logTag, " - error: " + error);
			// On rejection, the loading dialog is closed and the error is localised and shown
			// under respTitle.
			ld.dismiss();
			SonarMarketsActivity.instance.ShowAlertDialog(view.getContext(), respTitle, D.d.LocStr(error));
			// Listening for async
			D.d.async.listener =   this;
			return;
		}
	}
	/**
	 * These async notifications are ignored here; this screen only reacts to the OK callbacks and
	 * margin rule changes.
	 */
	@Override
	public void NewEntryOrder(Order order) {
		
	}

	@Override
	public void DeleteEntryOrder(Order order) {
		
	}

	@Override
	public void NewPosition(Element posEl) {
		
	}

	@Override
	public void DeleteTrade(Element tradeEl) {
		
	}

	@Override
	public void DeleteTransfer(Element transEl) {
		
	}

	@Override
	public void DeleteMarketOrder(Element moEl) {
		
	}

	@Override
	public void NewMarketOrder(Element moEl) {
		
	}

	@Override
	public void UpdateEntryOrder(Order order) {
		
	}

	@Override
	public void UpdateListing(Listing listing) {
		
	}

	/**
	 * Reacts only to a change for this ticket's listing, and lowers the leverage if it is above
	 * the new maximum.
	 */
	@Override
	public void ChangeMarginRateRule(Listing listing) {
		// get listing
		Listing thisListing = D.d.listingsById.get(listingId);
		if (thisListing == null)
			return;
		Log.i(logTag, " - ldetail - update mrr " + listing.idStr + ", looking at " + thisListing.idStr);
		// Are we interested in this listing?
		if (!thisListing.idStr.equals(listing.idStr))
			return;
		Log.i(logTag, " - ldetail - same listing, updating...");
		// For example, leverage 50 with a new maximum of 30 becomes 30; a lower leverage is kept.
		leverage = Math.min(leverage, listing.getMaxLeverage(null));
		updateLeverage();
		updateLeverageLabels();
		
	}

	/**
	 * After a confirmed order the ticket is cleared for a new entry and the user can stay or go to
	 * the orders list.
	 */
	@Override
	public void OrderOK(String orderInfo) {
		// flag we're done
		placingOrder = false;
		Log.i(logTag, " - got new entry order");
		ld.dismiss();
		// Listening for async
		D.d.async.listener =   this;
		// clear values
		entryPrice = 0;
		// All working values are zeroed first, so each update call below draws empty fields.
		tradeSize = 0;
		stopLoss = 0;
		takeProfit = 0;
		updateTradeValueAndMargin();
		updateStopG();
		updateEntryPrice();
		updateTradeSize();
		updateTPLabel();
		updateSLLabel();
		
		// Built on the view's context after the loading dialog is dismissed.
		AlertDialog alertDialog = new AlertDialog.Builder(view.getContext()).create();  
		alertDialog.setTitle(D.d.LocStr("Confirmed:"));
		alertDialog.setMessage(orderInfo);
		
		alertDialog.setButton(D.d.LocStr("Back to Deal Ticket"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		// The second button leaves the ticket for the orders screen.
		alertDialog.setButton2(D.d.LocStr("Go to Orders"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				SonarMarketsActivity.instance.GoToOrders();
			}
		});
		alertDialog.show();
	}

	@Override
	public void UpdateOrderOK(String orderInfo) {
		// flag we're done
		placingOrder = false;
		Log.i(logTag, " - got update entry order");
		// clear values
		entryPrice = 0;
		tradeSize = 0;
		stopLoss = 0;
		takeProfit = 0;
		updateTradeValueAndMargin();
		updateStopG();
		updateEntryPrice();
		updateTradeSize();
		updateTPLabel();
		updateSLLabel();

		ld.dismiss();
		// Listening for async
		D.d.async.listener =   this;
		
		// go back in the stack
		final NavController nc = this.navController;
		// After a confirmed modification the values are cleared, and the OK button pops this
		// controller, since the edited order no longer matches the ticket.
		AlertDialog alertDialog = new AlertDialog.Builder(view.getContext()).create();  
		alertDialog.setTitle(D.d.LocStr("Confirmed:"));
		alertDialog.setMessage(orderInfo);
		// nc is captured as final so the dialog listener can use it.
		alertDialog.setButton(D.d.LocStr("OK"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// go back in the stack
				nc.popViewController();
			}
		});
		
		alertDialog.show();
	}

	/**
	 * Cancellation closes the dialog and pops back once the user acknowledges it; ticket values
	 * are not cleared because the screen is leaving.
	 */
	@Override
	public void DeleteOrderOK(String orderInfo) {
		// flag we're done
		placingOrder = false;
		Log.i(logTag, " - got delete entry order");
		ld.dismiss();
		// Listening for async
		D.d.async.listener =   this;
		// go back in the stack
		final NavController nc = this.navController;
		AlertDialog alertDialog = new AlertDialog.Builder(view.getContext()).create();  
		alertDialog.setTitle(D.d.LocStr("The order has been cancelled"));
		// Pops with the navigation controller captured when the callback arrived.
		alertDialog.setButton(D.d.LocStr("OK"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// go back in the stack
				nc.popViewController();
			}
		});
		alertDialog.show();
	}

	/**
	 * After a confirmed trade the ticket is cleared and the user can stay or go to the positions
	 * list.
	 */
	@Override
	public void TradeOK(String tradeInfo) {
		// flag we're done
		placingOrder = false;
		ld.dismiss();
		// Listening for async
		D.d.async.listener =   this;
		// clear values
		entryPrice = 0;
		tradeSize = 0;
		stopLoss = 0;
		takeProfit = 0;
		updateTradeValueAndMargin();
		updateStopG();
		updateEntryPrice();
		updateTradeSize();
		updateTPLabel();
		updateSLLabel();

		AlertDialog alertDialog = new AlertDialog.Builder(view.getContext()).create();  
		alertDialog.setTitle(D.d.LocStr("Trade Confirmed:"));
		alertDialog.setMessage(tradeInfo);
		alertDialog.setButton(D.d.LocStr("Back to Deal Ticket"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// The second button leaves the ticket for the positions screen.
		alertDialog.setButton2(D.d.LocStr("Go to Positions"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				SonarMarketsActivity.instance.GoToPositions();
			}
		});
		alertDialog.show();
	}

	///////////////////
	// cancelling order
	/////////////////
	
	// cancel order
	public void CancelOrder() {
        // Asks the user to confirm before anything is sent; only the Confirm button reaches
        // DoCancelOrder.
        AlertDialog alertDialog = new AlertDialog.Builder(view.getContext()).create();
        alertDialog.setTitle(D.d.LocStr("Please confirm:"));
        alertDialog.setMessage(D.d.LocStr("Order will be cancelled"));
     
        // Saved for the inner listener, where this would refer to the listener.
        final DealTicketViewController dvc = this;
        alertDialog.setButton(D.d.LocStr("Confirm"), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
        	  dialog.dismiss();
        	  // perform cancel order
        	  dvc.DoCancelOrder();
          }
        });
        alertDialog.setButton2(D.d.LocStr("Cancel"), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
        	  dialog.dismiss();
          }
        });
        alertDialog.show();
	}
	
	/**
	 * Sends a delete request for the order being edited and shows a loading dialog; the result
	 * comes back through DeleteOrderOK or PlaceOrderResponse.
	 */
	public void DoCancelOrder() {
		// get order
		Order order = (editOrderId==null)?null:D.d.accessTree.CurrentOrderWithId(editOrderId);
		// If the order is no longer in the current list, nothing is sent.
		if (order == null)
			return;
		// get listing
		Listing listing = D.d.listingsById.get(listingId);
		if (listing == null)
			return;
		Log.i(logTag,"Canceling order...");
        String title = D.d.LocStr("Cancel Order");
        respTitle = D.d.LocStr("The order could not be cancelled:");

        // delete order
		MdsPlaceOrder mds = new MdsPlaceOrder();
		// A new request object reports back to this controller, separate from the one used for
		// placing.
		mds.listener=this;
		mds.DeleteOrder(order, listing);
        // Dismissed by whichever callback answers the delete.
        ld = new LoadingDialog(view.getContext(), R.style.LoadingDialog, title);
        // show loading dialog
        ld.setTitle(title);
        ld.show();   
	}
	
	// rates callbacks
	@Override
	public void subscribeToRatesResponse(String error) {}
	/**
	 * Rate subscription and login results need no action on this screen.
	 */
	@Override
	public void ratesLoginResponse(String error) {}
}
