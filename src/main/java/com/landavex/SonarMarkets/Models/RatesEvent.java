package com.landavex.SonarMarkets.Models;

/**
 * Callbacks for responses to rates requests.
 */

public interface RatesEvent
{
    /**
     * Each callback receives the raw server response text.
     */
    public void ratesLoginResponse(String response);
    public void subscribeToRatesResponse(String response);
    public void getRatesResponse(String response);

}
