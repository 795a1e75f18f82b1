/*
 * Builds the account settings screen and keeps its controls in step with the saved preference
 * flags on D.d.config. init inflates the layout, adds a navigation bar whose button pops back to
 * the previous controller, and sets each control from its flag before wiring listeners. The
 * margin/leverage choice is saved at once in onCheckedChanged, and the order type is saved only
 * from the OK of a confirmation dialog. The 2FA toggle goes through a password panel, then an
 * OAuth request whose reply arrives in OAuthSet2FAResponse. init must run first, because every
 * other method uses the views it looks up.
 */
package com.landavex.SonarMarkets.UI.Account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.landavex.SonarMarkets.Custom;
import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.Models.LOAuthEvent;
import com.landavex.SonarMarkets.Models.RatesEvent;
import com.landavex.SonarMarkets.R;
import com.landavex.SonarMarkets.Util.NavigationBar;
import com.landavex.SonarMarkets.Util.ViewController;

/**
 * Serves as its own listener for clicks, radio-group changes, rates events and OAuth replies, so
 * one instance owns all dispatch for this screen.
 */
public class AccountSettingsViewController extends ViewController implements View.OnClickListener, RatesEvent, RadioGroup.OnCheckedChangeListener, LOAuthEvent  {
	private static String TAG = "AccountSettingsVC";
	
	NavigationBar navBar;
	
	/**
	 * Held as fields so the dialog callbacks in toTrueMarket and toQuoteFill can set them back
	 * when the user cancels.
	 */
	RadioButton trueMarketButton;
	RadioButton quoteFillButton;
	
	/**
	 * tfaLL is the password panel, hidden until ShowTFA shows it. tfaSettingsLL is the whole 2FA
	 * section, hidden in init when use2FA is false.
	 */
	LinearLayout tfaLL, tfaSettingsLL;
	TextView tfaTitleTV;
	TextView tfaActionTV;
	EditText tfaPassword1ET;
	EditText tfaPassword2ET;
	RadioButton tfaEnableButton;
	RadioButton tfaDisableButton;
	
	LinearLayout forceOpenLinearLayout;
	LinearLayout forceOpenTextLinearLayout;
	CheckBox forceOpenCheckBox;
	
	/**
	 * Sets the title, builds the view tree and fills every control from the saved config. All
	 * lookups below assume the account_settings layout holds these ids with these widget types.
	 */
	public void init(Context context) {
		D.d.TrackScreen("Account Settings");
		
		Log.i(TAG, "Loaded!");
		
		title = D.d.LocStr("Settings");
		
        LayoutInflater inflater = LayoutInflater.from(context);
        // The view is inflated with no parent, and the cast on the next line requires the layout's
        // root to be a LinearLayout.
        view = inflater.inflate(R.layout.account_settings, null);
        
        LinearLayout myView = (LinearLayout)view;
        D.d.LocView(myView);
        
        // Add nav bar
        navBar = new NavigationBar(context);
        
        navBar.setBarTitle(title);
        // The left button is labelled with the Account screen's title, since pressing it returns
        // there.
        navBar.setLeftBarButton(D.d.LocStr("Account"), R.layout.navbar_button_back);
        
        NavigationBar.NavigationBarListener l = new NavigationBar.NavigationBarListener(){
            @Override
            public void OnNavigationButtonClick(int buttonNum) {
                Log.i(TAG,"bar button: "+buttonNum);
                // buttonNum is ignored, so any bar button pops this controller.
                navController.popViewController();
            }
        };
        navBar.setNavigationBarListener(l);
        
        // The bar's container is found by its tag, not by an id.
        FrameLayout fl = (FrameLayout)myView.findViewWithTag("navBar");
        fl.addView(navBar);
        
		// Set OnClick handler
        RadioGroup rg = (RadioGroup)view.findViewById(R.id.marginLeverageGroup);
        // The same listener serves this group and the order-type group, and onCheckedChanged tells
        // them apart by checkedId.
        rg.setOnCheckedChangeListener(this);
        
        RadioButton rbMarginRate = (RadioButton)view.findViewById(R.id.useMarginRate);
        RadioButton rbLeverage = (RadioButton)view.findViewById(R.id.useLeverage);
        
        // The saved flag decides the initial choice. Because the group listener is already set,
        // checking a button here may fire onCheckedChanged, which only stores the value already
        // saved.
        if(D.d.config.useMarginRate){
        	Log.i("", " account - use margin...");
    		rbMarginRate.setChecked(true);
    		rbLeverage.setChecked(false);
    	}
        else{
        	rbMarginRate.setChecked(false);
        	rbLeverage.setChecked(true);
        	Log.i("", " account - use lev...");
        }
        
        String lAppLang = D.Lang();
    	// The leverage label is shrunk to 11 for these two languages only.
    	if(lAppLang.equals("es") || lAppLang.equals("pt")){
    		rbLeverage.setTextSize(11);
    	}
    	
    	// True Market / Quote Fill
    	RadioGroup rgMarkets = (RadioGroup)view.findViewById(R.id.trueMarketGroup);
        // This group's changes are only logged in onCheckedChanged. The click listeners on its
        // buttons, set just below, are what can lead to a save.
        rgMarkets.setOnCheckedChangeListener(this);
        trueMarketButton = (RadioButton)view.findViewById(R.id.trueMarketRadioButton);
        quoteFillButton = (RadioButton)view.findViewById(R.id.quoteFillRadioButton);
        trueMarketButton.setOnClickListener(this);
        quoteFillButton.setOnClickListener(this);
        
        // As with margin/leverage, the saved flag, not the layout default, decides which order
        // type starts checked.
        if(D.d.config.trueMarketOrders){
        	Log.i("", " tmgroup - true market");
        	trueMarketButton.setChecked(true);
        	quoteFillButton.setChecked(false);
    	}
        else{
        	trueMarketButton.setChecked(false);
        	quoteFillButton.setChecked(true);
        	Log.i("", " tmgroup - quote fill");
        }
        
        
        // True market Popup
        Custom.InfoButton tm = (Custom.InfoButton)view.findViewById(R.id.trueMarketInfoButton);
    	tm.titleStr = D.d.LocStr("True Market");
    	tm.infoStr = D.d.LocStr("Market order execution is guaranteed and execution occurs at the current price within the execution engine (not necessarily the price that is ‘clicked’).  This market order type can result in advantageous or disadvantageous order fills.");
    	
    	// Q Fill info button
    	Custom.InfoButton qf = (Custom.InfoButton)view.findViewById(R.id.quoteFillInfoButton);
    	qf.titleStr = D.d.LocStr("Quote Fill");
    	qf.infoStr = D.d.LocStr("Market orders are executed exactly at the price ‘clicked’.  Order execution is not guaranteed and in some instances (high volatility/fast market scenarios), the user may be required to resubmit orders.");
    	
    	// 2FA
    	tfaEnableButton = (RadioButton)view.findViewById(R.id.tfaEnableRB);
        tfaDisableButton = (RadioButton)view.findViewById(R.id.tfaDisableRB);
        // Both radios are driven from the one flag, so exactly one starts checked. DoneTFA applies
        // the same rule later.
        tfaEnableButton.setChecked(D.d.config.twoFactorAuth);
    	tfaDisableButton.setChecked(!D.d.config.twoFactorAuth);
        tfaEnableButton.setOnClickListener(this);
        tfaDisableButton.setOnClickListener(this);
        
        Custom.InfoButton tfaIB = (Custom.InfoButton)view.findViewById(R.id.tfaInfoButton);
    	tfaIB.titleStr = D.d.LocStr("Two-factor authentication (2FA)");
    	tfaIB.infoStr = D.d.LocStr("Two-factor authentication (2FA) is an additional, optional security setting that can be activated for your TradeHub® account. 2FA adds an extra step to the login process that can reduce the risk of unauthorised users from accessing your TradeHub® account.\n\nOnce you have activated 2FA, when you login to your TradeHub® account, In addition to your password, you will be required to input a code that will be sent to your primary contact number via SMS." );
    	
    	tfaLL = (LinearLayout)view.findViewById(R.id.tfaPasswordLL);
        tfaTitleTV = (TextView)view.findViewById(R.id.tfaTitleText);
        tfaPassword1ET = (EditText)view.findViewById(R.id.password1);
        tfaPassword2ET = (EditText)view.findViewById(R.id.password2);
        tfaActionTV = (TextView)view.findViewById(R.id.tfaActionButton);
    	// The panel starts hidden. ShowTFA fills in its texts and shows it, and cancel or action
    	// hides it again.
    	tfaLL.setVisibility(View.GONE);
    	
    	TextView tfaCancelTV = (TextView)view.findViewById(R.id.tfaCancelButton);
    	tfaCancelTV.setOnClickListener(this);
    	tfaActionTV.setOnClickListener(this);
    	
    	
    	tfaSettingsLL = (LinearLayout)view.findViewById(R.id.tfaSettingsLL);
    	if(!D.d.use2FA)
    		tfaSettingsLL.setVisibility(View.GONE);
    	
    	forceOpenCheckBox = (CheckBox)view.findViewById(R.id.forceOpenCheckBox);
    	   
    	// The box is only ever checked here, so when the flag is false it keeps the layout's
    	// default state.
    	if (D.d.config.forceOpenDealTicket)
    		forceOpenCheckBox.setChecked(true);
    	   
    	// A click listener, not a checked-change listener, is used, and toggleForceOpen flips the
    	// saved flag without reading the box. Box and flag stay in step only while they start
    	// equal.
    	forceOpenCheckBox.setOnClickListener(this);    
    	
    	forceOpenLinearLayout = (LinearLayout)view.findViewById(R.id.forceOpenLinearLayout);
    	forceOpenTextLinearLayout = (LinearLayout)view.findViewById(R.id.forceOpenTextLinearLayout);

	}
	
	/**
	 * Dispatches by view id. A tap on a radio that already matches its saved flag does nothing
	 * more than log.
	 */
	@Override
	public void onClick(View v) {
		Log.i(TAG,"Click...");
		// Only a click that changes the saved order type asks for confirmation.
		if(v.getId()==R.id.trueMarketRadioButton){
			Log.i(TAG," - true market");
			// Example: trueMarketOrders is false and the user taps True Market, so the
			// confirmation dialog opens. Tapping Quote Fill in the same state does nothing.
			if(!D.d.config.trueMarketOrders) toTrueMarket();
		}
        else if(v.getId()==R.id.quoteFillRadioButton){
        	Log.i(TAG," - quote fill");
        	if(D.d.config.trueMarketOrders) toQuoteFill();
        }
        else if(v.getId()==R.id.tfaEnableRB){
        	Log.i(TAG," - tfa enable");
        	if(!D.d.config.twoFactorAuth){
            	// The radio has already moved visually on tap. The panel opens, and DoneTFA later
            	// puts the radio back to whatever the saved flag then says.
            	ShowTFA();
        	}
        }
        else if(v.getId()==R.id.tfaDisableRB){
        	Log.i(TAG," - tfa disable");
        	if(D.d.config.twoFactorAuth){
            	ShowTFA();
        	}
        }
        else if(v.getId()==R.id.tfaCancelButton){
        	// Cancelling sends no request, so DoneTFA restores the radios to the unchanged flag.
        	tfaLL.setVisibility(View.GONE);
        	DoneTFA();
        }
        else if(v.getId()==R.id.tfaActionButton){
        	// The panel closes before validation, so after a mismatch the user must tap a 2FA
        	// radio again to retry.
        	tfaLL.setVisibility(View.GONE);
        	DoTFA();
        }
        else if(v.getId()==R.id.forceOpenCheckBox){
       	   toggleForceOpen();
       	 
        }

	}
	
	/**
	 * Inverts the in-memory flag, stores it under the storage key as a "boolean|true" or
	 * "boolean|false" string, then updates the flag itself.
	 */
	void toggleForceOpen(){
		boolean fo = !D.d.config.forceOpenDealTicket;
        D.d.config.SetConfigValue("ff.Settings.Storage", "/defaults/forceOpen/foOnDealTicket", "boolean|"+(fo?"true":"false"));
        D.d.config.forceOpenDealTicket = fo;
	}
	
	/**
	 * Validates the two password fields before asking the server to change 2FA. Example: "abc" and
	 * "abd" give "Passwords do not match". "abc" twice, when it differs from D.d.pwd, gives
	 * "Invalid Password". Each failure shows an alert, resets the radios and returns before any
	 * request is sent.
	 */
	void DoTFA(){
		String p1 = tfaPassword1ET.getText().toString();
		String p2 = tfaPassword2ET.getText().toString();
		
		if(!p1.equals(p2)){
			final AlertDialog ad = new AlertDialog.Builder(this.view.getContext()).create();  
			ad.setTitle(D.d.LocStr("Please note the following"));  
			ad.setMessage(D.d.LocStr("Passwords do not match")); 
			ad.setButton(D.d.LocStr("OK"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Log.i(TAG," - true market -- cancel");
					ad.dismiss();
				}}
			);
			ad.show();

			DoneTFA();
			return;
		}
		
		else if(!p1.equals(D.d.pwd)){
			final AlertDialog ad = new AlertDialog.Builder(this.view.getContext()).create();  
			ad.setTitle(D.d.LocStr("Please note the following"));  
			ad.setMessage(D.d.LocStr("Invalid Password")); 
			ad.setButton(D.d.LocStr("OK"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Log.i(TAG," - true market -- cancel");
					ad.dismiss();
				}}
			);
			ad.show();

			DoneTFA();
			return;
		}
		
        // The listener is set before the request so the reply reaches OAuthSet2FAResponse on this
        // instance.
        D.d.login.oauth.oauthListener = this;
        
        // The request asks for the opposite of the current flag. The flag itself is not touched
        // here; it changes only on a successful reply.
        D.d.login.oauth.Set2FA(!D.d.config.twoFactorAuth, "");
	}
	
	// LOAuthEvent 
	@Override
	public void OAuthLoginUserResponse(String error) {
	}
	
	@Override
	public void OAuthSet2FAResponse(String error) {
		// A non-null error means the change failed; the message reads the still-unchanged flag to
		// say which direction failed.
		if(error!=null){
			String lStr;
			if(D.d.config.twoFactorAuth)
				lStr = D.d.LocStr("Unable to disable 2FA");
			else
				lStr = D.d.LocStr("Unable to enable 2FA");
				
			final AlertDialog ad = new AlertDialog.Builder(this.view.getContext()).create();  
			ad.setTitle(D.d.LocStr("Please note the following"));  
			ad.setMessage(lStr); 
			ad.setButton(D.d.LocStr("OK"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Log.i(TAG," - true market -- cancel");
					ad.dismiss();
				}}
			);
			ad.show();
		}
		else {
			// Success (null error) flips the flag only now, after the server answered,
			// then persists the new state; on failure the flag is left as it was.
			D.d.config.twoFactorAuth = !D.d.config.twoFactorAuth;
			// Stored with the same "boolean|" prefix format as the other storage-path settings.
			String s = D.d.config.twoFactorAuth?"true":"false";
			D.d.config.SetConfigValue("ff.Settings.Storage", "/defaults/tfa", "boolean|"+s);
		}
		// Runs on both paths, so after a failure the radios snap back to the still-unchanged flag.
		DoneTFA();
	}
	
	/**
	 * Puts both 2FA radios back to the saved flag after a cancel, a failed validation or a server
	 * reply. The click listeners are detached while the check state is set, then reattached.
	 */
	void DoneTFA(){
		// Force set 
		tfaEnableButton.setOnClickListener(null);
		tfaDisableButton.setOnClickListener(null);

		tfaEnableButton.setChecked(D.d.config.twoFactorAuth);
    	tfaDisableButton.setChecked(!D.d.config.twoFactorAuth);
    	
    	tfaEnableButton.setOnClickListener(this);
		tfaDisableButton.setOnClickListener(this);
	}
	
	/**
	 * Clears both fields so earlier input is not reused. The texts come from the current flag:
	 * when 2FA is on, the panel offers "Disable", otherwise "Enable".
	 */
	void ShowTFA(){
		tfaPassword1ET.setText("");
		tfaPassword2ET.setText("");
		
		if(D.d.config.twoFactorAuth){
			tfaTitleTV.setText(D.d.LocStr("To disable 2FA, you will be required to input and confirm your password."));
			tfaActionTV.setText(D.d.LocStr("Disable"));
		}
		else{
			tfaTitleTV.setText(D.d.LocStr("To enable 2FA, you will be required to input and confirm your password."));
			tfaActionTV.setText(D.d.LocStr("Enable"));
		}
		tfaLL.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Runs each time this controller is shown. It registers only when a rates object exists, and
	 * the rate callbacks below just log or do nothing.
	 */
	@Override
	public void ViewControllerDisplayed() {
		Log.i(TAG,"displayed");
		// Reset event receiver
		if(D.d.rates != null)
			D.d.rates.eventReceiver = this;
	}
	
	// RatesEvent methods
	@Override
	public void ratesLoginResponse(String error) {}
	@Override
	public void PhLoginResponse(String error) {}
	@Override
	public void subscribeToRatesResponse(String error) {}
	@Override
	public void getRatesResponse(String error) {
		Log.i(TAG,"got rates");
	}

	// Radiogroup
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// checkedId is the RadioButton selected
		Log.i(TAG,"Radio: ");
		// Margin/leverage is saved at once through the two-argument SetConfigValue with "YES" or
		// "NO". This is a different format from the "boolean|" storage-path form used for the
		// other settings.
		if(checkedId == R.id.useLeverage){
				Log.i(TAG," - use leverage");
				D.d.config.useMarginRate = false;
				D.d.config.SetConfigValue("useMarginRate", "NO");
		}
		else if(checkedId == R.id.useMarginRate){
				Log.i(TAG," - use margin");
				D.d.config.useMarginRate = true;
				D.d.config.SetConfigValue("useMarginRate", "YES");	
		}
        // True Market / Quote Fill are saved only by the OK of their confirmation dialog
        else if(checkedId == R.id.trueMarketRadioButton){
        	Log.i(TAG," - true market");
        }
        else if(checkedId == R.id.quoteFillRadioButton){
        	Log.i(TAG," - quote fill");
        }
    }
	
	
	/**
	 * The first button, Cancel, checks Quote Fill again, because the tap already moved the radio.
	 * The second button, OK, stores "boolean|true", sets the flag and checks True Market. Example:
	 * flag false, tap True Market, press Cancel, and Quote Fill is checked again with the flag
	 * still false.
	 */
	public void toTrueMarket(){
		final AlertDialog ad = new AlertDialog.Builder(this.view.getContext()).create();
		ad.setTitle(D.d.LocStr("Market Order Execution Type"));  
		ad.setMessage(D.d.LocStr("Please Note: For ‘True Market’ market order execution, execution is guaranteed and execution occurs at the current price within the execution engine (not necessarily the price that is ‘clicked’).  This market order type can result in advantageous or disadvantageous order fills. Please click ‘OK’ to accept this order type.")); 
		ad.setButton(D.d.LocStr("Cancel"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Log.i(TAG," - true market -- cancel");
				trueMarketButton.setChecked(false);
				quoteFillButton.setChecked(true);
				ad.dismiss();
			}}
		);
		ad.setButton2(D.d.LocStr("OK"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Log.i(TAG," - true market -- confirm");
				D.d.config.SetConfigValue("ff.Settings.Storage", "/defaults/useTrueMarketOrders", "boolean|true");
				D.d.config.trueMarketOrders = true;
				trueMarketButton.setChecked(true);
				quoteFillButton.setChecked(false);
				ad.dismiss();
			}}
		);
		// the choice waits for Cancel or OK
		ad.setCancelable(false);
		ad.show();
	}
	
	/**
	 * Mirrors toTrueMarket. Cancel checks True Market again, and OK stores "boolean|false", clears
	 * the flag and checks Quote Fill.
	 */
	public void toQuoteFill(){
		final AlertDialog ad = new AlertDialog.Builder(this.view.getContext()).create();
		ad.setTitle(D.d.LocStr("Market Order Execution Type"));  
		ad.setMessage(D.d.LocStr("Please Note: For ‘Quote Fill’ market order execution, market orders are executed exactly at the price ‘clicked’.  Order execution is not guaranteed and in some instances (high volatility/fast market scenarios), the user may be required to resubmit orders. Please click ‘OK’ to accept this order type.")); 
		ad.setButton(D.d.LocStr("Cancel"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Log.i(TAG," - quote fill -- cancel");
				trueMarketButton.setChecked(true);
				quoteFillButton.setChecked(false);
				ad.dismiss();
			}}
		);
		ad.setButton2(D.d.LocStr("OK"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Log.i(TAG," - quote fill -- OK");
				D.d.config.SetConfigValue("ff.Settings.Storage", "/defaults/useTrueMarketOrders", "boolean|false");
				D.d.config.trueMarketOrders = false;
				trueMarketButton.setChecked(false);
				quoteFillButton.setChecked(true);
				ad.dismiss();
			}}
		);
		// the choice waits for Cancel or OK
		ad.setCancelable(false);
		ad.show();
	}

}
