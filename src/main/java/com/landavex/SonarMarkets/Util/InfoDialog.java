/*
 * Shows a modal dialog with a title, a body text and one localised close button, and tapping the
 * button dismisses it. While the dialog is open, the static instance field holds it, and dismiss
 * clears that field again.
 */
package com.landavex.SonarMarkets.Util;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.R;

public class InfoDialog extends Dialog implements android.view.View.OnClickListener {

    private static String logTag = "Info Dialog";

    /**
     * Holds the last dialog built. The constructor sets it, and dismiss resets it to null only
     * while it still points at that dialog.
     */
    public static InfoDialog instance = null;


    public InfoDialog(Context context, int theme,String title,String text) {
	super(context, theme);
        Log.i(logTag,"Creating");
	setContentView(R.layout.info_dialog);

        TextView infoTitle = (TextView) findViewById(R.id.infoTitle);
        infoTitle.setText(title);

        TextView infoText = (TextView) findViewById(R.id.infoText);
        infoText.setText(text);

        Button b = (Button) findViewById(R.id.infoCloseButton);
        b.setOnClickListener(this);
        b.setText(D.d.LocStr("Close"));
        
        instance = this;
    }

    public void dismiss() {
        // Only the dialog held in instance clears it; a second dismiss call does nothing new.
        if (instance == this) instance = null;
        Log.i(logTag,"dismiss");
        super.dismiss();
    }

    public void onClick(View view) {
        dismiss();
    }

}
