/*
 * Shows the page at url in a JavaScript-enabled web view under a navigation bar whose back button
 * pops this controller. url must be set before init, because init loads it as its last step.
 */
package com.landavex.SonarMarkets.UI.Listings;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.R;
import com.landavex.SonarMarkets.Util.NavigationBar;
import com.landavex.SonarMarkets.Util.ViewController;

public class WebViewController extends ViewController
{
	String						logTag = ".";
	NavigationBar               navBar;
	LinearLayout 				contentLayout;
    /**
     * Read once at the end of init; setting it later does not reload the page.
     */
    public String url = "";

	public void init(final Context screen, final String backTitle)
	{
		Log.i(logTag, "Loaded");

		view = LayoutInflater.from(screen).inflate(R.layout.web, null);
		contentLayout = (LinearLayout)view;
        D.d.LocView(contentLayout);

        navBar = new NavigationBar(screen);
        navBar.setBarTitle(D.d.LocStr("KID"));
        // Unlike the search results screen, a back button is always added here, using backTitle as
        // given.
        navBar.setLeftBarButton(backTitle, R.layout.navbar_button_back);

        NavigationBar.NavigationBarListener navListener = new NavigationBar.NavigationBarListener() {
            @Override
            public void OnNavigationButtonClick(int index) {
                Log.i(logTag, "bar button: " + index);

                // Only the left button is handled; it pops this controller off its nav controller.
                if (index == NavigationBar.NAVIGATION_BUTTON_LEFT)
                {
                    Log.i(logTag, "bye");
                    navController.popViewController();
                }
            }
        };
        navBar.setNavigationBarListener(navListener);

        FrameLayout navBarContainer = (FrameLayout)contentLayout.findViewWithTag("navBar");
        navBarContainer.addView(navBar);

        Log.i(".", " - web view ulr: " + url);
		WebView browser = (WebView) view.findViewById(R.id.webView);
		// JavaScript is enabled before loadUrl, so the first page loaded already runs its scripts.
		browser.getSettings().setJavaScriptEnabled(true);
		browser.setWebViewClient(new WebViewClient()
        {
            // keep all navigation inside this web view
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String customUrl)
            {
                return false;
            }
        });
		browser.loadUrl(url);
	}
}
