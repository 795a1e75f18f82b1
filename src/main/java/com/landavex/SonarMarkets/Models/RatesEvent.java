package com.landavex.SonarMarkets.Models;

/**
 * Callbacks for responses to rates requests.
 */

public interface RatesEvent
{
    /**
     * Each callback receives an error text, or null when the request succeeded.
     */
    public void ratesLoginResponse(String error);
    public void subscribeToRatesResponse(String error);
    public void getRatesResponse(String error);

}
