/*
 * Shows the details of one mini-future position, picked by posId, and keeps its live figures
 * current. init looks up the position and its rate and inflates the layout. It then builds a nav
 * bar with back and Chart buttons, binds the text views, and fills the fixed values once:
 * execution time, prices, leverage, and stop and financing levels. When displayed, the controller
 * makes itself the rates event receiver. Each rates response then refreshes market status, spot,
 * per-unit margin, P/L and used margin. The Close and product buttons push new controllers onto
 * navController.
 */
package com.landavex.SonarMarkets.UI.Positions;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landavex.SonarMarkets.Custom;
import com.landavex.SonarMarkets.CustomLinearLayoutKeyboardEvent;
import com.landavex.SonarMarkets.Models.AsyncEvent;
import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.Models.GCurrency;
import com.landavex.SonarMarkets.Models.Listing;
import com.landavex.SonarMarkets.Models.Order;
import com.landavex.SonarMarkets.Models.Position;
import com.landavex.SonarMarkets.Models.Rate;
import com.landavex.SonarMarkets.Models.RatesEvent;
import com.landavex.SonarMarkets.R;
import com.landavex.SonarMarkets.SonarMarketsActivity;
import com.landavex.SonarMarkets.UI.Chart.ChartViewController;
import com.landavex.SonarMarkets.UI.DealTicket.ClosePositionViewController;
import com.landavex.SonarMarkets.UI.Listings.ListingDetailsViewController;
import com.landavex.SonarMarkets.Util.NavigationBar;
import com.landavex.SonarMarkets.Util.ViewController;

import java.text.DateFormat;

import org.w3c.dom.Element;


public class PositionEditMFViewController extends ViewController implements View.OnClickListener, CustomLinearLayoutKeyboardEvent, RatesEvent,
															AsyncEvent {
	private static String logTag = "PositionEditController";
	
	NavigationBar navBar;
	
	TextView
		openPLTextView,
		marginTextView,
		financingTextView,
		leverageTextView,
		stopLossTextView,
		marketStatusText,
		marketPriceTextView,
		unitsTextView,
		execPriceTextView,
		entryPriceTextView;
	
	Custom.FlashingButton underlyingFB;
	
	ImageView marketStatusImageView;
	
	/**
	 * Must be set before init; every method looks the position up again by this id, so each
	 * refresh reads the current position object.
	 */
	public String posId = null;

	/**
	 * Kept by KeyboardIsShownEvent; getRatesResponse skips its whole refresh while this is true.
	 */
	boolean showingKeyboard = false;
	

	/**
	 * Needs both the position and a rate for its listing; without either it returns after
	 * inflating, so the nav bar, listeners and view fields stay unset.
	 */
	public void init(Context context, String backTitle) {
		D.d.TrackScreen("Position Details - Mini Future");
		
		Log.i(PositionEditMFViewController.logTag, " - init");
		
		LayoutInflater inflater = LayoutInflater.from(context);
		view = inflater.inflate(R.layout.position_edit_mf, null);
		
		final LinearLayout mainView = (LinearLayout)view;
			
		// localize
		D.d.LocView(mainView);
		
		// are we ready?
		final Position position = D.d.accessTree.CurrentPosById(this.posId); 
		// Returning here leaves view inflated but without the nav bar or listeners, and the fields
		// stay null, so update and getRatesResponse check unitsTextView before touching them.
		if (position == null) return;
		Rate currentRate = D.d.rates.rateForListing(position.listing);
		if (currentRate == null) return;
		
		// Navbar
		navBar = new NavigationBar(context);
		navBar.setBarTitle(D.d.LocStr("Position"));
		// With a null backTitle no left button is added, so the bar only offers Chart.
		if (backTitle != null)  navBar.setLeftBarButton(backTitle, R.layout.navbar_button_back);
		navBar.setRightBarButton("Chart", R.layout.navbar_button_black);
		
		NavigationBar.NavigationBarListener navBarListener = new NavigationBar.NavigationBarListener() {
			public void OnNavigationButtonClick(int index) {
				Log.i(logTag, "bar button: " + index);
				if (index == NavigationBar.NAVIGATION_BUTTON_LEFT) {
					navController.popViewController();
				}
				else if (index == NavigationBar.NAVIGATION_BUTTON_RIGHT) {
					// The chart gets the listing id and uses "Position" as its back title, so
					// popping it returns here.
					ChartViewController targetCont = new ChartViewController();
					targetCont.listingId = position.listing.idStr;
					targetCont.init(SonarMarketsActivity.instance, D.d.LocStr("Position"));
					navController.pushViewController(targetCont);
				}
			}};
		navBar.setNavigationBarListener(navBarListener);
		
		// The nav bar is placed into the frame tagged "navBar" in position_edit_mf, not appended
		// to mainView.
		FrameLayout navFrame = (FrameLayout)mainView.findViewWithTag("navBar");
		navFrame.addView(navBar);

		// content

		TextView productNameText = (TextView)mainView.findViewById(R.id.productName);
		if (productNameText != null) {
            if (position == null) {
                Log.e(logTag, " - no position");
            }
            else if (position.listing == null) {
                Log.e(logTag, " - no listing");
            }
            else {
                String listingName = position.listing.name;
                // For mini-future listings, "Future" in the name is swapped for the direction,
                // e.g. "DAX Mini Future" with mfIsLong true shows "DAX Mini Long"; other listings
                // show the name unchanged.
                productNameText.setText(position.listing.isMF() ? listingName.replace("Future", position.mfIsLong ? "Long" : "Short") : listingName);
            }
        }
		
		final TextView sellOrBuyText = (TextView)mainView.findViewById(R.id.sellOrBuy);
		// The label comes from mfIsLong, while the colour on this and the units line comes from
		// isBuy.
		sellOrBuyText.setText(position.mfIsLong ? "Mini Long" : "Mini Short");
		sellOrBuyText.setTextColor(position.isBuy ? D.d.flashUpColor : D.d.flashDownColor);

		unitsTextView = (TextView)mainView.findViewById(R.id.numUnits);
		unitsTextView.setText(position.FormattedUnits());
		unitsTextView.setTextColor(position.isBuy ? D.d.flashUpColor : D.d.flashDownColor);
		
		marketStatusText = (TextView)mainView.findViewById(R.id.listingMarketStatus);
		marketStatusImageView = (ImageView)mainView.findViewById(R.id.listingMarketStatusCircle);

		// Exec date/time
		final TextView execTimeText = (TextView)mainView.findViewById(R.id.execTime);
		
		// Date and time formats follow the device's locale and 12/24-hour settings.
		DateFormat df = android.text.format.DateFormat.getDateFormat(this.view.getContext());
		DateFormat tf = android.text.format.DateFormat.getTimeFormat(this.view.getContext());

		final String dateStr = df.format(position.creationDate);
		final String timeStr = tf.format(position.creationDate);
		final String execTimeStr = D.d.LocStr("Execution Date/Time:");
		execTimeText.setText(execTimeStr + " " + dateStr + ", " + timeStr);
		
		execPriceTextView = (TextView)mainView.findViewById(R.id.execPriceText);
		entryPriceTextView = (TextView)mainView.findViewById(R.id.entryPriceText);
		underlyingFB = (Custom.FlashingButton)mainView.findViewById(R.id.underlyingFB);
		openPLTextView = (TextView)mainView.findViewById(R.id.profitLossText);
		marginTextView = (TextView)mainView.findViewById(R.id.marginText);
		leverageTextView = (TextView)mainView.findViewById(R.id.leverageText);
		financingTextView = (TextView)mainView.findViewById(R.id.financingText);
		stopLossTextView = (TextView)mainView.findViewById(R.id.stopLossText);
		marketPriceTextView = (TextView)mainView.findViewById(R.id.marketPriceText);

		
		Button closeButton = (Button)mainView.findViewById(R.id.closeButton);
        Button productButton = (Button)mainView.findViewById(R.id.productButton);

		closeButton.setOnClickListener(this);
        productButton.setOnClickListener(this);

		// Listens on the activity's main2 layout, which reports keyboard show and hide through
		// KeyboardIsShownEvent.
		Custom.MyLinearLayout focusLayout = (Custom.MyLinearLayout)SonarMarketsActivity.instance.findViewById(R.id.main2);
		focusLayout.setKeyboardEventListener(this);

		
		// FINANCING LEVEL
		execPriceTextView.setText(position.listing.fprice(position.atPrice));
		entryPriceTextView.setText(D.d.formatter4.format(position.mfAtPrice));
		// Leverage is rounded to a whole number, e.g. 12.6 becomes "13:1".
		leverageTextView.setText(String.format("%.0f:1", position.leverage));
		stopLossTextView.setText(position.listing.fprice(position.mfStopLevel));
		financingTextView.setText(position.listing.fprice(position.mfFinancingLevel));
		final LinearLayout sloLine = (LinearLayout)mainView.findViewById(R.id.stopLossOrigLine);
		final LinearLayout sloView = (LinearLayout)mainView.findViewById(R.id.stopLossOrigView);
		// different stoplevel?
		if (Math.abs(position.mfOrigStop - position.mfStopLevel) < 0.1) {
			// The original-stop rows are shown only when the original and current stop differ by
			// 0.1 or more; e.g. 100.00 against 100.05 hides them, while 100.0 against 100.2 shows
			// them.
			sloLine.setVisibility(View.GONE);
			sloView.setVisibility(View.GONE);
		}
		else {
			((TextView)mainView.findViewById(R.id.stopLossOrigText)).setText(position.listing.fprice(position.mfOrigStop));
		}
		
		// different financing level?
		final LinearLayout flLine = (LinearLayout)mainView.findViewById(R.id.flOrigLine);
		final LinearLayout flOrigView = (LinearLayout)mainView.findViewById(R.id.flOrigView);
		// Same 0.1 rule for the financing level: the original-level rows appear only when it has
		// moved by at least that much.
		if (Math.abs(position.mfFinancingLevel - position.mfOrigFLev) < 0.1) {
			flLine.setVisibility(View.GONE);
			flOrigView.setVisibility(View.GONE);
		}
		else {
			((TextView)mainView.findViewById(R.id.flOrigText)).setText(position.listing.fprice(position.mfOrigFLev));
		}
		
		D.d.rates.rateForListing(position.listing);
		
		// update sets market status and updatPrices sets spot and unit margin; updateMargin is not
		// called here, so P/L and margin text first change on a rates response.
		update();
		updatPrices();
	}
	
	/**
	 * Besides the position and rate, the position must also exist in the current account's
	 * positionsById map; its listing from that map drives the status line.
	 */
	public void update() {
		Position position = D.d.accessTree.CurrentPosById(this.posId); 
		if (position == null) return;
		Rate currentRate = D.d.rates.rateForListing(position.listing);
		if (currentRate == null) return;

		// look up the position in the current account's positions
		Position position2 = (Position) D.d.accessTree.CurrentAccountPositions().positionsById.get(position.id);
		if (position2 == null) return;
		// init stopped early
		if (unitsTextView == null) return;
		
		// market status
		position2.listing.UpdateMarketStatus();
		// The listing's status is refreshed first, then its text and circle icon are shown.
		this.marketStatusText.setText(position2.listing.marketStatusStr);
		this.marketStatusImageView.setImageResource(position2.listing.marketStatusResId);
		
	}

	/**
	 * Both buttons open a new controller for the position's listing with "Position" as back title;
	 * a click does nothing if the position or its rate is gone.
	 */
	public void onClick(View v) {
		int id = v.getId();
		Position position = D.d.accessTree.CurrentPosById(this.posId); 
		if (position == null) return;
		Rate currentRate = D.d.rates.rateForListing(position.listing);
		if (currentRate == null) return;
		
		
		if (id == R.id.closeButton) {
			ClosePositionViewController targetCont = new ClosePositionViewController();
			targetCont.listing = position.listing;
			targetCont.position = position;
			targetCont.init(view.getContext(), D.d.LocStr("Position"));
			navController.pushViewController(targetCont);
		}
        else if (id == R.id.productButton) {
            ListingDetailsViewController productController = new ListingDetailsViewController();
            productController.listing = position.listing;
            productController.init(view.getContext(), D.d.LocStr("Position"));
            navController.pushViewController(productController);
        }
	}
	
	/*
	 * 
	 * keyboard focus events
	 * 
	 */
	@Override
	public void KeyboardIsShownEvent(boolean shown) {
		// Only records the state; refreshes held back by getRatesResponse while this is true are
		// not replayed when the keyboard hides.
		if (shown) {
			Log.i(PositionEditMFViewController.logTag, "keyboard shown");
			this.showingKeyboard = true;
		}
		else {
			Log.i(PositionEditMFViewController.logTag, "keyboard gone");
			this.showingKeyboard = false;
		}
	}
	


	/*
	 * 
	 * register for asynch events 
	 * 
	 */
	public void ViewControllerDisplayed() {
		Log.i(PositionEditMFViewController.logTag, "displayed");
		// eventReceiver is one field, so this assignment replaces whatever controller was
		// receiving rates before.
		if (D.d.rates != null) {
			D.d.rates.eventReceiver = this;
		}
		update();
	}

	public void ViewControllerDismissed() {
		Log.i(PositionEditMFViewController.logTag, "ViewControllerDismissed");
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

		// Responses that arrive while the keyboard is up are dropped, not queued; the next
		// response after it hides brings the screen up to date.
		if (this.showingKeyboard) return;

		Log.i(PositionEditMFViewController.logTag, " - got rates");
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

		if (rate == null || rate.sellPrice == 0 || rate.buyPrice == 0) {
			// dont set to zero, just hide
			marketPriceTextView.setVisibility(TextView.INVISIBLE);
			underlyingFB.setVisibility(TextView.INVISIBLE);
			return;
		}
		
		// A long position is valued at the sell price and a short one at the buy price.
		final double spot = (position.mfIsLong ? rate.sellPrice : rate.buyPrice);
		// Margin is computed for a quantity of 1.0 at that spot and the current financing level;
		// Math.abs keeps the shown value non-negative whatever sign the helper returns.
		double margin = Math.abs(D.d.accessTree.marginRequiredForMFPrice(spot, position.mfFinancingLevel, 1.0, position.listing, null, position.mfIsLong));
		marketPriceTextView.setVisibility(TextView.VISIBLE);
		underlyingFB.setVisibility(TextView.VISIBLE);
		underlyingFB.setText(position.listing.formatter.format(spot));
		marketPriceTextView.setText(D.d.formatter4.format(margin));
		// Flashing needs a previous sell price above zero; an equal sell price leaves the button
		// colour unchanged, and the comparison uses sell prices even for short positions.
		if (rate.lastSellPrice > 0) {
			if (rate.sellPrice < rate.lastSellPrice) {
				underlyingFB.FlashToColor(D.d.flashUpColor);
			}
			else if (rate.sellPrice > rate.lastSellPrice) {
				underlyingFB.FlashToColor(D.d.flashDownColor);
			}
		}

	}
	/**
	 * Returns early when the sell price is zero, so the P/L and margin texts keep their last
	 * values.
	 */
	public void updateMargin() {
		Position position = D.d.accessTree.CurrentPosById(this.posId); 
		if (position == null) return;
		Rate rate = D.d.rates.rateForListing(position.listing);
		if (rate == null) return;

		if (rate != null && rate.sellPrice==0) {
			Log.e(PositionEditMFViewController.logTag, " - no rate or market price");
			return;
		}
		
		// profit/loss
		if (position.openPLIsValid) {
			openPLTextView.setText(D.d.account.fpl(position.openPL, position.listing));
			// Only losses of at least 0.01 turn red; e.g. -0.005 stays black.
			if (position.openPL <= -0.01) openPLTextView.setTextColor(D.d.flashDownColor);
			else openPLTextView.setTextColor(Color.BLACK);
		}
		else {
			openPLTextView.setText("");
		}
			
		
		// On the "CFD" account, margin is converted to the asset account's currency; otherwise a
		// null target currency is passed to convert.
		GCurrency targCurr = D.d.config.currentAccount.equals("CFD") ? D.d.account.assetAccount.currency : null;
		double margin = D.d.accessTree.convert(position.mfMarginUsed, position.listing, targCurr, true);
		// Margin text stays blank until the access tree reports calcComplete.
		if (D.d.accessTree.calcComplete) marginTextView.setText(D.d.account.fmargin(margin));
		else marginTextView.setText("");
		}

	/**
	 * Listing and margin-rule changes only refresh the market status line through update.
	 */
	public void UpdateListing(Listing listing) {
		this.update();
	}

	public void NewEntryOrder(Order order) {
		
	}

	public void UpdateEntryOrder(Order order) {
		
	}

	public void ChangeMarginRateRule(Listing listing) {
		this.update();
	}

	public void DeleteEntryOrder(Order order) {
		
	}

	public void DeleteTrade(Element xmlTrade) {
		
	}

	public void DeleteTransfer(Element xmlTransfer) {
		
	}

	public void NewPosition(Element xmlEl) {
		
	}

	public void ratesLoginResponse(String error) {
		
	}

	public void subscribeToRatesResponse(String error) {
		
	}

	public void DeleteMarketOrder(Element xmlMarketOrder) {
		
	}

	public void NewMarketOrder(Element xmlMarketOrder) {
		
	}

}
