/*
 * Runs the main tabbed screen after login. Five radio buttons each put a lazily created navigation
 * controller's view flipper into the tabcontent frame, and the controller shown is tracked as
 * currentNavController. onPause stops the timers, logs out and calls D.d.init(). onResume then
 * either rebuilds the login from settings saved as private files, with loginResponse finishing the
 * job, or refreshes account data and restarts the timers. Server errors and Back at a root screen
 * end in dialogs whose buttons reach Done, which clears the static instance and finishes the
 * activity.
 */
package com.landavex.SonarMarkets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.landavex.SonarMarkets.Models.Account;
import com.landavex.SonarMarkets.Models.AccountData;
import com.landavex.SonarMarkets.Models.AssetAccount;
import com.landavex.SonarMarkets.Models.Config;
import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.Models.Listing;
import com.landavex.SonarMarkets.Models.Login;
import com.landavex.SonarMarkets.Models.LoginEvent;
import com.landavex.SonarMarkets.UI.Account.AccountNavController;
import com.landavex.SonarMarkets.UI.Listings.ListingsNavController;
import com.landavex.SonarMarkets.UI.Orders.OrdersNavController;
import com.landavex.SonarMarkets.UI.Orders.OrdersViewController;
import com.landavex.SonarMarkets.UI.Positions.PositionsNavController;
import com.landavex.SonarMarkets.UI.Watchlists.WatchlistsNavController;
import com.landavex.SonarMarkets.UI.Watchlists.WatchlistsRootViewController;
import com.landavex.SonarMarkets.Util.LoadingDialog;
import com.landavex.SonarMarkets.Util.NavController;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

public class SonarMarketsActivity extends Activity implements CompoundButton.OnCheckedChangeListener, DialogInterface.OnClickListener, View.OnClickListener, LoginEvent
{
	/**
	 * Set in onCreate and cleared in onDestroy and Done; DismissKeyboard goes through this static
	 * field rather than this.
	 */
	public static SonarMarketsActivity instance = null;
	static public String N = "SonarMarketsActivity";

	/**
	 * Set only by onCheckedChanged. onBackPressed dereferences it without a null check, so it
	 * relies on onCreate having selected the positions tab.
	 */
	NavController currentNavController = null;
	
	/**
	 * The one dialog the activity tracks. While it is non-null, onBackPressed swallows Back. It is
	 * cleared by onClick and by the cancel listener in ShowAlertDialog.
	 */
	public AlertDialog alertDialog = null;
	/**
	 * onClick compares this tag to decide what a button press means: "Other" for plain alerts,
	 * "Session Expired" for the logout prompt.
	 */
	String showingDialogTitle = "";
	/**
	 * True between onResume and onPause. ShowPushMsg and the session dialog in HandleServerError
	 * act only while it is set.
	 */
	public Boolean isActive = false;
	
	/**
	 * Pending message text, shown once by ShowPushMsg and then set to null.
	 */
	public String pushMsg = null;


	
	public boolean fromLogin = false;
	/**
	 * When true, onResume logs in again from saved settings, and onPause does not finish the
	 * activity.
	 */
	public boolean tryRestore = false;
	
	/**
	 * Each tab controller starts null, is built on first selection of its tab and is reused on
	 * later selections.
	 */
	public AccountNavController accountNavController = null;
	public WatchlistsNavController watchlistsNavController = null;
	public ListingsNavController listingsNavController = null;
	public OrdersNavController ordersNavController = null;
	public PositionsNavController positionsNavController = null;

	
	RadioGroup tabsView = null;
	
	/**
	 * While the activity is inactive the message stays in pushMsg, so a later call can still show
	 * it; loginResponse makes that call after a successful restore.
	 */
	public void ShowPushMsg()
	{
		if (isActive && (pushMsg != null))
		{
	        AlertDialog.Builder alert = new AlertDialog.Builder(this); 
	        alert.setTitle("Message from Larkfield");
	        alert.setMessage(pushMsg);
	        alert.setCancelable(true);
	      
	        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();					
				}
			});
	        
	        alert.create().show();
	        // Cleared after showing so the next call does not show the same message again.
	        pushMsg = null;
	        Log.i("msg 2", " shown " + pushMsg);
		}
		else
		{
			Log.i("msg 2", " not shown yet");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Assigned first so code reached during the rest of setup can find this activity through
		// the static field.
		instance = this;		
	    
		D.d.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		
        // All controllers start null here, so the first selection of each tab below builds its
        // controller.
        accountNavController = null;
		watchlistsNavController = null;
	    listingsNavController = null;
	    ordersNavController = null;
	    positionsNavController = null;

		LayoutInflater inflater = LayoutInflater.from(this);
	    View view = inflater.inflate(R.layout.main2, null);
	    // The inflated tree passes through D.d.LocView before it is attached as the content view.
	    D.d.LocView((ViewGroup) view);
		setContentView(view);
		
		((RadioButton)findViewById(R.id.btnWatchlists)).setOnCheckedChangeListener(this);
		((RadioButton)findViewById(R.id.btnSearch)).setOnCheckedChangeListener(this);
		
		// The listener is attached before setChecked(true), so onCheckedChanged runs right away
		// and builds and displays the positions controller during onCreate. GoToPositions later
		// finds the button already checked, and CompoundButton calls no listener when the state
		// does not change.
		RadioButton positions = (RadioButton)findViewById(R.id.btnPositions);
		positions.setOnCheckedChangeListener(this);
		positions.setChecked(true);
		
		((RadioButton)findViewById(R.id.btnOrders)).setOnCheckedChangeListener(this);
		
		RadioButton account = (RadioButton)findViewById(R.id.btnAccount); 
		account.setOnCheckedChangeListener(this);

		// The account tab icon depends on the ISO code of the asset account whose id matches the
		// current account. Codes other than EUR, USD or GBP, or no matching asset account, keep
		// the layout's icon.
		Account acc = D.d.config.CurrentAccount();
		AssetAccount mtAcc = D.d.assetAccountsById.get(acc.id);
		
		if (mtAcc != null)
		{
			Log.i(".", " - csym " + mtAcc.currency.isocode);
		
			if (mtAcc.currency.isocode.equals("EUR"))
			{
				account.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tabs_account_selector_eur, 0, 0);
			}
			else if (mtAcc.currency.isocode.equals("USD"))
			{
				account.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tabs_account_selector_usd, 0, 0);
			}
			else if (mtAcc.currency.isocode.equals("GBP"))
			{
				account.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tabs_account_selector_gbp, 0, 0);
			}
		}

		// Needs LoginActivity.instance to be non-null at this point.
		LoginActivity.instance.playGekkoSound();
		
		View confirmButton = findViewById(R.id.confirmButton);
		confirmButton.setOnClickListener(this);
		
		if (!D.Lang().equals("es"))
		{
			D.Lang().equals("pt");
		}
		
		Log.i(N, " ---------------------- SonarMarketsActivity created -----------------------------");
		
		SetBG();

		GoToPositions();
        
        // The locale from D.Lang() becomes the default and is applied to the base context's
        // resources after the view is inflated, so it affects later resource lookups, not text
        // already set.
        Locale locale = new Locale(D.Lang()); 
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	}
	


	/**
	 * Tiles a bitmap over the tabcontent frame. When WL ends with the checked suffix: midgrey if
	 * the current account is not of that type and neither flag is set, otherwise blue. If WL lacks
	 * the suffix and neither flag is set, the background is left as the layout set it.
	 */
	public void SetBG()
    {
		FrameLayout flBG = (FrameLayout)findViewById(R.id.tabcontent);
        if(D.d.WL.endsWith("Ayondo"))
        {
    		if(!D.d.CurrentAccountIsAyondo() && !D.d.isSignalProvider && !D.d.isFollower)
    		{
	    		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_app_midgrey);
	    		BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
	    		//set bd to be repeated in both directions
	    		bd.setTileModeX(Shader.TileMode.REPEAT);
	    		bd.setTileModeY(Shader.TileMode.REPEAT);
	    		flBG.setBackgroundDrawable(bd);
	    		Log.i(N, " - set BG - SD");
            }
    		else
    		{
    			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_app_blue);
    			BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
    			//set bd to be repeated in both directions
    			bd.setTileModeX(Shader.TileMode.REPEAT);
    			bd.setTileModeY(Shader.TileMode.REPEAT);
    			flBG.setBackgroundDrawable(bd);
    			Log.i(N, " - set BG - larkfield");
    		}
		}
        
        // Runs apart from the WL check, so a signal provider or follower gets the blue background
        // even when WL lacks the suffix.
        if(D.d.isSignalProvider || D.d.isFollower)
        {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_app_blue);
    		BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
    		//set bd to be repeated in both directions
    		bd.setTileModeX(Shader.TileMode.REPEAT);
    		bd.setTileModeY(Shader.TileMode.REPEAT);			
    		flBG.setBackgroundDrawable(bd);
			
			Log.i(N, " - set BG - follower/TT");
        }

        
    }

	@Override
	protected void onStart() 
	{
	    super.onStart();
	    Log.i(N, "Kestrel started");
		D.d.log("Start");
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Fetched again on every resume because the restore path below replaces D.d with a new
		// instance, which would not carry the value set in onCreate.
		D.d.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
	    Log.i(N, "Kestrel resumed");
		D.d.log("Resume");

		
		isActive = true;
		// Restore runs only when LoginActivity's own fromLogin flag is false (not this class's
		// field) and tryRestore is set.
		if(!LoginActivity.instance.fromLogin && tryRestore)
		{
			// The stale dialog is dismissed and forgotten, so it neither sits over the loading
			// dialog nor keeps Back blocked.
			if (alertDialog != null)
			{
				alertDialog.dismiss();
				alertDialog = null;
			}
			
			new LoadingDialog(this, R.style.LoadingDialog, "Restoring session", false).show();
			
		
			// Earlier D.d state is discarded: a new D built from this activity and a fresh Login
			// marked as not logged in.
			D.d = new D(this);
			D.d.login = new Login();
			D.d.login.loggedIn = false;		
			
			// Each value comes from its own private file. A missing file yields an empty string,
			// so the login is then tried with empty values.
			D.d.serverURLStr = getSetting("restore_serverURL");
			
			D.d.uname = getSetting("restore_u");
			D.d.pwd = getSetting("restore_p");
			D.d.system = getSetting("restore_sys");
			D.d.login.doLogin(D.d.uname, D.d.pwd);
			String connectionInfo = String.format("%s, %s, %s", D.d.serverURLStr, D.d.uname, D.d.system);
			Log.i(N, "Restoring session on resume - " + connectionInfo);
			D.d.log("Restoring session on resume - " + connectionInfo);
			// Registers this activity as the receiver, so loginResponse completes the restore: it
			// restarts timers and shows the tabs.
			D.d.login.loginEventReceiver = this;
		}
		else
		{
			// The flag is consumed here, so a later resume can take the restore path.
			LoginActivity.instance.fromLogin = false;
			AccountNavController page = accountNavController;
			
			// When logged in, account data is rebuilt, every configured account is updated, and
			// the summary bar is refreshed before both timers restart; doPause stops the same two
			// timers.
			if ((D.d.login != null) && D.d.login.loggedIn)
			{
				Log.i(N, " - is logged in!");
				D.d.account = new AccountData();
				D.d.account.UpdateAccount();
				
				for (Account acc : D.d.config.accounts)
				{
					acc.Update();
				}
				
				UpdateAccountSummary();
				Log.i(N, " - starting timers!");
				D.d.rates.startTimer();
				D.d.async.startTimer();
			}
			else
			{
				Log.i(N, " - not logged in");
			}
		}
	}
	
	/**
	 * Stops both timers, checking each for null first.
	 */
	void doPause()
	{
		if (D.d.rates != null)
			D.d.rates.stopTimer();
		if (D.d.async != null)
			D.d.async.stopTimer();
	}
	
	
	@Override
	protected void onPause()
	{
		Log.i(N, "Kestrel paused");
		D.d.log("Pause");
		isActive = false;
		doPause();
		
		// Unlike doPause, these calls need D.d.rates and D.d.login to be non-null. Every pause
		// ends the session, which is why onResume must restore or refresh.
		D.d.rates.logout();
		D.d.login.Logout();
		D.d.init();
		
		// Called before super.onPause so the fade animations apply to this transition.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		super.onPause();
		
		// Without tryRestore, leaving the screen finishes the activity through Done.
		if (tryRestore == false)
			Done(); 
	}

	@Override
	protected void onStop()
	{
	    Log.i(N, "Kestrel stopped");
		D.d.log("Stop");
	    super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		D.d.log("Destroy");
		super.onDestroy();
	    Log.i(N, "Kestrel destroyed");
		instance = null;
		// The saved password setting is overwritten with an empty value on destroy, so a later
		// restore reads no password.
		saveSetting("restore_p", "");
	}
	
	/**
	 * Each setting is a separate app-private file named by its key. MODE_PRIVATE replaces the
	 * whole content, and the value is written as bytes in the platform default charset.
	 */
	public void saveSetting(String fname, String value)
	{
		try 
		{
			FileOutputStream fos = openFileOutput(fname, Context.MODE_PRIVATE);
			fos.write(value.getBytes());
			fos.close();
		} 
		catch (IOException e) 
		{
			Log.e(N, " - could not save: " + fname);
		}		
		finally
		{
			Log.e(N, " - saved: " + fname);	
		}		
	}
    
    /**
     * Reads every line and joins them without separators, so a file holding "ab" and "cd" on two
     * lines returns "abcd". A missing file throws FileNotFoundException, an IOException, and
     * returns an empty string.
     */
    public String getSetting(String fname)
    {
	    try
	    {
	    	FileInputStream fis = openFileInput(fname);
	    	InputStreamReader isr = new InputStreamReader(fis);
	
	    	BufferedReader bufferedReader = new BufferedReader(isr);    
        	StringBuilder sb = new StringBuilder();    
        	String line = bufferedReader.readLine();    
        	while (line != null) 
        	{   
        		sb.append(line);   
        		line = bufferedReader.readLine();    
        	}        
        	String text = sb.toString();
        	
        	isr.close();
        	return text;
        } 
        catch (IOException e) 
        {
        	Log.e(N, "  - setting not found: " + fname);
        	return "";
        }
    }
    
    
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// A RadioGroup also reports the previously checked button with isChecked false; that call
		// is ignored, so only the newly checked tab does work.
		if (isChecked)
		{
			Log.i(N, "Tab changed");
						
			// Any child tagged "tabView" is removed before the new tab's flipper is added.
			FrameLayout fl = (FrameLayout) findViewById(R.id.tabcontent);
			View tabView = fl.findViewWithTag("tabView");
			if (tabView != null)
			{
				fl.removeView(tabView);
				Log.i(N, " - removed current tab view");
			}
			
			// The outgoing controller is told it was dismissed before the incoming one is
			// displayed.
			if (currentNavController != null)
				currentNavController.NavControllerDismissed();
			
			
			if (buttonView.getId() == R.id.btnWatchlists)
			{
				Log.i(N, "Watchlists!");
				D.d.TrackButton("Tab Button - Watchlists");
				
				if (watchlistsNavController == null)
				{
					watchlistsNavController = new WatchlistsNavController();
					watchlistsNavController.init(getBaseContext());
					Log.i(N, " - added watchlists nav view");
				}
								
				fl.addView(watchlistsNavController.viewFlipper);
				watchlistsNavController.NavControllerDisplayed();
				currentNavController = watchlistsNavController;
			}
			else if (buttonView.getId() == R.id.btnSearch)
			{
				Log.i(N, "Search!");
				D.d.TrackButton("Tab Button - Search");
				
				if (listingsNavController == null)
				{
					listingsNavController = new ListingsNavController();
					listingsNavController.init(getBaseContext());
					Log.i(N, " - added listings nav view");
				}
				
				fl.addView(listingsNavController.viewFlipper);
				listingsNavController.NavControllerDisplayed();
				currentNavController = listingsNavController;
			}
			else if (buttonView.getId() == R.id.btnPositions)
			{
				Log.i(N, "Positions!");
				D.d.TrackButton("Tab Button - Positions");
				
				if (positionsNavController == null)
				{
					positionsNavController = new PositionsNavController();
					positionsNavController.init(getBaseContext());
					Log.i(N, "-------- added positions nav view -------------");
				}
				
				fl.addView(positionsNavController.viewFlipper);
				currentNavController = positionsNavController;
				currentNavController.NavControllerDisplayed();
				
				// The positions list is refreshed on every selection of the tab, not only when it
				// is first built.
				positionsNavController.update();
			}
			else if (buttonView.getId() == R.id.btnOrders)
			{
				Log.i(N, "Orders!");
				D.d.TrackButton("Tab Button - Orders");				
				
				if (ordersNavController == null)
				{
					ordersNavController = new OrdersNavController();
					ordersNavController.init(getBaseContext());
					Log.i(N, " - added orders nav view");
				}
				
				fl.addView(ordersNavController.viewFlipper);
				ordersNavController.NavControllerDisplayed();
				currentNavController = ordersNavController;
				
				// Only the orders root controller, at index 0, is refreshed, and only when
				// D.d.config exists.
				if (D.d.config != null)
				{
					OrdersViewController vc = (OrdersViewController) ordersNavController.viewControllers.get(0); 
					vc.update();
				}
			}
			else if (buttonView.getId() == R.id.btnAccount)
			{
				Log.i(N, "Account Tab");
				D.d.TrackButton("Tab Button - Account");
				
				if (accountNavController == null)
				{
					accountNavController = new AccountNavController();
					accountNavController.init(getBaseContext());
					Log.i(N, " - added account nav view");
				}
				
				fl.addView(accountNavController.viewFlipper);
				accountNavController.NavControllerDisplayed();
				currentNavController = accountNavController;
			}
			
			// Runs for whichever controller is current after the branch. For the five tab ids this
			// repeats the call the branch already made; for any other id it reaches the previous
			// controller again.
			currentNavController.NavControllerDisplayed();
		}
	}
	
	/**
	 * Switching happens through onCheckedChanged; if positions is already checked, nothing is
	 * rebuilt.
	 */
	public void GoToPositions()
	{
		Log.i(N, "---- Going to positions tab! ----");
		((RadioButton)findViewById(R.id.btnPositions)).setChecked(true);		
		Config config = D.d.config;
	}
	
	public void GoToOrders()
	{
		Log.i(N, "---- Going to orders tab! ----");
		((RadioButton)findViewById(R.id.btnOrders)).setChecked(true);
	}
	
	/**
	 * Checking the tab runs onCheckedChanged at once and builds watchlistsNavController if needed,
	 * so it is non-null below. The listing is handed to the root controller before ToTopAndUpdate
	 * returns to it.
	 */
	public void GoToWatchlists(Listing listingToOpen)
	{		
		Log.i(N, "---- Going to watchlists tab! ----");
		((RadioButton)findViewById(R.id.btnWatchlists)).setChecked(true);
		
		Log.i(N, "---- Gone to watchlists tab! ----");
		
		Config config = D.d.config;
		
		if (config != null)
		{
			WatchlistsRootViewController vc = (WatchlistsRootViewController) watchlistsNavController.viewControllers.get(0);
			
			vc.listingToAdd = listingToOpen;			
			watchlistsNavController.ToTopAndUpdate();
		}
	}
	
	/**
	 * A message containing "Not logged in" goes to HandleServerError instead of an ordinary alert.
	 * Any tracked dialog is dismissed first, so at most one tracked alert is on screen.
	 */
	public void ShowAlertDialog(Context c, String title, String msg)
	{
		if (alertDialog != null)
		{
			Log.i(N, "Already showing dialog; Not showing: " + title + " - " + msg);			
			alertDialog.dismiss(); 
		}
		
		if (msg.contains("Not logged in"))
		{
			HandleServerError(msg);
		}
		else
		{	
			// The OK button goes to this activity's onClick, which clears alertDialog; the "Other"
			// tag makes it do nothing more.
			alertDialog = new AlertDialog.Builder(c).create();
			showingDialogTitle = "Other";
			alertDialog.setTitle(title);
			alertDialog.setMessage(msg);
			alertDialog.setButton("OK", this);
			alertDialog.setCanceledOnTouchOutside(false);
			// Closed with Back rather than OK: forget it too, or Back stays dead.
			alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					alertDialog = null;
				}
			});
			alertDialog.show();
		}
	}
	
	/**
	 * Dismisses both dialogs and marks the login as ended. Only while the activity is active does
	 * it also log out of rates and show the Session Expired prompt; otherwise only state changes.
	 */
	public void HandleServerError(String error)
	{
		Log.e(N, "Server Error: " + error);
		D.d.log("Server error: " + error);
		
		if (alertDialog != null)
		{
			Log.i(N, " - dismissing alert dialog");
			alertDialog.dismiss();
		}
		
		if (LoadingDialog.instance != null)
		{
			Log.i(N, " - dismissing loading dialog");
			LoadingDialog.instance.dismiss();
		}
		
		D.d.login.loggedIn = false;
		
		if (isActive)
		{	
			if (D.d.rates != null)
				D.d.rates.logout();
						
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			// This dialog has only a positive button, so onClick receives BUTTON_POSITIVE and
			// calls Done.
			b.setPositiveButton(D.d.LocStr("Login Screen"), this);
			alertDialog = b.create();
			
			showingDialogTitle = "Session Expired";
			alertDialog.setTitle(D.d.LocStr(showingDialogTitle));
			alertDialog.setMessage(D.d.LocStr("You have been logged out due to inactivity, slow connection, or you may have logged in at another location."));
			
			// Not cancelable, so Back cannot close it; onBackPressed also returns early while
			// alertDialog is set.
			alertDialog.setCancelable(false);
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.show();
		}
	}

	/**
	 * Every tracked dialog click dismisses the dialog and clears alertDialog. Under the Session
	 * Expired tag, the negative button retries login with the stored name and password, and any
	 * other button finishes the activity.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		alertDialog = null;
		
		Log.i("", " -------------- " + which + " ------------------ -2" );
		
		if (showingDialogTitle.equals("Session Expired"))
		{
			Log.i("", " -------------- trying to restore ------------------" );
			if (which == DialogInterface.BUTTON_NEGATIVE)
			{
				D.d.log("Trying to restore session...");
				D.d.login.loginEventReceiver = this;
				D.d.login.doLogin(D.d.uname, D.d.pwd);
				
				new LoadingDialog(this, R.style.LoadingDialog, "Restoring session", false).show();
			}
			else
			{
				Log.i("", " -------------- to login ------------------" );
				
				Done();
			}
		}
	}
	
	/**
	 * A null errorStr means success: timers restart, the tabs appear, the current controller is
	 * displayed again, the keyboard hides, and any pending push message shows. On error, a
	 * dialog's OK logs out, stops timers and finishes.
	 */
	@Override
	public void loginResponse(String errorStr) 
	{				
		if (LoadingDialog.instance != null)
		{
			Log.i(N, " - dismissing loading dialog");
			LoadingDialog.instance.dismiss();
		}
						
		if (errorStr != null)
		{
			Log.e(N, "Login Error: " + errorStr);
			D.d.log("Restore session Error: " + errorStr);
			ShowAlertDialog(this, "Could not login", errorStr);			
			
			AlertDialog.Builder d = new AlertDialog.Builder(this);
			AlertDialog alrtdlg = d.create();
			alrtdlg.setTitle(D.d.LocStr("Could not login"));
			alrtdlg.setMessage(errorStr);
			alrtdlg.setButton(D.d.LocStr("OK"), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface d,int which)
				{
					d.dismiss();
					D.d.log("Logout");
			    	
					if (D.d.rates != null)
			    		D.d.rates.logout();
					if (D.d.async != null)
						D.d.async.stopTimer();
					
			    	D.d.login.Logout();
					
					Done();
				}
			});
			
			alrtdlg.show();
		}
		else
		{
			D.d.log("Restored session");
			D.d.rates.startTimer();
			D.d.async.startTimer();
			
			ShowTabs();
			if (currentNavController != null)
				currentNavController.NavControllerDisplayed();
			DismissKeyboard();
			
			ShowPushMsg();
		}
		
	}
	
	/**
	 * Fills the summary bar from D.d.account and colours liquidity by its fraction: 60 gives 0.6
	 * (white), 30 gives 0.3 (opaque orange), 20 gives 0.2 (steady red), 5 gives 0.05 (red,
	 * blinking across calls).
	 */
	public void UpdateAccountSummary()
	{
		TextView tv = (TextView)findViewById(R.id.accountSummaryCashBalanceLabel);
		tv.setText(D.d.account.assetAccount.currency.isocode + " " + D.d.LocStr("Balance:"));
		
		tv = (TextView)findViewById(R.id.accountSummaryCashBalance);
		tv.setText(D.d.account.accountBalanceStr);
		tv = (TextView)findViewById(R.id.accountSummaryOpenPL);
		tv.setText(D.d.account.openPLStr);
		tv = (TextView)findViewById(R.id.accountSummaryMarginAvailable);
		tv.setText(D.d.account.marginAvailableStr);

		tv = (TextView)findViewById(R.id.accountSummaryLiquidity);
		tv.setText(D.d.account.liquidityStr);
		tv.setVisibility(View.VISIBLE);
		
		// Dividing by 100.0 keeps the fraction a double; 30 becomes 0.3, not 0.
		double liq = D.d.account.liquidity / 100.0;
		if (liq > 0.5)
		{
			tv.setTextColor(Color.WHITE);
			D.d.account.liquidityVisible = true;
			tv.setVisibility(View.VISIBLE);
		}
		else if ((liq > 0.25) && (liq <= 0.5))
		{
			tv.setTextColor(0xffff9a00);
			D.d.account.liquidityVisible = true;
			tv.setVisibility(View.VISIBLE);
		}	
		else if (liq <= 0.25)
		{
			tv.setTextColor(Color.RED);
			
			// Below 0.1, liquidityVisible flips on each call, so repeated calls make the value
			// blink. Between 0.1 and 0.25 it stays visible from the earlier setVisibility.
			if (liq < 0.1) // < 10%
			{
				D.d.account.liquidityVisible = !D.d.account.liquidityVisible;
				
				if (D.d.account.liquidityVisible)			
					tv.setVisibility(View.VISIBLE);
				else
					tv.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Returns each controller already built to its root screen. The watchlists root's pending
	 * listing is cleared first so the reset does not open it again.
	 */
	public void AllToTop()
	{
		if (watchlistsNavController != null)
		{
			WatchlistsRootViewController vc = (WatchlistsRootViewController) watchlistsNavController.viewControllers.get(0);
			vc.listingToAdd = null;
			watchlistsNavController.ToTopAndUpdate();
		}
		
		if (listingsNavController != null)
		{
			listingsNavController.ToTopAndUpdate();
		}
		
		if (positionsNavController != null)
		{
			positionsNavController.ToTopAndUpdate();
		}
		
		if (ordersNavController != null)
		{
			ordersNavController.ToTopAndUpdate();
		}
	}
	
	/**
	 * Asks each controller already built to refresh its top screen; the method name says this
	 * applies only when that screen is a chart.
	 */
	public void UpdateTopChartRightCS()
	{
		if (watchlistsNavController != null)
		{
			watchlistsNavController.UpdateTopVCIfChart();
		}
		
		if (listingsNavController != null)
		{
			listingsNavController.UpdateTopVCIfChart();
		}
		
		if (positionsNavController != null)
		{
			positionsNavController.UpdateTopVCIfChart();
		}
		
		if (ordersNavController != null)
		{
			ordersNavController.UpdateTopVCIfChart();
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.confirmButton) {
			DismissKeyboard();
		}
	}

	public void HideTabs()
	{
	}
	
	/**
	 * Shows the tab bar and removes the confirm bar from layout; loginResponse calls this after a
	 * restore.
	 */
	public void ShowTabs()
	{
		findViewById(R.id.tabs).setVisibility(View.VISIBLE);
		findViewById(R.id.confirmBar).setVisibility(View.GONE);
	}
	
	/**
	 * Goes around the onBackPressed override to get the platform's default Back handling.
	 */
	public void SuperBack()
	{
		super.onBackPressed();
	}
	
	/**
	 * Back does nothing while a tracked dialog is open. It pops one screen when the current stack
	 * holds more than one, and at a root screen it asks for logout confirmation.
	 */
	@Override
	public void onBackPressed()
	{
		if (alertDialog != null)
	    {
			Log.i(N, "- back pressed!");
	    	return;
	    }
		
		Log.w(N, "back");
        if (currentNavController.viewControllers.size() > 1)
        {
            currentNavController.popViewController();
            return;
        }
    	
        AlertDialog.Builder d = new AlertDialog.Builder(this);
		AlertDialog alrtdlg = d.create();
		alrtdlg.setTitle(D.d.LocStr("Logout?"));
		alrtdlg.setMessage(D.d.LocStr("Please tap 'Confirm' to logout of your account."));
		alrtdlg.setButton(D.d.LocStr("Confirm"), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface d,int which)
			{
				D.d.log("Logout");
				d.dismiss();
	    	
				// Confirming logs out of rates and login, then finishes through Done; Cancel only
				// closes the dialog.
				D.d.rates.logout();
				D.d.login.Logout();
			
				Done();
			}
		});
		alrtdlg.setButton2(D.d.LocStr("Cancel"), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface d,int which)
			{
				d.dismiss();
			}
		});
		
		alrtdlg.show();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
	    super.onConfigurationChanged(newConfig);
	    Log.i(N, "Config changed ");
	    
	    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) 
	    {
	        Log.i(N, " - landscape");
	    }
	    else
	    {
	    	Log.i(N, " - portrait");
	    }
	}
	
	/**
	 * instance is cleared before finish so the static field no longer points at a finishing
	 * activity.
	 */
	public void Done() 
	{
		instance = null;
	    finish();		
	}
	
	/**
	 * Works through the static instance. A null instance or no focused view throws inside the try
	 * and is logged instead.
	 */
	public void DismissKeyboard()
    {
		try
		{
			InputMethodManager imm = (InputMethodManager)instance.getSystemService(
				      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(instance.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		catch (Exception e)
		{
			Log.i(N, " - no keyboard to dismiss");
		}
    }
	
	/**
	 * Required by LoginEvent; a logout notification does nothing here.
	 */
	@Override
	public void didLogout() {
		
	}
}
