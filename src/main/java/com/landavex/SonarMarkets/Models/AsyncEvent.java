/*
 * Callbacks Async fires from each poll reply. Entry orders arrive as Order objects, listings as
 * Listing, and the rest as raw elements.
 */
package com.landavex.SonarMarkets.Models;

import org.w3c.dom.Element;

public interface AsyncEvent 
{
	public void DeleteEntryOrder(Order o);
	public void UpdateEntryOrder(Order o);
	public void NewEntryOrder(Order o);
	public void NewMarketOrder(Element objEl);
	public void DeleteMarketOrder(Element objEl);
	public void DeleteTrade(Element objEl);
	public void DeleteTransfer(Element objEl);
	public void NewPosition(Element el);
	public void UpdateListing(Listing l);
	public void ChangeMarginRateRule(Listing l);
}
