/*
 * Holds two flags, isOpen and isPhoneOnly, both false when constructed.
 */
package com.landavex.SonarMarkets.Models;

public class ListingStatus 
{
	public boolean isOpen, isPhoneOnly;

	public ListingStatus()
	{
		isOpen = false;
		isPhoneOnly = false;
	}

	
}
