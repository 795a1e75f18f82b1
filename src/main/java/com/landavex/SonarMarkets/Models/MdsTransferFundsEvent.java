package com.landavex.SonarMarkets.Models;

import org.w3c.dom.Element;

/**
 * Callback for transfer-funds replies; receives the response element and the error.
 */
public interface MdsTransferFundsEvent {
	public void TransferResponse(Element response, String error);
}
