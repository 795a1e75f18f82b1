/*
 * Callback that the loading dialog invokes when its cancel button is tapped, just before the
 * dialog dismisses itself.
 */
package com.landavex.SonarMarkets.Util;

public interface LoadingDialogEvent {
    void Cancelled();
}
