/*
 * Callback Listings invokes with null on success, else error text.
 */
package com.landavex.SonarMarkets.Models;

public interface ListingsEvent 
{
	public void getListingsResponse(String error);
}
