/*
 * A modal single-choice picker. init inflates one row per option string, and tapping a row records
 * its index, highlights it and enables the confirm button. Confirm hands the chosen index to
 * listener and dismisses the dialog. Each row view carries a fixed tag of 876 and each text view
 * carries its option index, which SetSelected uses to repaint every row. The last initialised
 * dialog is kept in the static instance until it is dismissed.
 */
package com.landavex.SonarMarkets.Util;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.R;

import java.util.ArrayList;
import java.util.Timer;

public class SelectDialog extends Dialog implements View.OnClickListener
{
/**
 * Set by init and cleared only when that same dialog is dismissed; a dialog built with the
 * three-argument constructor never sets it.
 */
public static SelectDialog instance;
private static String logTag = "LoadingDialog";
public SelectDialogEvent listener = null;
int selectedOptionI = -1;
Button confirmButton;
ArrayList<String> optionsArray = null;
Timer timer;
	
/**
 * Skips init, so no content view, rows or confirm button are created and title is not shown.
 */
public SelectDialog(Context context, int theme, String title)
{
	super(context, theme);
}

public SelectDialog(Context c, int theme, String title, ArrayList<String> options)
{
	super(c, theme);
	init(c, theme, title, options);
}

void init(Context c, int theme, String title, ArrayList<String> options)
{
	Log.i(logTag, "Creating");
	LayoutInflater inflater = LayoutInflater.from(c);

	View view = inflater.inflate(R.layout.select_dialog, null);
	D.d.LocView((ViewGroup)view);
	this.setContentView(view);
	
	((TextView)this.findViewById(R.id.selectTitle)).setText(title);
	
	LinearLayout optionsLl = (LinearLayout)this.findViewById(R.id.selectOptionsLL);

	optionsArray = options;
	
	int i = 0;
	for (String acct : optionsArray)
	{
		LinearLayout row = (LinearLayout)inflater.inflate(R.layout.account_cfd_radio_button, null);
		TextView t = (TextView)row.findViewById(R.id.accountCFDText);
		t.setText(acct);
		optionsLl.addView(row);
		row.setOnClickListener(this);
		// 876 marks an option row; the text view carries the option index
		row.setTag(876);
		t.setTag(i);
		t.setBackgroundDrawable(D.d.rowDrawable);
		i++;
	}
	instance = this;
	confirmButton = (Button)this.findViewById(R.id.confirmButton);
	confirmButton.setOnClickListener(this);
	// Stays disabled until a row is tapped, so selectedOptionI is a valid index by the time
	// confirm can be clicked.
	confirmButton.setEnabled(false);
}

@Override
public void dismiss()
{
	optionsArray = null;
	// Only the dialog held in instance clears it; a second dismiss does nothing new.
	if (instance == this)
		instance = null;
	Log.i(logTag, "dismiss");
	super.dismiss();
}

@Override
public void onClick(View v)
{
	// The listener runs before dismiss, while optionsArray is still set.
	if (v.getId() == R.id.confirmButton)
	{
		Log.i(logTag, "Confirm: " + this.selectedOptionI + " - " + optionsArray.get(selectedOptionI));
		
		if (listener != null)
			listener.DismissedWithOption(selectedOptionI);
		
		dismiss();
		return;
	}	
	// This branch needs the inflated row's root view to have the id accountCFDRow; the tag on its
	// text view gives the option index.
	if (v.getId() == R.id.accountCFDRow)
	{
		TextView t = (TextView)v.findViewById(R.id.accountCFDText);
		selectedOptionI = (Integer)t.getTag();
		Log.i(logTag, "Selected: " + this.selectedOptionI + " - " + optionsArray.get(selectedOptionI));
		SetSelected();
		confirmButton.setEnabled(true);
		return;
	}
}

/**
 * Example: with options A, B and C and B tapped (index 1), B's text gets rowSelectedDrawable while
 * A and C are reset to rowDrawable; children without the 876 tag are skipped.
 */
void SetSelected()
{
	LinearLayout optionsLl = (LinearLayout)this.findViewById(R.id.selectOptionsLL);
	for (int i = 0; i < optionsLl.getChildCount(); i++)
	{
		View row = optionsLl.getChildAt(i);
		Log.i(logTag, " - arow - " + i + " - tag:" + row.getTag());
		
		Object o = row.getTag();
		if (o != null && o instanceof Integer)
		{
			Integer tag = (Integer)row.getTag();
			if (tag == 876)
			{
				Log.i(logTag, " - cfd row group - " + row.getTag());
				TextView t = (TextView)row.findViewById(R.id.accountCFDText);
				int t_I = (Integer)t.getTag();
				if (t_I == selectedOptionI)
				{
					Log.i(logTag, "   - selected");
					t.setBackgroundDrawable(D.d.rowSelectedDrawable);
				}
				else
					t.setBackgroundDrawable(D.d.rowDrawable);
			}
		}
	}
}

}
