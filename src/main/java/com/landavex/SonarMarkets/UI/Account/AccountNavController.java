package com.landavex.SonarMarkets.UI.Account;

import android.content.Context;
import android.util.Log;

import com.landavex.SonarMarkets.Util.NavController;

public class AccountNavController extends NavController {
	// With this nav controller, we manage the views for the account (ie accounts and settings)
	private static String TAG = "AccountNavController";
	
	@Override
	public void init(Context context) {
		super.init(context);
				
		Log.i(TAG, "Init");
		// push the first page
		AccountViewController v = new AccountViewController();
		v.init(context);
		super.pushViewController(v);
	}

	@Override
	public void ToTop() {
		String fs = " to top, from "+viewControllers.size()+"/"+viewFlipper.getChildCount();
		Log.i("N",fs);
		
		super.ToTop();
		
		// After the base ToTop, the first view controller is refreshed; the cast assumes index 0
		// is the AccountViewController pushed in init.
		AccountViewController avc = (AccountViewController)viewControllers.get(0);
        avc.RefreshAccounts();
        avc.RefreshNumbers();
	}
}
