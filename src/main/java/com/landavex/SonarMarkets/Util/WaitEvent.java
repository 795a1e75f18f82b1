/*
 * Callback invoked once a Wait task's delay has finished.
 */
package com.landavex.SonarMarkets.Util;

public interface WaitEvent {

	public void WaitOver();	
}
