/*
 * Callback for OrderHistory replies; err is null on success.
 */
package com.landavex.SonarMarkets.Models.History;

public interface OrderHistoryEvent {
    void GotOrderHistory(String err);
}
