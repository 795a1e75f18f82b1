/*
 * Callback for TransferHistory replies; err is null on success.
 */
package com.landavex.SonarMarkets.Models.History;

public interface TransferHistoryEvent {
    void GotTransferHistory(String err);
}
