package com.landavex.SonarMarkets.UI.Positions;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landavex.SonarMarkets.Custom;
import com.landavex.SonarMarkets.CustomLinearLayoutKeyboardEvent;
import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.Models.Listing;
import com.landavex.SonarMarkets.Models.MdsUpdatePosition;
import com.landavex.SonarMarkets.Models.MdsUpdatePositionEvent;
import com.landavex.SonarMarkets.Models.Position;
import com.landavex.SonarMarkets.Models.Rate;
import com.landavex.SonarMarkets.Models.RatesEvent;
import com.landavex.SonarMarkets.R;
import com.landavex.SonarMarkets.SonarMarketsActivity;
import com.landavex.SonarMarkets.UI.Chart.ChartViewController;
import com.landavex.SonarMarkets.UI.DealTicket.ClosePositionViewController;
import com.landavex.SonarMarkets.UI.DealTicket.ReducePositionViewController;
import com.landavex.SonarMarkets.UI.Listings.ListingDetailsViewController;
import com.landavex.SonarMarkets.Util.LoadingDialog;
import com.landavex.SonarMarkets.Util.NavigationBar;
import com.landavex.SonarMarkets.Util.ViewController;

import java.text.DateFormat;


/**
 * Screen showing a single (non mini-future) position, looked up by posId on every refresh so it
 * always reflects the current tree. Stop loss and take profit can be amended here and are sent with
 * MdsUpdatePosition; closing, reducing, the chart and product details are pushed as separate
 * controllers.
 */
public class PositionEditViewController extends ViewController implements View.OnClickListener, CustomLinearLayoutKeyboardEvent, RatesEvent,
															MdsUpdatePositionEvent {
	private static String logTag = "PositionEditController";
	
	NavigationBar navBar;
	
	TextView
		sellOrBuyTextView,
		unitsTextView,
		marketStatusText,
		entryPriceTextView,
		openPLTextView,
		marginTextView,
		leverageTextView,
		stopNGView;
	
	Custom.FlashingButton marketPriceFB;
	
	ImageView marketStatusImageView;
	
	EditText stopLossEditText, takeProfitEditText;
	
	Custom.MyLinearLayout mainll;
	
	LoadingDialog ld;
	// title for error responses
	String respTitle = "";
	
	/**
	 * Must be set before init; every method resolves the position from this id and quietly does
	 * nothing if it is null or not found.
	 */
	public String posId = null;
	
	// stop loss / take profit being edited; 0 means none
	double stopLoss = 0, takeProfit = 0;

	/**
	 * True from a keyboard-shown event until the next hidden one; rate refreshes pause and typed
	 * levels wait for validation while it is set.
	 */
	boolean showingKeyboard = false;
	

	/**
	 * Builds the screen for posId, which must be set first. With no position it returns before the
	 * nav bar and fields are set up. A null backTitle leaves out the back button.
	 */
	public void init(Context context, String backTitle) {
		D.d.TrackScreen("Position Details");
		
		Log.i(PositionEditViewController.logTag, " - init");
		
		LayoutInflater inflater = LayoutInflater.from(context);
		view = inflater.inflate(R.layout.position_edit, null);
		
		final LinearLayout mainView = (LinearLayout)view;
			
		// localize
		D.d.LocView(mainView);
		
		// are we ready?
		final Position position = D.d.accessTree.CurrentPosById(this.posId); 
		// Returning here leaves view inflated but without the nav bar or listeners, and the fields
		// stay null, so the entry points below check unitsTextView before touching them.
		if (position == null) return;
		Rate currentRate = D.d.rates.rateForListing(position.listing);
		// A listing with no rate yet leaves the screen unbuilt in the same way.
		if (currentRate == null) return;
		
		// Captured as a final local so the chart button can still reach it after init returns.
		final String listingId = position.listing.idStr;
		
		// Navbar
		navBar = new NavigationBar(context);
		navBar.setBarTitle(D.d.LocStr("Position"));
		if (backTitle != null)  navBar.setLeftBarButton(backTitle, R.layout.navbar_button_back);
		navBar.setRightBarButton(D.d.LocStr("Chart"), R.layout.navbar_button_black);
		
		NavigationBar.NavigationBarListener navBarListener = new NavigationBar.NavigationBarListener() {
			public void OnNavigationButtonClick(int index) {
				Log.i(logTag, "bar button: " + index);
				if (index == NavigationBar.NAVIGATION_BUTTON_LEFT) {
					navController.popViewController();
				}
				else if (index == NavigationBar.NAVIGATION_BUTTON_RIGHT) {
					ChartViewController targetCont = new ChartViewController();
					targetCont.listingId = listingId;
					targetCont.init(SonarMarketsActivity.instance, D.d.LocStr("Position"));
					navController.pushViewController(targetCont);
				}
			}};
		navBar.setNavigationBarListener(navBarListener);
		
		FrameLayout navFrame = (FrameLayout)mainView.findViewWithTag("navBar");
		navFrame.addView(navBar);

		// content

		TextView productNameText = (TextView)mainView.findViewById(R.id.productName);
		productNameText.setText(position.listing.name);
		
		sellOrBuyTextView = (TextView)mainView.findViewById(R.id.sellOrBuy);
		unitsTextView = (TextView)mainView.findViewById(R.id.numUnits);
		
		marketStatusText = (TextView)mainView.findViewById(R.id.listingMarketStatus);
		marketStatusImageView = (ImageView)mainView.findViewById(R.id.listingMarketStatusCircle);

		// Exec date/time
		final TextView execTimeText = (TextView)mainView.findViewById(R.id.execTime);
		
		// Formats come from the device settings, so the time follows the user's 12 or 24 hour
		// choice.
		DateFormat df = android.text.format.DateFormat.getDateFormat(this.view.getContext());
		DateFormat tf = android.text.format.DateFormat.getTimeFormat(this.view.getContext());

		final String dateStr = df.format(position.creationDate);
		final String timeStr = tf.format(position.creationDate);
		final String execTimeStr = D.d.LocStr("Execution Date/Time:");
		execTimeText.setText(execTimeStr + " " + dateStr + ", " + timeStr);
		
		entryPriceTextView = (TextView)mainView.findViewById(R.id.entryPriceText);
		marketPriceFB = (Custom.FlashingButton)mainView.findViewById(R.id.marketPriceText);
		openPLTextView = (TextView)mainView.findViewById(R.id.profitLossText);
		marginTextView = (TextView)mainView.findViewById(R.id.marginText);
		leverageTextView = (TextView)mainView.findViewById(R.id.leverageText);
		
		// stop loss / take profit
		stopLossEditText = (EditText)mainView.findViewById(R.id.dealTicketStopLossEditText);
		takeProfitEditText = (EditText)mainView.findViewById(R.id.dealTicketTakeProfitEditText);
		stopNGView = (TextView)mainView.findViewById(R.id.dtStopNG);
		
		Button b;
		// sl down
		b = (Button)mainView.findViewById(R.id.dealTicketStopLossDown);
		b.setOnClickListener(this);
		// sl up
		b = (Button)mainView.findViewById(R.id.dealTicketStopLossUp);
		b.setOnClickListener(this);
		// tp down
		b = (Button)mainView.findViewById(R.id.dealTicketTakeProfitDown);
		b.setOnClickListener(this);
		// tp up
		b = (Button)mainView.findViewById(R.id.dealTicketTakeProfitUp);
		b.setOnClickListener(this);
		
		Button submitButton = (Button)mainView.findViewById(R.id.submitButton);
		Button closeButton = (Button)mainView.findViewById(R.id.closeButton);
		Button reduceButton = (Button)mainView.findViewById(R.id.reduceButton);
		Button productButton = (Button)mainView.findViewById(R.id.productButton);

		submitButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		reduceButton.setOnClickListener(this);
		productButton.setOnClickListener(this);

		// Keyboard events come from the activity's shared root layout, so this listener replaces
		// whatever screen registered last.
		mainll = (Custom.MyLinearLayout)SonarMarketsActivity.instance.findViewById(R.id.main2);
		mainll.setKeyboardEventListener(this);

		// start from the position's own levels
		stopLoss = position.stopLoss;
		takeProfit = position.takeProfit;
		// Both labels round to display precision and show a zero level as an empty field.
		updateSLLabel();
		updateTPLabel();
		
		update();
		updatPrices();
		updateMargin();
	}
	
	/**
	 * Refreshes side, units, entry price, leverage and market status. These can change while the
	 * screen is open, for example after a reduce; the stop loss / take profit fields are left as
	 * edited.
	 */
	public void update() {
		Position position = D.d.accessTree.CurrentPosById(this.posId); 
		if (position == null) return;
		Rate currentRate = D.d.rates.rateForListing(position.listing);
		if (currentRate == null) return;
		// init stopped early
		if (unitsTextView == null) return;

		// side and units
		sellOrBuyTextView.setText(D.d.LocStr(position.isBuy ? "Buy" : "Sell"));
		sellOrBuyTextView.setTextColor(position.isBuy ? D.d.flashUpColor : D.d.flashDownColor);
		unitsTextView.setText(position.FormattedUnits(true));
		unitsTextView.setTextColor(position.isBuy ? D.d.flashUpColor : D.d.flashDownColor);
		
		entryPriceTextView.setText(position.formattedAtPrice);
		
		// A leverage of 20 shows as 5.0% with margin rates and as 20.0:1 without.
		if (D.d.config.useMarginRate)
			// margin rate in % terms
			leverageTextView.setText(String.format("%.1f%%", 100.0 / position.leverage));
		else
			leverageTextView.setText(String.format("%.1f:1", position.leverage));
		
		// market status
		position.listing.UpdateMarketStatus();
		this.marketStatusText.setText(position.listing.marketStatusStr);
		this.marketStatusImageView.setImageResource(position.listing.marketStatusResId);
		
		// The G/N mark is rechecked against the position found now, with the edited stop loss.
		updateStopG();
	}

	public void onClick(View v) {
		int id = v.getId();
		// Clicks do nothing once the position has gone from the tree or its listing has no rate.
		Position position = D.d.accessTree.CurrentPosById(this.posId); 
		if (position == null) return;
		Rate r = D.d.rates.rateForListing(position.listing);
		if (r == null) return;
		Listing listing = position.listing;
		
		// The arrows step from the stored stopLoss and takeProfit, not from the text, so a value
		// still being typed is replaced by the stepped one.
		if (id == R.id.dealTicketStopLossUp) {
			Log.i(logTag, "StopLoss +");
			stopLoss = listing.stopLossIncr(stopLoss, 1.0, position.isBuy, true, r, position.atPrice);
			updateSLLabel();
		}
		else if (id == R.id.dealTicketStopLossDown) {
			Log.i(logTag, "StopLoss -");
			stopLoss = listing.stopLossIncr(stopLoss, -1.0, position.isBuy, true, r, position.atPrice);
			updateSLLabel();
		}
		else if (id == R.id.dealTicketTakeProfitUp) {
			Log.i(logTag, "TakeProfit +");
			takeProfit = listing.takeProfitIncr(takeProfit, 1.0, position.isBuy, true, r, position.atPrice);
			updateTPLabel();
		}
		else if (id == R.id.dealTicketTakeProfitDown) {
			Log.i(logTag, "TakeProfit -");
			takeProfit = listing.takeProfitIncr(takeProfit, -1.0, position.isBuy, true, r, position.atPrice);
			updateTPLabel();
		}
		else if (id == R.id.submitButton) {
			Log.i(logTag, "update position");
			UpdatePosition();
		}
		else if (id == R.id.closeButton) {
			// The close and reduce screens get the position object as found at the click.
			ClosePositionViewController targetCont = new ClosePositionViewController();
			targetCont.listing = listing;
			targetCont.position = position;
			targetCont.init(view.getContext(), D.d.LocStr("Position"));
			navController.pushViewController(targetCont);
		}
		else if (id == R.id.reduceButton) {
			// Reducing trades against the position, so the ticket is set to the opposite side.
			ReducePositionViewController targetCont = new ReducePositionViewController();
			targetCont.listing = listing;
			targetCont.position = position;
			targetCont.setToBuy = !position.isBuy;
			targetCont.init(view.getContext(), D.d.LocStr("Position"));
			navController.pushViewController(targetCont);
		}
		else if (id == R.id.productButton) {
			ListingDetailsViewController productController = new ListingDetailsViewController();
			productController.listing = listing;
			productController.init(view.getContext(), D.d.LocStr("Position"));
			navController.pushViewController(productController);
		}
	}
	
	/*
	 * 
	 * stop loss / take profit
	 * 
	 */
	
	// show the stop loss being edited
	public void updateSLLabel() {
		Position position = D.d.accessTree.CurrentPosById(this.posId); 
		if (position == null) return;
		
		// Formatting and then parsing snaps the value to the listing's display precision, so the
		// stored value matches the text exactly.
		stopLoss = position.listing.uprice(position.listing.fprice(stopLoss));
		// Zero or below counts as no level and shows as an empty field.
		if (stopLoss > 0)
			stopLossEditText.setText(position.listing.fprice(stopLoss));
		else
			stopLossEditText.setText("");
		
		// could be G/N
		updateStopG();
	}
	
	// show the take profit being edited
	public void updateTPLabel() {
		Position position = D.d.accessTree.CurrentPosById(this.posId); 
		if (position == null) return;
		
		takeProfit = position.listing.uprice(position.listing.fprice(takeProfit));
		if (takeProfit > 0)
			takeProfitEditText.setText(position.listing.fprice(takeProfit));
		else
			takeProfitEditText.setText("");
	}
	
	// guaranteed / non-guaranteed mark of the stop loss being edited
	public void updateStopG() {
		Position position = D.d.accessTree.CurrentPosById(this.posId); 
		if (position == null) return;
		
		// INVISIBLE keeps the mark's space, so the row does not shift when a stop loss is set or
		// removed.
		if (stopLoss > 0) {
			stopNGView.setVisibility(View.VISIBLE);
			if (position.stopLossGuaranteed(stopLoss)) {
				stopNGView.setBackgroundResource(R.drawable.stop_g);
				stopNGView.setText("G");
			}
			else {
				stopNGView.setBackgroundResource(R.drawable.stop_n);
				stopNGView.setText("N");
			}
		}
		else
			stopNGView.setVisibility(View.INVISIBLE);
	}
	
	// take a typed stop loss
	void validateStopLoss() {
		Position position = D.d.accessTree.CurrentPosById(this.posId); 
		if (position == null) return;
		Rate r = D.d.rates.rateForListing(position.listing);
		if (r == null) return;
		
		double sl = position.listing.uprice(stopLossEditText.getText().toString());
		// An untouched field keeps its level as shown, even if the market has moved close to it.
		if (sl == stopLoss) return;
		// The listing may move the typed level; updateSLLabel then rounds it and redraws the G/N
		// mark.
		stopLoss = position.listing.validateStopLoss(sl, position.isBuy, true, r, position.atPrice);
		updateSLLabel();
	}
	
	// take a typed take profit
	void validateTakeProfit() {
		Position position = D.d.accessTree.CurrentPosById(this.posId); 
		if (position == null) return;
		Rate r = D.d.rates.rateForListing(position.listing);
		if (r == null) return;
		
		double tp = position.listing.uprice(takeProfitEditText.getText().toString());
		// As with the stop loss, an untouched take profit field is not checked again.
		if (tp == takeProfit) return;
		takeProfit = position.listing.validateTakeProfit(tp, position.isBuy, true, r, position.atPrice);
		updateTPLabel();
	}
	
	// send the levels to the server
	public void UpdatePosition() {
		Position position = D.d.accessTree.CurrentPosById(this.posId); 
		if (position == null) return;
		Rate r = D.d.rates.rateForListing(position.listing);
		if (r == null) return;
		
		// the levels go to the server as typed; it refuses one on the wrong side of the price
		stopLoss = position.listing.uprice(stopLossEditText.getText().toString());
		takeProfit = position.listing.uprice(takeProfitEditText.getText().toString());
		
		// Zero means none, and null leaves that level unchanged on the server.
		Double sprice = (stopLoss > 0) ? stopLoss : null;
		Double tprice = (takeProfit > 0) ? takeProfit : null;
		
		String title = D.d.LocStr("Updating Position");
		respTitle = D.d.LocStr("The position could not be modified:");
		// The loading dialog is replaced on each submit and closed when the response arrives.
		ld = new LoadingDialog(view.getContext(), R.style.LoadingDialog, title);
		ld.setTitle(title);
		ld.show();
		
		MdsUpdatePosition u = new MdsUpdatePosition();
		u.listener = this;
		u.UpdatePosition(position, sprice, tprice);
	}
	
	/**
	 * MdsUpdatePosition hands on the error string, so null means the update went through. The
	 * position itself is replaced in the tree by the async update that follows.
	 */
	@Override
	public void UpdatePositionResponse(String error) {
		Log.i(PositionEditViewController.logTag, " - update position response");
		
		ld.dismiss();
		
		if (error != null) {
			Log.e(PositionEditViewController.logTag, " - error: " + error);
			SonarMarketsActivity.instance.ShowAlertDialog(view.getContext(), respTitle, D.d.LocStr(error));
			return;
		}
		
		SonarMarketsActivity.instance.ShowAlertDialog(view.getContext(), D.d.LocStr("Confirmed:"), D.d.LocStr("The position has been updated"));
	}
	
	/*
	 * 
	 * keyboard focus events
	 * 
	 */
	@Override
	public void KeyboardIsShownEvent(boolean shown) {
		if (shown) {
			Log.i(PositionEditViewController.logTag, "keyboard shown");
			this.showingKeyboard = true;
		}
		else {
			Log.i(PositionEditViewController.logTag, "keyboard gone");
			boolean wasShowing = this.showingKeyboard;
			this.showingKeyboard = false;
			// enforce sl / tp once the keyboard closes
			if (wasShowing) {
				validateStopLoss();
				validateTakeProfit();
			}
		}
	}
	


	/*
	 * 
	 * register for asynch events 
	 * 
	 */
	public void ViewControllerDisplayed() {
		Log.i(PositionEditViewController.logTag, "displayed");
		// init stopped early
		if (mainll == null) return;
		// screens pushed above clear the keyboard listener when they go
		mainll.setKeyboardEventListener(this);
		if (D.d.rates != null) {
			// Only one rates receiver is kept, so showing this screen takes rate callbacks away
			// from the previous one.
			D.d.rates.eventReceiver = this;
		}
		update();
	}

	public void ViewControllerDismissed() {
		Log.i(PositionEditViewController.logTag, "ViewControllerDismissed");
		// Only the keyboard listener is released; the rates receiver stays until another screen
		// takes it.
		if (mainll != null) mainll.setKeyboardEventListener(null);
	}
	
	//
	// Asynch events
	//
	@Override
	public void getRatesResponse(String error) {
		Position position = D.d.accessTree.CurrentPosById(this.posId); 
		if (position == null) return;
		Rate currentRate = D.d.rates.rateForListing(position.listing);
		if (currentRate == null) return;
		// init stopped early
		if (unitsTextView == null) return;

		// Refreshes are skipped while the keyboard is open, so prices freeze until the next rates
		// response after it closes.
		if (this.showingKeyboard) return;

		Log.i(PositionEditViewController.logTag, " - got rates");
		// rate has been updated
		update();
		updatPrices();
		updateMargin();
	}
	
	public void updatPrices() {
		Position position = D.d.accessTree.CurrentPosById(this.posId); 
		if (position == null) return;
		Rate rate = D.d.rates.rateForListing(position.listing);
		if (rate == null) return;

		// A position is valued at the price it would close on: the sell price for a buy and the
		// buy price for a sell.
		double price = position.isBuy ? rate.sellPrice : rate.buyPrice;
		// The last price is taken from the same side, so the flash compares like with like.
		double lastPrice = position.isBuy ? rate.lastSellPrice : rate.lastBuyPrice;
		
		// A zero price hides the field instead of showing 0.
		if (price == 0) {
			// dont set to zero, just hide
			marketPriceFB.setVisibility(View.INVISIBLE);
			return;
		}
		
		marketPriceFB.setVisibility(View.VISIBLE);
		marketPriceFB.setText(position.listing.formatter.format(price));
		// No flash without an earlier price or when the price has not changed.
		if (lastPrice > 0) {
			if (price > lastPrice) {
				marketPriceFB.FlashToColor(D.d.flashUpColor);
			}
			else if (price < lastPrice) {
				marketPriceFB.FlashToColor(D.d.flashDownColor);
			}
		}
	}
	
	// open P/L and margin as last calculated for the account
	public void updateMargin() {
		Position position = D.d.accessTree.CurrentPosById(this.posId); 
		if (position == null) return;
		Rate rate = D.d.rates.rateForListing(position.listing);
		if (rate == null) return;

		// profit/loss
		if (position.openPLIsValid) {
			openPLTextView.setText(D.d.account.fpl(position.openPL, position.listing));
			// Only losses of at least 0.01 turn the down colour; zero and small negative values
			// stay black.
			if (position.openPL <= -0.01) openPLTextView.setTextColor(D.d.flashDownColor);
			else openPLTextView.setTextColor(Color.BLACK);
		}
		else {
			// An invalid value clears the field rather than showing an old figure.
			openPLTextView.setText("");
		}
		
		// margin, already converted for the CFD account
		if (position.marginIsValid) marginTextView.setText(D.d.account.fmargin(position.margin));
		else marginTextView.setText("");
	}

	/**
	 * Rate login and subscription replies are not used on this screen.
	 */
	public void ratesLoginResponse(String error) {
		
	}

	public void subscribeToRatesResponse(String error) {
		
	}

}
