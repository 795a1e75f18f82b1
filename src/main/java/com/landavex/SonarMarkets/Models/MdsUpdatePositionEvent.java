package com.landavex.SonarMarkets.Models;

/**
 * Callback receiving the raw XML reply of an updatePosition request.
 */
public interface MdsUpdatePositionEvent {
	public void UpdatePositionResponse(String error);
}
