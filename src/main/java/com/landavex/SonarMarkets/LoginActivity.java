package com.landavex.SonarMarkets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.Models.Login;
import com.landavex.SonarMarkets.Models.LoginEvent;
import com.landavex.SonarMarkets.Util.LoadingDialog;
import com.landavex.SonarMarkets.Util.LoadingDialogEvent;
import com.landavex.SonarMarkets.Util.MigrationSuspendedDialog;
import com.landavex.SonarMarkets.Util.SuspendedDialog;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LoginActivity extends Activity
		implements View.OnClickListener, TextView.OnEditorActionListener,
		 View.OnTouchListener, LoginEvent, CompoundButton.OnCheckedChangeListener, LoadingDialogEvent {
	/**
	 * Set in onCreate and cleared in onDestroy, so other code reaches the live screen through it
	 * and sees null once this screen is destroyed.
	 */
	public static LoginActivity instance;
	/**
	 * True only between the end of onResume and onPause; ShowPushMsg checks it so a message is
	 * displayed only on a resumed screen.
	 */
	public Boolean isActive = false;
	/**
	 * Pending message text, kept until a resumed ShowPushMsg displays it and then cleared.
	 */
	public String pushMsg;
	/**
	 * Set true just before SonarMarketsActivity is started after a successful login; nothing in
	 * this class resets it.
	 */
	public boolean fromLogin;
	/**
	 * When the screen is not active the message stays in pushMsg, and onResume calls this again,
	 * so a message delivered while paused appears on the next resume.
	 */
	public void ShowPushMsg() {

		if (!isActive) {
			Log.i("msg"," not shown yet");
			return;
		}
		if (pushMsg != null) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Message from Brightvale");
        builder.setMessage(pushMsg);
        builder.setCancelable(true);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
		// Clearing it means a later onResume finds nothing and does not show the same message
		// again.
		pushMsg = null;
		Log.i("msg"," shown "+pushMsg);
		} else {
			Log.i("msg"," not shown yet");
		}
	}
	/**
	 * Created in onCreate with up to 10 simultaneous streams on the ring stream; soundID is the
	 * handle from load and is played only by playGekkoSound.
	 */
	SoundPool soundPool;
	int soundID;
	private String logTag = "LoginActivity";
	/**
	 * Set when the login button is tapped and nulled by every path that dismisses it;
	 * loginResponse ignores any answer while it is null.
	 */
	LoadingDialog loadingDialog = null;
	boolean backPressed = false;
	/**
	 * Base URL of the selected system, written by GoToLive and GoToDemo and copied into
	 * D.d.serverURLStr on each first-step login.
	 */
	String serverStr = "";
	/**
	 * The single error dialog ShowAlertDialog keeps open; null again once its OK button is
	 * pressed.
	 */
	AlertDialog alertDialog = null;
	CheckBox rememberLoginCheckBox;
	CheckBox rememberUsernameCheckBox;
	EditText loginCodeEText;
	/**
	 * The persisted form of this choice is the string "none", "both" or "username" under the
	 * saveWhat setting.
	 */
	enum SaveWhat {
		NONE, BOTH, USERNAME
	};
	SaveWhat saveWhat = SaveWhat.NONE;
	/**
	 * Filled by the package-name checks in onCreate; linkURL is a host without scheme, while
	 * signupLiveUrl and privacyUrl are keys passed through D.d.LocStr when tapped. A name matching
	 * no check leaves all three empty.
	 */
	String linkURL = "";
	String signupLiveUrl = "";
	String privacyUrl = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		instance = this;
		// D.d is created first because every later step in this method reads from it.
		D.d = new D(this);

		D.d.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		D.d.TrackScreen("Login Screen");
		
		super.onCreate(savedInstanceState);

		// The layout is inflated by hand so the whole view tree can be passed to D.d.LocView
		// before it is attached with setContentView.
		View view = LayoutInflater.from(this).inflate(R.layout.login2,null);

		D.d.LocView((ViewGroup) view);

		setContentView(view);

		Log.i(logTag, " - created");

		Locale def = Locale.getDefault();
		Log.i("D", " - lang is " + D.Lang());
		Log.i("D", String.format(
				" - lang is %s %s %s %s %s %s %s %s",
				def.getCountry(), def.getDisplayCountry(),
				def.getDisplayLanguage(), def.getDisplayName(),
				def.getDisplayVariant(), def.getISO3Country(),
				def.getISO3Language(), def.toString()));

		Button loginBtn = (Button) findViewById(R.id.loginButton);
		loginBtn.setOnClickListener(this);

		usernameText = (EditText) findViewById(R.id.username);
		usernameText.setOnClickListener(this);
		usernameText.setOnEditorActionListener(this);
		usernameText.setOnTouchListener(this);
		usernameText.setHint(D.d.LocStr("Username"));

		passwordText = (EditText) findViewById(R.id.password);
		passwordText.setOnClickListener(this);
		passwordText.setOnEditorActionListener(this);
		passwordText.setOnTouchListener(this);
        passwordText.setHint(D.d.LocStr("Password"));

		loginCodeEText = (EditText) findViewById(R.id.loginCode);
		loginCodeEText.setOnClickListener(this);
		loginCodeEText.setOnEditorActionListener(this);
		loginCodeEText.setOnTouchListener(this);
        // Hidden until the server answers requirePin; its visibility decides in onClick whether a
        // tap sends credentials or a code.
        loginCodeEText.setVisibility(View.GONE);

        // Any edit to the username, and below to the password, hides the code field, so the next
        // login tap starts over with a new Login instead of sending a code for changed
        // credentials.
        usernameText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                loginCodeEText.setVisibility(View.GONE);
            }
        });

        passwordText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                loginCodeEText.setVisibility(View.GONE);
            }
        });

        usernameText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		rememberLoginCheckBox = (CheckBox) findViewById(R.id.rememberLoginCheck);
		rememberLoginCheckBox.setOnClickListener(this);

		Custom.InfoButton remInfo = (Custom.InfoButton) findViewById(R.id.remInfoButton);
		remInfo.titleStr = D.d.LocStr("Remember my username and password");
		remInfo.infoStr = D.d.LocStr("Your username and password are stored on your phone upon a successful login.");
		remInfo.context = this;
		
		rememberUsernameCheckBox = (CheckBox) findViewById(R.id.rememberUsernameCheck);
		rememberUsernameCheckBox.setOnClickListener(this);

		Custom.InfoButton remUname = (Custom.InfoButton) findViewById(R.id.remUsernameOnlyButton);
		remUname.titleStr = D.d.LocStr("Remember my username only");
		remUname.infoStr = D.d.LocStr("Your username is stored on your phone upon a successful login.");
		remUname.context = this;

		RadioButton loginLiveRadio = (RadioButton) findViewById(R.id.loginLiveRadio);
		loginLiveRadio.setOnCheckedChangeListener(this);
		RadioButton loginDemoRadio = (RadioButton) findViewById(R.id.loginDemoRadio);
		loginDemoRadio.setOnCheckedChangeListener(this);

		// GoToDemo runs before the radio is checked so D.d.toLive already matches;
		// onCheckedChanged then sees no switch and neither saves the system setting nor hides the
		// code field.
		GoToDemo();

		RadioButton rb = loginDemoRadio;
		rb.setChecked(true);

		Log.i("_","Lang - ["+D.Lang()+"]");

        // Sets the process default locale and the resource configuration to D.d.Lang(), so
        // resources loaded afterwards follow that language code, e.g. "es".
        Locale locale = new Locale(D.d.Lang());
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        // For "es" the demo radio and the remember text drop to 11sp; for "pt" the demo radio
        // shrinks and the remember text may wrap onto two lines.
        if (D.d.Lang().equals("es") ){
            rb = (RadioButton)findViewById(R.id.loginDemoRadio);
            rb.setTextSize(11);
            TextView rp = (TextView)findViewById(R.id.rememberLoginText);
            rp.setTextSize(11);
        } else if (D.d.Lang().equals("pt") ) {
            rb = (RadioButton)findViewById(R.id.loginDemoRadio);
            rb.setTextSize(11);
            TextView rp = (TextView)findViewById(R.id.rememberLoginText);
            rp.setLines(2);
            rp.setSingleLine(false);
		}

		TextView privacy = (TextView)findViewById(R.id.privacyTextView);
		privacy.setOnClickListener(this);

		TextView versionView = (TextView)findViewById(R.id.versionTextView);

		// Example: "com.landavex.SonarMarkets" gives lastIndexOf('.') = 12 and D.d.WL =
		// "SonarMarkets"; a package name without a dot gives -1 and keeps the whole name.
		String p = getPackageName();
		int i = p.lastIndexOf('.');
		String packageName = p.substring(i+1);

		D.d.WL = packageName;

		Log.i("","Whitelabel: "+D.d.WL);
        
		String version = "";
        // If the package cannot be found the version stays empty and the label shows only the
        // localized word.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(p, 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

		versionView.setText(D.d.LocStr("Version")+" "+version);
		D.d.version = version;

		// Only KGIContrax hides both remember rows and wires the alternate link view; GetLogin
		// also skips restoring credentials for it.
		if (D.d.WL.equals("KGIContrax")) {
			LinearLayout websiteLink = (LinearLayout) findViewById(R.id.gekkoLinkText);
			websiteLink.setOnClickListener(this);
            LinearLayout rememberLayout = (LinearLayout) findViewById(R.id.rememberLayout);
            rememberLayout.setVisibility(View.GONE);
            LinearLayout rememberUsernameLayout = (LinearLayout) findViewById(R.id.rememberUsernameOnlyLayout);
            rememberUsernameLayout.setVisibility(View.GONE);
        } else {
			LinearLayout websiteLink = (LinearLayout) findViewById(R.id.gekkoLink);
			websiteLink.setOnClickListener(this);
		}

		setVolumeControlStream(AudioManager.STREAM_RING);
		
		soundPool = new SoundPool(10, AudioManager.STREAM_RING, 0);
		soundID = soundPool.load(this, R.raw.gekko_sound, 1);
		
        TextView gekkoUrl = (TextView) findViewById(R.id.gekkoLinkUrl);        
        TextView copyrightLabel = (TextView) findViewById(R.id.copyrightLabel);

		Log.i(".", " - WL: " + D.d.WL);

        if (D.d.WL.equals("Ayondo")) {
			linkURL = "www.brightvale.example";
			copyrightLabel.setText("©2013 Brightvale Group");
			signupLiveUrl = "Signup ayondo Live URL";
			privacyUrl = "Privacy ayondo URL";
		}
		if (D.d.WL.equals("PPDE")) {
			linkURL = "www.quillon.example";
			copyrightLabel.setText("©2013 Quillon");
			signupLiveUrl = "Signup PPDE Live URL";
			privacyUrl = "Privacy PPDE URL";
            D.d.use2FA = true;
		}
		if (D.d.WL.equals("Kenanga")) {
			linkURL = "www.tamberlow.example";
			copyrightLabel.setText("©2013 Tamberlow");
			signupLiveUrl = "Signup ayondo Live URL";
			privacyUrl = "Privacy ayondo URL";
		}
		if (D.d.WL.equals("AlphaMarkets")) {
			linkURL = "www.ostrova.example";
			copyrightLabel.setText("©2013 Ostrova Group");
			signupLiveUrl = "Signup ayondo Live URL";
			privacyUrl = "Privacy ayondo URL";
		}
		if (D.d.WL.equals("ayondoPRO")) {
			linkURL = "www.brightvale-elite.example";
			copyrightLabel.setText("©2013 Brightvale Elite");
			signupLiveUrl = "Signup ayondoPro Live URL";
			privacyUrl = "Privacy ayondo URL";
		} else         
        	if (D.d.WL.equals("DeltaIndex")) {
        		copyrightLabel.setText("©2013 Corvane");
        		linkURL = "www.corvane.example";
        		signupLiveUrl = "Signup Delta Index Live URL";
        	} else
        	if (D.d.WL.equals("ActivotradeMini")) {
        		copyrightLabel.setText("©2013 Lumeris");
                linkURL = "www.lumeris.example";
        		signupLiveUrl = "Signup Activotrade Live URL";
            	privacyUrl = "Privacy ActivotradeMini URL";
			} else
        	if (D.d.WL.equals("CFDs")) {
    			copyrightLabel.setText("©2013 Halvern Desk");
        		linkURL = "www.halvern.example";
        		signupLiveUrl = "Signup CFDs Live URL";
            	privacyUrl = "Privacy CFDs URL";
			} else 
			if (D.d.WL.equals("YourTradingBroker")) {
        		copyrightLabel.setText("©2013 Pellwick Partners");
            	linkURL = "www.pellwick.example";
        		signupLiveUrl = "Signup YourTradingBroker Live URL";
            	privacyUrl = "Privacy YTB URL";
			} else 
			if (D.d.WL.equals("SpreadMarket")) {
				copyrightLabel.setText("©2013 Dunmore Exchange");
            	linkURL = "dunmore.brightvale.example";
        		signupLiveUrl = "Signup SpreadMarket Live URL";
            	privacyUrl = "Privacy SpreadMarket URL";
			} else 
			if (D.d.WL.equals("KGIContrax")) {
				copyrightLabel.setText("©2013 Fenwick Hollis");
            	linkURL = "www.fenwickhollis.example";
        		signupLiveUrl = "";
            	privacyUrl = "Privacy KGI URL";
				TextView demoSignUpTextView = (TextView) findViewById(R.id.signUpDemoText);
				demoSignUpTextView.setVisibility(View.GONE);
				TextView liveSignUpTextView = (TextView) findViewById(R.id.signUpLiveText);
				liveSignUpTextView.setVisibility(View.GONE);
                D.d.use2FA = true;
			} else 
			if (D.d.WL.equals("TradeCantab")) {
				copyrightLabel.setText("©2013 Ardlow Capital");
            	linkURL = "www.ardlow.example";
        		signupLiveUrl = "Signup TradeCantab Live URL";
			} else 
			if (D.d.WL.equals("ContinentalMarkets")) {
				copyrightLabel.setText("©2013 Rivenstead Group");
            	linkURL = "www.rivenstead.example";
        		signupLiveUrl = "Signup ContinentalMarkets Live URL";
            	privacyUrl = "Privacy Continental URL";
			} else 
			if (D.d.WL.equals("IntentTrading")) {
				copyrightLabel.setText("©2013 Solbrook Capital");
            	linkURL = "solbrook.example";
        		signupLiveUrl = "Signup ayondo Live URL";
            	privacyUrl = "Privacy Intent URL";
			} else 
			if (D.d.WL.equals("SonarMarkets")) {
				copyrightLabel.setText("©2013 Kestrel Bay");
            	linkURL = "www.kestrelbay.example";
        		signupLiveUrl = "Signup Sonar Live URL";
            	privacyUrl = "Privacy Sonar URL";
			}
        
        gekkoUrl.setText(linkURL);

		Date today = new Date();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
		String datePart = sdf.format(today);

		// Replaces the literal "2013" in whatever the label now holds with the current four-digit
		// year from the "yyyy" format.
		String c = copyrightLabel.getText().toString();
		c = c.replace("2013", datePart);
		copyrightLabel.setText(c);

		SetupLogin();
	}
	/**
	 * Called from onCreate and again from onResume after GetLogin, so for ayondoPRO it overrides
	 * any restored demo choice: the radio group is swapped for fixed text and the live server is
	 * forced each time.
	 */
	protected void SetupLogin() {
		RadioButton loginLiveRadio = (RadioButton) findViewById(R.id.loginLiveRadio);
		if (D.d.WL.equals("ayondoPRO")) {
			RadioGroup loginSystemRadio = (RadioGroup) findViewById(R.id.loginSystemRadioGroup);
			loginSystemRadio.setVisibility(View.GONE);
			LinearLayout loginSystemTexts = (LinearLayout) findViewById(R.id.loginSystemRadioGroupReplace);
			loginSystemTexts.setVisibility(View.VISIBLE);
			GoToLive();
			loginLiveRadio.setChecked(true);

			Log.i(".", " - only going to live!");
		}
	}
	@Override
	protected void onStart() {
		// overridePendingTransition is called on start and on pause so entering and leaving this
		// screen use the fade animations.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		super.onStart();
		Log.i(logTag, " - started");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(logTag, " - resumed");
		// GetLogin restores saved state before SetupLogin applies its overrides; isActive is set
		// only after both, so a pending push message is shown over the restored form.
		GetLogin();
		SetupLogin();
		isActive = true;
		ShowPushMsg();
	}
	
	@Override
	protected void onPause() {
		// Dismissing and nulling here abandons any in-flight login, so a late loginResponse
		// returns without acting.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		super.onPause();
		Log.i(logTag, " - paused");

		isActive = false;

		// Persists the form according to the remember checkboxes whenever the screen leaves the
		// foreground, not only after a successful login.
		SaveLogin();
	}
	@Override
	protected void onStop() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
		super.onStop();
		Log.i(logTag, " - stopped");
	}

	@Override
	protected void onDestroy() {
		instance = null;
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
		super.onDestroy();
		Log.i(logTag, " - destroyed");
	}
	
	/**
	 * Plays only when D.d.WL is exactly "Gekko"; for any other value this does nothing.
	 */
	public void playGekkoSound() {
		
		if(D.d.WL.equals("Gekko"))
		{
			soundPool.play(soundID, 1, 1, 1, 0,  1f);
			
			Log.e("Test", "Played sound");
		}
	}

	@Override
	public void onClick(View v) {
		// The dialog is shown and made non-cancelable before the request starts, and its listener
		// is this activity so its Cancelled callback can abort the Login.
		if (v.getId() == R.id.loginButton) {
		    D.d.TrackButton("Login to My Account");
			Log.i(logTag, "Login: " + usernameText.getText().toString());
			
			String msg = D.d.LocStr("Logging in");

			loadingDialog = new LoadingDialog(this, R.style.LoadingDialog, msg,true);
			loadingDialog.listener = this;
			loadingDialog.setCancelable(false);
			loadingDialog.show();

			// A hidden code field means step one: a fresh Login replaces any earlier one and
			// receives the credentials. A visible field means the server asked for a code, so the
			// existing Login is reused and sent the stored D.d.uname and D.d.pwd together with the
			// code.
			if (loginCodeEText.getVisibility() == View.GONE) {
				D.d.tradeThrottleMs = 0;
				D.d.login = new Login();
				D.d.login.loggedIn = false;

				D.d.login.loginEventReceiver = this;
				// serverStr was set by GoToLive or GoToDemo; D.d.system is derived from it, e.g. a
				// URL ending "/demo/" contains "demo" and gives "Demo", anything else gives
				// "Live".
				D.d.serverURLStr = serverStr;
				D.d.uname = usernameText.getText().toString();
				D.d.pwd = passwordText.getText().toString();

				D.d.system = "Live";
				if (serverStr.contains("demo")) {
					D.d.system = "Demo";
				} else {
					D.d.system = "Live";
				}
				// The restore_* settings are rewritten on every first-step login, whatever the
				// remember choice.
				saveSetting("restore_serverURL", serverStr);
				saveSetting("restore_u", D.d.uname);
				// The password is kept for a restore only when the user asked to be remembered.
				saveSetting("restore_p", rememberLoginCheckBox.isChecked() ? D.d.pwd : "");
				saveSetting("restore_sys", D.d.system);

				Log.i(".", " - login vc -- sending uname/pwd");
				D.d.login.doLogin(D.d.uname,
						D.d.pwd);
			} else {
				Log.i(".", " - login vc -- sending code");

				String code = loginCodeEText.getText().toString();
				D.d.login.doLogin(D.d.uname,
						D.d.pwd,code);
			}

		} else if (v.getId() == R.id.username) {
			Log.i(logTag, "Username click");
		} else if (v.getId() == R.id.password) {
			Log.i(logTag, "Password editor action: ");
		} else if (v.getId() == R.id.gekkoLink || v.getId() == R.id.gekkoLinkText) {
            TextView gekkoUrl = (TextView) findViewById(R.id.gekkoLinkUrl);        
            String url = gekkoUrl.getText().toString();
            Log.i(logTag, "Link to - " + url);

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+url));
            startActivity(intent);
		} else if (v.getId() == R.id.signUpDemoText) {
		} else if (v.getId() == R.id.signUpLiveText) {
            String signupUrl = D.d.LocStr(signupLiveUrl);
            Log.i(logTag, "Signup Live - " + signupUrl);
            
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+signupUrl));
            startActivity(intent);
		}  else if (v.getId() == R.id.privacyTextView) {
            String privacyLocUrl = D.d.LocStr(privacyUrl);
            Log.i(logTag, "Privacy:" + privacyLocUrl);

			// PDFs open through the Google Docs viewer; the scheme is prepended below
			if (privacyLocUrl.endsWith(".pdf")) {
				privacyLocUrl = "docs.google.com/gview?embedded=true&url=http://"+privacyLocUrl;
			}

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+privacyLocUrl));
            startActivity(intent);
		} else if (v.getId() == R.id.rememberLoginCheck) {
            Log.i(logTag, "Remember login: " + rememberLoginCheckBox.isChecked());
            // The two remember boxes are kept mutually exclusive: checking one clears the other,
            // and saveWhat becomes "both", "username" or "none" for GetLogin to restore.
            // setChecked does not fire onClick, so the box cleared here writes nothing itself.
            if (rememberLoginCheckBox.isChecked()) {
                rememberUsernameCheckBox.setChecked(false);
                saveSetting("saveWhat", "both");
            } else {
            	saveSetting("saveWhat", "none");
            }
		} else if (v.getId() == R.id.rememberUsernameCheck) {
            Log.i(logTag, "Remember username only: " + rememberUsernameCheckBox.isChecked());
            if (rememberUsernameCheckBox.isChecked()) {
                rememberLoginCheckBox.setChecked(false);
                saveSetting("saveWhat", "username");
            } else {
            	saveSetting("saveWhat", "none");
            }
		}
	}

	@Override
	public void onBackPressed() {
		Log.w(logTag,"back");
		// While a login is in flight, back only dismisses the dialog and abandons the login; the
		// activity stays open.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		} else {
			backPressed = true;
			super.onBackPressed();
		}
	}
	/**
	 * A second call finds the field null and returns, so error paths can call this without
	 * checking first.
	 */
	public void DismissLoadingDialog() {
		if(loadingDialog == null)
			return;
		loadingDialog.dismiss();
		loadingDialog = null;
	}
	@Override
	public void loginResponse(String error) {
		// A null dialog means the login was cancelled or the screen was paused, stopped or backed
		// out of, so the late answer is dropped.
		if (loadingDialog == null)
			return;
		
		// error is null on success; a non-null value is matched against fixed server codes in
		// order, with substring matching only for the "Please download and use" message, which is
		// itself passed to LocStr.
		if (error != null) {
			Log.e(logTag, "Login Error: " + error);

			D.d.log("Login Error: " + error);
			DismissLoadingDialog();

		    if(error.equals("suspended")) {
		    	// The button opens the reassessment page for D.d.config.suspendedGuid, read when
		    	// the button is tapped rather than when the dialog is built.
		    	class MyListener implements View.OnClickListener {
		    		public void onClick(View v) {		    		
		    			Log.e(logTag," go to site");
		    			
		    			String url = "https://www.platform.example/live/ams/proxy/Reassessment?Guid="+
		        				D.d.config.suspendedGuid;
		    			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		    			startActivity(intent);
		    		}
		    	}

		    	
	        	SuspendedDialog susDialog = new SuspendedDialog(this,R.style.LoadingDialog,new MyListener());
	        	susDialog.show();

		    } else if(error.equals("migrationSuspended")) {
		    	class MyListener implements View.OnClickListener {
		    		public void onClick(View v) {
		    			Log.e(logTag," go to site");

						// D.d.toLive is read at tap time and picks the live or demo path.
						String url = "https://www.platform.example/"+(D.d.toLive ? "live" : "demo")+"/ams/proxy/BrexitMigration?Guid="+
		    					D.d.config.migrateGuid;
		    			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		    			startActivity(intent);
		    		}
		    	}

	        	MigrationSuspendedDialog susDialog = new MigrationSuspendedDialog(this,R.style.LoadingDialog,new MyListener());
	        	susDialog.show();

	        } else if (error.equals("errorInvalidLogin")) {
		        ShowAlertDialog(this, D.d.LocStr("Could not login"), D.d.LocStr("Invalid username/password"));
			} else if (error.equals("ErrorIncorrectPin") || error.equals("errorInvalidPin") || error.equals("ErrorInvalidCode")) {
		        ShowAlertDialog(this, D.d.LocStr("Could not login"), D.d.LocStr("Login Failed. Invalid Login Code"));
			} else if(error.equals("VerificationSessionExpired") || error.equals("ErrorCodeExpired")) {
				// Expired, over-limit, unsendable and not-pending codes hide the field, so the
				// next tap restarts with username and password on a new Login.
				ShowAlertDialog(this, D.d.LocStr("Could not login"), D.d.LocStr("Login Code has expired. Please try to login again."));
                loginCodeEText.setVisibility(View.GONE);
            } else if(error.equals("ErrorTooManyAttempts") || error.equals("ErrorTooManyIncorrectPins")) {
				ShowAlertDialog(this, D.d.LocStr("Could not login"), D.d.LocStr("Login Failed. Too many failed login code attempts. Please try to login again."));
                loginCodeEText.setVisibility(View.GONE);
            } else if(error.equals("ErrorSendingCode")) {
				ShowAlertDialog(this, D.d.LocStr("Could not login"), D.d.LocStr("Unable to send Login Code. Please try to login again."));
                loginCodeEText.setVisibility(View.GONE);
            } else if(error.equals("ErrorAccountNotPending")) {
				ShowAlertDialog(this, D.d.LocStr("Could not login"), D.d.LocStr("Unable to login. Account is not waiting for a Login Code. Please try to login again."));
                loginCodeEText.setVisibility(View.GONE);
            } else if (error.equals("requirePin")) {
                // requirePin is a second step rather than a failure: the field is emptied and
                // shown, and the next login tap sends the code.
                loginCodeEText.setText("");
                loginCodeEText.setHint(D.d.LocStr("Login Code"));
                loginCodeEText.setVisibility(View.VISIBLE);
			} else if (error.contains("Please download and use")) {
				ShowAlertDialog(this, D.d.LocStr("Could not login"), D.d.LocStr(error));
			} else {
				ShowAlertDialog(this, D.d.LocStr("Could not login"), D.d.LocStr("Could not login"));
			}
		} else {
            // On success the code field is hidden, credentials are saved per the remember boxes,
            // and the five navigation controller references of an existing SonarMarketsActivity
            // are nulled before it is started. The loading dialog is not dismissed here; onPause
            // dismisses it when this screen is covered.
            loginCodeEText.setVisibility(View.GONE);
            SaveLogin();
            
			D.d.log("Logged in");

            if (SonarMarketsActivity.instance != null) {
            	Log.i("Login"," -**-");
            	SonarMarketsActivity.instance.accountNavController = null;
            	SonarMarketsActivity.instance.watchlistsNavController = null;
				SonarMarketsActivity.instance.listingsNavController = null;
				SonarMarketsActivity.instance.ordersNavController = null;
				SonarMarketsActivity.instance.positionsNavController = null;
            }
			fromLogin = true;
			Intent myIntent = new Intent(this, SonarMarketsActivity.class);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(myIntent);
		}
	}
	/**
	 * Only one alert at a time: an open one is dismissed and replaced by the new one, and the OK
	 * handler nulls the field so the next call finds none.
	 */
	public void ShowAlertDialog(Context ctx, String title, String msg) {
        if (alertDialog != null) {
        	Log.i(logTag,"Already showing dialog; Not showing: " + title + " - " + msg);
        	alertDialog.dismiss();
        }
        	
        alertDialog = new AlertDialog.Builder(ctx).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(msg);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,	"OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                		alertDialog.dismiss();
                        alertDialog = null;
                    }
                });
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }
	EditText usernameText;
	EditText passwordText;

	void SetUsernameTo(String s) {
		// A null argument becomes an empty field.
		if (s == null) {
			usernameText.setText("");
		} else {
			usernameText.setText(s);
		}
	}
	void SetPasswordTo(String s) {
		if (s == null) {
			passwordText.setText("");
		} else {
			passwordText.setText(s);
		}
	}
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (v.getId() == R.id.username) {
			Log.i(logTag, "Username editor action: " + actionId);
			if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                if (v.getText().length() == 0)
                    SetUsernameTo(null);
                else
                	SetUsernameTo(v.getText().toString());
            }
		} else if (v.getId() == R.id.password) {
			Log.i(logTag, "Password editor action: " + actionId);
			if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                if (v.getText().length() == 0) {
                	SetPasswordTo(null);
                } else {
                	SetPasswordTo(v.getText().toString());
                }
            }
		}

		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v.getId() == R.id.username) {
		} else if (v.getId() == R.id.password) {
		}
		return false;
	}

	public void saveSetting(String key, String value) {
		try {
			// Each key is its own private file; opening it this way truncates it, so the value
			// replaces any earlier one. getBytes uses the default charset, which getSetting's
			// InputStreamReader also uses.
			FileOutputStream fos = openFileOutput(key,Context.MODE_PRIVATE);
			fos.write(value.getBytes());
			fos.close();
		} catch (IOException e) {
			Log.e(logTag, " - could not save: " + key);
		} finally {
			Log.e(logTag, " - saved: " + key);
		}
	}

    /**
     * Lines are joined without their breaks, e.g. a file holding "a\nb" returns "ab". A missing
     * file raises FileNotFoundException, an IOException, so unknown keys read as "".
     */
    public String getSetting(String key) {
        try
        {
        	FileInputStream fis = openFileInput(key);
        	InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }

            isr.close();
            
            return sb.toString();
        }
		catch (IOException e) {
            Log.e(logTag,"  - setting not found: " + key);
            return "";
        }
    }
    
    
    /**
     * Three outcomes: remember login writes both fields, remember username writes the username and
     * an empty password, and neither writes both empty, erasing anything stored before.
     */
    void SaveLogin() {
        String u = "";
        String p = "";
        if (rememberLoginCheckBox.isChecked()) {
            u = usernameText.getText().toString();
            p = passwordText.getText().toString();
            
            saveSetting("loginu", u);
            saveSetting("loginp", p);
            
            return;
        } else if (rememberUsernameCheckBox.isChecked()) {
            u = usernameText.getText().toString();
            p = "";
            
            saveSetting("loginu", u);
            saveSetting("loginp", p);
            
            return;
        }
        
        
        saveSetting("loginu", "");
        saveSetting("loginp", "");
    }

    void GetLogin() {
        // The system setting holds "live" or "demo" as written by onCheckedChanged; empty or
        // "demo" selects demo, any other non-empty value live. GoToLive or GoToDemo runs before
        // setChecked so the radio listener sees no switch.
        String value = getSetting("system");
        
        if (value.length() > 0 && !value.equals("demo")) {
            GoToLive();
            RadioButton rb = (RadioButton)findViewById(R.id.loginLiveRadio);
            rb.setChecked(true);
        } else {
            GoToDemo();
            RadioButton rb = (RadioButton)findViewById(R.id.loginDemoRadio);
            rb.setChecked(true);
        }
        
        // Remember?
        value = getSetting("saveWhat");
        if (value.equals("both")) {
            rememberLoginCheckBox.setChecked(true);
            rememberUsernameCheckBox.setChecked(false);
        } else if (value.equals("username")) {
            rememberLoginCheckBox.setChecked(false);
            rememberUsernameCheckBox.setChecked(true);
        } else {
            rememberLoginCheckBox.setChecked(false);
            rememberUsernameCheckBox.setChecked(false);
        }

        // For KGIContrax the username and password fields are left untouched, matching the hidden
        // remember rows.
        if (D.d.WL.equals("KGIContrax")) {
			Log.i("", " - fenwick hollis - not getting uname/pwd");
		} else {
			value = getSetting("loginu");
			usernameText.setText(value);

			value = getSetting("loginp");
			passwordText.setText(value);
		}
    }

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView.getId() == R.id.rememberLoginCheck) {
			
			Log.i(logTag, " remember " + buttonView.isChecked());
			
			if (buttonView.isChecked()) {
				

			}
			
		} else if (buttonView.getId() == R.id.loginLiveRadio) {
			Log.i(logTag, " - login live: " + buttonView.isChecked());
			if (buttonView.isChecked()) {
				if (!D.d.toLive) {
					loginCodeEText.setVisibility(View.GONE);
					GoToLive();
					saveSetting("system", "live");
				}
			}
			
		} else if (buttonView.getId() == R.id.loginDemoRadio) {
			Log.i(logTag, " - login demo: " + buttonView.isChecked());
			if (buttonView.isChecked()) {
				if (D.d.toLive) {
					loginCodeEText.setVisibility(View.GONE);
                    saveSetting("system", "demo");
    				GoToDemo();
				}
			}
		}
	}
	/**
	 * Switches only the target: serverStr and D.d.toLive change together and nothing is saved;
	 * callers handle the radio and the system setting.
	 */
	public void GoToLive() {
		serverStr = "https://www.platform.example/live/";
		D.d.toLive = true;
	}
	
	public void GoToDemo() {
		serverStr = "https://www.platform.example/demo/";
		D.d.toLive = false;
	}

	
	/**
	 * Limits typed characters to acceptedCharacters and reports TYPE_CLASS_PHONE as its input
	 * type.
	 */
	public class DecimalKeyListener extends DigitsKeyListener {

		@Override
		protected char[] getAcceptedChars() {
			return acceptedCharacters;
		}

		@Override
		public int getInputType() {
			return InputType.TYPE_CLASS_PHONE;
		}

		// Digits, '.' and the locale's decimal separator
		private final char[] acceptedCharacters = new char[] {
				'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.',
				new DecimalFormatSymbols().getDecimalSeparator() };
	}

	@Override
	public void didLogout() {
	}
	@Override
	public void Cancelled() {
		Log.i(logTag,"Cancelled!");
		if (D.d.login != null)
			D.d.login.Cancel();

		loadingDialog.dismiss();
		loadingDialog = null;
	}
}
