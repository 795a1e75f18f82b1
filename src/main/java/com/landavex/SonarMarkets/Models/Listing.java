/*
 * Builds a market listing from a DOM Element. The constructor copies attributes and child elements
 * into public fields and resolves ids such as instrument type, asset class, settlement and
 * schedules through D.d.elementsById. Other methods use those fields to format and parse prices
 * and units, optionally reshape bid and ask with special spreads, step and clamp stop-loss and
 * take-profit levels, check trade sizes, and build market-status and trading-hours text. The
 * element is kept for lazy lookups. listingStatus is the only method that fills categoryIds, so
 * getSlipageFactor sees no categories until it has run.
 */
package com.landavex.SonarMarkets.Models;

import android.util.Log;
import android.util.Pair;

import com.landavex.SonarMarkets.LoginActivity;
import com.landavex.SonarMarkets.R;
import com.landavex.SonarMarkets.Util.Util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Element;

public class Listing {
	/**
	 * Log tag used by the granularity, session-refresh and trading-hours methods.
	 */
	public static String N = "Listing";
	
	/**
	 * Set to -1 when policyid does not parse as an integer; isMF compares it against a fixed id.
	 */
	public int policyId;
	
    /**
     * Decimal places for prices. It sets the formatter's fraction digits and the epsilon in
     * validateStopLoss, where precision 2 gives 0.01.
     */
    public int precision;
    /**
     * Locale-aware price formatter with minimum and maximum fraction digits both equal to
     * precision, so precision 3 renders 1.5 as 1.500.
     */
    public DecimalFormat formatter;
    
	public double pip;
    public int exchange;

    public String idStr;
    public String name;
    public String baseIdStr;
    public String quoteIdStr;
    public String symbolStr;
    public String groupStr;
    public String plUnitsStr;
    public double plUnits;
    public String instrumentTypeStr;
    public String assetClassStr;
    
    public double pointValue;
    public double maxLotLong;
    public double maxLotShort;
    public double minLotLong;
    public double minLotShort;
    /**
     * Read from maxleverage and capped at 50 when isMF is true; getMaxLeverage does not read it.
     */
    public double _maxLeverage;

    public double _preEsmaLeverage;
    public double _postEsmaLeverage;
    
    public double lotSize;
    public double guaranteedStopMax;
    public double minGuaranteedStopDist;
    public double minStopDist;
    public double priceStep;
	/**
	 * Listing-level slippage; getSlipageFactor never returns less than this.
	 */
	public double _slippageFactor;
    
    public boolean shortable;
    public boolean isBitcoin;
    public boolean isEquity;
    
    public String pdataIdStr;										// price data id
	public String assetClassIdStr;									// asset class
    public String settlementIdStr;
    
    public String tradingHoursStr = "";
    public String tradingScheduleIdStr;
    public String tradingScheduleStr;
    public String sessionRefreshStr;
    
    /**
     * Badge drawable that UpdateMarketStatus rewrites alongside marketStatusStr; both constructors
     * start it green.
     */
    public int marketStatusResId;
    
    public String contractScheduleMonthsStr;
    public String expiryStr = "";
    public String marketStatusStr = "";
    
	/**
	 * Special-price mode from the ss child, compared against the SP_T constants; -1 means
	 * adjustPrices returns prices unchanged.
	 */
	public int sp_type;
    public double sp_bidspread;
    public double sp_askspread;
    
    public class MarketStatus {
    	String str;
    }

    /**
     * Source element, kept so listingStatus and SessionRefresh can read child nodes later; it
     * stays null for the no-argument constructor.
     */
    Element element;
    /**
     * Placeholder listing. Its formatter stays null, so fprice and uprice need a listing built
     * from an element.
     */
    public Listing() {
    	this.marketStatusResId = R.drawable.background_round_green;
        formatter = null;
        idStr = "";
        name = "Unknown Product";
        
    	grans = null;
    	listingStatusEl = null;
    	categoryIds = new ArrayList<String>();
    }

    public Listing(Element el) {
    	this.marketStatusResId = R.drawable.background_round_green;
    	element = el;
    	grans = null;
    	listingStatusEl = null;
    	categoryIds = new ArrayList<String>();

    	this.idStr = el.getAttribute("id");
        this.name = el.getAttribute("name");
        // Removal order matters: the spaced suffixes go before the bare ones, so a leading space
        // is not left behind, and each longer suffix is stripped before its shorter prefix.
        this.name = this.name.replace(" CFD", "");
        this.name = this.name.replace("CFD", "");
        // String.replace changes every occurrence, so a name holding the token twice gets the
        // plural twice.
        this.name = this.name.replace("ETF", "ETFs");
        this.name = this.name.replace("ETC", "ETCs");
        this.name = this.name.replace(" ayondo Markets", "");
        this.name = this.name.replace(" ayondo", "");
        this.name = this.name.replace(" Ayondo", "");
        this.name = this.name.replace(" ActivoproMini", "");
        this.name = this.name.replace(" Activo", "");
        this.name = this.name.replace(" activo", "");
        this.name = this.name.replace("Mini Future", D.d.LocStr("Mini Future"));
        
        if (D.Lang().equals("de")) {
        	this.name = this.name.replace("Notional", "Nominal");
        }
        
        // The precision attribute is parsed with no fallback, unlike the optional numeric
        // attributes below.
        this.precision = Integer.parseInt(el.getAttribute("precision"));
        // The locale comes from the resources of LoginActivity.instance, so that activity instance
        // must exist before any listing is parsed.
        this.formatter = (DecimalFormat)NumberFormat.getInstance(LoginActivity.instance.getResources().getConfiguration().locale);
        this.formatter.setMaximumFractionDigits(precision);
        this.formatter.setMinimumFractionDigits(precision);

        this.baseIdStr = el.getAttribute("baseid");
        if (baseIdStr == null)
        	baseIdStr = "";
        
        this.symbolStr = el.getAttribute("symbol");
        this.plUnitsStr = el.getAttribute("plunits");
        plUnits = Double.parseDouble(plUnitsStr);

        this.quoteIdStr = el.getAttribute("quoteid");
        if (quoteIdStr == null)
        	quoteIdStr = "";

        // Each optional numeric attribute follows the same pattern: default 0, overwritten only
        // when the attribute text is non-empty.
        this.pointValue = 0;
        String t = el.getAttribute("pointValue");
        if (t != null && t.length() > 0) this.pointValue = Double.parseDouble(t);

        this.maxLotLong = 0;
        t = el.getAttribute("maxlotlong");
        if (t != null && t.length() > 0) this.maxLotLong = Double.parseDouble(t);

        this.maxLotShort = 0;
        t = el.getAttribute("maxlotshort");
        if (t != null && t.length() > 0) this.maxLotShort = Double.parseDouble(t);

        this.minLotLong = 0;
        t = el.getAttribute("minlotlong");
        if (t != null && t.length() > 0) this.minLotLong = Double.parseDouble(t);

        this.minLotShort = 0;
        t = el.getAttribute("minlotshort");
        if (t != null && t.length() > 0) this.minLotShort = Double.parseDouble(t);

        this._maxLeverage = 0;
        t = el.getAttribute("maxleverage");
        if (t != null && t.length() > 0) this._maxLeverage = Double.parseDouble(t);

        this._preEsmaLeverage = 0;
        t = el.getAttribute("preEsmaLeverage");
        if (t != null && t.length() > 0) this._preEsmaLeverage = Double.parseDouble(t);

        // Leverage below 1 is only logged. getStopBuffer later divides by the post value.
        if (_preEsmaLeverage < 1.0) {
        	Log.i(".", " - got 0 leverage for listing " + this.idStr);
        }
        
        this._postEsmaLeverage = 0;
        t = el.getAttribute("postEsmaLeverage");
        if (t != null && t.length() > 0) this._postEsmaLeverage = Double.parseDouble(t);

        if (_postEsmaLeverage < 1.0) {
        	Log.i(".", " - got 0 leverage for listing " + this.idStr);
        }
        
        this._maxLeverage = 0;
        t = el.getAttribute("maxleverage");
        if (t != null && t.length() > 0) this._maxLeverage = Double.parseDouble(t);

        this.lotSize = 0;
        t = el.getAttribute("lotsize");
        if (t != null && t.length() > 0) this.lotSize = Double.parseDouble(t);

        this._slippageFactor = 0;
        t = el.getAttribute("slippageFactor");
        if (t != null && t.length() > 0) this._slippageFactor = Double.parseDouble(t);

        this.guaranteedStopMax = 0;
        t = el.getAttribute("guaranteedstopmax");
        if (t != null && t.length() > 0) this.guaranteedStopMax = Double.parseDouble(t);

        this.minGuaranteedStopDist = 0;
        t = el.getAttribute("minguaranttedstopdist");
        if (t != null && t.length() > 0) this.minGuaranteedStopDist = Double.parseDouble(t);

        this.minStopDist = 0;
        t = el.getAttribute("minstopdistance");
        if (t != null && t.length() > 0) this.minStopDist = Double.parseDouble(t);

        this.priceStep = 0;
        t = el.getAttribute("priceStep");
        if (t != null && t.length() > 0) this.priceStep = Double.parseDouble(t);

        this.shortable = false;
        t = el.getAttribute("shortable");
        // Matching is case-insensitive; any other value leaves the listing not shortable.
        if (t != null && t.toLowerCase().equals("true"))
        	shortable = true;
        
        this.isBitcoin = false;
        List <Element> cats = Util.getElementsAtPath(element, "categories/Category");
        // Any listed category id in the fixed set marks the listing; a later category never clears
        // the flag.
        for (Element catEl : cats) {
        	String catIdStr = catEl.getAttribute("id");
        	if (catIdStr.equals("1724") || catIdStr.equals("130033")) {
        		this.isBitcoin = true;
        	}
        }
        String insttype = el.getAttribute("instrumentType");
        {
        	// An id without a matching element yields the text Not found rather than null.
        	Element insttypeEl = D.d.elementsById.get(insttype);
        	if (insttypeEl != null) {
        		this.instrumentTypeStr = insttypeEl.getAttribute("name");
        	} else {
        		this.instrumentTypeStr = "Not found";
        	}
        }

        this.isEquity = false;
        this.assetClassStr = "";
    	assetClassIdStr = el.getAttribute("assetClass");    	
        if (assetClassIdStr != null) {
        	Element assetclassEl = D.d.elementsById.get(assetClassIdStr);
        	if (assetclassEl != null) {
        		this.assetClassStr = assetclassEl.getAttribute("name");
        	}
        	// isEquity depends only on the asset class id, even when no element matches it.
        	this.isEquity = assetClassIdStr.equals("1501");
        }
        
        pdataIdStr = el.getAttribute("pdataid");
        if (pdataIdStr == null) {
        	pdataIdStr = "";
        }
        
        settlementIdStr = el.getAttribute("settlementid");
        tradingScheduleIdStr = el.getAttribute("scheduleid");
        
        String policy = el.getAttribute("policyid");
        if (policy != null) {
        	// An unparseable policy id becomes -1, which isMF does not match.
        	try {
				policyId = Integer.parseInt(policy);
			} catch (Exception e) {
				policyId = -1;
			}
        	
        	// This runs after policyId is parsed because isMF reads it; the cap overrides the
        	// maxleverage value read above.
        	if (isMF()) {
        		_maxLeverage = Math.min(50, _maxLeverage);
        	}
        }        
        
        {
            contractScheduleMonthsStr = "n/a";
            // Without a ContractSchedule child the months text stays n/a.
            Element csEl = Util.getFirstElementAtPath(el, "ContractSchedule");
            if (csEl != null)
            	contractScheduleMonthsStr = csEl.getAttribute("months");
        }
        
        {
            expiryStr = "n/a";
            Element expiryEl = Util.getFirstElementAtPath(el, "Expiry");
            if (expiryEl != null) {
            	String tz = expiryEl.getAttribute("tz");
            	String ts = expiryEl.getAttribute("ts");
            	
            	// This local formatter shadows the price formatter field and is used only to read
            	// the expiry timestamp.
            	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.s");
            	
            	Date localTime = null;
            	try {
            		localTime = formatter.parse(ts);
            	} catch (ParseException e) {
            		e.printStackTrace();
            	}
            	
            	// On a parse failure the stack trace is printed and expiryStr keeps n/a.
            	if (localTime != null) {
            		SimpleDateFormat desiredFormater = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            		
            		// Produces the reformatted local time, a newline, then the raw tz attribute in
            		// parentheses; the time is not converted to that zone.
            		expiryStr = String.format("%s\n(%s)", desiredFormater.format(localTime), tz);
            	}
            	
            	Log.i("Listing", " -- Expiry: " + tz + " -- " + ts + " -- " + expiryStr + "\n");
            }
        }
        
        // special prices
        
        sp_type = -1;
        
    	// The optional ss child supplies the type, the bid spread and the ask spread; without it
    	// sp_type stays -1.
    	Element spEl = Util.getFirstElementAtPath(el, "ss");
        if (spEl != null) {
        	String t1 = spEl.getAttribute("sp_t");
        	if (t1 != null) {
        		sp_type = Integer.parseInt(t1);
        	}
        	
        	t1 = spEl.getAttribute("sp_bs");
        	if (t1 != null) {
        		sp_bidspread = Double.parseDouble(t1);
        	}
        	
        	t1 = spEl.getAttribute("sp_as");
        	if (t1 != null) {
        		sp_askspread = Double.parseDouble(t1);
        	}
        }
    }

    // special prices
    int SP_T_MP_FIXED = 0;
    /**
     * MP types widen around the mid price and MKT types move each side on its own; the PCT types
     * scale the spread by the price first.
     */
    int SP_T_MKT_FIXED = 1;
    int SP_T_MP_PCT = 2;
    int SP_T_MKT_PCT = 3;
    
    
    /**
     * With sp_type 2, bid 99, ask 101 and spreads 0.01 and 0.02, mv is 100, s is 1 and e is 2,
     * giving 99 and 102. With sp_type 1 and bid spread 0.5, a bid of 99 becomes 98.5.
     */
    public Pair<Double, Double> adjustPrices(double bidd, double askd) {
    	Pair<Double, Double> res = new Pair<Double, Double>(bidd, askd);
    	
		if (sp_type == -1) return res;
		
		Double bid = null, ask = null;
		
		if ((sp_type == SP_T_MP_FIXED) || (sp_type == SP_T_MP_PCT)) {
			double mv = 0.0;
			
			// Mid-price modes need both sides; if either is zero the original pair comes back.
			if (bidd != 0 && askd != 0) {
				mv += 0.5 * (bidd + askd);
	    		double s = sp_bidspread, e = sp_askspread;
	    		
	    		if (sp_type == SP_T_MP_PCT) {
	    			s *= mv;
	    			e *= mv;
	    		}
	    		
	    		bid = mv - s;
	    		
	    		ask = mv + e;
	    	} else {
	    		return res;
	    	}
		} else if ((sp_type == SP_T_MKT_FIXED) || (sp_type == SP_T_MKT_PCT)) {
			// In market modes a zero side is skipped and stays null in the returned pair, while
			// the other side is still adjusted.
			if (bidd != 0) {
				double mv = 0.0;
				
				mv += bidd;
	    		double s = sp_bidspread;
	    		
	    		if (sp_type == SP_T_MKT_PCT) { s *= mv; }
	    		
	    		mv -= s;
	    		bid = mv; 
			}
			
			if (askd != 0) {
				double mv = 0.0;
				
				mv += askd;
	    		double e = sp_askspread;
	    		
	    		if (sp_type == SP_T_MKT_PCT) { e *= mv; }
	    		
	    		mv += e;
	    		ask = mv; 
			}
		}
    	
		res = new Pair<Double, Double>(bid, ask);
    	return res;
    }
    
    public String fprice(double price) {
    	return formatter.format(price);
    }
    
    public String funits(double units) {
    	// Any nonzero amount below 0.01 shows as a threshold string rather than rounding to zero;
    	// negative amounts also satisfy the check.
    	if (units != 0.0 && units < 0.01) return "< 0.01";

    	return D.d.unitsFormatter.format(units);
    }

    /**
     * Same threshold rule at 0.000001; forFields picks the wide or the narrow formatter.
     */
    public String funits(double units, boolean forFields) {
    	if (units != 0.0 && units < 0.000001) return "< 0.000001";

    	return forFields ? D.d.unitsFormatterWide.format(units) : D.d.unitsFormatterNarrow.format(units);
    }

    /**
     * Unparseable text yields 0.0 instead of an exception.
     */
    public double uunits(String unitsText) {
    	try {
			return D.d.unitsFormatter.parse(unitsText).doubleValue();
		} catch (ParseException e) {
			return 0.0;
		}
    }
    
    /**
     * All four conditions must hold: a nonzero size within guaranteedStopMax, a positive stop, and
     * a distance above minGuaranteedStopDist times entry. Entry 100 with 0.01 needs more than 1.0,
     * so 98.9 qualifies and 99.0 does not.
     */
    public boolean guaranteedStop(double entryPrice, double sl, double tradeSize)
    {
        if (Math.abs(tradeSize) > 0 && Math.abs(tradeSize) <= this.guaranteedStopMax && sl > 0 && Math.abs(sl - entryPrice) > this.minGuaranteedStopDist * entryPrice)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Only the CFD account uses the listing's quote currency; otherwise, or when quoteIdStr has no
     * match, the account's asset currency is used.
     */
    public GCurrency currency() {
    	GCurrency quoteCurrency = null;
    	if (D.d.config.currentAccount.equals("CFD")) {
    		quoteCurrency = D.d.currenciesById.get(this.quoteIdStr);
    	}
    	
    	if (quoteCurrency == null) {
    		quoteCurrency = D.d.account.assetAccount.currency;
    	}
    	
    	return quoteCurrency;
    }
    
    public String currencySymbol() {
    	GCurrency quoteCurrency = currency();
    	// Gives an empty symbol when no currency resolves.
    	return quoteCurrency != null ? quoteCurrency.symbol : "";
    }

    public double uprice(String priceText) {
    	try {
			// Parsing uses the same locale-aware formatter as fprice; a ParseException yields 0.0.
			return formatter.parse(priceText).doubleValue();
		} catch (ParseException e) {
			return 0.0;
		}
    }

    /**
     * Cached ListingStatus child of element, filled on the first listingStatus call.
     */
    public Element listingStatusEl;
    
    /**
     * A null element counts as open and not phone-only. Otherwise status must equal OPEN exactly,
     * and any phoneonly value other than false marks phone-only.
     */
    ListingStatus listingStatusFor(Element statusEl) {
    	ListingStatus res = new ListingStatus();
    	res.isOpen = true;
    	res.isPhoneOnly = false;
    	
    	if (statusEl != null) {
    		String x = statusEl.getAttribute("status");
    		if (x == null || !x.equals("OPEN")) {
    			res.isOpen = false;
    		}
    		
    		x = statusEl.getAttribute("phoneonly");
    		if (x == null || !x.equals("false")) {
    			res.isPhoneOnly = true;
    		}
    	}
    	
    	return res;
    }

    ListingStatus listingStatusForEl(Element tsEl) {
    	return listingStatusFor(Util.getFirstElementAtPath(tsEl, "ListingStatus"));
    }
    
    /**
     * Returns null when the schedule id has no element, so callers must handle a null status.
     */
    ListingStatus listingStatusForTradingScheduleId(String tsId) {
    	Element tsEl = D.d.elementsById.get(tsId);
    	if (tsEl != null) {
    		return listingStatusForEl(tsEl);
    	}
    	Log.e("Listing", " - trading schedule id " + tsId + " not found");
    	return null;
    }

    /**
     * Category ids of the element, rebuilt only by listingStatus; getSlipageFactor reads them.
     */
    public ArrayList<String> categoryIds = new ArrayList<String>();
    
    /**
     * Starts from the listing's own status and, only when that is open and not phone-only, checks
     * each category's ListingStatus. The first closed or phone-only category ends the loop, and
     * the last checked category's status is the result.
     */
    ListingStatus listingStatus() {
    	if (listingStatusEl == null) {
    		listingStatusEl = Util.getFirstElementAtPath(element, "ListingStatus");
    	}
    	ListingStatus res = listingStatusFor(listingStatusEl);
    	if (res.isOpen && !res.isPhoneOnly) {
        	List <Element> els = Util.getElementsAtPath(element, "categories/Category");
        	
        	// The list is replaced rather than appended to, so repeated calls hold no duplicates.
        	categoryIds = new ArrayList<String>();
        	
        	for (Element el : els) {
        		String idStr = el.getAttribute("id");
        		categoryIds.add(idStr);
        		if (idStr.equals(tradingScheduleIdStr)) {
        			// the trading schedule is checked separately
        			continue;
        		}
        		// Categories without an element are logged and skipped, keeping the status found
        		// so far.
        		Element catEl = D.d.elementsById.get(idStr);
        		if (catEl != null) {
        			res = listingStatusForEl(catEl);
        			if (!res.isOpen || res.isPhoneOnly) {
        				break;
        			}
        		} else {
                	Log.e("Listing", " - listing category element " + idStr + " not found"); 
        		}
        	}
    	}
    	return res;
    }
    
    /**
     * A fixed schedule id is checked first; if it is missing or closed, the closed label wins
     * before the listing is examined.
     */
    public void UpdateMarketStatus() {
    	marketStatusStr = "";
    	
    	String id = "100000";
		ListingStatus scheduleStatus = listingStatusForTradingScheduleId(id);
		
    	if (scheduleStatus == null || !scheduleStatus.isOpen) {
			marketStatusStr = D.d.LocStr("ayondo Closed");
			marketStatusResId = R.drawable.background_round_red;
    	} else {
    		// The listing and category status come first; only an open result leads to the
    		// listing's own trading schedule.
    		ListingStatus listingSt = listingStatus();
    		if (listingSt.isOpen) {
    			scheduleStatus = listingStatusForTradingScheduleId(tradingScheduleIdStr);
    			// Phone-only takes precedence over open or closed; a missing schedule shows closed,
    			// as the fixed one does.
    			if (listingSt.isPhoneOnly || (scheduleStatus != null && scheduleStatus.isPhoneOnly)) {
    				marketStatusStr = D.d.LocStr("Phone Only");
    				marketStatusResId = R.drawable.background_round_yellow;
    			} else if (scheduleStatus != null && scheduleStatus.isOpen) {
    				marketStatusStr = D.d.LocStr("Market Open");
    				marketStatusResId = R.drawable.background_round_green;
    			} else {
    				marketStatusStr = D.d.LocStr("Market Closed");
    				marketStatusResId = R.drawable.background_round_red;
    			}
    		} else {
    			marketStatusStr = D.d.LocStr("Market Closed");
    			marketStatusResId = R.drawable.background_round_red;
    		}
    	}
    }
    
    /**
     * Falls back to the raw settlement id when no element has that id.
     */
    public String SettlementInfo() {
    	String res = settlementIdStr;
    	Element settlementEl = D.d.elementsById.get(settlementIdStr);
    	if (settlementEl != null) {
    		res = settlementEl.getAttribute("name");
    	}
    	return res;
    }
    
    public String SessionRefresh() {
    	sessionRefreshStr = D.d.LocStr("n/a");
    	
    	Log.i(N, " -------------- session refresh --------------- ");
    	Util.printXmlNode(element, 1);
    	
    	// The result stays the localized n/a unless a SessionRefresh child exists and its hour,
    	// minute and seconds attributes are non-null.
    	Element elt = Util.getFirstElementAtPath(element, "SessionRefresh");
    	if (elt != null) {
    		String hs = elt.getAttribute("hour");
    		String ms = elt.getAttribute("minute");
    		String ss = elt.getAttribute("seconds");
    		int h = 0, m = 0, s = 0;
    		// Parsing stops at the first failure, so fields after it stay 0 while earlier ones
    		// keep their values.
    		try {
    			h = Integer.parseInt(hs);
    			m = Integer.parseInt(ms);
    			s = Integer.parseInt(ss);
    		} catch (Exception e) {
    			Log.e(N, "Error parsing session refresh time.");
    		}
    		
    		String zoneStr = elt.getAttribute("zone");
    		zoneStr = D.d.LocStr(zoneStr);
    		if (hs != null && ms != null && ss != null) {
    			// Seconds are parsed but not shown; hour 9 and minute 5 give 09:05 followed by the
    			// localized zone.
    			sessionRefreshStr = String.format("%02d:%02d %s", h, m, zoneStr == null ? "" : zoneStr);
    		}
    	}
    	
    	return sessionRefreshStr;
    }
    
    public String TradingHours() {
    	Element tradingSchEl = D.d.elementsById.get(tradingScheduleIdStr);
    	if (tradingSchEl == null) {
    		Log.e(N, " - trading schedule el not found");
    		return "";
    	}
    	
    	ArrayList<String> days = new ArrayList<String>();
    	// Day names double as lower-cased attribute names on the schedule element and as
    	// localization keys.
    	days.add("Sunday"); days.add("Monday"); days.add("Tuesday"); days.add("Wednesday");
    	days.add("Thursday"); days.add("Friday"); days.add("Saturday");
    	
    	String hoursStr = "";
    	boolean is24 = true;
    	for (String day : days) {
    		String daySchIdStr = tradingSchEl.getAttribute(day.toLowerCase());
    		if (daySchIdStr == null || daySchIdStr.length() == 0) {
    			continue;
    		}
    		Element daySchEl = D.d.elementsById.get(daySchIdStr);
    		if (daySchEl == null) {
    			Log.e(N, " - day schedule el not found " + daySchIdStr);
    			continue;
    		}
    		
    		List <Element> sessionsEl = Util.getElementsAtPath(daySchEl, "TradingSession");
    		if (sessionsEl == null || sessionsEl.size() == 0) {
    			Log.e(N, " - day schedule - no trading sessions " + daySchIdStr);
    			continue;
    		}
    		
    		// Sessions are keyed by start time as hour times 100 plus minute, so 9:30 becomes 930.
    		// The end time is used when there is no start, and 0 when neither exists. A later
    		// session with the same key replaces an earlier one.
    		HashMap<Integer, Element> sessionsByStartTime = new HashMap<Integer, Element>();
    		
    		for (Element tsEl : sessionsEl) {
    			Element startEl = Util.getFirstElementAtPath(tsEl, "TimeRange/start");
    			Element endEl = Util.getFirstElementAtPath(tsEl, "TimeRange/end");
    			int k = 0;
    			if (startEl != null) {
    				k = 100 * Integer.parseInt(startEl.getAttribute("hour")) + Integer.parseInt(startEl.getAttribute("minute"));
    			} else if (endEl != null) {
    				k = 100 * Integer.parseInt(endEl.getAttribute("hour")) + Integer.parseInt(endEl.getAttribute("minute"));
    			}
    			sessionsByStartTime.put(k, tsEl);
    		}

    		Set<Integer> keys = sessionsByStartTime.keySet();
    		// The TreeSet sorts the keys ascending, so sessions print in time order.
    		ArrayList<Integer> sorted = new ArrayList<Integer>(new TreeSet<Integer>(keys));
    		Integer[] k1 = new Integer[sorted.size()];
    		sorted.toArray(k1);
    		
    		int i = 0;
    		for (Integer k : k1) {
    			Element tsEl = sessionsByStartTime.get(k);
    			++i;
    			
    			Element startEl = Util.getFirstElementAtPath(tsEl, "TimeRange/start");
    			Element endEl = Util.getFirstElementAtPath(tsEl, "TimeRange/end");
    			
    			String s0 = "n/a";
    			if (startEl != null) {
    				int h = Integer.parseInt(startEl.getAttribute("hour"));
    				int min = Integer.parseInt(startEl.getAttribute("minute"));
    				s0 = String.format("%02d:%02d", h, min);
    			}
    			String s1 = "n/a";
    			if (endEl != null) {
    				int h = Integer.parseInt(endEl.getAttribute("hour"));
    				int min = Integer.parseInt(endEl.getAttribute("minute"));
    				s1 = String.format("%02d:%02d", h, min);
    			}
    			
    			// The first session of a day adds the localized day name; later ones are joined
    			// with a semicolon, giving Monday: 09:00-17:30; 18:00-22:00.
    			hoursStr = i == 1 ? hoursStr + D.d.LocStr(day) + ": " : hoursStr + "; ";
    			if (startEl != null && endEl != null) {
    				// is24 stays true only if every session on every day lacks both start and end.
    				is24 = false;
    				hoursStr = hoursStr + s0 + "-" + s1;
    			} else if (startEl != null) {
    				is24 = false;
    				hoursStr = hoursStr + D.d.LocStr("opens at %@").replace("%@", s0);
    			} else if (endEl != null) {
    				is24 = false;
    				hoursStr = hoursStr + D.d.LocStr("closes at %@").replace("%@", s1);
    			} else {
    				// 24 hours
    				hoursStr = hoursStr + D.d.LocStr("24 hours");
    			} 
    			
    			// Each day's line ends with a newline after its last session.
    			if (i == k1.length) {
    				hoursStr = hoursStr + "\n";
    			}
    		}
    	}
		// An all-24-hour schedule replaces the whole text with one localized phrase and adds no
		// zone line.
		if (is24) {
			hoursStr = D.d.LocStr("24 hours");
		} else {
			String zoneStr = tradingSchEl.getAttribute("zone");
			if (zoneStr != null) {
				hoursStr += D.d.LocStr("Time Zone") +": " + zoneStr + "\n";
			}
		}
    	return hoursStr;
    }
    
    /**
     * Granularities keyed by valueStr, built once by InitGranularities; null until then.
     */
    public HashMap<String, Granularity> grans = null;
    
    /**
     * The reference rate is the buy price for buys and the sell price for sells when refreshSl is
     * set, otherwise otherRate. A zero stop is seeded at twice the minimum distance, so buy 100
     * with 0.01 gives 98. Otherwise it moves by delta price steps, then validateStopLoss clamps
     * it.
     */
    public double stopLossIncr(double oldSl, double delta, boolean buySell, boolean refreshSl, Rate slRate, double otherRate) {
    	double newSl = oldSl;
    	double refRate = refreshSl ? buySell ? slRate.buyPrice : slRate.sellPrice : otherRate;
    	if (newSl == 0) {
    		newSl = (buySell ? refRate - minStopDistance() * refRate * 2 : refRate + minStopDistance() * refRate * 2);
    	} else {
    		newSl += priceStep * delta;
    	}
    	newSl = validateStopLoss(newSl, buySell, refreshSl, slRate, otherRate);
    	return newSl;
    }
    
    /**
     * The minimum distance is a fraction of the rate, raised by a quarter when D.d.WL matches the
     * fixed label and D.d.isSignalProvider is set.
     */
    public double minStopDistance() {
    	double factor = 1.0;
    	if (D.d.WL.equals("Ayondo") && D.d.isSignalProvider) {
    		factor = 1.25;
    	}
    	
    	return factor * minStopDist;
    }
    
    /**
     * Zero or below means no stop. A buy stop is held at or below refRate times one minus the
     * distance, minus epsilon; with 100, 0.01 and precision 2 that is 98.99. Sells mirror upward.
     */
    public double validateStopLoss(double newSl, boolean buySell, boolean refreshSl, Rate slRate, double otherRate)
    {
        if (newSl <= 0)
            return 0;
        double refRate = refreshSl ? buySell ? slRate.buyPrice : slRate.sellPrice : otherRate;
        double epsilon = Math.pow(10, -precision);

        if (buySell)
        {
            newSl = Math.min(newSl, refRate - minStopDistance() * refRate - epsilon);
        }
        else
        {
            newSl = Math.max(newSl, refRate + minStopDistance() * refRate + epsilon);
        }
        
        // With live rates, a buy stop is also kept below the current sell price and a sell stop
        // above the buy price, by one epsilon.
        if (refreshSl) {
        	double rate = buySell ? slRate.sellPrice : slRate.buyPrice;
        	if (buySell) {
        		if (newSl >= rate) {
        			Log.i(".", " - capping SL to SELL price");
        			newSl = rate - epsilon;
        		}
        	} else if (newSl <= rate) {
    			Log.i(".", " - capping SL to BUY price");
    			newSl = rate + epsilon;
        	}
        }
        return newSl;
    }
    
    /**
     * Zero means no stop and is valid. Otherwise the stop must be at least the minimum distance
     * from refRate on the loss side, boundary included.
     */
    public boolean stopLossIsValid(double stopLoss, double refRate, boolean buySell)
    {
        if (stopLoss == 0)
            return true;
        
        if (buySell)
        {
            if (stopLoss <= refRate - minStopDistance() * refRate)
            {
                return true;
            }
        }
        else
        {
            if (stopLoss >= refRate + minStopDistance() * refRate)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Zero means no take-profit. Otherwise it must be strictly beyond refRate by one priceStep
     * plus, for signal providers, the minimum distance; buy at 100 with step 0.01 needs more than
     * 100.01.
     */
    public boolean takeProfitIsValid(double takeProfit, double refRate, boolean buySell)
    {
        if (takeProfit == 0)
            return true;

        double epsilon = priceStep;
        if (D.d.isSignalProvider) {
        	epsilon += minStopDistance() * refRate;
        }

        if (buySell)
        {
            if (takeProfit > refRate + epsilon)
            {
                return true;
            }
        }
        else
        {
            if (takeProfit < refRate - epsilon)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Mirrors stopLossIncr on the profit side: a zero value is seeded at twice the minimum
     * distance, so buy 100 with 0.01 gives 102, and validateTakeProfit clamps the result.
     */
    public double takeProfitIncr(double oldTp, double delta, boolean buySell, boolean refreshTp, Rate tpRate, double otherRate) {
    	double newTp = oldTp;
    	double refRate = refreshTp ? (buySell ? tpRate.buyPrice : tpRate.sellPrice) : otherRate;
        if (newTp == 0)
        {
            newTp = (buySell ? refRate + minStopDistance() * refRate * 2 : refRate - minStopDistance() * refRate * 2);
        }
        else
        {
            newTp += priceStep * delta;
        }
        
        newTp = validateTakeProfit(newTp, buySell, refreshTp, tpRate, otherRate);
        return newTp;
    }

    /**
     * Pushes the target out to at least the same margin takeProfitIsValid requires, upward for
     * buys and downward for sells; zero or below returns 0.
     */
    public double validateTakeProfit(double newTp, boolean buySell, boolean refreshTp, Rate tpRate, double otherRate)
    {
        if (newTp <= 0)
            return 0;

        double refRate = refreshTp ? buySell ? tpRate.buyPrice : tpRate.sellPrice : otherRate;

        double epsilon = priceStep;
        if (D.d.isSignalProvider) {
        	epsilon += minStopDistance() * refRate;
        }
        
        if (buySell)
        {
            newTp = Math.max(newTp, refRate + epsilon);
        }
        else
        {
            newTp = Math.min(newTp, refRate - epsilon);
        }
        return newTp;
    }
    
    /**
     * Bounds are inclusive and chosen by direction. With the lot attributes absent both bounds are
     * 0, so only a size of 0 passes.
     */
    public boolean tradeSizeIsValid(double value, boolean buySell) {
        if (buySell && value >= minLotLong && value <= maxLotLong)
        {
            return true;
        }
        else if (!buySell && value >= minLotShort && value <= maxLotShort)
        {
            return true;
        }
        return false;
    }

    /**
     * Runs once; later calls return while grans is non-null. A granularity is kept if its
     * categoriesStrs maps the wildcard or this listing's pdataIdStr.
     */
    public void InitGranularities() {
    	if (grans != null) return; 
    	
		grans = new HashMap<String, Granularity>();
		Log.i(N, " - initializing granularities for " + this.name);
		
    	for (Granularity gran : D.d.rates.allGranularities) {
        	if (gran.categoriesStrs.get("*") == null && gran.categoriesStrs.get(pdataIdStr) == null) {
        		continue;
        	}

    		grans.put(gran.valueStr, gran);
    	}
    }
    
    /**
     * Applies the same filter as InitGranularities but returns a fresh list each call and leaves
     * the cached map untouched.
     */
    public List <Granularity> Granularities() {
    	ArrayList<Granularity> grans = new ArrayList<Granularity>();
    	for (Granularity gran : D.d.rates.allGranularities) {
        	if (gran.categoriesStrs.get("*") == null && gran.categoriesStrs.get(pdataIdStr) == null) {
        		continue;
        	}

        	grans.add(gran);
    	}
		return grans;
		
    }
    
    public boolean isMF() {
        // assume all listings with policyId 120001 are minifuture
        return policyId == 120001;
    }

    /**
     * For isMF listings a buy uses rate minus rate over leverage and a sell uses rate plus it, so
     * rate 100 at leverage 5 gives 80 or 120; other listings return 0.
     */
    public double financingLevel(double sz, double rate, double leverage) {
        if (isMF()) {
            // buy
            if (sz >= 0) {
                return rate - rate / leverage;
            }

            // sell
            return rate + rate / leverage;
        }
        // no financing
        return 0;
    }
    
	/**
	 * A null date or one at or after D.d.EsmaDate uses the post value; only strictly earlier dates
	 * use the pre value.
	 */
	public double getMaxLeverage(Date tradeDate) {
		if (tradeDate == null) {
			return _postEsmaLeverage;
		}
		
		if (tradeDate.getTime() < D.d.EsmaDate.getTime()) {
			return _preEsmaLeverage;
		}
		
		return _postEsmaLeverage;
	}
	
	/**
	 * The first category with a rule in D.d.MRR.rulesById decides, taking the larger of its factor
	 * and the listing's own; categoryIds is empty until listingStatus has filled it.
	 */
	public double getSlipageFactor() {
		for (String catId : categoryIds) {
			MarginRateRule mr = D.d.MRR.rulesById.get(catId);
			if (mr != null) {
				return Math.max(mr.slippageFactor, _slippageFactor);
			}
		}
		
		return _slippageFactor;
	}
	
	/**
	 * mp is one over the post leverage. At leverage 20, mp is 0.05: half of max(0.02, 0.05) is
	 * 0.025, and slippage 0.05 gives 0.0125, so the buffer is 0.0125. The result never exceeds
	 * 0.05.
	 */
	public double getStopBuffer() {
		double mp = 1.0 / getMaxLeverage(null);
        return Math.min(0.05, Math.min(Math.max(0.02, mp) / 2.0, getSlipageFactor() * mp * 5.0));
	}
	
	/**
	 * step equals five price steps, 0.05 for priceStep 0.01. A buy at spot 100 with buffer 0.0125
	 * rounds 101.25 up to 101.25, and a sell rounds 98.75 down, so the level moves away from spot.
	 */
	public double stopLevelMF(Boolean buySell, double spotRate) {
		double step = 5.0 / (1.0 / priceStep);
        return step * (buySell ? Math.ceil((spotRate + getStopBuffer() * spotRate) / step)
                             : Math.floor((spotRate - getStopBuffer() * spotRate) / step));
	}
}
