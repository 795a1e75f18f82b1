/*
 * Callbacks through which Async passes card transfer records from its polls.
 */
package com.landavex.SonarMarkets.Models;

import org.w3c.dom.Element;

public interface AsyncCardEvent
{
	public void CheckOutAsyncEvent(Element el);
		
	public void DeleteTransferEl(Element el);

	public void UpdateTransferEl(Element el);
}
