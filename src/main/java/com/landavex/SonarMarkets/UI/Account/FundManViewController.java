/*
 * Builds a menu screen of five tappable cells: a transfer cell, two deposit cells and two
 * withdrawal cells. Tapping a cell pushes the matching screen controller. Each click branch
 * creates that controller, calls init with this screen's context and then pushes it on
 * navController, so init always runs before the new screen is shown. Two checks in init can hide
 * parts of the menu: an actor-group lookup hides the transfer cell, and a match on D.d.WL hides
 * the ccardsLL block.
 */
package com.landavex.SonarMarkets.UI.Account;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.landavex.SonarMarkets.Custom.MyLinearLayout;
import com.landavex.SonarMarkets.CustomLinearLayoutKeyboardEvent;
import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.R;
import com.landavex.SonarMarkets.SonarMarketsActivity;
import com.landavex.SonarMarkets.Util.NavigationBar;
import com.landavex.SonarMarkets.Util.NavigationBar.NavigationBarListener;
import com.landavex.SonarMarkets.Util.ViewController;

public class FundManViewController extends ViewController implements CustomLinearLayoutKeyboardEvent, View.OnClickListener {

    private static String logTag = "FundMan";

    NavigationBar navBar;

    /**
     * init clears this when D.d.WL matches one of three fixed strings, and that hides the ccardsLL
     * block.
     */
    boolean showFM = true;

    public void init(Context context) {

        D.d.TrackScreen("Fund Management");

        Log.i(logTag, "Loaded");

        LayoutInflater vi = LayoutInflater.from(context);

        view = vi.inflate(R.layout.account_fundman, null);
        LinearLayout llv = (LinearLayout)view;

        D.d.LocView(llv);

        title = D.d.LocStr("Fund Management");
        String previousTitle = D.d.LocStr("Account");

        navBar= new NavigationBar(context);

        navBar.setBarTitle(title);
        navBar.setLeftBarButton(previousTitle, R.layout.navbar_button_back);

        NavigationBarListener navBarListener = new NavigationBarListener() {
            @Override
            public void OnNavigationButtonClick(int Index) {
                Log.i(logTag, "bar button: "+Index);
                if (Index==NavigationBar.NAVIGATION_BUTTON_LEFT) {
                    Log.i(logTag, "bye");
                    navController.popViewController();
                }
            }
        };

        navBar.setNavigationBarListener(navBarListener);

        FrameLayout navBarFrame = (FrameLayout)llv.findViewWithTag("navBar");
        navBarFrame.addView(navBar);

        // Registers for keyboard show and hide events, which this screen ignores in
        // KeyboardIsShownEvent.
        MyLinearLayout mll = (MyLinearLayout)SonarMarketsActivity.instance.findViewById(R.id.main2);
        mll.setKeyboardEventListener(this);

        // When D.d.actorGroupsById contains the key "807", the transfer cell is hidden and gets no
        // click listener, so the transfer branch of onClick cannot fire.
        boolean noTransfer = D.d.actorGroupsById.containsKey("807");
        View transferCell = view.findViewById(R.id.transferFundsCellView);
        if (noTransfer)
            transferCell.setVisibility(View.GONE);
        else {
            transferCell.setClickable(true);
            transferCell.setOnClickListener(this);
        }

         // The four deposit and withdrawal cells are always made clickable and routed to onClick,
         // whatever the checks below decide.
         View depositsCardCell = view.findViewById(R.id.depositsCardCellView);
        depositsCardCell.setClickable(true);
        depositsCardCell.setOnClickListener(this);

        View depositsWireCell = view.findViewById(R.id.depositsWireCellView);
        depositsWireCell.setClickable(true);
        depositsWireCell.setOnClickListener(this);

        View withdrawalsCardCell = view.findViewById(R.id.withdrawalsCardCellView);
        withdrawalsCardCell.setClickable(true);
        withdrawalsCardCell.setOnClickListener(this);

        View withdrawalsWireCell = view.findViewById(R.id.withdrawalsWireCellView);
        withdrawalsWireCell.setClickable(true);
        withdrawalsWireCell.setOnClickListener(this);

        // A match on any of the three values clears showFM. Any other value, including one not
        // listed, leaves showFM true.
        if(D.d.WL.equals("KGIContrax") || D.d.WL.equals("PPDE")
                || D.d.WL.equals("Kenanga"))
            showFM = false;

        if(!showFM){
            LinearLayout ccardLinearLayout = (LinearLayout)view.findViewById(R.id.ccardsLL);
            ccardLinearLayout.setVisibility(View.GONE);
        }


    }

    /**
     * Each branch builds a new controller, initialises it with this screen's context and pushes
     * it. The checks are separate ifs, but each compares against a different resource id, so one
     * click runs at most one branch.
     */
    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.transferFundsCellView) {
            Log.i(logTag, "Transfer Funds!");
            TransferViewController transferVC = new TransferViewController();
            transferVC.init(this.view.getContext());

            navController.pushViewController(transferVC);
        }

        if (view.getId()== R.id.withdrawalsCardCellView) {
            Log.i(logTag, "Wd - card");
            FMWdCardViewController wdCardVC = new FMWdCardViewController();
            wdCardVC.init(this.view.getContext());
            navController.pushViewController(wdCardVC);
        }

        if (view.getId()==R.id.withdrawalsWireCellView) {
            Log.i(logTag, "Wd - wire");
            FMWdWireViewController wdWireVC = new FMWdWireViewController();
            wdWireVC.init(this.view.getContext());
            navController.pushViewController(wdWireVC);
        }

        if (view.getId()==R.id.depositsCardCellView) {
            Log.i(logTag, "Dep - card");
            FMDepCardViewController depCardVC = new FMDepCardViewController();
            depCardVC.init(this.view.getContext());
            navController.pushViewController(depCardVC);

        }

        if (view.getId()==R.id.depositsWireCellView) {
            Log.i(logTag, "Dep - wire");
            FMDepWireViewController depWireVC = new FMDepWireViewController();
            depWireVC.init(this.view.getContext());
            navController.pushViewController(depWireVC);
        }

    }

    /**
     * Empty: keyboard events change nothing on this screen.
     */
    @Override
    public void KeyboardIsShownEvent(boolean show) {

    }


}
