package com.landavex.SonarMarkets.Models;

/**
 * Callback receiving the error of an updatePosition request, or null when it succeeded.
 */
public interface MdsUpdatePositionEvent {
	public void UpdatePositionResponse(String error);
}
