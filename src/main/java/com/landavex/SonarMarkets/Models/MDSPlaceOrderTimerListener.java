package com.landavex.SonarMarkets.Models;

/**
 * Told by a Timer when the time it waits for has run out.
 */
public interface MDSPlaceOrderTimerListener {
	/**
	 * Takes no arguments, so the listener itself must know which wait ran out.
	 */
	void Timeout();
}
