/*
 * Callbacks signalling that a view controller was shown or dismissed.
 */
package com.landavex.SonarMarkets.Util;

public interface ViewControllerEvent {

	public void ViewControllerDisplayed();
	public void ViewControllerDismissed();
}
