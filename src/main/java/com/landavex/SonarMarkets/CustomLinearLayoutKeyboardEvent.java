/*
 * Callback that MyLinearLayout invokes on each measure pass with its guess of keyboard visibility.
 */
package com.landavex.SonarMarkets;

public interface CustomLinearLayoutKeyboardEvent {
public abstract void KeyboardIsShownEvent(boolean shown);
}
