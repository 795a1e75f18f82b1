/*
 * Groups positions on one listing. It keeps net units, buy and sell counts, unit sums and initial
 * margin up to date as members are added or removed. calcOpenPL and calcMargin make each member
 * recalculate and sum the results, stopping at the first invalid member. The totals are therefore
 * usable only while the matching valid flag is true.
 */
package com.landavex.SonarMarkets.Models;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

// group of positions

public class Positions extends PositionListItem {

	public static String logTag = "Positions"; 	

	public double totOpenPL;
	public double totConvertedOpenPL;
	public double totMargin;
	
	public boolean totOpenPLIsValid = false;
	public boolean totMarginIsValid = false;
	
	public double totInitialMargin;
	public double totLockedInPL;
	
	/**
	 * Declared with the base type, but Remove and both totals cast each item to Position.
	 */
	public ArrayList<PositionListItem> positions;
		
	public int numSell = 0;
	public int numBuy = 0;
	public double unitsBuy = 0;
	public double unitsSell = 0;
	
	// - constructor 
	
	public Positions(String listingIdent) {
		super();

		positions = new ArrayList<PositionListItem>();

		units = 0;
		listingId = listingIdent;

		totInitialMargin = 0;		
	}
	
	// - functions

	public void Add (Position pos) {
		positions.add(pos);
	
		if (pos.isBuy) {
			numBuy++;
			unitsBuy+=pos.units;
		} else {
			numSell++;
			unitsSell+=pos.units;
		}
		
		units+=pos.units;
		// Direction follows the net units, so a buy of 5 and a sell of -8 make the group a sell
		// with units of -3.
		isBuy = (units>0) ? true : false;
		totInitialMargin+=pos.initialMargin;
				
		// The group takes the listing of the most recently added position.
		listing = pos.listing;
	}
	
	/**
	 * Reverses only the counters and does not take pos out of the list; Remove does that before
	 * calling this.
	 */
	public void RemovePos (Position pos) {
		if (pos.isBuy) {
			numBuy--;
			unitsBuy-=pos.units;
		} else {
			numSell--;
			unitsSell-=pos.units;
		}
		
		units-=pos.units;
		isBuy = (units>0) ? true : false;
		totInitialMargin-=pos.initialMargin;
	}

	/**
	 * Looks the position up by id and removes it by index; an unknown id is logged and changes
	 * nothing.
	 */
	public void Remove (String posId) {
		if (positions.size()==0) return;
		
		Position pos = null;
		int i = 0;
		
		Iterator<PositionListItem> itr = positions.iterator();
		while 	( itr.hasNext()) {
			  PositionListItem pi = itr.next();
			  Position p = (Position)pi;
			  if (p.id.equals(posId)) {
				  pos = p; break;
			  }
			  i++;
		}
		if (pos==null) {
			Log.e(logTag, "did not find pos trying to remove");
			return;
		}
		positions.remove(i);
		RemovePos(pos);
	}

	@Override
	public void calcOpenPL() {
		totOpenPL = 0;
		totConvertedOpenPL = 0;
		totOpenPLIsValid = true;
		Iterator<PositionListItem> itr = positions.iterator();
		// Stops at the first position whose P/L is invalid, leaving partial totals with the valid
		// flag false.
		while 	( itr.hasNext() && totOpenPLIsValid) {
			  PositionListItem p = itr.next();
			  Position pos = (Position)p;
			  pos.calcOpenPL();
			  if (!pos.openPLIsValid) {
				  totOpenPLIsValid = false;
			  	  break;
			  }
			  totOpenPL += pos.openPL;
			  totConvertedOpenPL += pos.convertedOpenPL;
		}
	}
	
	@Override
	public void calcMargin (){
		totMargin = 0;
		totMarginIsValid = true;
		// Initial margin is rebuilt from the members here, replacing the running total kept by Add
		// and RemovePos.
		totInitialMargin = 0;
		
		Iterator<PositionListItem> itr = positions.iterator();
		while 	( itr.hasNext() && totMarginIsValid) {
			
			  PositionListItem p = itr.next();
			  Position pos = (Position)p;
			  pos.calcMargin();
			  if (!pos.marginIsValid) {
			  	  totMarginIsValid = false;
			  	  break;
			  }
			  totMargin += pos.margin;
			  totInitialMargin += pos.initialMargin;
		}
	}  
	
	@Override
	public String FormattedUnits() {
		return listing.funits(Math.abs(units));
	}

	@Override
	public String FormattedUnits(boolean forEdit) {
		return listing.funits(Math.abs(units), forEdit);
	}
}
