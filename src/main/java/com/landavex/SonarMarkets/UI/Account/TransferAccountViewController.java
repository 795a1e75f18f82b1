/*
 * Builds an account screen whose navigation bar has one left button, labelled "Transfer", that
 * asks for confirmation and then logs the user out. Confirming logs out of rates and of the login
 * session, then finishes the activity; Cancel only closes the dialog.
 */
package com.landavex.SonarMarkets.UI.Account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.R;
import com.landavex.SonarMarkets.SonarMarketsActivity;
import com.landavex.SonarMarkets.Util.NavigationBar;
import com.landavex.SonarMarkets.Util.ViewController;

public class TransferAccountViewController extends ViewController {
    private static String TAG = "AccountViewController";

    NavigationBar		navBar;

    public void init(Context context) {

        Log.i(TAG, "Loaded!");

        this.view = LayoutInflater.from(context).inflate(R.layout.account_main, null);

        LinearLayout linLayout = (LinearLayout) this.view;

        navBar = new NavigationBar(context);

        // title is inherited from ViewController and must be set before init for the bar to show
        // it.
        navBar.setBarTitle(title);

        navBar.setLeftBarButton("Transfer", R.layout.navbar_button);

        NavigationBar.NavigationBarListener listener = new NavigationBar.NavigationBarListener() {
            public void OnNavigationButtonClick(int buttonIndex) {
                Log.i(TAG, "bar button: " + buttonIndex);
                // Only the left button is handled; any other index is ignored.
                if (buttonIndex == NavigationBar.NAVIGATION_BUTTON_LEFT) {
                    AlertDialog alertDialog = new AlertDialog.Builder(view.getContext()).create();
                    alertDialog.setTitle(D.d.LocStr("Logout?"));
                    alertDialog.setMessage(D.d.LocStr("Please tap 'Confirm' to logout of your account."));

                    alertDialog.setButton(D.d.LocStr("Confirm"), new DialogInterface.OnClickListener() {
                        // Rates logout runs before the login logout, and the activity is finished
                        // last, once both sessions are closed.
                        public void onClick(DialogInterface dialog, int which) {
                            D.d.log("Logout");
                            dialog.dismiss();
                            D.d.rates.logout();
                            D.d.login.Logout();
                            SonarMarketsActivity.instance.Done();
                        }
                    });

                    // Cancel only closes the dialog and leaves the session and screen as they
                    // were.
                    alertDialog.setButton2(D.d.LocStr("Cancel"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    // Showing Alert Message
                    alertDialog.show();

                }
            }
        };

        navBar.setNavigationBarListener(listener);

        // The bar is placed in the layout's FrameLayout tagged "navBar"; a layout without that tag
        // makes frame null here.
        FrameLayout frame = (FrameLayout) linLayout.findViewWithTag("navBar");

        frame.addView(navBar);

    }
}
