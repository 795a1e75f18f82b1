/*
 * Screen for creating a watchlist or renaming an existing one; which one depends on whether
 * editWL.el is null. init sets the title, hint and button text for that case and wires Cancel to
 * pop back. onClick reads the entered name, pops this screen and sends the create or rename
 * request. The previous controller, cast to WatchlistsRootViewController, receives the response
 * and owns the loading dialog.
 */
package com.landavex.SonarMarkets.UI.Watchlists;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.Models.Watchlist;
import com.landavex.SonarMarkets.R;
import com.landavex.SonarMarkets.Util.LoadingDialog;
import com.landavex.SonarMarkets.Util.NavigationBar;
import com.landavex.SonarMarkets.Util.ViewController;

public class WatchlistRenameViewController extends ViewController implements View.OnClickListener {
	
	private static String logTag = "WatchlistRenameVC";
	NavigationBar navBar;
	/**
	 * Must be set before init; both init and onClick read editWL.el to choose between creating and
	 * renaming.
	 */
	public Watchlist editWL = null;
	
	public void init(Context ctx) {
		Log.i(logTag,"Loaded");
		LayoutInflater inflater = LayoutInflater.from(ctx);
        view = inflater.inflate(R.layout.watchlists_rename, null);

        LinearLayout frmLayout = (LinearLayout)view;
		if (editWL.el == null) title = D.d.LocStr("New watchlist");
		else title = D.d.LocStr("Rename") + " Watchlist";
		
		navBar = new NavigationBar(ctx);
		navBar.setBarTitle(title);
    	navBar.setLeftBarButton(D.d.LocStr("Cancel"),R.layout.navbar_button_back);
        NavigationBar.NavigationBarListener nbListener = new NavigationBar.NavigationBarListener()
        {
			public void OnNavigationButtonClick(int index)
			{
				Log.i(logTag,"bar button: " + index);
				if(index==NavigationBar.NAVIGATION_BUTTON_LEFT) // back button
		        {
		        	navController.popViewController();
		        }
			}
        };
        navBar.setNavigationBarListener(nbListener);
        FrameLayout navBarContainer = (FrameLayout)frmLayout.findViewWithTag("navBar");
        navBarContainer.addView(navBar);

        EditText et = (EditText)frmLayout.findViewById(R.id.wlRenameEditText);
        
        Button doButton = (Button)frmLayout.findViewById(R.id.wlRenameButton);
        doButton.setOnClickListener(this);
        if (editWL.el == null) {
        	et.setHint(D.d.LocStr("New watchlist"));
        	doButton.setText(D.d.LocStr("Confirm"));
        }
        else {
        	et.setHint(D.d.LocStr("New name"));
        	// When renaming, the current name is prefilled so it can be edited rather than
        	// retyped.
        	et.setText(editWL.name);
        	doButton.setText(D.d.LocStr("Rename") + " Watchlist");
        }
        

		// The watcher only logs each change; the name is read once, in onClick.
		et.addTextChangedListener(new TextWatcher() {
		    public void afterTextChanged(Editable s) {
		    	Log.e("TT","" + s.toString());
		    }
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    }
		});
		
	}

	
	public void onClick(View v) {
		EditText et = (EditText)view.findViewById(R.id.wlRenameEditText);
		String name = et.getText().toString();
		
		// The previous controller is taken as the root; it becomes the event receiver before the
		// request so the response reaches it after this screen is gone.
		WatchlistsRootViewController rvc = (WatchlistsRootViewController)navController.PrevViewController();
		D.d.watchlists.eventReceiver = rvc;
		navController.popViewController();
		
		if (editWL.el == null) {
			// The loading dialog is built on the root's view context because this screen has
			// already been popped. An empty field is sent unchanged as the name.
			rvc.ld = new LoadingDialog(rvc.view.getContext(), R.style.LoadingDialog,D.d.LocStr("Confirm"));
			rvc.ld.show();
			Log.i(logTag," - creating new wl: " + name);
			D.d.watchlists.CreateWatchlist(name);
		}
		else {
			rvc.ld = new LoadingDialog(rvc.view.getContext(), R.style.LoadingDialog,D.d.LocStr("Renaming watchlist"));
			rvc.ld.show();
			Log.i(logTag," - renaming wl: " + name);
			D.d.watchlists.RenameWatchlist(editWL,name);
		}
	}

}
