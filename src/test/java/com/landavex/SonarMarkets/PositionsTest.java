/*
 * Drives the Positions tab of the running activity under Robolectric, logging in as fixed users
 * and acting on screens the way a finger would. The view-tree helpers work together: find returns
 * the first TextView with exactly the given text, texts flattens a subtree's text for failure
 * messages, and tapRow climbs from a match to the nearest ancestor with a click listener. top
 * reads the last controller on the positions NavController stack, which is why each tap is
 * followed by Server.idle or waitFor before the current screen is inspected. Tests then check
 * model state in D.d.accessTree once server round trips have landed.
 */
package com.landavex.SonarMarkets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.Models.Position;
import com.landavex.SonarMarkets.UI.DealTicket.ClosePositionViewController;
import com.landavex.SonarMarkets.UI.DealTicket.ReducePositionViewController;
import com.landavex.SonarMarkets.UI.Positions.AllPositionsViewController;
import com.landavex.SonarMarkets.UI.Positions.ListingPositionsViewController;
import com.landavex.SonarMarkets.UI.Positions.PositionEditMFViewController;
import com.landavex.SonarMarkets.UI.Positions.PositionEditViewController;
import com.landavex.SonarMarkets.Util.NavController;
import com.landavex.SonarMarkets.Util.ViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Positions tab against the stand-in (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class PositionsTest {
    static ViewController top() {
        // The visible screen is the last controller pushed on the positions stack; an empty stack
        // would make get fail with index -1.
        NavController nav = SonarMarketsActivity.instance.positionsNavController;
        return nav.viewControllers.get(nav.viewControllers.size() - 1);
    }

    /** Taps the row of the list showing this text, as a finger would. */
    static void tapRow(ListView list, String text) {
        try {
            // waitFor's failure is rethrown with every text in the list, so a missing row can be
            // diagnosed from the test report alone.
            Server.waitFor(() -> find(list, text) != null);
        } catch (AssertionError e) {
            throw new AssertionError("no row " + text + " in " + texts(list));
        }
        View v = find(list, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        // Lets any pushed screen settle before the caller inspects top().
        Server.idle(300);
    }

    /**
     * Works depth first, appending each TextView's text followed by "|"; a TextView ends the
     * recursion, and other views that are not groups add "". For example, a row showing a name and
     * "1.1" yields "name|1.1|".
     */
    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /**
     * Depth-first search returning the first TextView whose whole text equals the given text, or
     * null when there is none.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    static ListView list(int id) {
        return (ListView) top().view.findViewById(id);
    }

    /**
     * Gives "title: message" for the latest alert only while it is showing, so a dismissed alert
     * reads as null and callers can poll for the next one.
     */
    static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() ? null : org.robolectric.Shadows.shadowOf(d).getTitle() + ": " + org.robolectric.Shadows.shadowOf(d).getMessage();
    }

    @Test
    public void positionsAreListedPerProductWithLivePL() {
        Server.main("frank", "frank123", false);
        ListView rows = list(R.id.positionsListView);
        // Rows are grouped per product: a later tap on one row opens a list of two positions.
        Server.waitFor(() -> rows.getAdapter().getCount() == 3);
        View row = find(rows, "EUR/USD");
        while (!(row instanceof Custom.FlashingRow)) row = (View) row.getParent();
        TextView pl = (TextView) row.findViewById(R.id.openPL);
        Server.waitFor(() -> pl.getText().length() > 0);
        String first = pl.getText().toString();
        // Waiting for a second, different value shows that P/L follows live prices rather than
        // being set once.
        Server.waitFor(() -> !pl.getText().toString().equals(first));
        // A product holding several positions pushes a listing-level screen instead of the edit
        // screen.
        tapRow(rows, "Germany 30");
        assertTrue(top() instanceof ListingPositionsViewController);
        Server.waitFor(() -> list(R.id.positionsListView).getAdapter().getCount() == 2);
    }

    @Test
    public void theGSMSNoteShowsForAStopLossInAGroupOfPositions() {
        Server.main("yusuf", "yusuf123", false);
        Server.waitFor(() -> list(R.id.positionsListView).getAdapter().getCount() == 1);
        assertEquals(View.VISIBLE, top().view.findViewById(R.id.positionsGSMSTooltipTextView).getVisibility());
    }

    /** Logs in and waits for the prices of the account's positions, as a user would before tapping one. */
    static void login(String user) {
        Server.main(user, user + "123", false);
        // Iterating over an array copy keeps the loop unaffected by changes to positionsById while
        // prices are awaited.
        for (Position p : D.d.accessTree.CurrentAccountPositions().positionsById.values().toArray(new Position[0]))
            LivePricesTest.rate(p.listing.idStr);
    }

    /**
     * Returns null if the taps land elsewhere; for a grouped product it also taps the "Buy 2.00"
     * row, so the user must hold such a position.
     */
    static PositionEditViewController open(String user, String product) {
        login(user);
        tapRow(list(R.id.positionsListView), product);
        if (top() instanceof ListingPositionsViewController)
            tapRow(list(R.id.positionsListView), "Buy 2.00");
        return top() instanceof PositionEditViewController ? (PositionEditViewController) top() : null;
    }

    static void type(View screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void stopLossAndTakeProfitAreAmendedOrRefused() {
        PositionEditViewController e = open("frank", "EUR/USD");
        Position p = D.d.accessTree.CurrentPosById("81103");
        double ask = D.d.rates.rateForListing(p.listing).buyPrice;
        // The US locale keeps "." as the decimal mark whatever the default locale is. With an ask
        // of 1.10000, the stop typed is "1.09000", which is expected to be refused.
        type(e.view, R.id.dealTicketStopLossEditText, String.format(java.util.Locale.US, "%.5f", ask - 0.01));
        e.view.findViewById(R.id.submitButton).performClick();
        Server.waitFor(() -> alert() != null);
        assertTrue(alert(), alert().contains("Invalid stop loss level"));
        // A refused amendment must leave the stored stop loss at 0.
        assertEquals(0, D.d.accessTree.CurrentPosById("81103").stopLoss, 0);

        // The dismissal matters: alert() checks isShowing, so a lingering dialog would satisfy
        // later waits.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The opposite placement, with the stop 0.02 above and the take profit 0.02 below the ask,
        // is expected to be accepted and stored.
        type(e.view, R.id.dealTicketStopLossEditText, String.format(java.util.Locale.US, "%.5f", ask + 0.02));
        type(e.view, R.id.dealTicketTakeProfitEditText, String.format(java.util.Locale.US, "%.5f", ask - 0.02));
        e.view.findViewById(R.id.submitButton).performClick();
        Server.waitFor(() -> D.d.accessTree.CurrentPosById("81103").stopLoss > 0 && D.d.accessTree.CurrentPosById("81103").takeProfit > 0);
        assertEquals(ask + 0.02, D.d.accessTree.CurrentPosById("81103").stopLoss, 1e-5);
        assertEquals(ask - 0.02, D.d.accessTree.CurrentPosById("81103").takeProfit, 1e-5);
    }

    static void closeFrom(View screen, String balanceBefore) {
        screen.findViewById(R.id.closeButton).performClick();
        Server.idle(300);
        ClosePositionViewController close = (ClosePositionViewController) top();
        close.view.findViewById(R.id.closePositionButton).performClick();
        // alert() prefixes the title, so startsWith matches the confirmation title.
        Server.waitFor(() -> alert() != null && alert().startsWith("Trade Confirmed"));
    }

    @Test
    public void closingAPositionMovesItsPLIntoTheBalance() {
        PositionEditViewController e = open("gina", "Germany 30");
        double balance = D.d.accessTree.CurrentAssetAccount().amount;
        closeFrom(e.view, null);
        Server.waitFor(() -> D.d.accessTree.CurrentPosById("81201") == null);
        // The (?s) flag lets .* cross the message's newlines, and commas are dropped as thousands
        // separators. For example, "Execution Price: 14,950.5" gives 14950.5.
        double bid = Double.parseDouble(alert().replaceAll("(?s).*Execution Price: ([0-9.,]+).*", "$1").replace(",", ""));
        Server.waitFor(() -> D.d.accessTree.CurrentAssetAccount().amount != balance);
        // The realised P/L is (bid - 14900) * 2, for an opening level of 14900 and 2 units. A bid
        // of 14950 therefore adds 100 to the balance, checked to within 0.01.
        assertEquals(balance + (bid - 14900) * 2, D.d.accessTree.CurrentAssetAccount().amount, 0.01);

        // Back to Positions shows the root list again, with the position that is left.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Server.idle(300);
        assertTrue(top() instanceof AllPositionsViewController);
        assertEquals(View.VISIBLE, top().view.getVisibility());
        Server.waitFor(() -> list(R.id.positionsListView).getAdapter().getCount() == 1);
        // On failure, the message shows every text on screen.
        assertTrue(texts(top().view), find(list(R.id.positionsListView), "Germany 30 Mini Long") != null);
    }

    @Test
    public void reducingAPositionLeavesTheRestOpen() {
        PositionEditViewController e = open("hank", "Germany 30");
        e.view.findViewById(R.id.reduceButton).performClick();
        Server.idle(300);
        ReducePositionViewController r = (ReducePositionViewController) top();
        type(r.view, R.id.dealTicketTradeSizeEditText, "2");
        // Calling onEditorAction directly applies the typed size the way the keyboard's action key
        // would; the event argument is null.
        r.onEditorAction((TextView) r.view.findViewById(R.id.dealTicketTradeSizeEditText), 0, null);
        r.view.findViewById(R.id.reducePositionButton).performClick();
        Server.waitFor(() -> alert() != null && alert().startsWith("Trade Confirmed"));
        // Taking 2 off is expected to leave 3 units; abs keeps the check independent of the sign
        // used for the position's direction.
        Server.waitFor(() -> Math.abs(D.d.accessTree.CurrentPosById("81301").units) == 3);
    }

    @Test
    public void aMiniFuturePositionOpensItsOwnScreenAndClosesTheSameWay() {
        login("gina");
        tapRow(list(R.id.positionsListView), "Germany 30 Mini Long");
        // A mini future position opens its own edit screen type rather than
        // PositionEditViewController.
        assertTrue(top() instanceof PositionEditMFViewController);
        closeFrom(top().view, null);
        Server.waitFor(() -> D.d.accessTree.CurrentPosById("81202") == null);
    }

    @Test
    public void aShortMiniFutureIsNamedShortOnItsCloseScreen() {
        login("hank");
        tapRow(list(R.id.positionsListView), "Germany 30 Mini Short");
        top().view.findViewById(R.id.closeButton).performClick();
        Server.idle(300);
        assertTrue(top() instanceof ClosePositionViewController);
        assertEquals("Germany 30 Mini Short", SearchTest.text(top().view, R.id.dealTicketProductName));
    }
}
