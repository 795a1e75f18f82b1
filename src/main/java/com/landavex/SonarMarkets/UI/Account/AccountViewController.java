/*
 * Builds and drives the account screen. init inflates account_main, localizes it, and adds a
 * navigation bar whose left button asks the user to confirm logout. It wires three menu cells that
 * push child controllers, fills in the info buttons' texts, and lists the accounts from
 * D.d.config.accounts as selectable rows. Picking a row stores that account in D.d.config, and
 * SetAccount then restyles the rows, recomputes account data through D.d.account and writes the
 * figures to the labels. Once shown, the controller registers with D.d.rates so that each rates
 * response refreshes the figures. init must run first, because every other method reads the view
 * it assigns.
 */
package com.landavex.SonarMarkets.UI.Account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landavex.SonarMarkets.Custom;
import com.landavex.SonarMarkets.Models.Account;
import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.Models.RatesEvent;
import com.landavex.SonarMarkets.R;
import com.landavex.SonarMarkets.SonarMarketsActivity;
import com.landavex.SonarMarkets.Util.NavigationBar;
import com.landavex.SonarMarkets.Util.ViewController;

/**
 * Serves as the click listener for the menu cells and every account row, and as the rates event
 * receiver; of the RatesEvent callbacks, only getRatesResponse does any work.
 */
public class AccountViewController extends ViewController implements View.OnClickListener, RatesEvent {
	private static String TAG = "AccountViewController";
	
	/**
	 * Kept as a field but used only inside init, where it is created, titled and added to the
	 * layout.
	 */
	NavigationBar navBar;
	
	public void init(Context context)
	{
		D.d.TrackScreen("Account");
		
		Log.i(TAG, "Loaded!");
		title = D.d.LocStr("Account");
		
		// Inflated without a parent, and the cast below requires the root of account_main to be a
		// LinearLayout.
		view = LayoutInflater.from(context).inflate(R.layout.account_main, null);
		LinearLayout lview = (LinearLayout)view;
		D.d.LocView(lview);
		
		navBar = new NavigationBar(context);
		navBar.setBarTitle(title);
		navBar.setLeftBarButton(D.d.LocStr("Logout"), R.layout.navbar_button);
		// Only the left button is handled; any other button index is logged and then ignored.
		NavigationBar.NavigationBarListener navListener = new NavigationBar.NavigationBarListener()
		{
			@Override
			public void OnNavigationButtonClick(int button)
			{
				Log.i(TAG, "bar button: "+button);
				// 0 - left (logout)
				
				if(button == NavigationBar.NAVIGATION_BUTTON_LEFT)
				{
        			// The current account is read only to log its withdrawal limit; a null account
        			// skips the log and the logout dialog still appears.
        			Account acc = D.d.config.CurrentAccount();
        			if(acc != null)
        			{
        				Log.i("wd", "limit:" + acc.withdrawalLimit());
        			}
				
    				// setButton and setButton2 are the older AlertDialog setters for the positive
    				// and negative buttons; Confirm runs the logout sequence and Cancel only
    				// dismisses.
    				AlertDialog alertDialog = new AlertDialog.Builder(view.getContext()).create();
    				alertDialog.setTitle(D.d.LocStr("Logout?"));
    				alertDialog.setMessage(D.d.LocStr("Please tap 'Confirm' to logout of your account."));
    				alertDialog.setButton(D.d.LocStr("Confirm"), new DialogInterface.OnClickListener()
    				{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							D.d.log("Logout");
							dialog.dismiss();
							D.d.rates.logout();
							D.d.login.Logout();
					        
					        SonarMarketsActivity.instance.Done();
						}
    				});
    				alertDialog.setButton2(D.d.LocStr("Cancel"), new DialogInterface.OnClickListener()
    				{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
    				});
    				alertDialog.show();
				}
			}
		};
		navBar.setNavigationBarListener( navListener );
		
		// The navigation bar goes into the FrameLayout tagged "navBar" in account_main.
		FrameLayout navBarLayout = (FrameLayout)lview.findViewWithTag("navBar");
		navBarLayout.addView(navBar);
		
		
		
		// All three menu cells share this controller as listener, and onClick tells them apart by
		// view id.
		View accHistoryCell = view.findViewById(R.id.accountHistoryCellView);
		accHistoryCell.setClickable(true);
		accHistoryCell.setOnClickListener(this);
		
		View manageFundsCell = view.findViewById(R.id.manageFundsCellView);
		manageFundsCell.setClickable(true);
		manageFundsCell.setOnClickListener(this);
		
		View accSettingsCell = view.findViewById(R.id.settingsCellView);
		accSettingsCell.setClickable(true);
		accSettingsCell.setOnClickListener(this);
				
		
		((TextView)view.findViewById(R.id.accountMarginUsedLabel)).setText(D.d.LocStr("Current Margin Requirement") + ":");
		((TextView)view.findViewById(R.id.accountImrLabel)).setText(D.d.LocStr("Initial Margin Requirement") + ":");
		((TextView)view.findViewById(R.id.accountAvtLabel)).setText(D.d.LocStr("Account Value Trigger") + ":");
		
		// Each InfoButton gets a localized title and help text through its public fields; the
		// margin, IMR and AVT titles are built by appending a colon to the localized name, as the
		// labels above are.
		Custom.InfoButton accountCashBalanceInfoButton = (Custom.InfoButton)view.findViewById(R.id.accountCashBalanceInfoButton);
		accountCashBalanceInfoButton.titleStr = D.d.LocStr("Account Balance:");
		accountCashBalanceInfoButton.infoStr = D.d.LocStr("The account cash balance in the account base currency.");
		
		Custom.InfoButton accountOpenPLInfoButton = (Custom.InfoButton)view.findViewById(R.id.accountOpenPLInfoButton);
		accountOpenPLInfoButton.titleStr = D.d.LocStr("Open P/L:");
		accountOpenPLInfoButton.infoStr = D.d.LocStr("The total unrealised profit and loss of all open positions in the account base currency.");
		
		Custom.InfoButton accountAccountValueInfoButton = (Custom.InfoButton)view.findViewById(R.id.accountAccountValueInfoButton);
		accountAccountValueInfoButton.titleStr = D.d.LocStr("Account Value:");
		accountAccountValueInfoButton.infoStr = D.d.LocStr("Cash Balance plus open profit and loss in the account base currency.");
		
		Custom.InfoButton accountMarginAvailableInfoButton = (Custom.InfoButton)view.findViewById(R.id.accountMarginAvailableInfoButton);
		accountMarginAvailableInfoButton.titleStr = D.d.LocStr("Margin Available:");
		accountMarginAvailableInfoButton.infoStr = D.d.LocStr("Available Funds to place new opening trades or orders (in the account base currency)");
		
		Custom.InfoButton accountMarginUsedInfoButton = (Custom.InfoButton)view.findViewById(R.id.accountMarginUsedInfoButton);
		accountMarginUsedInfoButton.titleStr = D.d.LocStr("Current Margin Requirment") + ":";
		accountMarginUsedInfoButton.infoStr = D.d.LocStr("The cumulative Margin Requirement of all open positions and orders (in the account base currency).");
		
		Custom.InfoButton accountLiquidityInfoButton = (Custom.InfoButton)view.findViewById(R.id.accountLiquidityInfoButton);
		accountLiquidityInfoButton.titleStr = D.d.LocStr("Liquidity:");
		accountLiquidityInfoButton.infoStr = D.d.LocStr("The health status of the account. A figure greater than 100% represents an account in overall profit. When an account reaches a liquidity value of 0% open positions and orders on the account will begin to be automatically liquidated.");
		
		Custom.InfoButton accountImrInfoButton = (Custom.InfoButton)view.findViewById(R.id.accountImrInfoButton);
		accountImrInfoButton.titleStr = D.d.LocStr("Initial Margin Requirement") + ":";
		accountImrInfoButton.infoStr = D.d.LocStr("The cumulative Initial Margin Requirement of all open positions and orders (in the account base currency).");
		
		Custom.InfoButton accountAvtInfoButton = (Custom.InfoButton)view.findViewById(R.id.accountAvtInfoButton);
		accountAvtInfoButton.titleStr = D.d.LocStr("Account Value Trigger") + ":";
		accountAvtInfoButton.infoStr = D.d.LocStr("The value at which liquidation will start if your Account Value falls through this level");
		
		
		// Builds the account rows, which in turn calls SetAccount to highlight the selection and
		// fill in the figures, so init ends with a fully populated screen.
		RefreshAccounts();
	}

	/**
	 * Dispatches on the clicked view's id. Each menu cell creates a new child controller, inits it
	 * with this view's context and pushes it on navController, so every tap builds a fresh screen.
	 */
	@Override
	public void onClick(View v)
	{
		Log.i(TAG, "Click...");

		if(v.getId() == R.id.accountHistoryCellView)
		{
			Log.i(TAG, "Account History!");
            D.d.TrackButton("Account Account History");

			HistoryViewController vController = new HistoryViewController();
			vController.init(view.getContext());
			navController.pushViewController(vController);
		}
		else if(v.getId() == R.id.manageFundsCellView)
		{
			Log.i(TAG, "Manage Funds!");
            D.d.TrackButton("Account Fund Management");

			FundManViewController vController = new FundManViewController();
			vController.init(view.getContext());
			navController.pushViewController(vController);
		}
		else if(v.getId() == R.id.settingsCellView)
		{
			Log.i(TAG, "Settings!");
			AccountSettingsViewController vController = new AccountSettingsViewController();
			vController.init(view.getContext());
			navController.pushViewController(vController);
		}
		else if(v.getId() == R.id.accountCFDRow)
		{
			// RefreshAccounts stores the row's index into D.d.config.accounts as the tag of its
			// text view. The listener is set on the row layout, so this branch matches only if
			// that layout's root carries the id accountCFDRow. For example, tapping the third row
			// yields tag 2 and selects accounts.get(2).
			int accountIndex = (Integer)(((TextView)v.findViewById(R.id.accountCFDText)).getTag());
			
			Account acc = D.d.config.accounts.get(accountIndex);
			
			Log.i(TAG, "   - cfd row group - "+accountIndex+" - "+acc.name);
			// The selected id, type and label are set here, and SetAccount then re-derives type
			// and label from the matching row, highlights it and saves the id.
			D.d.config.selAccountId = acc.id;
			D.d.config.currentAccount = acc.type;
			D.d.config.currentAccountLabel = acc.name;

			SetAccount("");
			// These activity and config follow-ups run only after SetAccount has recomputed the
			// account figures.
			SonarMarketsActivity.instance.AllToTop();
			D.d.config.SetSignalProvider();
		}
	}
	
	/**
	 * Walks the selector's children, highlights the row whose account id equals
	 * D.d.config.selAccountId and takes type and label from it. It then updates the header,
	 * figures, activity summary and background, and saves the id under the key showAccount. If no
	 * row matches, type and label keep their previous values and no row is highlighted.
	 */
	void SetAccount(String id)
	{
		Log.i(TAG, "Setting account to "+D.d.config.selAccountId);
		
		LinearLayout accountSelectorLayout = (LinearLayout)view.findViewById(R.id.accountSelector);
		for(int i=0;i<accountSelectorLayout.getChildCount();i++)
		{
			View v = accountSelectorLayout.getChildAt(i);
			Log.i(TAG, " - arow - "+i+" - tag:"+v.getTag());
			// Children without a tag are skipped here, before the cast to Integer below.
			if(v.getTag() == null)
				continue;
			
			// account rows are tagged with 876
			if( (v.getTag() instanceof Integer) && (Integer)(v.getTag()) == 876)
			{
				Log.i(TAG, " - cfd row group - "+v.getTag());
				TextView tv = (TextView) v.findViewById(R.id.accountCFDText);
				// This is the index tag written by RefreshAccounts, so it must still be a valid
				// position in accounts; the list must not shrink between RefreshAccounts and this
				// call.
				int accountIndex = (Integer)(tv.getTag());
				Log.i(TAG, "   - cfd row group - "+accountIndex);
				Account acc = D.d.config.accounts.get(accountIndex);
				
				// A null selAccountId matches no row, which leaves every row unhighlighted.
				if(acc.id.equals(D.d.config.selAccountId))
				{
					Log.i(TAG, "   - selected");
					tv.setBackgroundDrawable(D.d.rowSelectedDrawable);
					D.d.config.currentAccount = acc.type;
					D.d.config.currentAccountLabel = acc.name;
				}
				else
				{
					tv.setBackgroundDrawable(D.d.rowDrawable);
				}
			}
		}
		
		((TextView)view.findViewById(R.id.accountTypeHeaderLabel)).setText(
				D.d.LocStr(D.d.config.currentAccountLabel)
				+" "+
				D.d.LocStr("Account")+":");

		// The account data is updated before the labels and RefreshNumbers so they show the new
		// account's currency and figures rather than the previous one's.
		D.d.account.UpdateAccount();
		D.d.account.UpdateNumbers();

		((TextView)view.findViewById(R.id.accountCashBalanceLabel)).setText(D.d.account.assetAccount.currency.isocode + " " + D.d.LocStr("Balance") + ":");
		
		SonarMarketsActivity.instance.UpdateAccountSummary();
		
		RefreshNumbers();
		
		SonarMarketsActivity.instance.SetBG();

		D.d.config.SetConfigValue("showAccount", D.d.config.selAccountId);
	}
	
	/**
	 * Rebuilds the selector from scratch; removeAllViews drops the old rows, so calling this again
	 * after the account list changes does not duplicate them. With accounts A, B and C, the loop
	 * inflates three rows tagged 876 whose text views carry tags 0, 1 and 2, and SetAccount then
	 * highlights the one matching selAccountId. An empty account list leaves the selector empty.
	 */
	public void RefreshAccounts()
	{
		Log.i(TAG, "Refreshing accounts...");
		
		LinearLayout accountSelectorLayout = (LinearLayout)view.findViewById(R.id.accountSelector);
		
		accountSelectorLayout.removeAllViews();
		
		LayoutInflater lInflater = LayoutInflater.from(view.getContext());
		
		int count = 0;
		for(Account acc : D.d.config.accounts)
		{
			LinearLayout btnLayout = (LinearLayout)lInflater.inflate(R.layout.account_cfd_radio_button, null);
			TextView tv = (TextView) btnLayout.findViewById(R.id.accountCFDText);
			tv.setText("     "+D.d.LocStr(acc.name));
			accountSelectorLayout.addView(btnLayout);
			
			// Every row shares this controller as click listener; the row tag marks it for
			// SetAccount, and the text view's tag holds its position in the list.
			btnLayout.setOnClickListener(this);
			btnLayout.setTag(876);
			tv.setTag(count);
			count++;
		}
		
		SetAccount(D.d.config.selAccountId);
	}
	
	/**
	 * Copies the preformatted strings from D.d.account into the eight value labels without
	 * recomputing them. Callers that need fresh values must run UpdateAccount and UpdateNumbers
	 * first, as SetAccount does.
	 */
	public void RefreshNumbers()
	{
		((TextView)view.findViewById(R.id.accountCashBalanceValue)).setText(D.d.account.accountBalanceStr);
		((TextView)view.findViewById(R.id.accountOpenPL)).setText(D.d.account.openPLStr);
		((TextView)view.findViewById(R.id.accountAccountValue)).setText(D.d.account.accountValueStr);
		((TextView)view.findViewById(R.id.accountMarginAvailable)).setText(D.d.account.marginAvailableStr);
		((TextView)view.findViewById(R.id.accountLiquidity)).setText(D.d.account.liquidityStr);
		((TextView)view.findViewById(R.id.accountMarginUsed)).setText(D.d.account.marginUsedStr);
		((TextView)view.findViewById(R.id.accountImr)).setText(D.d.account.ImrStr);
		((TextView)view.findViewById(R.id.accountAvt)).setText(D.d.account.AvtStr);
	}

	/**
	 * Registers this controller as the receiver of rates events each time it is shown, replacing
	 * any earlier receiver; nothing happens when D.d.rates is null.
	 */
	@Override
	public void ViewControllerDisplayed()
	{
		Log.i(TAG, "displayed");
		if(D.d.rates != null)
			D.d.rates.eventReceiver = this;
	}

	/**
	 * Login and subscription responses need no action on this screen.
	 */
	@Override
	public void ratesLoginResponse(String error){}

	@Override
	public void subscribeToRatesResponse(String error){}



	/**
	 * Each rates response redraws the figures from D.d.account's current strings, whatever the
	 * error argument holds.
	 */
	@Override
	public void getRatesResponse(String error)
	{
		RefreshNumbers();
		
	}
}
