/*
 * Callback that receives a finished server object and its error text, which is null on success.
 */
package com.landavex.SonarMarkets.Util;

public interface ServerObjectEvent 
{
	public void gotServerObject (Object soReceived, String error);
}
