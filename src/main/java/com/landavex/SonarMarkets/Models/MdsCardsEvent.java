package com.landavex.SonarMarkets.Models;

/**
 * Callbacks for the card transfer flow; all of them may be called from the server or async
 * responses.
 */
public interface MdsCardsEvent {

	// proceed to redirect
	public void Redirect(String url);

	public void CheckOutRedirect(String redirectURL);

	// async transfer waiting to be dealt with by Checkout provider

    public void Sent();

	// transfer completed

	public void Complete(String transferId);

	// error
	public void Error(String error);
}
