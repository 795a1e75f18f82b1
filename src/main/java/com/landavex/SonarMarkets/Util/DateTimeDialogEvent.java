package com.landavex.SonarMarkets.Util;

import java.util.Date;

/**
 * Callback for DateTimeDialog2; date is the picked day and time, or null when the dialog was
 * cancelled.
 */
public interface DateTimeDialogEvent {
    /**
     * Called before the dialog is dismissed. A null date means the dialog was cancelled.
     */
    public void DialogDismissed(Date date);
}
