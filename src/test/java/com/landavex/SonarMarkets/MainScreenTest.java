/*
 * Checks the main screen after a demo or live login: the default Positions tab and the account
 * summary, switching between tabs, and the ways a session ends. A session can end through Back,
 * through the Account tab's logout entry, by signing in elsewhere, or by leaving the app. Ending a
 * session is proved two ways: the activity is finishing, and the old token is refused by the
 * server. text, tapAlertButton and balance are also used by LivePricesTest.
 */
package com.landavex.SonarMarkets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.landavex.SonarMarkets.Models.D;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen after logging in against the stand-in (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    static String text(SonarMarketsActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Asserting the title first makes sure the expected alert is the latest before its positive
     * button is pressed. The short idle lets the effects of the click run.
     */
    static void tapAlertButton(String title) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, org.robolectric.Shadows.shadowOf(d).getTitle().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Server.idle(100);
    }

    /** The summary fills once the first prices have come. */
    static String balance(SonarMarketsActivity a) {
        Server.waitFor(() -> text(a, R.id.accountSummaryCashBalance).length() > 0);
        return text(a, R.id.accountSummaryCashBalance);
    }

    @Test
    public void demoLoginOpensPositionsWithTheAccountSummary() {
        SonarMarketsActivity a = Server.main("alice", "alice123", false).get();
        assertTrue(((RadioButton) a.findViewById(R.id.btnPositions)).isChecked());
        // The demo account's balance shows in euros, and the live account in the next test shows
        // in pounds.
        assertTrue(balance(a), balance(a).contains("€10,000.00"));
        assertTrue(text(a, R.id.accountSummaryMarginAvailable).length() > 0);
    }

    @Test
    public void liveLoginShowsThatAccountsFigures() {
        SonarMarketsActivity a = Server.main("bob", "bob123", true).get();
        assertTrue(D.d.toLive);
        assertTrue(balance(a), balance(a).contains("£25,000.00"));
    }

    @Test
    public void fiveTabsOpenTheirRootScreens() {
        SonarMarketsActivity a = Server.main("alice", "alice123", false).get();
        // Each pair is a tab button and a view that must be in that tab's root screen. Positions
        // comes last, so the loop ends where the screen started.
        int[][] tabs = {{R.id.btnOrders, R.id.ordersListView}, {R.id.btnWatchlists, R.id.watchlistsListView},
                {R.id.btnSearch, R.id.searchEditText}, {R.id.btnAccount, R.id.accountSelector}, {R.id.btnPositions, R.id.positionsListView}};
        for (int[] tab : tabs) {
            ((RadioButton) a.findViewById(tab[0])).setChecked(true);
            Server.idle(300);
            // The visible tab's content is the ViewFlipper tagged "tabView" inside tabcontent, and
            // its current child is that tab's root screen.
            ViewFlipper shown = (ViewFlipper) ((ViewGroup) a.findViewById(R.id.tabcontent)).findViewWithTag("tabView");
            assertNotNull(shown.getCurrentView().findViewById(tab[1]));
        }
    }

    @Test
    public void backAtTabRootLogsOutAndTheTokenIsRefused() {
        ActivityController<SonarMarketsActivity> c = Server.main("alice", "alice123", false);
        String token = D.d.login.token;
        c.get().onBackPressed();
        tapAlertButton("Logout?");
        assertTrue(c.get().isFinishing());
        // Gives the logout request time to reach the server before the old token is tried.
        Server.idle(500);
        // Asking for the config with the old token must be answered "Not logged in", which proves
        // the server ended the session as well as the screen closing.
        assertTrue(Server.mds("demo", token, "FrontDesk", "getConfig").contains("Not logged in"));
    }

    @Test
    public void accountTabLogoutReturnsToTheLoginScreen() {
        ActivityController<SonarMarketsActivity> c = Server.main("alice", "alice123", false);
        ((RadioButton) c.get().findViewById(R.id.btnAccount)).setChecked(true);
        ViewGroup shown = (ViewGroup) ((ViewGroup) c.get().findViewById(R.id.tabcontent)).findViewWithTag("tabView");
        // The tag is an Integer, and findViewWithTag compares with equals, so the logout entry
        // must carry Integer 0 and not the string "0".
        shown.findViewWithTag(Integer.valueOf(0)).performClick();
        tapAlertButton("Logout?");
        assertTrue(c.get().isFinishing());
        assertTrue(!D.d.login.loggedIn);
    }

    @Test
    public void backStillWorksAfterAnAlertIsClosedWithBack() {
        SonarMarketsActivity a = Server.main("alice", "alice123", false).get();
        a.ShowAlertDialog(a, "Note", "Something happened");
        // cancel is what Back does to a dialog, and the next Back must still open the logout
        // prompt.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        Server.idle(100);
        a.onBackPressed();
        assertEquals("Logout?", org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void loggingInElsewhereEndsTheSession() {
        ActivityController<SonarMarketsActivity> c = Server.main("alice", "alice123", false);
        // A second sign-in with the same demo credentials makes the server end this session, and
        // the app shows Session Expired.
        Server.signInElsewhere("demo", "alice", "alice123");
        Server.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        tapAlertButton("Session Expired");
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void leavingTheAppEndsTheSession() {
        ActivityController<SonarMarketsActivity> c = Server.main("alice", "alice123", false);
        String token = D.d.login.token;
        // Pausing alone, with no stop or destroy, finishes the main screen and ends the session on
        // the server.
        c.pause();
        Server.idle(500);
        assertTrue(c.get().isFinishing());
        assertTrue(Server.mds("demo", token, "FrontDesk", "getConfig").contains("Not logged in"));
    }
}
