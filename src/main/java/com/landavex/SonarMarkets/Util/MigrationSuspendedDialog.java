/*
 * Shows a suspended-account notice built from three localised strings, with its last line coloured
 * like a link. Tapping anywhere on the text dismisses the dialog and then calls the listener
 * passed in. The cancel button only dismisses. The static instance field holds the dialog while it
 * is open.
 */
package com.landavex.SonarMarkets.Util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.R;

public class MigrationSuspendedDialog extends Dialog implements android.view.View.OnClickListener {

    private static String logTag = "SuspendedDlg";

    public static MigrationSuspendedDialog instance = null;


    public MigrationSuspendedDialog(Context context, int theme,final android.view.View.OnClickListener clickListener) {
        super(context, theme);
        Log.i(logTag,"Creating");
        setContentView(R.layout.suspended_dialog);

        TextView infoText = (TextView) findViewById(R.id.suspText);
        String txt = D.d.LocStr("Reactivate Your Account")
            +"\n\n"+ D.d.LocStr("Due to Brexit, we are moving all accounts from our UK entity to our new European entity. As you\u2019re a resident of the EU, we need your consent to complete this process. You can check all the details on the following page before agreeing. Your account is suspended until you do so.")
            +"\n\n"+ D.d.LocStr("Reactivate now");

        // The plain text is set first, so the dialog still shows it if the link phrase is not
        // found below.
        infoText.setText(txt);

        String lnk = D.d.LocStr("Reactivate now");
        SpannableStringBuilder spannableString = new SpannableStringBuilder( txt );
        int linkColor = Color.rgb(30, 84, 168);
        ForegroundColorSpan linkSpan = new ForegroundColorSpan(linkColor);
        // Colours the first occurrence of the phrase, from index to index plus its length. With no
        // match, the text stays uncoloured.
        int index = txt.indexOf(lnk);
        if (index >= 0) {
            spannableString.setSpan(linkSpan,index,index+lnk.length(),Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            infoText.setText(spannableString);
        }

        infoText.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dismiss();
                // The listener receives null rather than the tapped view, so it must not rely on
                // its argument.
                clickListener.onClick(null);
            }            
        });
        
        Button b = (Button) findViewById(R.id.suspCancelButton);
        b.setOnClickListener(this);
        b.setText(D.d.LocStr("Cancel"));
        
        instance = this;
    }

    /**
     * Only the dialog held in instance clears it; a second dismiss by the text tap or the cancel
     * button does nothing new.
     */
    public void dismiss() {
        if (instance == this) instance = null;
        Log.i(logTag,"dismiss");
        super.dismiss();
    }

    public void onClick(View view) {
        dismiss();
    }

}
