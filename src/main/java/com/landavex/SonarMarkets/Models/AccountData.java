/*
 * Computes the same P/L, margin, AVT and liquidity figures as Account, but always for the current
 * asset account and the current positions and orders taken from accessTree. It keeps no position
 * counts and no withdrawal limit, and the balance is read into a local instead of a field. The
 * constructor builds plFormatter once from LoginActivity's locale. UpdateAccount sets the currency
 * formatter's prefixes, and UpdateNumbers does not call it, so UpdateAccount has to run first for
 * the strings to show the right symbol.
 */
package com.landavex.SonarMarkets.Models;

import android.util.Log;

import com.landavex.SonarMarkets.LoginActivity;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class AccountData {
	
	private String logTag = "AccountData";
	
	public double openPL = 0;
	public double openPL_MF = 0;
	public double openPL_SBCFD = 0;
	
	public double marginUsed = 0;
	public double marginUsed_MF = 0;
	public double marginUsed_SBCFD = 0;
	
	public double accountValue = 0;
	public double marginAvailable = 0;
	
	public double liquidity = 0;
	
	public double lockedInPL = 0;
	
	public boolean liquidityVisible = true;
	
	public double IMR = 0;
	public double AVT = 0;
	
	public String accountBalanceStr = "";
	public String openPLStr = "";
	public String marginUsedStr = "";
	public String accountValueStr = "";
	public String marginAvailableStr = "";
	public String liquidityStr = "";
	public String lockedInPLStr = "";
	public String ImrStr = "";
	public String AvtStr = "";
	
	public NumberFormat formatter = NumberFormat.getCurrencyInstance();
	public DecimalFormat formatter2 = new DecimalFormat();
	public DecimalFormat plFormatter;
	
	public AssetAccount assetAccount;
	
	
	/**
	 * LoginActivity.instance has to exist when this runs; the locale is fixed for the object's
	 * whole lifetime.
	 */
	public AccountData() 
	{
		formatter2.setMaximumFractionDigits(2);
		formatter2.setMinimumFractionDigits(2);
		plFormatter = (DecimalFormat)NumberFormat.getInstance(LoginActivity.instance.getResources().getConfiguration().locale);
		plFormatter.setMaximumFractionDigits(2);
		plFormatter.setMinimumFractionDigits(2);
		
	}
	
	/**
	 * Only prefixes and the balance string change here; the numbers wait for UpdateNumbers.
	 */
	public void UpdateAccount()
	{
		Log.i(logTag, "Updating account");
		assetAccount = D.d.accessTree.CurrentAssetAccount();
		
    	// formatters is used for margin numbers, in asset currency
		if ((formatter instanceof DecimalFormat)) {
			DecimalFormat df = (DecimalFormat) formatter;
			df.setNegativePrefix(" -"+ assetAccount.currencySymbol );
			df.setNegativeSuffix("");
			df.setPositivePrefix(" "+ assetAccount.currencySymbol );
			df.setPositiveSuffix("");
		}
		
		accountBalanceStr = "";
	}
    
    
    /**
     * The asset account is fetched again, so the amount used can differ from the one whose symbol
     * UpdateAccount applied.
     */
    public void UpdateNumbers() 
    {
		assetAccount = D.d.accessTree.CurrentAssetAccount();
	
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
		
		AccountPositions accPos = D.d.accessTree.CurrentAccountPositions();

    	// Works as in Account: an invalid figure clears allDataValid but does not stop the loop,
    	// and initial margin is always added.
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
			    		openPL_MF += pos.convertedOpenPL;
		    		else
			    		openPL_SBCFD += pos.convertedOpenPL;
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
		    			openPL_MF += positions.totConvertedOpenPL;
    				else
		    			openPL_SBCFD += positions.totConvertedOpenPL;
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

		AccountOrders accOrs = D.d.accessTree.CurrentAccountOrders();
    	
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
    	}
    	
    	// Unlike Account, marginAvailable, liquidity and the other numbers keep their earlier
    	// values here; only the strings are cleared.
    	if (!allDataValid)
    	{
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
			
			double balance = assetAccount.amount;
	
	    	// Rebuilt from the split totals, so order margin counts here but not in the loop's
	    	// running marginUsed.
	    	marginUsed = marginUsed_SBCFD + marginUsed_MF;
	    	
	    	accountValue = balance + openPL_SBCFD + openPL_MF;
	    	marginAvailable = Math.min(accountValue, balance - marginUsed);
	    	
	    	AVT = IMR * D.d.accessTree.MCOR();		// Account Value threshold
	
			// Example: balance 2000, AVT 1000 and non-MF P/L 500 give 1 + 500/1000 = 1.5, shown as
			// 150%. When AVT is at least the balance, the second branch measures accValue against
			// AVT instead.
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
    		accountValueStr = formatter.format(accountValue);
    		marginAvailableStr = formatter.format(marginAvailable);
    		liquidityStr = formatter2.format(liquidity) +"%";
    		ImrStr = formatter.format(IMR);
    		AvtStr = formatter.format(AVT);
    	}
    }
    
    public String fpl(double value, Listing lst)
    {
    	String currencyStr = lst.currencySymbol();
    	plFormatter.setPositivePrefix(currencyStr);	   
    	plFormatter.setNegativePrefix("-"+currencyStr);
    	return plFormatter.format(value);
    }
    
    /**
     * A null currency leaves both prefixes without a symbol.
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
    
    public String fmargin(double value)
    {
    	// Depends on the asset account set by the last update.
    	plFormatter.setPositivePrefix(assetAccount.currencySymbol);	   
    	plFormatter.setNegativePrefix("-"+assetAccount.currencySymbol);
    	return plFormatter.format(value);
    }
    
}
