/*
 * Callbacks through which LOAuth reports finished login, 2FA and PH steps.
 */
package com.landavex.SonarMarkets.Models;

public interface LOAuthEvent {
	void OAuthLoginUserResponse(String error);
	void OAuthSet2FAResponse(String error);
	void PhLoginResponse(String error);
}
