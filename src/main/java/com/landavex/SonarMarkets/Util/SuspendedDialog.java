/*
 * Shows a modal notice that the account is suspended, with the localized explanation and the
 * phrase that acts as the link drawn in a highlight color. Tapping anywhere on the text closes the
 * dialog and calls the caller's listener, while the Cancel button only closes it. The static
 * instance points at the most recently built dialog until that dialog is dismissed.
 */
package com.landavex.SonarMarkets.Util;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.R;

import java.util.Locale;

@SuppressLint ("DefaultLocale")
public class SuspendedDialog extends Dialog implements View.OnClickListener
{
	private static String logTag = "SuspendedDlg";
	public static SuspendedDialog instance;

	// clickListener is called with a null view, so it must not rely on its argument.
	public SuspendedDialog (Context context, int theme, // ) //
			final View.OnClickListener clickListener //
	)
	{
		super (context, theme);
		Log.i (logTag, "Creating");

		setContentView (R.layout.suspended_dialog);

		TextView t = (TextView) findViewById (R.id.suspText);
		String str = "";

		String suspTextStr = D.d.LocStr ("IMPORTANT: Your account is temporarily suspended") + "\n";
		suspTextStr = suspTextStr + D.d.LocStr ("We are required to seek confirmation from you on an annual basis that the data we hold in respect of your account is up-to-date. Please kindly review the pre-filled information by visiting this page and update or confirm where necessary.");

		str += suspTextStr;
		t.setText (str);

		Locale loc = Locale.getDefault ();
		// The highlighted phrase is chosen from D.Lang, not from the default Locale read above;
		// languages not listed below get no phrase to match.
		String lang = D.Lang ();

		// Text to highlight as the link, per language
		String linkStr = "";
		if (lang.toLowerCase ().equals ("en"))
			linkStr = "this page";
		else if (lang.toLowerCase ().equals ("de"))
			linkStr = "auf folgender Seite zu überprüfen und falls nötig, zu aktualiseren.";
		else if (lang.toLowerCase ().equals ("es"))
			linkStr = "visitando esta página";
		else if (lang.toLowerCase ().equals ("da"))
			linkStr = "denne side";
		else if (lang.toLowerCase ().equals ("pt"))
			linkStr = "esta págin";

		Log.i (logTag, " - lang: " + lang + ", link:" + linkStr);

		SpannableStringBuilder ssbDiscl = new SpannableStringBuilder (str);
		int startIndex = 0, endIndex = 0;
		ForegroundColorSpan fcs;

		fcs = new ForegroundColorSpan (0xff1E54A8);

		// If the localized text lacks the phrase, no span is set and the plain text from above
		// stays.
		startIndex = str.indexOf (linkStr);
		if (startIndex >= 0)
		{
			endIndex = startIndex + linkStr.length ();
			ssbDiscl.setSpan (fcs, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			t.setText (ssbDiscl);
		}

		t.setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick (View v)
			{
				dismiss ();
				clickListener.onClick (null);
			}
		});

		Button b = (Button) findViewById (R.id.suspCancelButton);

		b.setOnClickListener (this);
		b.setText (D.d.LocStr ("Cancel"));

		// Set last, so a constructor that throws earlier never publishes the dialog.
		instance = this;
	}

	@Override
	public void dismiss ()
	{
		// Only the dialog held in instance clears it; a second dismiss does nothing new.
		if (instance == this)
			instance = null;
		Log.i (logTag, "dismiss");
		super.dismiss ();
	}

	@Override
	public void onClick (View v)
	{
		dismiss ();
	}
}
