/*
 * Callback for TradeHistory replies; err is null on success.
 */
package com.landavex.SonarMarkets.Models.History;

public interface TradeHistoryEvent {
    void GotTradeHistory(String err);
}
