package com.landavex.SonarMarkets.Models;

/**
 * Callbacks for Login. A null error means the login succeeded.
 */
public interface LoginEvent {
	void loginResponse(String error);
	/**
	 * Called on every Logout, also when there was no token to end.
	 */
	void didLogout();
}
