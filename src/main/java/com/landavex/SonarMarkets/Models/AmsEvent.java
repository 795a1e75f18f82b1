package com.landavex.SonarMarkets.Models;

/**
 * Callback for Ams replies: the raw response text and the error.
 */
public interface AmsEvent
{
    void AmsResponse(String response, String error);
}
