/*
 * Presents a screen for moving money between two of the configured accounts. init inflates the
 * layout and wires up the navigation bar, the From and To pickers, the step buttons and the amount
 * box, and it listens for keyboard show and hide events on the activity's main layout. Tapping
 * From or To opens a selection dialog, and the chosen index comes back through
 * DismissedWithOption. Transfer checks the choices and the amount, shows a loading dialog and
 * sends the request. TransferResponse receives the result, dismisses that dialog and reports the
 * outcome. Rate updates arrive after ViewControllerDisplayed registers this screen, and they
 * refresh the limit and balance labels.
 */
package com.landavex.SonarMarkets.UI.Account;

import android.content.Context;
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
import com.landavex.SonarMarkets.Models.Account;
import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.Models.MdsTransferFunds;
import com.landavex.SonarMarkets.Models.MdsTransferFundsEvent;
import com.landavex.SonarMarkets.Models.RatesEvent;
import com.landavex.SonarMarkets.R;
import com.landavex.SonarMarkets.SonarMarketsActivity;
import com.landavex.SonarMarkets.Util.LoadingDialog;
import com.landavex.SonarMarkets.Util.NavigationBar;
import com.landavex.SonarMarkets.Util.SelectDialog;
import com.landavex.SonarMarkets.Util.SelectDialogEvent;
import com.landavex.SonarMarkets.Util.ViewController;

import java.text.ParseException;
import java.util.ArrayList;

import org.w3c.dom.Element;

//------------------------------------------------------------------------------
public class TransferViewController extends ViewController
		implements View.OnClickListener,
					RatesEvent,
					CustomLinearLayoutKeyboardEvent,
					TextView.OnEditorActionListener,
					SelectDialogEvent,
                    MdsTransferFundsEvent
{
	private static String logTag = "TransferFunds";

	NavigationBar navBar;
	TextView fromAccountTextView;
	TextView toAccountTextView;
	TextView transferLimitTextView;
	TextView accountBalanceTextView;
	Custom.MyScrollView scrollView;
	EditText amountEditText;
	
	SelectDialog selectDialog;
	/**
	 * Set before each picker is shown so DismissedWithOption knows which side the returned index
	 * belongs to, since both pickers share the one dialog callback.
	 */
	boolean selectingFrom;

	/**
	 * -1 means no account has been chosen yet. Any other value is an index into
	 * D.d.config.accounts, so it stays valid only while that list keeps the same
	 * order.
	 */
	int fromAccI = -1;
	/**
	 * Follows the same -1 rule as fromAccI, and Transfer rejects the case where it equals
	 * fromAccI.
	 */
	int toAccI = -1;
	
	/**
	 * This is the amount that is checked and sent. The edit box is copied into it when the
	 * keyboard hides and when Transfer is tapped, which may be while the keyboard is still up.
	 */
	double amount;
	
	boolean showingKeyboard = false;

	/**
	 * Kept so TransferResponse can dismiss the dialog opened in Transfer, which cannot be
	 * cancelled and stays up until that response arrives.
	 */
	LoadingDialog ld;

	//--------------------------------------
	public TransferViewController()
	{
	
	}
	
	//--------------------------------------
	public void init ( Context viewContext)
	{
		D.d.TrackScreen("Transfer Funds");
		Log.i(logTag, "Loaded");

		view = (LinearLayout) LayoutInflater.from(viewContext).inflate(R.layout.transfer_funds, null);
		LinearLayout layout = (LinearLayout) view;
        D.d.LocView(layout);

		navBar = new NavigationBar(viewContext);
		navBar.setBarTitle( "Transfer Funds" );
		navBar.setLeftBarButton("Manage Funds", R.layout.navbar_button_back );
		NavigationBar.NavigationBarListener navBarListener = new NavigationBar.NavigationBarListener()
		{
		    @Override
			public void OnNavigationButtonClick(int index)
            {
                Log.i(logTag, "bar button: " + index );
                if (index == NavigationBar.NAVIGATION_BUTTON_LEFT)
                {
                    Log.i(logTag, "bye" );
                    navController.popViewController();
                }
			}//OnNavigationButtonClick
		};//NavigationBar.NavigationBarListener
		navBar.setNavigationBarListener( navBarListener );

		FrameLayout flNavBar = (FrameLayout) layout.findViewWithTag("navBar");
		flNavBar.addView(navBar);

		// The keyboard listener goes on the activity's main layout rather than on this screen's
		// view, and its events come back through KeyboardIsShownEvent.
		Custom.MyLinearLayout ml2 = (Custom.MyLinearLayout)SonarMarketsActivity.instance.findViewById( R.id.main2 );
		ml2.setKeyboardEventListener(this);

		fromAccountTextView =  (TextView)layout.findViewById( R.id.fromAccountText );
		toAccountTextView =  (TextView)layout.findViewById( R.id.toAccountText );
		transferLimitTextView =  (TextView)layout.findViewById( R.id.transferLimitText );
		accountBalanceTextView =  (TextView)layout.findViewById( R.id.accBalanceText );

		Button b = (Button) layout.findViewById(R.id.transferFundsButton);
		b.setOnClickListener(this);
		fromAccountTextView.setOnClickListener(this);
		toAccountTextView.setOnClickListener(this);

		scrollView = (Custom.MyScrollView) layout.findViewById(R.id.dealTicketScrollView);

		Button transferAmountUp = (Button) layout.findViewById(R.id.transferAmountUp);
		Button transferAmountDown = (Button) layout.findViewById(R.id.transferAmountDown);
		transferAmountUp.setOnClickListener(this);
		transferAmountDown.setOnClickListener(this);
		amountEditText = (EditText) layout.findViewById(R.id.transferAmountEditText);
		amountEditText.setOnEditorActionListener(this);
		
		// Starting from zero and formatting it at once means the box opens with a value the same
		// formatter can parse back.
		amount = 0.00;
		SetAmount();

		TextView tv = (TextView) layout.findViewById( R.id.transferText );
		if (tv != null)
			tv.setTextColor(viewContext.getResources().getColor(R.color.table_header_color_white));
	}//init


	//--------------------------------------
	void SetAmount()
	{
		// Uses formatter2, the same formatter KeyboardIsShownEvent parses with, so a value can
		// pass between the box and the field in either direction.
		String s = D.d.account.formatter2.format( amount );
		amountEditText.setText(s);
	}//SetAmount
	
	//--------------------------------------
	@Override
	public void getRatesResponse(String error)
	{
		Log.i( logTag, " - got rates" );
		// A rates update may change the source limit or the destination balance, so both labels
		// are refreshed; the error argument is not examined.
		UpdateTrLimit();
		if (showingKeyboard)
		{
		}
	}//getRatesResponse
	

	//--------------------------------------
	@Override
	public void onClick(View view)
	{
		int id = view.getId();

		if (id == R.id.fromAccountText)
		{
			Log.i(logTag, "From Account");
            selectingFrom = true;

			// Names are added in list order, so dialog index i is account i in
			// D.d.config.accounts, and DismissedWithOption relies on this.
			ArrayList<String> accountNameList = new ArrayList<String>();
			for ( Account a : D.d.config.accounts)
				accountNameList.add( a.name );
			selectDialog = new SelectDialog(this.view.getContext(), R.style.LoadingDialog, D.d.LocStr( "From:" ), accountNameList );
			selectDialog.listener = this;
			selectDialog.setCancelable(false);
			selectDialog.show();
		}//from account
		else if (id == R.id.toAccountText)
		{
			Log.i(logTag, "To Account");
			selectingFrom = false;

			ArrayList<String> accountNameList = new ArrayList<String>();
			for ( Account a : D.d.config.accounts)
				accountNameList.add( a.name );
			selectDialog = new SelectDialog(this.view.getContext(), R.style.LoadingDialog, D.d.LocStr( "To:" ), accountNameList );
			selectDialog.listener = this;
			selectDialog.setCancelable(false);
			selectDialog.show();
		}//to account
		else if (id == R.id.transferAmountUp)
		{
			Log.i(logTag, "Amount Up");
			// Each tap adds 100, and this step sets no upper bound.
			amount += 100.0;
			SetAmount();
		}//amount up
		else if (id == R.id.transferAmountDown)
		{
			Log.i(logTag, "Amount Down");
			amount -= 100.0;
			// The floor is 0.01 rather than 0. For example, 50 becomes -50 and is then raised to
			// 0.01, so stepping down never gives an amount that Transfer's minimum check rejects.
			amount = Math.max( 0.01, amount );
			SetAmount();
		}//amount down
		else if (id == R.id.transferFundsButton)
		{
			Log.i(logTag, "Transfer");
			// take the typed amount, as when the keyboard hides
			KeyboardIsShownEvent(false);
			Transfer();
		}//transfer
	}//onClick
	
	//--------------------------
	@Override
	public void DismissedWithOption(int index)
	{
		if (selectingFrom)
		{
			// The index is the position in the list the dialog was built from, in the same order
			// as D.d.config.accounts.
			Account myAccount = D.d.config.accounts.get(index);
			fromAccI = index;
            fromAccountTextView.setText(myAccount.name);
			Log.i( logTag, "Selected from: " + index + ", " + myAccount.name );
            // Choosing From refreshes both labels through UpdateTrLimit, while choosing To sets
            // only the balance below.
            UpdateTrLimit();
		}//select from
		else
		{
			Account myAccount = D.d.config.accounts.get(index);
			toAccountTextView.setText( myAccount.name );
			toAccI = index;
			Log.i( logTag, "Selected to: " + index + ", " + myAccount.name );
			accountBalanceTextView.setText(myAccount.accountBalanceStr);
		}//select to
	}//DismissedWithOption

	//--------------------------------------------
	void UpdateTrLimit()
	{
		// Nothing changes until a source account exists, so a chosen destination's balance is
		// refreshed here only once From has also been set.
		if ( fromAccI == -1 )
			return;

		if ( toAccI >= 0 )
		{
			Account myAccount = D.d.config.accounts.get(toAccI);
			accountBalanceTextView.setText(myAccount.accountBalanceStr);
		}

		if ( fromAccI >= 0 )
		{
			Account acct = D.d.config.accounts.get(fromAccI);
			// Shows the source account's withdrawal limit, formatted by that account's fbalance.
			transferLimitTextView.setText( acct.fbalance(acct.withdrawalLimit()) );
		}
	}//UpdateTrLimit

	//--
	@Override
	public void ViewControllerDisplayed()
	{
		Log.i( logTag, "displayed" );
		// Registers only when a rates object exists; if there is none, getRatesResponse will not
		// be called for this screen.
		if ( D.d.rates != null )
			D.d.rates.eventReceiver = this;
	}//ViewControllerDisplayed
	
	//--------------------------------------
	@Override
	public void KeyboardIsShownEvent(boolean keyboardIsShown)
	{
		if (keyboardIsShown)
		{
			Log.i(logTag, "keyboard shown" );
			showingKeyboard = true;
		}
		else
		{
			showingKeyboard = false;
			String amountStr = amountEditText.getText().toString();
			Log.i(logTag, " - entered amount: " + amountStr);

	try
	{
		// If the text cannot be parsed, amount becomes 0, and SetAmount then rewrites the box so
		// it always shows the value that would be sent.
		amount = D.d.account.formatter2.parse(amountStr).doubleValue();
	}
	catch (ParseException e) {e.printStackTrace();
		amount = 0;}

			Log.i(logTag, " - parsed amount: " + Double.toString(amount) );
			SetAmount();
		}
	}//KeyboardIsShownEvent
	

	//--------------------------------------------
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		if ( v == null )
			Log.i( logTag, " - editor - no view" );
		else if ( v.getId() == R.id.transferAmountEditText )
		{
			Log.i(logTag, " - editor amount, event: " + actionId);
		}
		// Returning false leaves the editor action unconsumed, so the system's default handling
		// for it still runs.
		return false;
	}//onEditorAction
	
	//----------------------------------------------
	void Transfer()
	{
		Account toAcct = null;
		// Stays 0 while no destination is chosen, but that case is already stopped by the toAccI
		// == -1 check before the minimum check is reached.
		double minDeposit = 0;
		// the minimum deposit is only known once a destination account is selected
		if ( toAccI >= 0 )
		{
			toAcct = D.d.config.accounts.get( toAccI );
			minDeposit = toAcct.MinDepAmount(1);
		}
		
		// The checks run in this order and only the first one that fails raises an alert, so at
		// most one message is shown per tap.
		if ( fromAccI == -1)
		{
			SonarMarketsActivity.instance.ShowAlertDialog(view.getContext(),
					D.d.LocStr( "Please note the following:" ),
					D.d.LocStr("Please choose Account From"));
		}//no from account
		else if ( toAccI == -1)
		{
			SonarMarketsActivity.instance.ShowAlertDialog(view.getContext(),
					D.d.LocStr( "Please note the following:" ),
					D.d.LocStr("Please choose Account To"));
		}//no to account
		else if ( toAccI == fromAccI)
		{
			SonarMarketsActivity.instance.ShowAlertDialog(view.getContext(),
					D.d.LocStr( "Please note the following:" ),
					D.d.LocStr("Accounts are the same"));
		}
		else if ( amount < 0.01 )
		{
			SonarMarketsActivity.instance.ShowAlertDialog(view.getContext(),
					D.d.LocStr( "Please note the following:" ),
					D.d.LocStr("Amount must be greater than zero"));
		}		
		else if ( amount < minDeposit )
		{
			String s = D.d.LocStr( "Please enter a minimum of 10.00." );
			// The localized template contains the literal 10.00, which is replaced by the real
			// minimum. For example, a minimum of 250 puts 250 as formatter2 renders it in that
			// place.
			s = s.replace( "10.00", D.d.account.formatter2.format( minDeposit ) );
			SonarMarketsActivity.instance.ShowAlertDialog(view.getContext(),
					D.d.LocStr( "Please note the following:" ),
					s);	
		}		
		else
		{
			Account fromAcct = D.d.config.accounts.get( fromAccI );
			toAcct = D.d.config.accounts.get( toAccI );
			
			ld = new LoadingDialog( view.getContext(), R.style.LoadingDialog, D.d.LocStr( "Transferring Funds" ) );
			ld.setCancelable( false );
			ld.show();
			
			// A new request object is made for each transfer, with this screen as its listener, so
			// the result comes back to TransferResponse.
			MdsTransferFunds mdsTransferFunds = new MdsTransferFunds();
			mdsTransferFunds.listener = this;
			mdsTransferFunds.TransferFunds( fromAcct, toAcct, amount );
		}//have all data needed
	}//Transfer
	
	//----------------------------------------
	@Override
	public void TransferResponse(Element elem, String error)
	{
		// The dialog is dismissed before either the error path or the success path runs.
		ld.dismiss();
		if (error != null)
		{
			// Only this exact server text is swapped for a localized message; any other error is
			// shown exactly as received.
			if ( error.equals("Insufficient Funds") )
				error = D.d.LocStr( "Invalid Entry: Withdrawal Amount" );
			SonarMarketsActivity.instance.ShowAlertDialog(view.getContext(),
					D.d.LocStr( "Please note the following:" ),				
					error);
			return;
		}//error

		// Names and ids come from the current fromAccI and toAccI, so they match the request only
		// if those indices have not changed since it was sent.
		Account from = D.d.config.accounts.get( fromAccI );
		Account to = D.d.config.accounts.get( toAccI );

		String s = D.d.LocStr( "Transaction ID:" );
		// The transaction id is read from the id attribute of the response element.
		s = s + " " + elem.getAttribute("id") + "\n\n";
		s = s + D.d.LocStr( "From:" ) + "\n";
		s = s + from.name + "\n";
		s = s + D.d.LocStr( "Account ID:" ) + " " + from.id + "\n\n";
		
		s = s + D.d.LocStr( "To:" ) + "\n";
		s = s + to.name + "\n";
		s = s + D.d.LocStr( "Account ID:" ) + " " + to.id + "\n\n";
		
		// This message uses formatter, not the formatter2 that the amount box uses.
		s = s + D.d.LocStr( "Amount:" ) + " " + D.d.account.formatter.format( amount );
		
		SonarMarketsActivity.instance.ShowAlertDialog(view.getContext(),
				D.d.LocStr( "Fund Transfer Complete" ),
				s);
	}//TransferResponse

	/**
	 * Required by RatesEvent; this screen takes no action on login or subscribe results.
	 */
	@Override
	public void ratesLoginResponse(String error)
	{
	}
	
	@Override
	public void subscribeToRatesResponse(String error)
	{
	}

}
