/*
 * Holds the app's shared session state in one static instance. This includes login and server
 * details, id lookup tables and account lists that init creates empty, locale-aware number
 * formatters and gradient drawables. The constructor stores itself in d and calls init, so it must
 * run before anything reads state through D.d. Localisation flows LocView to LocStr to GetTRFile:
 * a translation table is loaded from a raw resource on first use or on a change of language, then
 * looked up per string. It also opens info dialogs for info-button clicks, sends analytics screen
 * and button events once mFirebaseAnalytics is set, and posts app log messages as JSON.
 */
package com.landavex.SonarMarkets.Models;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.landavex.SonarMarkets.Custom;
import com.landavex.SonarMarkets.LoginActivity;
import com.landavex.SonarMarkets.R;
import com.landavex.SonarMarkets.SonarMarketsActivity;
import com.landavex.SonarMarkets.Util.InfoDialog;
import com.landavex.SonarMarkets.Util.ServerObject;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Serves as the click listener for info buttons; D.d refers only to the most recently constructed
 * instance.
 */
public class D implements View.OnClickListener {
    public static String N="D";
	/**
	 * Set by the constructor, and CurrentAccountIsAyondo reads through it, so it reaches the last
	 * constructed instance rather than necessarily this one.
	 */
	public static D d;
    public Login login = null;

    public Async async;
	public MdsCards cards;

	/**
	 * Looked up by id strings such as a trading group's configid.
	 */
	public ConcurrentHashMap<String,Element> elementsById;
	public ConcurrentHashMap<String,Listing> listingsById;
	public ConcurrentHashMap<String,GCurrency> currenciesById;
	public ArrayList<AccountPositions> accPositions;
	public ArrayList<AccountOrders> accOrders;
	public ArrayList<AccountWatchlists> accWatchlists;
	public ConcurrentHashMap<String,AssetAccount> assetAccountsById;
	public ConcurrentHashMap<String,ActorGroup> actorGroupsById;
	public Config config = null;
	public AccessTree accessTree = null;
	public Rates rates;
	public boolean toLive;
	public ConversionListings conversionListings = null;
	public WatchLists watchlists = null;
	public CategoryGroups categoryGroups = null;
	public Ams ams = new Ams();
	public boolean acceptedCNMV;
    public AccountData account = null;
	public String jsessionid = "";
	public boolean use2FA = false;
	public boolean usePH = false;
	public boolean usePH2 = true;
	public Date EsmaDate;
	public boolean isAYPM;
	public MarginRateRules MRR;
	/**
	 * Maps source text to translated text; it stays null until LocStr first calls GetTRFile.
	 */
	public HashMap<String, String> TR; // translation
	/**
	 * ARGB values with alpha 0xff, so both colours are fully opaque.
	 */
	public int flashUpColor = 0xff0C5FC4; // blue
	public int flashDownColor = 0xffC10006; // red

	public String serverURLStr = "https://www.trading-server.example/live/"; // server URL
	public String amsUrl = "https://www.trading-server.example/live/ams/proxy/"; // ams server URL
	/**
	 * uname and system are sent with every postAppLog message.
	 */
	public String uname = "";
	public String pwd = "";
	public String system = "";
    public String WL = "";
    public String version = "?";
    ServerObject so;
    ServerObject appLogSo;
    public String serverWL = "";

	/**
	 * Language whose table TR currently holds; LocStr reloads whenever the default locale's
	 * language differs from it.
	 */
	public String curLang = ""; // changed when configured

	/**
	 * Sets d, then init builds the collections, and the formatters take the locale of the given
	 * Context rather than Locale.getDefault, which LocStr uses.
	 */
	public D(Context context) {
        Log.i(N, "Created");
        d = this;
        init();
        account = new AccountData();

        rowSelectedDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xff999999, 0xffaaaaaa});
        rowDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xffdddddd, 0xffffffff});

        redDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xffE2290D, 0xff721406});

        blueDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xff37A2FE, 0xff1D5381});

        grayDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xff989898, 0xff4D4D4D});

        lastModForPos = new ConcurrentHashMap<String, Date>();

        isSignalProvider = false;
        isFollower = false;
        // The trading limits start from fixed values; tradeThrottleMs is assigned twice and ends
        // at 0.
        tradeThrottleMs = 30000;
        maxMarginUsed = 0.25;
        maxStopDist = 0.02;
        maxRiskPerTrade = 0.1;
        tradeThrottleMs = 0;

        Locale loc = context.getResources().getConfiguration().locale;

        // Exactly two decimals with the locale's grouping, so 1234.5 gives 1,234.50 in an English
        // locale.
        unitsFormatter = (DecimalFormat) NumberFormat.getInstance(loc);
        unitsFormatter.setMaximumFractionDigits(2);
        unitsFormatter.setMinimumFractionDigits(2);

        // At least 2 and at most 6 decimals: 0.5 gives 0.50 and 0.1234567 rounds to 0.123457.
        unitsFormatterNarrow = (DecimalFormat) NumberFormat.getInstance(loc);
        unitsFormatterNarrow.setMaximumFractionDigits(6);
        unitsFormatterNarrow.setMinimumFractionDigits(2);

        // Keeps up to 10 decimals, so 0.0000001 shows as 0.0000001 where the narrow form gives
        // 0.00.
        unitsFormatterWide = (DecimalFormat) NumberFormat.getInstance(loc);
        unitsFormatterWide.setMaximumFractionDigits(10);
        unitsFormatterWide.setMinimumFractionDigits(2);

        // Always exactly 4 decimals, so 1.5 gives 1.5000.
        formatter4  = (DecimalFormat) NumberFormat.getInstance(loc);
        formatter4.setMaximumFractionDigits(4);
        formatter4.setMinimumFractionDigits(4);

        formatter2  = (DecimalFormat) NumberFormat.getInstance(loc);
        formatter2.setMaximumFractionDigits(2);
        formatter2.setMinimumFractionDigits(2);
    }

	public GradientDrawable rowSelectedDrawable;
	public GradientDrawable rowDrawable;
	public GradientDrawable redDrawable;
	public GradientDrawable blueDrawable;
	public GradientDrawable grayDrawable;

    /**
     * Builds fresh rates, async, margin rules, cards, ams and all id maps and account lists, and
     * clears jsessionid, so calling it again drops earlier data; config, accessTree, account,
     * credentials and formatters are not touched.
     */
    public void init() {
        rates = new Rates();
        async = new Async();
        MRR = new MarginRateRules();
        cards = new MdsCards();
        ams = new Ams();

        elementsById = new ConcurrentHashMap<String, Element>();
        listingsById = new ConcurrentHashMap<String, Listing>();
        currenciesById = new ConcurrentHashMap<String, GCurrency>();
        accPositions = new ArrayList<AccountPositions>();
        accOrders = new ArrayList<AccountOrders>();
        accWatchlists = new ArrayList<AccountWatchlists>();
        assetAccountsById = new ConcurrentHashMap<String, AssetAccount>();
        actorGroupsById = new ConcurrentHashMap<String, ActorGroup>();

        jsessionid = "";

        // the pattern has no letters, so formatting always yields this fixed date text
        SimpleDateFormat esmaFormat = new SimpleDateFormat("2018-07-29 21:00:00");
        esmaFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // This format sets no time zone, so the fixed text is read in the device's default zone.
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            EsmaDate = gmt.parse(esmaFormat.format(new Date()));
        } catch (Exception e) {
            // If parsing fails, EsmaDate falls back to the current time.
            EsmaDate = new Date();
        }

        // Formatting with esmaFormat prints the same fixed text again, so only getTime shows the
        // parsed instant.
        Log.i(".", "esma date: " + EsmaDate.getTime() + " - " + esmaFormat.format(EsmaDate));



    }

    /**
     * Takes the current trading group's configid, finds that element in elementsById and compares
     * its allowedInstrumentGroupid with two fixed ids; a null accessTree, group or missing config
     * element throws NullPointerException.
     */
    public boolean CurrentAccountIsAyondo() {
        String configid = d.accessTree.CurrentTradingGroup().getAttribute("configid");

        String insrumentGroupId = d.elementsById.get(configid).getAttribute("allowedInstrumentGroupid");
        return insrumentGroupId.equals("1683") || insrumentGroupId.equals("1684");

    }

    @Override
    public void onClick(View view) {
        if (view instanceof Custom.InfoButton) {
            Custom.InfoButton infoBtn = (Custom.InfoButton) view;
            Log.i(N, "info - " + infoBtn.titleStr + " - " + infoBtn.infoStr);

            if (infoBtn.context == null) {
                infoBtn.context = SonarMarketsActivity.instance;
            }

            InfoDialog dialog = new InfoDialog(infoBtn.context, R.style.LoadingDialog, infoBtn.titleStr, infoBtn.infoStr);

            dialog.show();


        }
    }
    public boolean isSignalProvider;
    public boolean isFollower;
    public ConcurrentHashMap<String, Date> lastModForPos;
    public double tradeThrottleMs;
    public double maxMarginUsed;
    public double maxStopDist;
    public double maxRiskPerTrade;
    public DecimalFormat unitsFormatter;
    public DecimalFormat unitsFormatterNarrow;
    public DecimalFormat unitsFormatterWide;
    public double orderMarginReq;
    public DecimalFormat formatter4;

    public DecimalFormat formatter2;

    public FirebaseAnalytics mFirebaseAnalytics = null;

    /**
     * The screen class is a cleaned name: 'Trade: EUR USD' becomes 'Trade:_EUR_USD', then
     * 'Trade_EUR_USD', then 'trade_eur_usd'. The main activity is preferred and the login activity
     * is the fallback; with neither, or without an analytics object, nothing is sent.
     */
    public void TrackScreen(String screenname_en)
    {
        String mScreenName = screenname_en.replace(" ", "_").replace(":", "").toLowerCase();

        if (mFirebaseAnalytics != null && SonarMarketsActivity.instance != null) {
            Log.i(".", "fire - screen - " + screenname_en);
            mFirebaseAnalytics.setCurrentScreen(SonarMarketsActivity.instance, screenname_en, mScreenName);
         }
        else if (mFirebaseAnalytics != null && LoginActivity.instance != null) {
            Log.i(".", "fire - screen - login: " + screenname_en);
            mFirebaseAnalytics.setCurrentScreen(LoginActivity.instance, screenname_en, mScreenName);
        }
    }

    /**
     * Spaces turn into underscores and colons and dashes are removed for the event name and
     * ITEM_ID, so 'Buy - Now' becomes 'Buy_-_Now' and then 'Buy__Now', while ITEM_NAME and
     * CONTENT_TYPE keep the raw code; nothing happens until mFirebaseAnalytics is set.
     */
    public void TrackButton(String uiCode)
    {
        if (mFirebaseAnalytics != null) {
            Log.i(".", "fire - button: " + uiCode);
            String uiCodeEn = uiCode.replace(" ", "_").replace(":", "").replace("-", "");
            Bundle itemBundle = new Bundle();
            itemBundle.putString(FirebaseAnalytics.Param.ITEM_ID, uiCodeEn);
            itemBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, uiCode);
            itemBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, uiCode);
            mFirebaseAnalytics.logEvent(uiCodeEn, itemBundle);
        }
    }

    public void log(String str) {
        return;
    }

    /**
     * Builds one JSON object with app, device, user, system, language, type and msg fields and
     * sends it through a new ServerObject kept in appLogSo; the target comes from the
     * sonarmarkets.applog system property when that is set.
     */
    public void postAppLog(String msg, String type) {

        JSONObject jsonObj = new JSONObject();
        // If any put throws, this literal is what gets sent.
        String jsonString = "{\"msg\",\"err\"}";

        try {
            jsonObj.put("appid", "1");
            jsonObj.put("wl", WL);
            jsonObj.put("os", "A");
            jsonObj.put("osver", Build.VERSION.RELEASE);
            jsonObj.put("appver", version);
            jsonObj.put("dev", Build.MANUFACTURER + " - " + Build.MODEL);
            jsonObj.put("uname", uname);
            jsonObj.put("sys", system);
            // Lang reduces the locale to one of five supported codes.
            jsonObj.put("lang", Lang());
            jsonObj.put("type", type);
            jsonObj.put("msg", msg);

            jsonString = jsonObj.toString();

        } catch (JSONException ex) {
        }


        appLogSo = new ServerObject();
        appLogSo.verbose = true;
        appLogSo.printXml = true;
        appLogSo.GetFromURL(System.getProperty("sonarmarkets.applog", "http://203.0.113.10/applog"), jsonString);

        Log.i("..", jsonString);

        
    }

    /**
     * Replaces TR with an empty map first, so a missing resource leaves no translations and a read
     * error keeps only the lines parsed before it; in both cases LocStr returns unmatched text
     * unchanged. The resource name is en_ plus the language, for example en_es for es, and a null
     * LoginActivity.instance is caught, leaving TR empty.
     */
    public void GetTRFile(String lang) {
        TR = new HashMap<String, String>();
        try {
            Resources res = LoginActivity.instance.getResources();
            int resourceID = res.getIdentifier("en_" + lang,
                    "raw", LoginActivity.instance.getPackageName());

            if(resourceID == 0) {
                Log.e("D", " - read tr - no resource file for lang " + lang);
                return;
            }
            InputStream in_s = res.openRawResource(resourceID);

            byte[] b = new byte[in_s.available()];
            in_s.read(b);
            String trString = new String(b);

            String[] lines = trString.split("\n");

            Log.i("D", " - read tr " + trString.length() + " chars, " + lines.length + " lines ");

            for(String line : lines) {

                // Two parts send the line to the else branch; anything else, such as a key holding
                // '=', is re-split on the quoted separator.
                String[] sides = line.split("=");

                if(sides.length != 2) {
                    // example localized strings:
                    // "Log in" = "Iniciar sesión";
                    sides = line.split("\" = \"");

                    // For "a=b" = "c"; the re-split gives "a=b and c";, so the key becomes a=b and
                    // the value c; lines still not in two parts, such as blank ones, are skipped.
                    if(sides.length != 2)
                        continue;

                    String side0 = sides[0]; // "Log in
                    String side1 = sides[1]; // Iniciar sesión";

                    try {
                        String left = side0.substring(side0.indexOf('"') + 1);
                        String right =  side1.substring(0, side1.lastIndexOf('"'));

                        // Escaped \n sequences become real newlines, so keys can match multi-line
                        // UI text.
                        String left2 = left.replace("\\n", "\n");
                        String right2 = right.replace("\\n", "\n");


                        // A repeated key overwrites the earlier entry.
                        TR.put(left2, right2);
                    } catch (IndexOutOfBoundsException ex) {
                        Log.w("D", " - did not parse line:\n" + line);
                    }
                }
                else {

                    String side0 = sides[0]; // "Log in
                    String side1 = sides[1]; // Iniciar sesión";

                    try {
                        // Takes the text between the first and last quote on each side, so "Log
                        // in"="Iniciar"; yields Log in and Iniciar; a side with fewer than two
                        // quotes makes substring throw, and the line is logged and skipped.
                        String left = side0.substring(side0.indexOf('"') + 1, side0.lastIndexOf('"'));
                        String right = side1.substring(side1.indexOf('"') + 1, side1.lastIndexOf('"'));

                        String left2 = left.replace("\\n", "\n");
                        String right2 = right.replace("\\n", "\n");

                        TR.put(left2, right2);
                    } catch (IndexOutOfBoundsException ex) {
                        Log.w("D", " - did not parse line:\n" + line);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("D", " - could not read translation file...");
        }
    }

	/**
	 * Null or blank input returns an empty string. The table is reloaded from the raw locale
	 * language, not the Lang subset, whenever that differs from curLang.
	 */
	public String LocStr(String str) {
        String lang = Locale.getDefault().getLanguage();

        if (str == null || str.trim().length() == 0)
            return "";

        if (!lang.equals(curLang)) {
            GetTRFile(lang);
            curLang = lang;
        }

        String ret = TR.get(str);

        // fall back to the translation of the text without its trailing colon
        if (ret == null) {
            // 'Price:' misses, so 'Price' is looked up and a hit such as 'Precio' returns
            // 'Precio:'; a colon that is not last, as in 'a:b', gets no fallback.
            int colonPos = str.lastIndexOf(":");
            if(colonPos >= 0 && colonPos == str.length() - 1) {
                String noColStr = str.substring(0, colonPos);
                ret = TR.get(noColStr);
                if (ret != null)
                    ret = ret + ":";
            }
        }

        // Untranslated text is returned as given.
        if (ret == null)
            ret = str;

        return ret;
    }

    /**
     * Walks the view tree depth first, recursing into every ViewGroup. A TextView that is not an
     * EditText gets only its text translated; an EditText gets its text and, when present, its
     * hint.
     */
    public void LocView(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);

            if (child instanceof ViewGroup) {
                ViewGroup child2 = (ViewGroup) child;
                LocView(child2);
            } else if (child instanceof TextView && !(child instanceof EditText)) {
                TextView child2 = (TextView) child;
                child2.setText(LocStr(child2.getText().toString()));
            } else if (child instanceof EditText || child instanceof Custom.EditTextBackEvent) {
                EditText edit2 = (EditText) child;
                edit2.setText(LocStr(edit2.getText().toString()));
                if (edit2.getHint() != null)
                    edit2.setHint(LocStr(edit2.getHint().toString()));
            } else if (child instanceof Button || child instanceof Custom.FlashingButton) {
                Button but2 = (Button) child;
                but2.setText(LocStr(but2.getText().toString()));
            }
        }
    }

    /**
     * Returns the default locale's language only if it is one of the five listed codes; any other,
     * such as fr, gives en.
     */
    public static String Lang() {
        String str = Locale.getDefault().getLanguage().toLowerCase();

        String[] langs = new String[] { "en", "da", "de", "es", "pt" };

        for (int i = 0; i < langs.length; i++) {
            if (str.equals(langs[i]))
                return str;
        }

        return "en";
    }


	/**
	 * '&' is replaced first so the ampersands added by later entities are not escaped again: '<'
	 * becomes &lt;, not &amp;lt;. A null argument throws NullPointerException.
	 */
	public String escapeXml(String valueStr) {
		valueStr = valueStr.replace("&", "&amp;");
		valueStr = valueStr.replace("\"", "&quot;");
		valueStr = valueStr.replace("'", "&apos;");
		valueStr = valueStr.replace("<", "&lt;");
		valueStr = valueStr.replace(">", "&gt;");

		return valueStr;
	}
}
