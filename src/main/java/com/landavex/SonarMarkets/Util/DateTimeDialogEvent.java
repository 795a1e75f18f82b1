package com.landavex.SonarMarkets.Util;
public interface DateTimeDialogEvent { void DialogDismissed(java.util.Date date); }
