/*
 * Builds and keeps current a details screen for one listing. init inflates the layout, adds a
 * navigation bar whose back button pops the screen, and calls Setup. Setup fills each row from the
 * listing and hides rows that do not apply to mini futures, non-CFD accounts, equities,
 * non-shortable products or a zero guaranteed stop size. Once displayed, the controller becomes
 * the rates event receiver, and updates for the same listing id replace the listing and re-run
 * Setup. Buttons push deal-ticket, chart or document-viewer screens, or hand the listing back to a
 * preceding watchlist screen.
 */
package com.landavex.SonarMarkets.UI.Listings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landavex.SonarMarkets.Custom;
import com.landavex.SonarMarkets.Models.AsyncEvent;
import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.Models.Listing;
import com.landavex.SonarMarkets.Models.Order;
import com.landavex.SonarMarkets.Models.RatesEvent;
import com.landavex.SonarMarkets.R;
import com.landavex.SonarMarkets.SonarMarketsActivity;
import com.landavex.SonarMarkets.UI.Chart.ChartViewController;
import com.landavex.SonarMarkets.UI.DealTicket.DealTicketViewController;
import com.landavex.SonarMarkets.UI.Watchlists.WatchlistListingsViewController;
import com.landavex.SonarMarkets.Util.LoadingDialog;
import com.landavex.SonarMarkets.Util.NavigationBar;
import com.landavex.SonarMarkets.Util.ViewController;

import java.util.HashMap;

import org.w3c.dom.Element;

public class ListingDetailsViewController extends ViewController implements View.OnClickListener, RatesEvent, AsyncEvent {
	/**
	 * One string serves as the log tag, the tracked screen name and the back-button title given to
	 * deal tickets this screen opens.
	 */
	private static String logTag = "Product Details";
	/**
	 * Must be assigned before init, because Setup reads it at once. Rate callbacks later replace
	 * it with the updated object for the same idStr.
	 */
	public Listing listing;
	
	/**
	 * The inflated root; view and contentLayout refer to the same object, and every row lookup
	 * goes through it.
	 */
	LinearLayout contentLayout;
	NavigationBar navBar;
	Custom.MyScrollView scrollView;
	LoadingDialog loadingDialog;
	
	/**
	 * backTitle becomes the label of the navigation bar's left button. Setup runs inside this
	 * method, so listing must already be set.
	 */
	public void init(final Context context, final String backTitle) {
		D.d.TrackScreen(logTag);
		
		Log.i(logTag, "Loaded");

		// Inflated with no parent; the navigation controller attaches it when the screen is
		// pushed.
		view = LayoutInflater.from(context).inflate(R.layout.listing_detail_2, null);
		contentLayout = (LinearLayout) view;
		D.d.LocView(contentLayout);
		
		navBar = new NavigationBar(context);
		navBar.setBarTitle(D.d.LocStr("Product Details"));
		navBar.setLeftBarButton(backTitle, R.layout.navbar_button_back);

		// Only the left button does anything: it pops this screen. Other button codes are logged
		// and ignored.
		NavigationBar.NavigationBarListener navBarListener = new NavigationBar.NavigationBarListener() {

			@Override
			public void OnNavigationButtonClick(int which) {
				Log.i(logTag, "bar button: " + which);
				// 0 is the left (back) button
				if(which == NavigationBar.NAVIGATION_BUTTON_LEFT) {
					Log.i(logTag, "bye");
					navController.popViewController();	
				}
			}
		};
		navBar.setNavigationBarListener(navBarListener);
		((FrameLayout) contentLayout.findViewWithTag("navBar")).addView(navBar);
		
		// Builds the rows only after the navigation bar is in place, so the whole layout exists
		// before any row is filled.
		Setup();
		// Registered after Setup, so an async callback never finds a half-filled view.
		D.d.async.listener = this;
	}

	/**
	 * Re-run whenever the listing changes, so every row is set again from the current listing and
	 * click listeners are attached again. The body follows one pattern per row: set the label and
	 * value, set the first info button's title and text, then hide or show the second info button.
	 */
	void Setup() {
		((TextView)contentLayout.findViewById(R.id.dealTicketProductName)).setText(listing.name);
		Button b = (Button)contentLayout.findViewById(R.id.listingWLButton);
		b.setOnClickListener(this);
		((Button)contentLayout.findViewById(R.id.chartButton)).setOnClickListener(this);
		// When the previous screen is a watchlist, the same button turns into a red remove action.
		// onClick branches on the same FromWLVC test.
		if(FromWLVC()!=null) {
			b.setText(D.d.LocStr("Remove from watchlist"));
			b.setBackgroundResource(R.drawable.button_red);
		}

		scrollView = (Custom.MyScrollView)contentLayout.findViewById(R.id.scrollView);
		
		((TextView)contentLayout.findViewById(R.id.assetType)).setText(D.d.LocStr(listing.assetClassStr));
		((Custom.InfoButton)contentLayout.findViewById(R.id.assetTypeIB2)).setVisibility(View.GONE);
		
		TextView tradingHoursT = (TextView) contentLayout.findViewById(R.id.tradingHours);
		String tradingHoursS = listing.TradingHours();
		tradingHoursT.setText(tradingHoursS);
		Custom.InfoButton tradingHoursIB = (Custom.InfoButton) contentLayout.findViewById(R.id.tradingHoursIB);
		tradingHoursIB.titleStr = D.d.LocStr("Trading Hours");
		tradingHoursIB.infoStr = D.d.LocStr("The times during which trades and orders may be executed.");
		Custom.InfoButton tradingHoursIB2 = (Custom.InfoButton) contentLayout.findViewById(R.id.tradingHoursIB2);
		tradingHoursIB2.titleStr = D.d.LocStr("Trading Hours");
		tradingHoursIB2.infoStr = tradingHoursS;
		// Trading-hours text shorter than 17 characters hides the second info button. Longer text
		// shows it, carrying the full string as its info text.
		if(tradingHoursS.length()<17) {
			tradingHoursIB2.setVisibility(View.GONE);
		} else {
			tradingHoursIB2.setVisibility(View.VISIBLE);
		}

		// MINIFUTURE
		if(listing.isMF()) {
			contentLayout.findViewById(R.id.baseLeverageView).setVisibility(View.GONE);
		} else {
			// base leverage/margin rate
			TextView leverageLabelT = (TextView)contentLayout.findViewById(R.id.baseLeverageLabel);
			String leverageLabelS = D.d.config.useMarginRate ? 
					D.d.LocStr("Base Margin Rate") 
					: 
					D.d.LocStr("Base Leverage");
			leverageLabelT.setText(leverageLabelS);

			TextView leverageT = (TextView)contentLayout.findViewById(R.id.baseLeverage);
			// Both forms come from the same maximum leverage. A maximum of 20 shows as "5.0%" (100
			// / 20) in margin-rate mode, or as "20.0:1" otherwise.
			if(D.d.config.useMarginRate) {
				leverageT.setText(String.format("%.1f%%", (100.0 / listing.getMaxLeverage(null))));
			} else {
				leverageT.setText(String.format("%.1f:1", listing.getMaxLeverage(null)));
			}

			Custom.InfoButton leverageIB = (Custom.InfoButton)contentLayout.findViewById(R.id.baseLeverageIB);
			leverageIB.titleStr = leverageLabelS;
			leverageIB.infoStr = D.d.LocStr("The minimum margin rate for a product.");
			Custom.InfoButton leverageIB2 = (Custom.InfoButton)contentLayout.findViewById(R.id.baseLeverageIB2);
			leverageIB2.setVisibility(View.GONE);
		}

		// leverage buffer
		contentLayout.findViewById(R.id.leverageBufferView).setVisibility(View.GONE);

		// expiry/last dealing
		TextView lastDealingLabelT = (TextView)contentLayout.findViewById(R.id.lastDealingLabel);
		TextView lastDealingT = (TextView)contentLayout.findViewById(R.id.lastDealing);
		lastDealingT.setText(listing.expiryStr);
		lastDealingT.setSingleLine(true);
		Custom.InfoButton lastDealingIB = (Custom.InfoButton)contentLayout.findViewById(R.id.lastDealingIB);
		// The info button's title copies whatever text the layout gives the label, so renaming the
		// label in the layout renames the popup too.
		lastDealingIB.titleStr = lastDealingLabelT.getText().toString(); 
		lastDealingIB.infoStr = D.d.LocStr("The last time at which a trade or order on a market may be placed."); 
		Custom.InfoButton lastDealingIB2 = (Custom.InfoButton)contentLayout.findViewById(R.id.lastDealingIB2);
		lastDealingIB2.setVisibility(View.GONE);

		// min trade size
		TextView minSizeLabelT = (TextView)contentLayout.findViewById(R.id.minSizeLabel);
		// The current account decides the wording: "Trade" for "CFD", "Stake" for any other
		// account.
		String minSizeLabelS = D.d.config.currentAccount.equals("CFD") ? D.d.LocStr("Minimum Trade Size (Long/Short)") : D.d.LocStr("Minimum Stake Size (Long/Short)");
		String infoS = D.d.config.currentAccount.equals("CFD") ? 
				D.d.LocStr("The minimum trade/stake size per order.\n\nIn some instances, limitations may exist whereby shorting/selling is restricted.")
				: 
				D.d.LocStr("The minimum trade/stake size per order.\n\nIn some instances, limitations may exist whereby shorting/selling is restricted.");
		minSizeLabelT.setText(minSizeLabelS);
		TextView minSizeT = (TextView)contentLayout.findViewById(R.id.minSize);
        // Shortable listings show long and short minimums as "long/short". Non-shortable ones show
        // only the long value followed by a bare slash, and minSizeIB2 below explains the
        // restriction.
        if (listing.shortable) {
            minSizeT.setText(String.format("%s/%s", new Object[]{listing.funits(listing.minLotLong), listing.funits(listing.minLotShort)}));
        } else {
            minSizeT.setText(String.format("%s/", new Object[]{listing.funits(listing.minLotLong)}));
        }
		Custom.InfoButton minSizeIB = (Custom.InfoButton)contentLayout.findViewById(R.id.minSizeIB);
		minSizeIB.titleStr = minSizeLabelS;
		minSizeIB.infoStr = infoS;
		Custom.InfoButton minSizeIB2 = (Custom.InfoButton)contentLayout.findViewById(R.id.minSizeIB2);
		// The second info button appears only for non-shortable listings, and it describes the
		// short-selling restriction. Its strings are set here without localization.
		if(listing.shortable) {
			minSizeIB2.setVisibility(View.GONE);
		} else {
			minSizeIB2.titleStr = "Short Sell Restriction";
			minSizeIB2.infoStr = "This product cannot be sold to open a new position.";
			minSizeIB2.setVisibility(View.VISIBLE);
		}

		TextView maxSizeLabelT = (TextView)contentLayout.findViewById(R.id.maxSizeLabel);
		String maxSizeLabelS = D.d.config.currentAccount.equals("CFD") ? D.d.LocStr("Maximum Trade Size (Long/Short)") : D.d.LocStr("Maximum Stake Size (Long/Short)");
		infoS = D.d.LocStr("The maximum trade/stake size per order.\n\nIn some instances, limitations may exist whereby shorting/selling is restricted.");
		maxSizeLabelT.setText(maxSizeLabelS);
		TextView maxSizeT = (TextView)contentLayout.findViewById(R.id.maxSize);
        // Same long/short layout as the minimum row, using the maximum lot sizes.
        if (listing.shortable) {
            maxSizeT.setText(String.format("%s/%s", new Object[]{listing.funits(listing.maxLotLong), listing.funits(listing.maxLotShort)}));
        } else {
            maxSizeT.setText(String.format("%s/", new Object[]{listing.funits(listing.maxLotLong)}));
        }
		Custom.InfoButton maxSizeIB = (Custom.InfoButton)contentLayout.findViewById(R.id.maxSizeIB);
		maxSizeIB.titleStr = maxSizeLabelS;
		maxSizeIB.infoStr = infoS;
		Custom.InfoButton maxSizeIB2 = (Custom.InfoButton)contentLayout.findViewById(R.id.maxSizeIB2);
		if(listing.shortable) {
			maxSizeIB2.setVisibility(View.GONE);
		} else {
			maxSizeIB2.titleStr = "Short Sell Restriction";
			maxSizeIB2.infoStr = "This product cannot be sold to open a new position.";
			maxSizeIB2.setVisibility(View.VISIBLE);
		}

		// per unit: MF
		if(listing.isMF()) {
			contentLayout.findViewById(R.id.perUnitView).setVisibility(View.GONE);
		} else {
			// per unit
			double pl = D.d.config.currentAccount.equals("CFD") ? listing.priceStep : listing.plUnits;
			double perUnitV = 1 / pl;
			TextView perUnitLabelT = (TextView)contentLayout.findViewById(R.id.perUnitLabel);
			final TextView perUnitT = (TextView)contentLayout.findViewById(R.id.perUnit);
			// Formatting 1/perUnitV gives back pl, up to floating-point rounding. For example,
			// priceStep 0.25 gives "0.250000".
			String perUnitS = String.format("%f", 1/perUnitV);
			try {
				// strip trailing zeros
				while(perUnitS.length()>0 && perUnitS.endsWith("0")) 
					perUnitS = perUnitS.substring(0, perUnitS.length() - 1);
				if(perUnitS.endsWith("."))
					perUnitS = perUnitS + "0";
				// String.format uses the default locale, so the decimal separator may be a comma.
				// "2,000000" trims to "2," and becomes "2,0".
				if(perUnitS.endsWith(","))
					perUnitS = perUnitS + "0";
			} catch (Exception e) {
			}
			perUnitT.setText(perUnitS);
			Custom.InfoButton perUnitIB = (Custom.InfoButton)contentLayout.findViewById(R.id.perUnitIB);
			perUnitIB.titleStr = perUnitLabelT.getText().toString();
			perUnitIB.infoStr = D.d.LocStr("The price incremental movement for the product.");
			((Custom.InfoButton)contentLayout.findViewById(R.id.perUnitIB2)).setVisibility(View.GONE);
		}

		// per unit = ...
		View perUnitEqualsView = contentLayout.findViewById(R.id.perUnitEqualsView);
		// This row is shown only for non-equity, non-mini-future listings on a CFD account.
		if(listing.isEquity||!D.d.config.currentAccount.equals("CFD")) {
			perUnitEqualsView.setVisibility(View.GONE);
		} else {
			if(listing.isMF()) {
				perUnitEqualsView.setVisibility(View.GONE);
			} else {
				// per unit
				double perUnitV = (listing.lotSize * listing.priceStep) / listing.plUnits;
				TextView perUnitEqualsLabelT = (TextView)contentLayout.findViewById(R.id.perUnitEqualsLabel);
				final TextView perUnitEqualsT = (TextView)contentLayout.findViewById(R.id.perUnitEquals);
				String perUnitS = String.format("%f", perUnitV);
				try {
					// strip trailing zeros
					while(perUnitS.length()>0 && perUnitS.endsWith("0")) 
						perUnitS = perUnitS.substring(0, perUnitS.length() - 1);
					// Same zero-trimming as the per-unit row, with both decimal separators handled
					// in one test.
					if(perUnitS.endsWith(".") || perUnitS.endsWith(","))
						perUnitS = perUnitS + "0";
				} catch (Exception pe) {
				}
				perUnitEqualsT.setText(perUnitS);
				Custom.InfoButton perUnitIB = (Custom.InfoButton)contentLayout.findViewById(R.id.perUnitEqualsIB);
				perUnitIB.titleStr = perUnitEqualsLabelT.getText().toString();
				perUnitIB.infoStr = D.d.LocStr("The value of one unit in the asset currency per one CFD traded.");
				((Custom.InfoButton)contentLayout.findViewById(R.id.perUnitEqualsIB2)).setVisibility(View.GONE);
			}
		}

		// contract size
		boolean mot = listing.assetClassIdStr.equals("1503");
		View contractSizeView = contentLayout.findViewById(R.id.contractSizeView);
		if(mot && !D.d.config.currentAccount.equals("CFD")) {
			// MOT only for CFDs
			contractSizeView.setVisibility(View.GONE);
		} else {
			if(listing.isMF()) {
				// MF
				contractSizeView.setVisibility(View.GONE);
			} else {
				// bitcoin
				if(listing.isBitcoin) {
					contractSizeView.setVisibility(View.GONE);
				} else {
					TextView contractSizeLabelT = (TextView)contentLayout.findViewById(R.id.contractSizeLabel);
					TextView contractSizeT = (TextView)contentLayout.findViewById(R.id.contractSize);
					contractSizeT.setText(D.d.account.fpl(listing.lotSize,  listing));
					Custom.InfoButton contractSizeIB = (Custom.InfoButton)contentLayout.findViewById(R.id.contractSizeIB);
					contractSizeIB.titleStr = contractSizeLabelT.getText().toString(); 
					contractSizeIB.infoStr = D.d.LocStr("The notional amount in the first name currency that one CFD is equal to."); 
					Custom.InfoButton contractSizeIB2 = (Custom.InfoButton)contentLayout.findViewById(R.id.contractSizeIB2);
					contractSizeIB2.setVisibility(View.GONE);
				}
			}
		}

		// GSMS
		// mini futures don't display GSMS
		if(listing.isMF()) {
			contentLayout.findViewById(R.id.gsmsView).setVisibility(View.GONE);
		} else {
			TextView gsmsLabelT = (TextView)contentLayout.findViewById(R.id.gsmsLabel);
			String gsmsLabelS = D.d.LocStr("Guaranteed stop maximum size");
			// The explanatory text is long, so it goes only into the info popup, not into the row.
			infoS = D.d.LocStr("Guaranteed stop losses are offered on many products. Guaranteed stop losses are free and protect against an adverse movement in the underlying market by closing out an open trade (or trades) at the level specified. The GSMS value represents the maximum AGGREGATED trade size that is eligible for guarantee. Please refer to the example below for further clarification.\n\nPlease note that there may also be certain time restrictions in place (for example, stop losses are not eligible for guarantee when being placed or moved closer to the current market price outside of market trading hours).\n\nExample\n\nIf a product is eligible and has a corresponding GSMS value of 50, any stop loss (or combination of stop losses) below an AGGREGATED trade/stake size of 50 will be filled at the exact stop loss level, providing that all other qualifying conditions are met. All other stops are non-guaranteed and subject to slippage.\n\nPlease note that in the event of the aggregated trade size exceeding the GSMS for the same product, all stop losses for that product will be executed on a non-guaranteed basis without exception.  For accounts where forced-open long and short positions exist in the same product, the aggregate trade size will be calculated individually for both long and short positons and where the GSMS is breached for either the long or short position (or for both long and short), stop losses will be executed on a non-guaranteed basis as the case may be.");
			gsmsLabelT.setText(gsmsLabelS);
			TextView gsmsT = (TextView)contentLayout.findViewById(R.id.gsmSize);
			// Formats the guaranteed stop maximum with the listing's unit formatting. A zero value
			// is hidden again further down.
			gsmsT.setText(String.format("%s", listing.funits(listing.guaranteedStopMax)));
			Custom.InfoButton gsmsIB = (Custom.InfoButton)contentLayout.findViewById(R.id.gsmsIB);
			gsmsIB.titleStr = gsmsLabelS;
			gsmsIB.infoStr = infoS;
			((Custom.InfoButton)contentLayout.findViewById(R.id.gsmsIB2)).setVisibility(View.GONE);
		}

		// MF has no settlement info
		if(listing.isMF()) {
			contentLayout.findViewById(R.id.settlementView).setVisibility(View.GONE);
		} else {
			// settlement info
			TextView settlementInfoLabelT = (TextView)contentLayout.findViewById(R.id.settlementInfoLabel);
			TextView settlementInfoT = (TextView)contentLayout.findViewById(R.id.settlementInfo);
			settlementInfoT.setText(listing.SettlementInfo());
			Custom.InfoButton settlementInfoIB = (Custom.InfoButton)contentLayout.findViewById(R.id.settlementInfoIB);
			settlementInfoIB.titleStr = settlementInfoLabelT.getText().toString(); 
			settlementInfoIB.infoStr = D.d.LocStr("The price and time basis by which a fixed expiry contract is settled upon expiration."); 
			Custom.InfoButton settlementInfoIB2 = (Custom.InfoButton)contentLayout.findViewById(R.id.settlementInfoIB2);
			settlementInfoIB2.setVisibility(View.GONE);
		}

		// Entitlement and stop buffer are the reverse of the earlier rows: they appear only for
		// mini futures and are hidden otherwise.
		if(listing.isMF()) {
			// entitlement: only for MF
			TextView entitlementLabelT = (TextView)contentLayout.findViewById(R.id.entitlementLabel);
			TextView entitlementT = (TextView)contentLayout.findViewById(R.id.entitlement);
			// Entitlement is the lot size, so an entitlement of 0.01 means one mini future tracks
			// 1% of the underlying move.
			entitlementT.setText(D.d.formatter2.format(listing.lotSize));
			Custom.InfoButton entitlementIB = (Custom.InfoButton)contentLayout.findViewById(R.id.entitlementIB);
			entitlementIB.titleStr = entitlementLabelT.getText().toString(); 
			entitlementIB.infoStr = D.d.LocStr("The entitlement indicates the amount of units of the underlying instrument which equals one mini future. For example, the price of a mini future with an entitlement of 0.01 equals 1% of the difference between the price and the financing level for the underlying instrument."); 
			Custom.InfoButton entitlementIB2 = (Custom.InfoButton)contentLayout.findViewById(R.id.entitlmentIB2);
			entitlementIB2.setVisibility(View.GONE);
		} else {
			contentLayout.findViewById(R.id.entitlementView).setVisibility(View.GONE);
		}

		if(listing.isMF()) {
			// stop buffer: only for MF
			TextView stopBufferLabelT = (TextView)contentLayout.findViewById(R.id.stopBufferLabel);
			TextView stopBufferT = (TextView)contentLayout.findViewById(R.id.stopBuffer);
			// The stop buffer is held as a fraction and shown as a percentage with two decimals,
			// so 0.025 becomes "2.50%".
			stopBufferT.setText(String.format("%.2f%%", (listing.getStopBuffer() * 100.0)));
			Custom.InfoButton stopBufferIB = (Custom.InfoButton)contentLayout.findViewById(R.id.stopBufferIB);
			stopBufferIB.titleStr = stopBufferLabelT.getText().toString(); 
			stopBufferIB.infoStr = D.d.LocStr("The distance between the financing level and stop level of the mini future, expressed as a percentage of the financing level."); 
			Custom.InfoButton stopBufferIB2 = (Custom.InfoButton)contentLayout.findViewById(R.id.entitlmentIB2);
			stopBufferIB2.setVisibility(View.GONE);
		} else {
			contentLayout.findViewById(R.id.stopBufferView).setVisibility(View.GONE);
		}

		// session refresh
		TextView sessionRefreshLabelT = (TextView)contentLayout.findViewById(R.id.sessionRefreshLabel);
		TextView sessionRefreshT = (TextView)contentLayout.findViewById(R.id.sessionRefresh);
		// Session refresh and quotation cycle rows are shown for every listing, with text taken
		// straight from the listing.
		String sessionRefreshS = listing.SessionRefresh();
		sessionRefreshT.setText(sessionRefreshS);
		Custom.InfoButton sessionRefreshIB = (Custom.InfoButton)contentLayout.findViewById(R.id.sessionRefreshIB);
		sessionRefreshIB.titleStr = sessionRefreshLabelT.getText().toString(); 
		sessionRefreshIB.infoStr = D.d.LocStr("The time when the High, Low, Price/Percentage change information is reset for a product."); 
		Custom.InfoButton sessionRefreshIB2 = (Custom.InfoButton)contentLayout.findViewById(R.id.sessionRefreshIB2);
		sessionRefreshIB2.setVisibility(View.GONE);

		// quotation cycle
		TextView quotationCycleLabelT = (TextView)contentLayout.findViewById(R.id.quotationCycleLabel);
		TextView quotationCycleT = (TextView)contentLayout.findViewById(R.id.quotationCycle);
		quotationCycleT.setText(listing.contractScheduleMonthsStr);
		Custom.InfoButton quotationCycleIB = (Custom.InfoButton)contentLayout.findViewById(R.id.quotationCycleIB);
		quotationCycleIB.titleStr = quotationCycleLabelT.getText().toString(); 
		quotationCycleIB.infoStr = D.d.LocStr("The available traded months for the product."); 
		Custom.InfoButton quotationCycleIB2 = (Custom.InfoButton)contentLayout.findViewById(R.id.quotationCycleIB2);
		quotationCycleIB2.setVisibility(View.GONE);

		// Runs after the GSMS row was filled, so a zero guaranteed stop maximum hides that row
		// even for listings that are not mini futures.
		if(listing.guaranteedStopMax==0) contentLayout.findViewById(R.id.gsmsView).setVisibility(View.GONE);

		// KID (key information document) link
		if (D.d.WL.equals("KGIContrax") || D.d.WL.equals("Kenanga")) {
			((LinearLayout)contentLayout.findViewById(R.id.kidLLView)).setVisibility(View.GONE);
		} else {
			TextView kidT = (TextView)contentLayout.findViewById(R.id.kidText);
			kidT.setPaintFlags(kidT.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			kidT.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewKid(false);
				}
			});
		}
	}

	/**
	 * Builds the document path from the white label, account type, trading mode, asset class,
	 * authority and language. external true hands the address to another app; false opens it in a
	 * pushed web view screen.
	 */
	public void ViewKid(boolean external) {
		Log.i(".", " - kid wl:" + D.d.serverWL);
		HashMap<String, String> wlMap = new HashMap<String, String>();
		wlMap.put("Gekko", "ayondomarkets");
		wlMap.put("Ayondo", "ayondomarkets");
		wlMap.put("ActivoproMini", "Activotrade");
		wlMap.put("activotrade", "Activotrade");
		wlMap.put("cfdscom", "cfdscom");
		wlMap.put("ContinentalMarkets", "continentalmarkets");
		wlMap.put("DeltaIndex", "deltaindex");
		wlMap.put("SpreadMarketcom", "spreadmarketcom");
		String wl = wlMap.get(D.d.serverWL);
		if (wl == null) wl = D.d.serverWL;
		
		String accountT = D.d.config.currentAccount;
		// Asset class text is made path-friendly by turning spaces into underscores and then
		// deleting slashes, so "Index / Futures" becomes "Index__Futures".
		String assetClassT = listing.assetClassStr.replace(" ", "_").replace("/", "");
		// Any account other than "CFD" is written as "Spread_Bet", and follower accounts use the
		// social trading segment.
		String accountT2 = accountT.equals("CFD") ? accountT : "Spread_Bet";
		String tradingT = D.d.isFollower ? "Social_Trading" : "Self-Directed_Trading";
		String lang = D.Lang().toLowerCase();
		// Only es, de, da and pt are kept; any other language code, such as "fr", falls back to
		// "en".
		if (lang.equals("es"))
			lang = "es";
		else if (lang.equals("de"))
			lang = "de";
		else if (lang.equals("da"))
			lang = "da";
		else if (lang.equals("pt"))
			lang = "pt";
		else
			lang = "en";
		// The presence of actor group "807" selects the CySec segment; otherwise the path uses
		// FCA.
		String authority = D.d.actorGroupsById.containsKey("807") ? "CySec" : "FCA";
		String _url = "static.kid-docs.example/kid/" + wl + "/" + wl + "_" + accountT2 + "_" + tradingT + "_" + assetClassT + "_" + authority + "_" + lang + ".pdf";
		Log.i(".", " - kid url: " + _url);
		if (external) {
			// If no activity can handle the view intent, the exception is logged and nothing else
			// happens.
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_url));
				view.getContext().startActivity(intent);
			} catch(ActivityNotFoundException ane) {
				Log.i(".", " - no web?");
			}
		} else {
			WebViewController wvc = new WebViewController();
			// The in-app path does not load the document directly; it goes through an embedded
			// online viewer, with the document path added as its url parameter.
			wvc.url = "https://docs.google.com/gview?embedded=true&url=" + _url;
			wvc.init(this.view.getContext(), "Back");
			navController.pushViewController(wvc);
		}
	}
	
	/**
	 * Returns the previous screen only when it is a watchlist listings screen. It returns null
	 * when there is no navigation controller or the previous screen is of any other type.
	 */
	public WatchlistListingsViewController FromWLVC() {
		if(navController==null) {
			Log.e(logTag, " - weird - no nav controller!");
			return null;
		}
		ViewController pvc = navController.PrevViewController();
		if(pvc==null||!(pvc instanceof WatchlistListingsViewController)) {
			return null;
		}
		return (WatchlistListingsViewController)pvc;
	}
	
	@Override
	public void onClick(View v) {
		// The buy and sell cases need views with those ids to have this controller as their
		// listener. Setup registers only the watchlist and chart buttons.
		switch (v.getId()) {
		case R.id.listingsSellButton:
			// A sell ticket and a buy ticket differ only in setToBuy. Both receive the listing id
			// and use logTag as their back title.
			DealTicketViewController dtvc = new DealTicketViewController();
			dtvc.setToBuy = false;
			dtvc.listingId = listing.idStr;
			dtvc.init(SonarMarketsActivity.instance, logTag);
			navController.pushViewController(dtvc);
			break;
		case R.id.listingsBuyButton:
			DealTicketViewController dtvc2 = new DealTicketViewController();
			dtvc2.setToBuy = true;
			dtvc2.listingId = listing.idStr;
			dtvc2.init(SonarMarketsActivity.instance, logTag);
			navController.pushViewController(dtvc2);
			break;
		case R.id.listingWLButton:
			WatchlistListingsViewController wlvc = FromWLVC();
			// Remove path: stores the listing in the watchlist screen's listingToRemove and pops
			// back to that screen. Add path: hands the listing to the activity's watchlist
			// navigation instead.
			if(wlvc!=null) {
				D.d.TrackButton("Product Remove From Watchlist");
				wlvc.listingToRemove = listing;
				navController.popViewController();
			} else {
				D.d.TrackButton("Product Add To Watchlist");
				SonarMarketsActivity.instance.GoToWatchlists(listing);
			}
			break;
		case R.id.chartButton:
			ChartViewController cvc = new ChartViewController();
			cvc.listingId = listing.idStr;
			// The chart screen receives only the listing id, and its back button reads "Product".
			cvc.init(view.getContext(), D.d.LocStr("Product"));
			navController.pushViewController(cvc);
			break;
		}
	}
	
	/**
	 * Called each time the screen is shown. It claims rate events for this controller when rates
	 * exist, then repeats the watchlist-button check from Setup against the current previous
	 * screen.
	 */
	@Override
	public void ViewControllerDisplayed() {
		Log.i(logTag, "displayed");

		if (D.d.rates != null)
			D.d.rates.eventReceiver = this; 
		super.ViewControllerDisplayed();

		Button b = (Button)view.findViewById(R.id.listingWLButton);
		if(FromWLVC()!=null) {
			b.setText(D.d.LocStr("Remove from watchlist"));
			b.setBackgroundResource(R.drawable.button_red);
		}
	}

	/**
	 * The rate response callbacks and the order and trade callbacks further down come from the
	 * implemented interfaces, and this screen ignores them.
	 */
	@Override
	public void getRatesResponse(String error) {
	}
	
	/**
	 * Events for other listings are only logged. A matching idStr replaces the listing and
	 * rebuilds every row through Setup.
	 */
	@Override
	public void UpdateListing(Listing l) {
		Log.i(logTag, " - ldetail - update listing " + l.idStr + ", looking at " + listing.idStr);
		if (listing.idStr.equals(l.idStr)) {
			Log.i(logTag, " - ldetail - same listing, updating...");
			listing = l;
			Setup();
		}
	}

	/**
	 * Handles a margin-rate rule change the same way as a listing update, so the base margin rate
	 * or leverage row shows the new value.
	 */
	@Override
	public void ChangeMarginRateRule(Listing l) {
		Log.i(logTag, " - ldetail - update mrr " + l.idStr + ", looking at " + listing.idStr);
		if (listing.idStr.equals(l.idStr)) {
			Log.i(logTag, " - ldetail - same listing, updating...");
			listing = l;
			Setup();
		}
	}
	
	@Override
	public void ratesLoginResponse(String error) {
	}

	@Override
	public void subscribeToRatesResponse(String error) {
	}
	
	/**
	 * Position, trade, order and transfer events have no effect on this screen.
	 */
	@Override
	public void NewPosition(Element e) {

	}

	@Override
	public void DeleteTrade(Element e) {

	}

	@Override
	public void NewEntryOrder(Order order) {

	}

	@Override
	public void UpdateEntryOrder(Order eo) {

	}

	@Override
	public void DeleteEntryOrder(Order order) {

	}
	
	@Override
	public void NewMarketOrder(Element e) {

	}

	@Override
	public void DeleteMarketOrder(Element e) {

	}

	@Override
	public void DeleteTransfer(Element e) {

	}
}
