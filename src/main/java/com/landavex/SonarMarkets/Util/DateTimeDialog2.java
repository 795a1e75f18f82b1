package com.landavex.SonarMarkets.Util;
public class DateTimeDialog2 extends android.app.Dialog { public DateTimeDialogEvent listener; public DateTimeDialog2(android.content.Context c, int t, String s) { super(c, t); } }
