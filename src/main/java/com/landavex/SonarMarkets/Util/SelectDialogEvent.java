/*
 * Callback for SelectDialog that receives the zero-based index of the confirmed option.
 */
package com.landavex.SonarMarkets.Util;

public interface SelectDialogEvent
{
	public void DismissedWithOption(int option);
}
