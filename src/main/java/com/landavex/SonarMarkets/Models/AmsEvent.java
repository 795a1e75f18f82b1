package com.landavex.SonarMarkets.Models;

/**
 * Callback for Ams replies: the raw response text and the request type.
 */
public interface AmsEvent
{
    void AmsResponse(String response, String type);
}
