/*
 * Shared base for single positions and position groups: listing, net units, direction, and the
 * P/L, margin and unit-formatting calls each provides.
 */
package com.landavex.SonarMarkets.Models;

public abstract class PositionListItem {
	
	public String listingId;
	public double units;
	public boolean isBuy;
	public Listing listing;

	public abstract void calcOpenPL();
	public abstract void calcMargin();

	public abstract String FormattedUnits();
	public abstract String FormattedUnits(boolean forEdit);
	
}
