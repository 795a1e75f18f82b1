/*
 * Callback receiving PostPH's error text and response body.
 */
package com.landavex.SonarMarkets.Models;

public interface LOAuthPostEvent {
	void PostResponse(String error, String text);
}
