/*
 * Callback that EditTextBackEvent invokes with itself and its current text on a back-key release.
 */
package com.landavex.SonarMarkets;

public interface CustomEditTextImeBackListener {
public abstract String onImeBack(Object sender,String str);
}
