/*
 * Drives trades and orders through the app's own views against the test server. Each test logs in
 * on Demo, opens a deal ticket from a search result's sell or buy price, fills fields the way a
 * user does, taps the ticket's place button, and then checks both the alert text and the model
 * under D.d.accessTree. Most helpers poll with Server.waitFor and turn a timeout into a message
 * that shows what is on screen. The Orders helpers read the top of that tab's nav stack, which
 * changes as rows, the chart icon and Back are tapped. Because results depend on what the server
 * holds for a user, no two tests share one.
 */
package com.landavex.SonarMarkets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.Models.Listing;
import com.landavex.SonarMarkets.Models.Order;
import com.landavex.SonarMarkets.Models.Position;
import com.landavex.SonarMarkets.Models.PositionListItem;
import com.landavex.SonarMarkets.Models.Rate;
import com.landavex.SonarMarkets.UI.Chart.ChartViewController;
import com.landavex.SonarMarkets.UI.DealTicket.CNMVViewController;
import com.landavex.SonarMarkets.UI.DealTicket.DealTicketMFViewController;
import com.landavex.SonarMarkets.UI.DealTicket.DealTicketViewController;
import com.landavex.SonarMarkets.UI.Orders.OrdersViewController;
import com.landavex.SonarMarkets.Util.NavController;
import com.landavex.SonarMarkets.Util.ViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The deal ticket and the Orders tab against the stand-in (stubs/server); each test has its own user. */
@RunWith(RobolectricTestRunner.class)
public class TradingTest {
    /**
     * Listing ids of the index product and of its mini future, used both as keys of
     * D.d.listingsById and to match listing.idStr.
     */
    static final String DAX = "5001", DAX_MF = "5008";

    /** Logs in as this user, searches the Search tab for text and taps the product's sell or buy price. */
    static ViewController ticket(String user, String text, String product, boolean buy) {
        // Every test user's password is the name followed by 123. false selects Demo, the same
        // environment the risk-warning test later asks Server.mds about with "demo".
        SonarMarketsActivity a = Server.main(user, user + "123", false).get();
        ((RadioButton) a.findViewById(R.id.btnSearch)).setChecked(true);
        // Lets the tab switch settle before SearchTest.top() is read for typing.
        Server.idle(300);
        SearchTest.type(SearchTest.top(), text);
        SearchTest.search();
        return fromResults(product, buy);
    }

    /** The sell or buy (Short or Long) price button of the product's result row, once it shows a price. */
    static View priceButton(String product, boolean buy) {
        SearchTest.prices(product);
        View v = PositionsTest.find(SearchTest.resultsList(), product);
        // Null makes the caller's waitFor keep polling while the row is not yet in the list.
        if (v == null) return null;
        while (!(v instanceof Custom.FlashingRow)) v = (View) v.getParent();
        View b = v.findViewById(buy ? R.id.listingsBuyButton : R.id.listingsSellButton);
        // A button that is not shown yet also yields null, so fromResults retries until a price
        // has arrived and the button is visible.
        return b.isShown() ? b : null;
    }

    /**
     * Remembers the results controller so it can wait for the tap to push something new. It
     * returns whatever is then on top, which is a plain ticket or a mini-future ticket depending
     * on the product.
     */
    static ViewController fromResults(String product, boolean buy) {
        ViewController results = SearchTest.top();
        View[] b = new View[1];
        // The one-element array carries the found button out of the lambda, because a lambda can
        // capture only effectively final locals.
        Server.waitFor(() -> (b[0] = priceButton(product, buy)) != null);
        SearchTest.tap(b[0], (buy ? "buy" : "sell") + " price of " + product);
        Server.waitFor(() -> SearchTest.top() != results);
        return SearchTest.top();
    }

    /** Opens the ticket's leverage bar with "Amend", moves it and checks the leverage shown. */
    static void amendLeverage(ViewController t, int progress, String shown) {
        // The leverage text view serves as the Amend control; the seek bar is expected to be shown
        // only after this tap.
        SearchTest.tap(t.view.findViewById(R.id.dtleverageTextView), "Amend");
        SeekBar bar = (SeekBar) t.view.findViewById(R.id.dtleverageSeekBar);
        assertTrue(bar.isShown());
        // setProgress from code still fires the bar's change listener, with fromUser false. The
        // expected text for each progress comes from the caller; for example, 0 shows 1.0:1.
        bar.setProgress(progress);
        assertEquals(shown, SearchTest.text(t.view, R.id.dtLeverageValue));
    }

    /** Types into a ticket field, presses Done and lets the keyboard close, as a user does. */
    static void enter(ViewController ticket, int id, String text) {
        EditText field = (EditText) ticket.view.findViewById(id);
        assertTrue("field " + id + " is not on screen", field.isShown());
        field.setText(text);
        // Done fires the field's editor-action listener, as the soft keyboard's key would. The
        // keyboard-hidden event is then sent to the ticket directly, because no real keyboard
        // closes here.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ((CustomLinearLayoutKeyboardEvent) ticket).KeyboardIsShownEvent(false);
        // Lets any work posted by those callbacks run before the next field or tap.
        Server.idle(100);
    }

    /** The ticket's Place Trade / Place Order / Update Order / Buy Long button. */
    static View place(ViewController ticket) {
        // Nav button 1 is the one whose caption changes with the ticket's mode. Tests read that
        // caption with label() before tapping it.
        return SearchTest.navButton(ticket, 1);
    }

    static String label(View v) {
        return ((TextView) v).getText().toString();
    }

    /** Waits for an alert showing this text and returns "title: message". */
    static String awaitAlert(String part) {
        try {
            // Passes only once an alert is showing and its "title: message" text contains the
            // given part.
            Server.waitFor(() -> PositionsTest.alert() != null && PositionsTest.alert().contains(part));
        } catch (AssertionError e) {
            // Swaps the bare "timed out" failure for one that names the alert that is showing, or
            // null if none.
            throw new AssertionError("no alert with " + part + ", showing: " + PositionsTest.alert());
        }
        return PositionsTest.alert();
    }

    /** Taps the button with this label on the alert with this title, whichever slot it sits in. */
    static void tapAlert(String title, String button) {
        // Only the newest dialog is checked, so any alert opened after the expected one hides it.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("no alert " + title, d != null && d.isShowing());
        assertEquals(title, org.robolectric.Shadows.shadowOf(d).getTitle().toString());
        // Tries positive, negative and neutral in turn and skips a slot whose button is null,
        // hidden or labelled differently. The first match is clicked.
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button b = d.getButton(which);
            if (b != null && b.getVisibility() == View.VISIBLE && b.getText().toString().equals(button)) {
                b.performClick();
                // Lets the click's handler, and any request it starts, run before the test goes
                // on.
                Server.idle(300);
                return;
            }
        }
        // Reached only when no visible button on that dialog carries the label.
        fail("no button " + button + " on " + title);
    }

    /**
     * Scans the current account's positions for the listing id and casts the match to Position. It
     * returns null when none matches, and the first match in the map's iteration order when
     * several do.
     */
    static Position position(String listingId) {
        for (PositionListItem p : D.d.accessTree.CurrentAccountPositions().positionsById.values())
            if (p.listing.idStr.equals(listingId)) return (Position) p;
        return null;
    }

    /**
     * Returns the first order on the listing in list order, or null. After a cancel, the tests use
     * null to mean the order is gone.
     */
    static Order order(String listingId) {
        for (Order o : D.d.accessTree.CurrentAccountOrders().orders)
            if (o.listing.idStr.equals(listingId)) return o;
        return null;
    }

    static ViewController ordersTop() {
        NavController nav = SonarMarketsActivity.instance.ordersNavController;
        // The visible Orders controller is the last entry of the tab's nav stack. The stack is
        // assumed to be non-empty.
        return nav.viewControllers.get(nav.viewControllers.size() - 1);
    }

    /** Taps the order's row on the Orders tab and returns the ticket it opens. */
    static DealTicketViewController openOrder(ListView rows, String product) {
        PositionsTest.tapRow(rows, product);
        // The row tap pushes the ticket asynchronously, so this waits until it is on top before
        // casting.
        Server.waitFor(() -> ordersTop() instanceof DealTicketViewController);
        return (DealTicketViewController) ordersTop();
    }

    @Test
    public void marketTradesFromASearchResultOpenPositions() {
        ViewController t = ticket("ivan", "germany", "Germany 30", false);
        assertTrue(t instanceof DealTicketViewController);
        // The ticket was opened from the sell price and is switched to buy here; p.isBuy confirms
        // the switch later.
        SearchTest.tap(t.view.findViewById(R.id.dealTicketBuyView), "Buy");
        Listing l = D.d.listingsById.get(DAX);
        Rate r = LivePricesTest.rate(DAX);
        // Stop 150 below the sell price and limit 150 above the buy price, rounded to whole
        // numbers. For example, 15000.4/15001.6 gives a stop of 14850 (from 14850.4) and a limit
        // of 15152 (from 15151.6).
        double stop = Math.round(r.sellPrice - 150), limit = Math.round(r.buyPrice + 150);
        enter(t, R.id.dealTicketTradeSizeEditText, "2");
        // fprice formats the value the way the listing shows prices, so the typed text parses back
        // to the same number the position must hold within 1e-9.
        enter(t, R.id.dealTicketStopLossEditText, l.fprice(stop));
        enter(t, R.id.dealTicketTakeProfitEditText, l.fprice(limit));
        assertEquals("Place Trade", label(place(t)));
        SearchTest.tap(place(t), "Place Trade");
        awaitAlert("Trade Confirmed:");
        tapAlert("Trade Confirmed:", "Go to Positions");
        Server.waitFor(() -> PositionsTest.find(PositionsTest.list(R.id.positionsListView), "Germany 30") != null);
        Position p = position(DAX);
        // A size of exactly one shows the single confirmation opened a single position.
        assertEquals("one confirmation, one position", 1, D.d.accessTree.CurrentAccountPositions().positionsById.size());
        assertTrue(p.isBuy);
        assertEquals(2, p.units, 1e-9);
        assertEquals(stop, p.stopLoss, 1e-9);
        assertEquals(limit, p.takeProfit, 1e-9);

        // The mini future's Long price opens its own ticket, which buys long.
        ((RadioButton) SonarMarketsActivity.instance.findViewById(R.id.btnSearch)).setChecked(true);
        Server.idle(300);
        // Back pops the earlier ticket off the Search stack so the results list is on top again
        // for the mini future's row.
        SearchTest.back();
        // Tapping the buy price of the mini future's row opens the mini-future ticket, which names
        // its Long side.
        ViewController mf = fromResults("Germany 30 Mini Future", true);
        assertTrue(mf instanceof DealTicketMFViewController);
        assertEquals("Germany 30 Mini Long", SearchTest.text(mf.view, R.id.dealTicketProductName));
        assertEquals("Buy Long", label(place(mf)));
        enter(mf, R.id.dealTicketTradeSizeEditText, "1");
        SearchTest.tap(place(mf), "Buy Long");
        // Kept so the product name in the confirmation can be checked after the position is found.
        String confirmed = awaitAlert("Trade Confirmed:");
        tapAlert("Trade Confirmed:", "Go to Positions");
        Server.waitFor(() -> PositionsTest.find(PositionsTest.list(R.id.positionsListView), "Germany 30 Mini Long") != null);
        Position m = position(DAX_MF);
        assertTrue(m.mfIsLong);
        assertEquals(1, m.units, 1e-9);
        assertTrue(confirmed, confirmed.contains("Germany 30 Mini Long"));
    }

    @Test
    public void tradesBeyondTheSizeLimitOrTheMarginAreRefusedAndOpenNothing() {
        ViewController t = ticket("judy", "germany", "Germany 30", true);
        int before = D.d.accessTree.CurrentAccountPositions().positionsById.size();
        // Typed and placed while the keyboard is still up, before the ticket caps the field.
        PositionsTest.type(t.view, R.id.dealTicketTradeSizeEditText, "150");
        SearchTest.tap(place(t), "Place Trade");
        // 150 is past the top of the 0.1 to 100 range the message quotes, and the title of the
        // refusal alert differs from its message.
        String refused = awaitAlert("The trade size must be between");
        assertTrue(refused, refused.contains("between 0.1 and 100"));
        tapAlert("The trade could not be placed", "OK");

        // 100 lots at 1:1 need about €1.5M against €20,000.
        enter(t, R.id.dealTicketTradeSizeEditText, "100");
        // Progress 0 shows 1.0:1, so the margin needed is the whole notional.
        amendLeverage(t, 0, "1.0:1");
        SearchTest.tap(place(t), "Place Trade");
        awaitAlert("Insufficient margin available");
        // Waits long enough for a late confirmation to arrive, then requires the position count to
        // be unchanged.
        Server.idle(3000);
        assertEquals(before, D.d.accessTree.CurrentAccountPositions().positionsById.size());
    }

    @Test
    public void anOpeningOrderIsListedChartedAmendedAndCancelledOnTheOrdersTab() {
        ViewController t = ticket("kate", "germany", "Germany 30", true);
        // Switches the ticket to order mode, which brings up the entry price field used next.
        SearchTest.tap(t.view.findViewById(R.id.dealTicketPlaceOrderText), "Order");
        Listing l = D.d.listingsById.get(DAX);
        // An entry 1000 below the buy price, rounded. For example, 15001.6 gives 14002.
        double entry = Math.round(LivePricesTest.rate(DAX).buyPrice - 1000);
        enter(t, R.id.dealTicketEntryPriceEditText, l.fprice(entry));
        enter(t, R.id.dealTicketTradeSizeEditText, "1");
        assertEquals("Place Order", label(place(t)));
        SearchTest.tap(place(t), "Place Order");
        awaitAlert("Confirmed:");
        tapAlert("Confirmed:", "Go to Orders");
        ListView rows = (ListView) ordersTop().view.findViewById(R.id.ordersListView);
        Server.waitFor(() -> PositionsTest.find(rows, "Germany 30") != null);
        assertEquals(entry, order(DAX).entryPrice, 1e-9);
        // The row must show the order model's own formatted entry price, which ties the list text
        // to the stored value.
        assertNotNull(PositionsTest.find(rows, order(DAX).formattedEntryPrice));

        View row = PositionsTest.find(rows, "Germany 30");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        SearchTest.tap(row.findViewById(R.id.chartImageView), "chart icon");
        Server.waitFor(() -> ordersTop() instanceof ChartViewController);
        ChartViewController chart = (ChartViewController) ordersTop();
        assertEquals("Germany 30", SearchTest.text(chart.view, R.id.productName));
        // Waits until SearchTest.shows finds the configured chart granularity on the chart.
        Server.waitFor(() -> SearchTest.shows(chart, D.d.config.chartGran));
        SearchTest.tap(SearchTest.navButton(chart, 0), "Back");
        assertTrue(ordersTop() instanceof OrdersViewController);

        // Tapping the row of an existing order opens a ticket in edit mode, captioned Update
        // Order.
        DealTicketViewController edit = openOrder(rows, "Germany 30");
        enter(edit, R.id.dealTicketEntryPriceEditText, l.fprice(entry - 100));
        assertEquals("Update Order", label(place(edit)));
        SearchTest.tap(place(edit), "Update Order");
        awaitAlert("Confirmed:");
        tapAlert("Confirmed:", "OK");
        // The model holds the new entry as soon as the confirmation is dismissed; the list redraw
        // is awaited after.
        assertEquals(entry - 100, order(DAX).entryPrice, 1e-9);
        Server.waitFor(() -> PositionsTest.find(rows, order(DAX).formattedEntryPrice) != null);

        DealTicketViewController cancel = openOrder(rows, "Germany 30");
        SearchTest.tap(cancel.view.findViewById(R.id.dealTicketCancelOrder), "Cancel Order");
        // Cancelling asks for confirmation first, and nothing is sent until Confirm is tapped.
        tapAlert("Please confirm:", "Confirm");
        awaitAlert("The order has been cancelled");
        tapAlert("The order has been cancelled", "OK");
        assertNull(order(DAX));
        // Once the only order is gone, the tab shows its empty-state text.
        Server.waitFor(() -> PositionsTest.find(ordersTop().view, "There are currently no Opening Orders") != null);
    }

    @Test
    public void anOrderTheServerSendsWithoutALeverageIsListedWithTheProductsMaximum() {
        // This user already holds an order on the server, so no ticket is needed.
        SonarMarketsActivity a = Server.main("uma", "uma123", false).get();
        AccountTest.show(a, R.id.btnOrders);
        ListView rows = (ListView) ordersTop().view.findViewById(R.id.ordersListView);
        Server.waitFor(() -> PositionsTest.find(rows, "Germany 30") != null);
        assertNotNull(PositionsTest.find(rows, order(DAX).formattedEntryPrice));
        // The order arrived without a leverage, and the app fills in 20.
        assertEquals(20, order(DAX).leverage, 1e-9);
    }

    @Test
    public void anEntryOver25PercentAwayIsConfirmedFirstAndTheOrderCarriesTheAmendedLeverage() {
        ViewController t = ticket("mona", "germany", "Germany 30", true);
        SearchTest.tap(t.view.findViewById(R.id.dealTicketPlaceOrderText), "Order");
        Listing l = D.d.listingsById.get(DAX);
        // 70% of the buy price, rounded, which is 30% away and past the 25% the warning quotes.
        // For example, 15001.6 gives 10501.
        double entry = Math.round(LivePricesTest.rate(DAX).buyPrice * 0.7);
        enter(t, R.id.dealTicketEntryPriceEditText, l.fprice(entry));
        enter(t, R.id.dealTicketTradeSizeEditText, "1");
        // The expected text for progress 500 is set by the test; it must reappear in the
        // confirmation and on the order.
        amendLeverage(t, 500, "10.5:1");

        SearchTest.tap(place(t), "Place Order");
        // The warning shows right after the tap, before any wait, and "title: message" here reads
        // "Please confirm: ...".
        assertEquals("Please confirm: Entry price of opening order is over 25% away from the current market price. "
                + "Please confirm that you wish to place this order.", PositionsTest.alert());
        Server.idle(1500);
        // Nothing is placed while the warning is unanswered.
        assertNull(order(DAX));
        // This title has no trailing colon, unlike the cancel confirmation, and tapAlert compares
        // titles exactly.
        tapAlert("Please confirm", "Confirm");
        String confirmed = awaitAlert("Confirmed:");
        assertTrue(confirmed, confirmed.contains("Effective Leverage: 10.5:1"));
        Order o = order(DAX);
        assertEquals(entry, o.entryPrice, 1e-9);
        assertEquals(10.5, o.leverage, 1e-9);
    }

    @Test
    public void aSpanishClientRetypesTheRiskWarningBeforeOpeningAndTheAcceptanceIsStored() {
        ViewController t = ticket("pablo", "germany", "Germany 30", true);
        // The stored acceptance count is read before trading so it can be checked to rise by
        // exactly one.
        int count = D.d.config.CNMVCount;
        enter(t, R.id.dealTicketTradeSizeEditText, "1");
        SearchTest.tap(place(t), "Place Trade");
        // Placing shows the risk-warning screen instead of sending the trade.
        assertTrue(SearchTest.top() instanceof CNMVViewController);
        View warning = SearchTest.top().view, go = warning.findViewById(R.id.continueButton);
        String phrase = SearchTest.text(warning, R.id.cnmvCopyEditText);
        // Typing all but the last character of the phrase leaves Continue disabled; only the whole
        // phrase enables it.
        PositionsTest.type(warning, R.id.cnmvEditText, phrase.substring(0, phrase.length() - 1));
        assertFalse(go.isEnabled());
        PositionsTest.type(warning, R.id.cnmvEditText, phrase);
        SearchTest.tap(go, "Continue");
        // Continue returns to the same ticket without trading, so Place Trade has to be tapped
        // again.
        assertSame(t, SearchTest.top());
        assertNull(position(DAX));

        SearchTest.tap(place(t), "Place Trade");
        awaitAlert("Trade Confirmed:");
        Server.waitFor(() -> position(DAX) != null);
        assertEquals(count + 1, D.d.config.CNMVCount);
        String token = D.d.login.token;
        // Asks the server directly with the session token, outside the app's views, until its
        // config reply contains number| followed by the new count.
        Server.waitFor(() -> Server.mds("demo", token, "FrontDesk", "getConfig").contains("number|" + (count + 1)));
        String config = Server.mds("demo", token, "FrontDesk", "getConfig");
        // The stored record names the ticket as the screen where the warning was accepted.
        assertTrue(config, config.contains("CNMVRecord") && config.contains("DealTicket_0"));
    }
}
