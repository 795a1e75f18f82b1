/*
 * Keeps one trading account's figures for display, pulling the asset account that has this
 * object's id out of the shared assetAccountsById map. UpdateNumbers first calls Update to set up
 * the formatters. It then totals open P/L, margin and initial margin over the account's positions
 * and orders, derives account value, margin available, AVT and liquidity, and stores each one as a
 * formatted string. withdrawalLimit relies on the counts, balance, marginAvailable and liquidity
 * left by the last UpdateNumbers. The fpl and fmargin methods change the prefixes on the shared
 * plFormatter before each use.
 */
package com.landavex.SonarMarkets.Models;

import android.util.Log;

import com.landavex.SonarMarkets.SonarMarketsActivity;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class Account {
	public String logTag = "Account";

	
	public String id;
	public String name;
    public String type;
    public double balance;
    
    /**
     * Update gives this formatter, when it is a DecimalFormat, an asset-currency prefix of " "
     * plus the symbol, or " -" plus the symbol for negatives, and no suffix.
     */
    public NumberFormat formatter = NumberFormat.getCurrencyInstance();
    public DecimalFormat formatter2 = new DecimalFormat();
    
    
    /**
     * Created only in Update, so Update must run before fpl or fmargin.
     */
    public DecimalFormat plFormatter;
    
    AssetAccount assetAccount;
    

    /**
     * Each total is split by listing.isMF(); the _MF and _SBCFD parts add up to the plain total.
     */
    public double openPL = 0;
    public double openPL_MF = 0;
    public double openPL_SBCFD = 0;
    
    public double marginUsed = 0;
    public double marginUsed_MF = 0;
    public double marginUsed_SBCFD = 0;
    
    public double accountValue = 0;
    public double marginAvailable = 0;
    public double IMR = 0;
	public double AVT = 0;
    
    public double liquidity = 0;
    
    public double lockedInPL = 0;
    

    public boolean liquidityVisible = true;
    

    /**
     * Read by withdrawalLimit; positions are counted only when their open P/L is valid.
     */
    int numPos_MF = 0;
    int numPos_SBCFD = 0;
    int numOrders = 0;

    public String accountBalanceStr = "";
    public String openPLStr = "";
    public String marginUsedStr = "";
    public String accountValueStr = "";
    public String marginAvailableStr = "";
    public String liquidityStr = "";
    public String lockedInPLStr = "";
    public String wdLimitStr = "";
    public String ImrStr = "";
    public String AvtStr = "";
    

    
    /**
     * When the asset account is not found, this logs and returns, leaving the formatters as they
     * were. Otherwise it builds a new plFormatter from the activity's current locale on every
     * call.
     */
    public void Update() {

		assetAccount = D.d.assetAccountsById.get(id);
		if (assetAccount == null)
		{
			Log.e(logTag, " --**-- did not find asset account");
			return;
		}
    	
    	// formatters is used for margin numbers, in asset currency
		if ((formatter instanceof DecimalFormat)) {
			DecimalFormat df = (DecimalFormat) formatter;
			df.setNegativePrefix(" -"+ assetAccount.currencySymbol );
			df.setNegativeSuffix("");
			df.setPositivePrefix(" "+ assetAccount.currencySymbol );
			df.setPositiveSuffix("");
		}
		
		formatter2.setMaximumFractionDigits(2);
		formatter2.setMinimumFractionDigits(2);
		
		// plFormatter is used for pl numbers, in listing currency
    	plFormatter = (DecimalFormat)NumberFormat.getInstance(SonarMarketsActivity.instance.getResources().getConfiguration().locale);
		plFormatter.setMaximumFractionDigits(2);
		plFormatter.setMinimumFractionDigits(2);

		accountBalanceStr = "";
		
    }
    
    
    public void UpdateNumbers() {
    	

    	Update();
    	
		// Looked up again because Update does not report a missing account; this return stops all
		// the totals from being recomputed.
		assetAccount = D.d.assetAccountsById.get(id);
		if (assetAccount == null)
		{
			Log.e(logTag, " --**-- did not find asset account");
			return;
		}
    	
    	balance = assetAccount.amount;

    	// update orders and positions
    	openPL = 0;
    	openPL_MF = 0;
    	openPL_SBCFD = 0;
    	
    	marginUsed = 0;
    	marginUsed_MF = 0;
    	marginUsed_SBCFD = 0;
    	
    	lockedInPL = 0;
    	

    	IMR = 0;
    	
    	boolean allDataValid = true;
    	
    	AccountPositions accPos = D.d.accessTree.AccountPositions(this.id);

    	numPos_MF = 0;
    	numPos_SBCFD = 0;
    	numOrders = 0;
    	
    	// Each item is recalculated before its fields are read; an invalid figure clears
    	// allDataValid, but the loop still goes on so IMR and the other totals keep adding up.
    	for (PositionListItem pli : accPos.positionsByListingId.values()) 
    	{
    		pli.calcOpenPL();
    		pli.calcMargin();
    		if(pli instanceof Position)
    		{
    			Position pos = (Position)pli;
    			if (pos.openPLIsValid)
    			{
    				openPL += pos.convertedOpenPL;
    				lockedInPL += pos.lockedInPL; 
		    		if (pos.listing.isMF())
		    		{
			    		openPL_MF += pos.convertedOpenPL;
			    		++numPos_MF;
		    		}
		    		else
		    		{
			    		openPL_SBCFD += pos.convertedOpenPL;
			    		++numPos_SBCFD;
		    		}
    			}
    			else
    				allDataValid = false;
    			
    			if (pos.marginIsValid)
    			{
		    		marginUsed += pos.margin;
		    		if (pos.listing.isMF())
		    			marginUsed_MF += pos.margin;
		    		else
		    			marginUsed_SBCFD += pos.margin;
    			}
    			else
    				allDataValid = false;
				
	    		// Initial margin is added even when P/L or margin is invalid.
	    		IMR += pos.initialMargin;		
    		}
    		else if(pli instanceof Positions)
    		{
    			Positions positions = (Positions)pli;
    			if (positions.totOpenPLIsValid)
    			{
    				openPL += positions.totConvertedOpenPL;
    				lockedInPL += positions.totLockedInPL; 
		    		if (positions.listing.isMF())
		    		{
			    		openPL_MF += positions.totConvertedOpenPL;
			    		// A group adds its member count, not 1.
			    		numPos_MF += positions.positions.size();
		    		}
		    		else
		    		{
			    		openPL_SBCFD += positions.totConvertedOpenPL;
			    		numPos_SBCFD += positions.positions.size();
		    		}
    			}
    			else
    				allDataValid = false;
    			
    			if (positions.totMarginIsValid)
    			{
		    		marginUsed += positions.totMargin;
		    		if (positions.listing.isMF())
		    			marginUsed_MF += positions.totMargin;
		    		else
		    			marginUsed_SBCFD += positions.totMargin;
    			}
    			else
    				allDataValid = false;
				
	    		IMR += positions.totInitialMargin;		
    		}
    	}
    	
    	AccountOrders accOrs = D.d.accessTree.AccountOrders(this.id);

    	for (Order order: accOrs.orders) 
    	{
    		order.calcMargin();
			if (order.marginIsValid)
			{
	    		if (order.listing.isMF())
	    			marginUsed_MF += order.margin;
	    		else
	    			marginUsed_SBCFD += order.margin;
			}
			else
				allDataValid = false;
    		
    		IMR += order.initialMargin;		
    		// Every order is counted, whether or not its margin is valid.
    		++numOrders;
    	}

    	if (!allDataValid)
    	{
    		// Cleared with their strings, so withdrawalLimit gives 0 rather than mixing old
    		// figures with the new balance.
    		marginAvailable = 0;
    		liquidity = 0;
    		accountBalanceStr = "";
    		openPLStr = "";
    		marginUsedStr = "";
    		accountValueStr = "";
    		marginAvailableStr = "";
    		liquidityStr = "";
    		ImrStr = "";
    		AvtStr = "";
    	}
    	else
    	{
			marginUsed = marginUsed_SBCFD + marginUsed_MF;
			
			// Example: balance 1000 with open P/L -200 gives an accountValue of 800; a marginUsed
			// of 300 gives balance - marginUsed = 700, so marginAvailable = min(800, 700) = 700.
			accountValue = balance + openPL_SBCFD + openPL_MF;
	    	marginAvailable = Math.min( accountValue, balance - marginUsed);

	    	AVT = IMR * D.d.accessTree.MCOR();		// Account Value threshold


			// openPL - openPL_MF is the non-MF share of open P/L. Example: balance 1000, AVT 400
			// and non-MF P/L -150 give diff 600 and 1 - 150/600 = 0.75. Both branches return 0
			// when the divisor is within 0.0001 of zero.
			if (AVT < balance )
			{
				double diff = balance - AVT;
				if( Math.abs(diff) < 0.0001)
					liquidity = 0;
				else	
					liquidity = 1.0 + (openPL - openPL_MF)/diff;
			}
			else
			{
				// Example: balance 500, AVT 500 and non-MF P/L -100 give an accValue of 400, so
				// (400 - 500) / 500 = -0.2, which becomes -20%.
				double accValue = balance + openPL - openPL_MF;
				if( Math.abs(AVT) < 0.0001)
					liquidity = 0;
				else	
					liquidity = (accValue - AVT) /AVT;
			}

			liquidity = liquidity * 100;
            
            
    		accountBalanceStr = formatter.format(balance);
    		openPLStr = formatter.format(openPL);
    		marginUsedStr = formatter.format(marginUsed);
    		marginAvailableStr = formatter.format(marginAvailable);
    		accountValueStr = formatter.format(accountValue);
    		// Two fixed decimals with a "%" sign, e.g. 75 becomes "75.00%".
    		liquidityStr = formatter2.format(liquidity) +"%";
    		
    		ImrStr =  formatter.format(IMR);
    		AvtStr = formatter.format(AVT);
    	
			// A negative, infinite or NaN margin available is reported to the app log under
			// "amargin".
			if( marginAvailable < 0 || Double.isInfinite(marginAvailable) || Double.isNaN(marginAvailable))
			{
				D.d.postAppLog(""+marginAvailable, "amargin");
			}

    	}
    }
    
    
    
    
    
    /**
     * After a failed update, marginAvailable and liquidity are 0, so the result is 0.
     */
    public double withdrawalLimit() {
    	
    	boolean onlyMf = true;
    	if(numPos_MF > 0 && numPos_SBCFD == 0)
    		onlyMf = true;
    	else if(numPos_MF > 0 && numPos_SBCFD > 0)
    		onlyMf = false;
    	else if(numPos_MF == 0 && numPos_SBCFD == 0)
    		onlyMf = false;
    	else if(numPos_MF == 0 && numPos_SBCFD > 0)
    		onlyMf = false;
    	
    	double buyingPower = 1.0;

    	// Kept between 0 and balance; a negative balance gives 0.
    	double available = Math.max(0, Math.min(balance, marginAvailable));
   		// A negative liquidity makes the product negative, and the outer max turns it into 0.
   		double openPositionsFactor = 0.8;
   		
   		boolean openPos = false;									// there are open positions or orders ?
   		if( (numPos_MF > 0) || (numPos_SBCFD > 0) || (numOrders > 0) )
   			openPos = true;
   		
   		// With open positions or orders the factor is at most 0.8; otherwise it is at most 1.
   		// Example: available 1000, liquidity 60% gives 600.
   		double wdLimit = Math.max(0, available * Math.min( openPos?openPositionsFactor:buyingPower, liquidity/100));	// a value between 0..balance
		wdLimitStr = formatter.format(wdLimit);

    	Log.i("wd"," - balance: "+balance+" "+accountBalanceStr);
    	Log.i("wd"," - marginAvailable: "+marginAvailable+" "+marginAvailableStr);
    	Log.i("wd"," - liquidity: "+liquidity+" "+liquidityStr);
    	Log.i("wd"," - openPos: "+openPos);
    	Log.i("wd"," - limit: "+wdLimit+" "+wdLimitStr);
    	
    	return wdLimit;
    }
    
    
    /**
     * The symbol is set on both prefixes on every call, because plFormatter is shared and keeps
     * whatever prefixes it was last given.
     */
    public String fpl(double value, Listing lst)
    {
    	String currencyStr = lst.currencySymbol();
    	plFormatter.setPositivePrefix(currencyStr);	   
    	plFormatter.setNegativePrefix("-"+currencyStr);
    	return plFormatter.format(value);
    }
    
    /**
     * A null currency gives a bare number with only a "-" sign for negatives.
     */
    public String fpl(double value, GCurrency cur)
    {
    	String currencyStr = "";
    	if (cur != null)
    		currencyStr = cur.symbol;
    	plFormatter.setPositivePrefix(currencyStr);	   
    	plFormatter.setNegativePrefix("-"+currencyStr);
    	return plFormatter.format(value);
    }
    
    public String fbalance(double value)
    {
    	return formatter.format(value);
    }
    
    /**
     * Uses the asset symbol with plFormatter's locale grouping and no leading space, unlike
     * fbalance; it needs assetAccount to have been set.
     */
    public String fmargin(double value)
    {
    	plFormatter.setPositivePrefix(assetAccount.currencySymbol);	   
    	plFormatter.setNegativePrefix("-"+assetAccount.currencySymbol);
    	return plFormatter.format(value);
    }
    

    public boolean IsAyondo()
    {
    	return assetAccount.IsAyondo();
    }
    

    public boolean IsFirstDeposit()
    {
    	return assetAccount.isFirstDeposit();
    }
    
    public double MinDepAmount(double defAmount)
    {
    	return assetAccount.minDepAmount(defAmount);
    }
    
}
