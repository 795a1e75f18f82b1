/*
 * Callback for access tree replies; a null errMsg means success.
 */
package com.landavex.SonarMarkets.Models;

public interface AccessTreeEvent {
    public void getAccessTreeResponse(String errMsg);
}
