package com.landavex.SonarMarkets.Models;

public interface ConfigEvent
{
	/**
	 * Called once per getConfig reply, whether or not the reply could be parsed.
	 */
	void getConfigResponse( String err );       // null if all is good, the error otherwise
}
