/*
 * Shows a loading dialog with an optional title and an optional cancel button, whose picture is
 * swapped every 300 ms for a randomly chosen frame. init builds the view and starts
 * RefreshHandler. The handler reposts a delayed message to itself and calls update on each one
 * until dismiss calls stop. Tapping cancel notifies the LoadingDialogEvent listener, if one is
 * set, and then dismisses the dialog. The static instance field holds the last dialog built.
 */
package com.landavex.SonarMarkets.Util;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.R;

import java.util.Random;
import java.util.Timer;

public class LoadingDialog extends Dialog implements android.view.View.OnClickListener {

    private static String logTag = "LoadingDialog";

    public static LoadingDialog instance = null;

    private RefreshHandler mRedrawHandler = new RefreshHandler();
    private ImageView image;
    private Context mContext;

    int imageAt;

    Timer timer;

    public LoadingDialogEvent listener = null;

    public LoadingDialog(Context context, int theme, String title) {
        super(context, theme);
        init(context,theme,title,false);
    }

    public LoadingDialog(Context context, int theme, String title, boolean cancellable) {
        super(context, theme);
        init(context,theme,title,cancellable);
    }

    /**
     * Picks a frame number from 1 to 10 and looks up the drawable by name; for example, 7 gives
     * loading7.
     */
    public void update() {
        imageAt = (new Random()).nextInt(10) + 1;
        String image_name = "loading" + imageAt;
        int img = mContext.getResources().getIdentifier(image_name, "drawable", mContext.getPackageName());
        image.setImageResource(img);
    }

    void init(Context context, int theme, String title, boolean cancellable) {
        Log.i(logTag,"Creating");

        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout loadingDialogView = (LinearLayout) inflater.inflate(R.layout.loading_dialog, null);

        D.d.LocView(loadingDialogView); // localise

        setContentView(loadingDialogView);

        TextView loadingTitle = (TextView) findViewById(R.id.loadingTitle);
        // An empty title hides the title view entirely rather than leaving a blank line.
        if (title.length() > 0) {
            loadingTitle.setText(title);
        }
        else {
            loadingTitle.setVisibility(View.GONE);
        }

        image = (ImageView) findViewById(R.id.loadingImage);
        image.setImageResource(R.drawable.loading1);
        mContext = context;

        // Starts the frame cycle: the first update comes after 300 ms, then one follows every 300
        // ms.
        mRedrawHandler.refreshEvery(300);
        
        instance = this;

        Button cancelButton = (Button) findViewById(R.id.cancelButton);
        if (!cancellable) {
            cancelButton.setVisibility(View.GONE);
        }
        else {
            cancelButton.setOnClickListener(this);
        }
    }

    public void dismiss() {
        // Only the dialog held in instance clears it; a repeat call stops and dismisses nothing new.
        if (instance == this) instance = null;
        Log.i(logTag,"dismiss");
        // Stops the cycle. A message still queued runs once more but neither redraws nor reposts.
        mRedrawHandler.stop();
        super.dismiss();
    }

    public void onClick(View view) {
        if (listener != null) {
            listener.Cancelled();
        }
        dismiss();
    }

    class RefreshHandler extends Handler {

        /**
         * Set to 1 by stop and never cleared. A later refreshEvery still queues one message, but
         * that message does nothing.
         */
        int stopped = 0;
        long cycle;
      
        @Override
        public void handleMessage(Message msg) {
            removeMessages(0);
            if (stopped != 1) {
                update();
                refreshEvery(cycle);
            }
        }
      
        public void refreshEvery(long millis) {
            cycle = millis;
            // Removing any pending message first keeps at most one tick queued at a time.
            removeMessages(0);        
            sendMessageDelayed(obtainMessage(0), millis);
        }

        public void stop() {
            stopped = 1;
        }
    };

}
