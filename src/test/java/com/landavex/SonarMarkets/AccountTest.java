/*
 * Robolectric tests that drive the Account tab through the real activity. Each test logs in with
 * Server.main, switches tabs by checking their radio buttons, and taps cells that push screens
 * onto the account NavController. It then checks the shown text, the balances held in D.d and the
 * settings the server returns from getConfig. The helpers share static state:
 * SonarMarketsActivity.instance, D.d, SelectDialog.instance and the latest dialog or alert.
 * Because replies and UI updates arrive asynchronously, every step after a tap either idles the
 * looper or waits on a condition before it asserts.
 */
package com.landavex.SonarMarkets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.UI.Account.AccountSettingsViewController;
import com.landavex.SonarMarkets.UI.Account.AccountViewController;
import com.landavex.SonarMarkets.UI.Account.FMDepCardViewController;
import com.landavex.SonarMarkets.UI.Account.FMDepWireViewController;
import com.landavex.SonarMarkets.UI.Account.FMWdCardViewController;
import com.landavex.SonarMarkets.UI.Account.FMWdWireViewController;
import com.landavex.SonarMarkets.UI.Account.FundManViewController;
import com.landavex.SonarMarkets.UI.Account.HistoryViewController;
import com.landavex.SonarMarkets.UI.Account.HistoryXViewController;
import com.landavex.SonarMarkets.UI.Account.TransferViewController;
import com.landavex.SonarMarkets.UI.DealTicket.DealTicketViewController;
import com.landavex.SonarMarkets.UI.Listings.SearchedListingsViewController;
import com.landavex.SonarMarkets.Util.DateTimeDialog2;
import com.landavex.SonarMarkets.Util.NavController;
import com.landavex.SonarMarkets.Util.SelectDialog;
import com.landavex.SonarMarkets.Util.ViewController;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** The Account tab against the stand-in (stubs/server): figures, account choice, settings, history and funds. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Config group that holds the "/defaults/..." keys; the other settings checked here live in
     * the "iOS" group.
     */
    static final String FF = "ff.Settings.Storage";

    /**
     * The last entry of viewControllers is the screen on show. It is read through the activity
     * instance from the most recent login, so it only works after accountTab.
     */
    static ViewController top() {
        NavController nav = SonarMarketsActivity.instance.accountNavController;
        return nav.viewControllers.get(nav.viewControllers.size() - 1);
    }

    /**
     * Checking a tab's radio button switches the tab. The idle lets the posted UI work run before
     * the caller asserts anything.
     */
    static void show(SonarMarketsActivity a, int tab) {
        ((RadioButton) a.findViewById(tab)).setChecked(true);
        Server.idle(300);
    }

    /** Logs in and opens the Account tab. */
    static SonarMarketsActivity accountTab(String user) {
        // The password is the user name followed by "123", and get() yields the logged-in
        // activity.
        SonarMarketsActivity a = Server.main(user, user + "123", false).get();
        show(a, R.id.btnAccount);
        // Later helpers call top() and expect the account stack to start at the account screen, so
        // that is asserted once here.
        assertTrue(top() instanceof AccountViewController);
        return a;
    }

    /** Taps a cell of the screen on top and returns the screen it opens. */
    static ViewController open(int cell) {
        // The screen is taken before the tap so that assertNotSame can fail when the cell pushes
        // nothing.
        ViewController from = top();
        SearchTest.tap(from.view.findViewById(cell), "cell");
        assertNotSame(from, top());
        return top();
    }

    static String text(View screen, int id) {
        // The text is trimmed, so padding spaces in a layout's text do not break equality checks.
        return ((TextView) screen.findViewById(id)).getText().toString().trim();
    }

    static double balance(String accountId) {
        // Reads the client's model, not the server. After a server change, callers must wait until
        // this value catches up.
        return D.d.assetAccountsById.get(accountId).amount;
    }

    static String money(String symbol, double amount) {
        // US grouping with two decimals gives the form the screens show; for example money("€",
        // 19700) gives "€19,700.00".
        return symbol + String.format(Locale.US, "%,.2f", amount);
    }

    static void tapAlert(String title, int button) {
        // The title is checked first, so a click never lands on some other alert. The idle then
        // lets the button's handler finish.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(d).getTitle().toString());
        d.getButton(button).performClick();
        Server.idle(300);
    }

    /** What the stand-in holds for this config key now, as a fresh getConfig shows it. */
    static String stored(String group, String key) {
        // Asks the server for a fresh getConfig with the current login token, so the value comes
        // from the server and not from the client's own config.
        try {
            String xml = Server.mds("demo", D.d.login.token, "FrontDesk", "getConfig");
            NodeList groups = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getElementsByTagName("ConfigGroup");
            // Walks every ConfigGroup and its element children. It returns the value of the first
            // element whose group name and key both match, and null when none does. For example,
            // group FF with key "/defaults/useTrueMarketOrders" can yield "boolean|true".
            for (int i = 0; i < groups.getLength(); i++) {
                Element g = (Element) groups.item(i);
                NodeList els = g.getElementsByTagName("element");
                for (int j = 0; j < els.getLength(); j++)
                    if (g.getAttribute("name").equals(group) && ((Element) els.item(j)).getAttribute("key").equals(key))
                        return ((Element) els.item(j)).getAttribute("value");
            }
            return null;
        } catch (Exception e) {
            // Parse and I/O errors become unchecked, so stored can be called inside the waitFor
            // lambdas.
            throw new RuntimeException(e);
        }
    }

    /**
     * Polls until the server holds the value. The comparison is value.equals(...), so a key that
     * is missing (null) just keeps the wait going.
     */
    static void storedAs(String group, String key, String value) {
        try {
            Server.waitFor(() -> value.equals(stored(group, key)));
        } catch (AssertionError e) {
            // If the wait fails with an AssertionError, a new one is thrown whose message names
            // the key, the value actually stored and the expected one.
            throw new AssertionError(key + " stored as " + stored(group, key) + ", expected " + value);
        }
    }

    /** Types an amount and closes the soft keyboard (the screens read some amounts only then). */
    static void typeAmount(ViewController screen, int id, String amount) {
        ((EditText) screen.view.findViewById(id)).setText(amount);
        ((CustomLinearLayoutKeyboardEvent) screen).KeyboardIsShownEvent(false);
        // The cast requires the screen to implement CustomLinearLayoutKeyboardEvent. Reporting the
        // keyboard as hidden makes the screen read the amount, and the short idle lets that
        // happen.
        Server.idle(100);
    }

    // ---- figures and the account choice ----

    static void chooseAccount(String name) {
        // Each child of accountSelector is one account row, matched on its accountCFDText label
        // and tapped as a whole.
        LinearLayout rows = (LinearLayout) top().view.findViewById(R.id.accountSelector);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (text(rows.getChildAt(i), R.id.accountCFDText).equals(name)) {
                SearchTest.tap(rows.getChildAt(i), name);
                return;
            }
        // When no row matches, the failure lists every row's text, to show which names were
        // offered.
        fail("no account " + name + " in " + PositionsTest.texts(rows));
    }

    /** Balance, open P/L, account value, margin available, margin used and liquidity, as shown. */
    static List<String> figures(ViewController account) {
        // The figures fill in asynchronously, so this waits for a non-empty balance first. The
        // list follows the order of the id array.
        Server.waitFor(() -> text(account.view, R.id.accountCashBalanceValue).length() > 0);
        List<String> shown = new ArrayList<>();
        for (int id : new int[] {R.id.accountCashBalanceValue, R.id.accountOpenPL, R.id.accountAccountValue,
                R.id.accountMarginAvailable, R.id.accountMarginUsed, R.id.accountLiquidity})
            shown.add(text(account.view, id));
        return shown;
    }

    /** The rows of the Watchlists tab (then back to the Account tab). */
    static String watchlists(SonarMarketsActivity a) {
        show(a, R.id.btnWatchlists);
        // The visible tab is found by its "tabView" tag under tabcontent, and the list is read
        // from the flipper's current child.
        ViewFlipper shown = (ViewFlipper) ((ViewGroup) a.findViewById(R.id.tabcontent)).findViewWithTag("tabView");
        String rows = SearchTest.rows((ListView) shown.getCurrentView().findViewById(R.id.watchlistsListView));
        // Switches back so that top() and the account screen stay usable for the rest of the test.
        show(a, R.id.btnAccount);
        return rows;
    }

    /**
     * The tab opens on the CFD account in EUR. With no positions, P/L and margin used are zero,
     * margin available equals the balance and liquidity is 100.00%. The watchlists offered depend
     * on the account type, so the CFD account lists Mini Futures and spread betting does not.
     */
    @Test
    public void theTabShowsTheFiguresOfTheChosenAccountAndStoresTheChoice() {
        SonarMarketsActivity a = accountTab("oscar");
        ViewController account = top();
        assertEquals("CFD (Trading) Account:", text(account.view, R.id.accountTypeHeaderLabel));
        assertEquals("EUR Balance:", text(account.view, R.id.accountCashBalanceLabel));
        assertEquals(Arrays.asList("€20,000.00", "€0.00", "€20,000.00", "€20,000.00", "€0.00", "100.00%"), figures(account));
        Server.waitFor(() -> watchlists(a).contains("Mini Futures"));

        // Choosing spread betting has to update the header, the GBP figures, the main-screen
        // summary, the showAccount value on the server and the watchlists. The summary and the
        // stored value are waited for because both change asynchronously.
        chooseAccount("Spread Betting (Trading)");
        assertEquals("Spread Betting (Trading) Account:", text(account.view, R.id.accountTypeHeaderLabel));
        assertEquals(Arrays.asList("£5,000.00", "£0.00", "£5,000.00", "£5,000.00", "£0.00", "100.00%"), figures(account));
        Server.waitFor(() -> MainScreenTest.text(a, R.id.accountSummaryCashBalance).contains("£5,000.00"));
        assertEquals("GBP Balance:", MainScreenTest.text(a, R.id.accountSummaryCashBalanceLabel));
        storedAs("iOS", "showAccount", "7162");
        assertFalse(watchlists(a).contains("Mini Futures"));
        assertEquals("GBP Balance:", text(account.view, R.id.accountCashBalanceLabel));

        // Choosing CFD again stores a different showAccount value and brings the EUR balance back
        // to both screens.
        chooseAccount("CFD (Trading)");
        storedAs("iOS", "showAccount", "7161");
        assertEquals("€20,000.00", figures(account).get(0));
        Server.waitFor(() -> MainScreenTest.text(a, R.id.accountSummaryCashBalance).contains("€20,000.00"));
    }

    @Test
    public void theChosenAccountIsShownEvenWhenItsIdIsPartOfTheOthers() {
        // This user's login opens on the spread betting account, shown with its GBP figures and
        // without the Mini Futures watchlist.
        SonarMarketsActivity a = accountTab("xenia");
        assertEquals("Spread Betting (Trading) Account:", text(top().view, R.id.accountTypeHeaderLabel));
        assertEquals(Arrays.asList("£5,000.00", "£0.00", "£5,000.00", "£5,000.00", "£0.00", "100.00%"), figures(top()));
        assertFalse(watchlists(a).contains("Mini Futures"));
    }

    // ---- settings ----

    /** Opens a deal ticket for Germany 30 from the Search tab, as the buy button of its result row does. */
    static DealTicketViewController dealTicket(SonarMarketsActivity a) {
        // When results are already on the Search tab from an earlier call, the search is not
        // repeated.
        show(a, R.id.btnSearch);
        if (!(SearchTest.top() instanceof SearchedListingsViewController)) {
            SearchTest.type(SearchTest.top(), "germany");
            SearchTest.search();
        }
        LivePricesTest.rate("5001");
        // The match may be a label nested inside the row, so the loop climbs parents until it
        // reaches the FlashingRow that holds the buy button.
        View row = PositionsTest.find(SearchTest.resultsList(), "Germany 30");
        while (!(row instanceof Custom.FlashingRow)) row = (View) row.getParent();
        SearchTest.tap(row.findViewById(R.id.listingsBuyButton), "Buy");
        // The ticket is pushed on the Search tab's stack, so its arrival is waited for there
        // rather than through top().
        Server.waitFor(() -> SearchTest.top() instanceof DealTicketViewController);
        return (DealTicketViewController) SearchTest.top();
    }

    static boolean checked(View screen, int id) {
        return ((CheckBox) screen.findViewById(id)).isChecked();
    }

    @Test
    public void settingsAreStoredAndTakeEffectOnTheNextDealTicket() {
        // Tapping Leverage and then Margin Rate leaves margin rate selected; the model flag
        // changes at once, and the server value "YES" follows.
        SonarMarketsActivity a = accountTab("oscar");
        ViewController s = open(R.id.settingsCellView);
        assertTrue(s instanceof AccountSettingsViewController);

        SearchTest.tap(s.view.findViewById(R.id.useLeverage), "Leverage");
        SearchTest.tap(s.view.findViewById(R.id.useMarginRate), "Margin Rate");
        assertTrue(D.d.config.useMarginRate);
        storedAs("iOS", "useMarginRate", "YES");

        // True Market needs its confirmation: Cancel keeps Quote Fill, OK (the second button) takes it.
        RadioButton trueMarket = (RadioButton) s.view.findViewById(R.id.trueMarketRadioButton);
        RadioButton quoteFill = (RadioButton) s.view.findViewById(R.id.quoteFillRadioButton);
        SearchTest.tap(trueMarket, "True Market");
        // BUTTON_POSITIVE is the Cancel button here, so afterwards Quote Fill is still checked and
        // trueMarketOrders is unchanged.
        tapAlert("Market Order Execution Type", AlertDialog.BUTTON_POSITIVE);
        assertTrue(quoteFill.isChecked() && !trueMarket.isChecked());
        assertFalse(D.d.config.trueMarketOrders);
        SearchTest.tap(trueMarket, "True Market");
        tapAlert("Market Order Execution Type", AlertDialog.BUTTON_NEGATIVE);
        assertTrue(trueMarket.isChecked() && !quoteFill.isChecked());
        assertTrue(D.d.config.trueMarketOrders);
        // Values in this group carry a type prefix, so true is stored as "boolean|true".
        storedAs(FF, "/defaults/useTrueMarketOrders", "boolean|true");
        // Tapping the chosen type again changes nothing; Back does not take the other type unconfirmed.
        SearchTest.tap(trueMarket, "True Market");
        assertNull(PositionsTest.alert());
        SearchTest.tap(quoteFill, "Quote Fill");
        // Back on the confirmation leaves the alert up and keeps True Market; only Cancel
        // (positive) puts the radio buttons back to match it.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        Server.idle(300);
        assertNotNull(PositionsTest.alert());
        assertTrue(D.d.config.trueMarketOrders);
        tapAlert("Market Order Execution Type", AlertDialog.BUTTON_POSITIVE);
        assertTrue(trueMarket.isChecked() && !quoteFill.isChecked() && D.d.config.trueMarketOrders);
        storedAs(FF, "/defaults/useTrueMarketOrders", "boolean|true");

        // The expected state is the inverse of the current one, so the test holds whatever value
        // the account started with.
        boolean forceOpen = !D.d.config.forceOpenDealTicket;
        SearchTest.tap(s.view.findViewById(R.id.forceOpenCheckBox), "Force Open");
        assertEquals(forceOpen, checked(s.view, R.id.forceOpenCheckBox));
        storedAs(FF, "/defaults/forceOpen/foOnDealTicket", "boolean|" + forceOpen);

        // A new deal ticket reads the settings: with margin rate on, it labels the figure as a
        // margin rate ending in "%", and its force-open box matches the stored choice.
        DealTicketViewController ticket = dealTicket(a);
        assertEquals("Effective Margin Rate:", text(ticket.view, R.id.dtLeverageLabel));
        assertTrue(text(ticket.view, R.id.dtLeverageValue), text(ticket.view, R.id.dtLeverageValue).endsWith("%"));
        assertEquals(forceOpen, checked(ticket.view, R.id.dealTicketForceOpen));
        SearchTest.back();

        // The settings screen s is still the top of the account stack, so its views can be tapped
        // again once the tab is shown.
        show(a, R.id.btnAccount);
        SearchTest.tap(s.view.findViewById(R.id.useLeverage), "Leverage");
        SearchTest.tap(s.view.findViewById(R.id.forceOpenCheckBox), "Force Open");
        assertFalse(D.d.config.useMarginRate);
        storedAs("iOS", "useMarginRate", "NO");
        storedAs(FF, "/defaults/forceOpen/foOnDealTicket", "boolean|" + !forceOpen);

        // With leverage back on, the ticket shows a ratio ending ":1", and force open follows the
        // toggled value.
        ticket = dealTicket(a);
        assertEquals("Effective Leverage:", text(ticket.view, R.id.dtLeverageLabel));
        assertTrue(text(ticket.view, R.id.dtLeverageValue), text(ticket.view, R.id.dtLeverageValue).endsWith(":1"));
        assertEquals(!forceOpen, checked(ticket.view, R.id.dealTicketForceOpen));
    }

    // ---- history ----

    /** Taps a date row and picks a day (index into the picker's days, the last is today) and a time. */
    static void pickDate(ViewController history, int row, int day, int hour, int mins) {
        // The tap has to open a DateTimeDialog2 that is showing.
        SearchTest.tap(history.view.findViewById(row), "date");
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof DateTimeDialog2 && d.isShowing());
        NumberPicker days = (NumberPicker) d.findViewById(R.id.day);
        // A negative day selects the picker's last value, which is today. With 365 days, index 0
        // is 364 days ago, so (0, 0, 0) to (-1, 23, 59) spans 00:00 that day to 23:59 today.
        days.setValue(day < 0 ? days.getMaxValue() : day);
        ((NumberPicker) d.findViewById(R.id.hour)).setValue(hour);
        ((NumberPicker) d.findViewById(R.id.mins)).setValue(mins);
        SearchTest.tap(d.findViewById(R.id.dateTimeConfirm), "Confirm");
        // Confirm must dismiss the dialog; this also proves the listener ran without throwing.
        assertFalse(d.isShowing());
    }

    /** Product, kind and amount of each history row, top to bottom. */
    static List<String> historyRows(ViewController x) {
        ListView list = (ListView) x.view.findViewById(R.id.historyListView);
        List<String> rows = new ArrayList<>();
        // Each position is built with getView(i, null, list), so rows that are scrolled off screen
        // are read too. Empty fields are dropped before joining, which gives a transfer row two
        // parts, such as "Deposit, €100.00", and an order row three.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            List<String> parts = new ArrayList<>();
            for (int id : new int[] {R.id.row2left, R.id.typeLabel, R.id.row3left})
                if (!text(row, id).isEmpty()) parts.add(text(row, id));
            rows.add(String.join(", ", parts));
        }
        return rows;
    }

    /** The price, or a mini-future's entry price, shown on a history row. */
    static String historyPrice(ViewController x, int row) {
        ListView list = (ListView) x.view.findViewById(R.id.historyListView);
        // Reads one row built fresh from the adapter, by position from the top.
        return text(list.getAdapter().getView(row, null, list), R.id.row3rightValue);
    }

    static HistoryXViewController getHistory(ViewController history) {
        SearchTest.tap(history.view.findViewById(R.id.getHistoryButton), "Get History");
        assertTrue(top() instanceof HistoryXViewController);
        HistoryXViewController x = (HistoryXViewController) top();
        // Waits for either rows or an alert, so a refused request fails at once on the next line
        // instead of timing out.
        Server.waitFor(() -> !historyRows(x).isEmpty() || PositionsTest.alert() != null);
        // The failure message shows the from-date, to help when the chosen range is rejected.
        assertNull("from " + text(history.view, R.id.accountHistoryDateFromText), PositionsTest.alert());
        return x;
    }

    @Test
    public void historyListsWhatHappenedInTheChosenRangeAndPagesOn() {
        // The range spans the whole year the picker offers, so every record the server holds for
        // this user falls inside it.
        accountTab("petra");
        ViewController h = open(R.id.accountHistoryCellView);
        assertTrue(h instanceof HistoryViewController);
        pickDate(h, R.id.accountHistoryDateFrom, 0, 0, 0);
        pickDate(h, R.id.accountHistoryDateTo, -1, 23, 59);

        // Orders only, oldest first, four a page.
        SearchTest.tap(h.view.findViewById(R.id.accountHistoryTradeCheckBox), "Trades");
        SearchTest.tap(h.view.findViewById(R.id.accountHistoryTransactionCheckBox), "Transfers");
        HistoryXViewController x = getHistory(h);
        assertEquals(Arrays.asList("Germany 30, Create EntryOrder, Buy 1.00", "Germany 30, Create MarketOrder, Buy 2.00",
                "Germany 30, Create MarketOrder, Sell 2.00", "UK 100, Create EntryOrder, Sell 1.00"), historyRows(x));
        // The first page holds four records. navButton(x, 1) is Get More, and it must disappear
        // once the sixth and last record is in.
        assertEquals("4 records", text(x.view, R.id.numRecords));
        SearchTest.tap(SearchTest.navButton(x, 1), "Get More");
        Server.waitFor(() -> historyRows(x).size() == 6);
        assertEquals(Arrays.asList("EUR/USD, Create MarketOrder, Sell 1.00", "Germany 30 Mini Long, Create MarketOrder, Buy 1.00"),
                historyRows(x).subList(4, 6));
        assertEquals("6 records", text(x.view, R.id.numRecords));
        assertNull(SearchTest.navButton(x, 1));
        // navButton(x, 0) returns to the history form, whose checkboxes keep their state for the
        // next query.
        SearchTest.tap(SearchTest.navButton(x, 0), "Back");

        // Trades and transfers, newest first.
        SearchTest.tap(h.view.findViewById(R.id.accountHistoryOrderCheckBox), "Orders");
        SearchTest.tap(h.view.findViewById(R.id.accountHistoryTradeCheckBox), "Trades");
        SearchTest.tap(h.view.findViewById(R.id.accountHistoryTransactionCheckBox), "Transfers");
        SearchTest.tap(h.view.findViewById(R.id.descendingButton), "Descending");
        HistoryXViewController y = getHistory(h);
        assertEquals(Arrays.asList("Germany 30 Mini Long, Trade, Mini Long 1.00", "Withdrawal, -€250.00", "EUR/USD, Trade, Sell 1.00",
                "Deposit, €500.00", "Germany 30, Trade, P/L: €200.00, Sell 2.00", "Germany 30, Trade, Buy 2.00"), historyRows(y));
        // A buy's price is unsigned; a mini-future's entry price comes from the margin its position used.
        assertEquals("14,950.0", historyPrice(y, 5));
        // Row 0 is the mini long trade and row 5 the first buy of the list above.
        assertEquals("1,495.0000", historyPrice(y, 0));
        assertNull(SearchTest.navButton(y, 1));
        SearchTest.tap(SearchTest.navButton(y, 0), "Back");

        // All kinds: a trade event is listed both as its order and as its trade.
        SearchTest.tap(h.view.findViewById(R.id.accountHistoryOrderCheckBox), "Orders");
        // Orders are checked again, so all three kinds are requested together.
        List<String> all = historyRows(getHistory(h));
        assertTrue(all.toString(), all.containsAll(Arrays.asList("EUR/USD, Create MarketOrder, Sell 1.00", "EUR/USD, Trade, Sell 1.00")));
    }

    @Test
    public void transfersOldestFirstPageOnWithoutRepeats() {
        // Transfers only. Four rows come on the first page and two on the next, and the distinct
        // amounts show that no row is repeated or skipped across pages.
        accountTab("rosa");
        ViewController h = open(R.id.accountHistoryCellView);
        pickDate(h, R.id.accountHistoryDateFrom, 0, 0, 0);
        pickDate(h, R.id.accountHistoryDateTo, -1, 23, 59);
        SearchTest.tap(h.view.findViewById(R.id.accountHistoryOrderCheckBox), "Orders");
        SearchTest.tap(h.view.findViewById(R.id.accountHistoryTradeCheckBox), "Trades");
        HistoryXViewController x = getHistory(h);
        assertEquals(Arrays.asList("Deposit, €100.00", "Deposit, €200.00", "Deposit, €300.00", "Deposit, €400.00"), historyRows(x));
        SearchTest.tap(SearchTest.navButton(x, 1), "Get More");
        Server.waitFor(() -> historyRows(x).size() == 6);
        assertEquals(Arrays.asList("Deposit, €500.00", "Deposit, €600.00"), historyRows(x).subList(4, 6));
        assertNull(SearchTest.navButton(x, 1));
    }

    // ---- funds ----

    static ViewController fundsScreen(int cell) {
        // Both taps go through open, so each must push a new screen.
        assertTrue(open(R.id.manageFundsCellView) instanceof FundManViewController);
        return open(cell);
    }

    /** Opens the account picker of the transfer screen and confirms this account. */
    static void select(View field, String account) {
        SearchTest.tap(field, "account field");
        // The picker registers itself in a static field, which is how the test reaches the open
        // dialog.
        SelectDialog d = SelectDialog.instance;
        assertNotNull(d);
        View option = PositionsTest.find(d.findViewById(R.id.selectOptionsLL), account);
        assertNotNull("no option " + account, option);
        // The match is the option's label, and its parent is the row that takes the tap.
        SearchTest.tap((View) option.getParent(), account);
        SearchTest.tap(d.findViewById(R.id.confirmButton), "Confirm");
        // After Confirm, the field must show the chosen account's name.
        assertEquals(account, ((TextView) field).getText().toString());
    }

    @Test
    public void transferMovesFundsBetweenTheAccountsButNotMoreThanTheBalance() {
        SonarMarketsActivity a = accountTab("quinn");
        // Balances are read before any transfer, so each check is relative to them.
        double cfd = balance("7181"), spread = balance("7182");
        ViewController t = fundsScreen(R.id.transferFundsCellView);
        assertTrue(t instanceof TransferViewController);
        select(t.view.findViewById(R.id.fromAccountText), "CFD (Trading)");
        select(t.view.findViewById(R.id.toAccountText), "Spread Betting (Trading)");

        typeAmount(t, R.id.transferAmountEditText, "300");
        SearchTest.tap(t.view.findViewById(R.id.transferFundsButton), "Transfer Funds");
        Server.waitFor(() -> PositionsTest.alert() != null);
        String receipt = PositionsTest.alert();
        assertTrue(receipt, receipt.startsWith("Fund Transfer Complete: Transaction ID:"));
        assertTrue(receipt, receipt.contains("CFD (Trading)\nAccount ID: 7181") && receipt.contains("Spread Betting (Trading)\nAccount ID: 7182"));
        assertTrue(receipt, receipt.contains("€300.00"));
        // The CFD side must lose exactly 300. The GBP credit is checked only loosely, between 200
        // and 300, so any conversion in that band passes.
        Server.waitFor(() -> balance("7181") < cfd && balance("7182") > spread);
        assertEquals(cfd - 300, balance("7181"), 0.001);
        assertTrue("GBP credited: " + (balance("7182") - spread), balance("7182") > spread + 200 && balance("7182") < spread + 300);
        Server.waitFor(() -> MainScreenTest.text(a, R.id.accountSummaryCashBalance).contains(money("€", cfd - 300)));
        MainScreenTest.tapAlertButton("Fund Transfer Complete");

        // An amount 1000 above the whole balance is refused with a notice, and the extra idle
        // shows that no debit arrives late.
        typeAmount(t, R.id.transferAmountEditText, String.valueOf((long) cfd + 1000));
        SearchTest.tap(t.view.findViewById(R.id.transferFundsButton), "Transfer Funds");
        Server.waitFor(() -> PositionsTest.alert() != null);
        assertEquals("Please note the following:: Invalid Entry: Withdrawal Amount", PositionsTest.alert());
        Server.idle(1000);
        assertEquals(cfd - 300, balance("7181"), 0.001);
        MainScreenTest.tapAlertButton("Please note the following:");

        // Typed and sent while the keyboard is still up: the typed amount goes.
        ((EditText) t.view.findViewById(R.id.transferAmountEditText)).setText("50");
        SearchTest.tap(t.view.findViewById(R.id.transferFundsButton), "Transfer Funds");
        Server.waitFor(() -> PositionsTest.alert() != null);
        assertTrue(PositionsTest.alert(), PositionsTest.alert().startsWith("Fund Transfer Complete: ") && PositionsTest.alert().contains("€50.00"));
        // Together with the first transfer, 350 has now left the CFD account.
        Server.waitFor(() -> Math.abs(balance("7181") - (cfd - 350)) < 0.001);
    }

    /** Picks a card of the card screen (a radio button showing its title). */
    static void card(ViewController screen, String title) {
        // The card is found by its title within dcardsLL; the failure lists every title shown.
        View rb = PositionsTest.find(screen.view.findViewById(R.id.dcardsLL), title);
        assertNotNull("no card " + title + " in " + PositionsTest.texts(screen.view.findViewById(R.id.dcardsLL)), rb);
        SearchTest.tap(rb, title);
        assertTrue(((RadioButton) rb).isChecked());
    }

    /** Deposits on the card screen: the provider page opens in the screen; paying it credits the account. */
    static void depositAndPay(SonarMarketsActivity a, ViewController dep, String amount, String from) {
        double before = balance("7181");
        // The depositing account is 7181, whose balance is taken before the amount is sent.
        typeAmount(dep, R.id.amountEditText, amount);
        SearchTest.tap(dep.view.findViewById(R.id.depositButton), "Deposit Funds");
        WebView web = (WebView) dep.view.findViewById(R.id.webView);
        Server.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://www.broker.example/demo/checkout/pay?id="));
        // The provider page loads inside the screen's WebView, and the view must be made visible.
        assertEquals(View.VISIBLE, web.getVisibility());

        // The test requests the payment page itself, acting for the user who pays; only then does
        // the confirmation alert appear.
        assertTrue(Server.http("GET", url, null, null)[0].contains("Payment complete"));
        Server.waitFor(() -> PositionsTest.alert() != null);
        String confirmed = PositionsTest.alert();
        assertTrue(confirmed, confirmed.startsWith("Confirmed:: Transaction ID:"));
        // The alert names the paying source, "N/A" for a new card, and the credited account.
        assertTrue(confirmed, confirmed.contains("From:\n" + from + "\n") && confirmed.contains("Account ID: 7181"));
        assertTrue(confirmed, confirmed.contains(money("€", Double.parseDouble(amount))));
        // The balance must rise by exactly the amount, and the main summary must then show the new
        // total.
        Server.waitFor(() -> Math.abs(balance("7181") - before - Double.parseDouble(amount)) < 0.001);
        Server.waitFor(() -> MainScreenTest.text(a, R.id.accountSummaryCashBalance).contains(money("€", before + Double.parseDouble(amount))));
        MainScreenTest.tapAlertButton("Confirmed:");
        // Dismissing the confirmation returns to the Manage Funds screen, so callers must open the
        // deposit screen again.
        assertTrue(top() instanceof FundManViewController);
    }

    @Test
    public void cardDepositsGoThroughTheProviderPageAndCreditTheAccount() {
        SonarMarketsActivity a = accountTab("quinn");
        double before = balance("7181");
        ViewController dep = fundsScreen(R.id.depositsCardCellView);
        assertTrue(dep instanceof FMDepCardViewController);
        card(dep, "New Card");

        // 5 is refused before any page loads, and the balance stays as it was.
        typeAmount(dep, R.id.amountEditText, "5");
        SearchTest.tap(dep.view.findViewById(R.id.depositButton), "Deposit Funds");
        Server.waitFor(() -> PositionsTest.alert() != null);
        assertTrue(PositionsTest.alert(), PositionsTest.alert().startsWith("Please note the following: "));
        assertNull(shadowOf((WebView) dep.view.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(before, balance("7181"), 0.001);
        MainScreenTest.tapAlertButton("Please note the following");

        depositAndPay(a, dep, "100", "N/A");

        // depositAndPay left the Manage Funds screen on top, so the card screen is opened again
        // for the stored card.
        dep = open(R.id.depositsCardCellView);
        card(dep, "Card 6181");
        depositAndPay(a, dep, "50", "Card 6181");
    }

    /** The withdrawal screens show the limit once the account's figures are in. */
    static void limitShown(ViewController screen) {
        // The limit field fills in once the account's figures arrive, and checks before then would
        // see no limit.
        Server.waitFor(() -> text(screen.view, R.id.limitEditText).length() > 0);
    }

    static boolean refused(ViewController screen) {
        // A refusal shows only as the amount label turning opaque red (ARGB 0xFFFF0000), without
        // an alert.
        return ((TextView) screen.view.findViewById(R.id.amountLabel)).getCurrentTextColor() == 0xFFFF0000;
    }

    @Test
    public void cardWithdrawalGoesToAStoredCardWithinTheBalance() {
        SonarMarketsActivity a = accountTab("quinn");
        double before = balance("7181");
        ViewController wd = fundsScreen(R.id.withdrawalsCardCellView);
        assertTrue(wd instanceof FMWdCardViewController);
        limitShown(wd);
        card(wd, "Card 6181");

        // An amount 1000 above the balance is refused on the screen itself, with no alert and no
        // debit even after waiting.
        typeAmount(wd, R.id.amountEditText, String.valueOf((long) before + 1000));
        SearchTest.tap(wd.view.findViewById(R.id.wdButton), "Withdraw Funds");
        Server.idle(1000);
        assertNull(PositionsTest.alert());
        assertTrue(refused(wd));
        assertEquals(before, balance("7181"), 0.001);

        typeAmount(wd, R.id.amountEditText, "100");
        SearchTest.tap(wd.view.findViewById(R.id.wdButton), "Withdraw Funds");
        Server.waitFor(() -> PositionsTest.alert() != null);
        assertTrue(PositionsTest.alert(), PositionsTest.alert().startsWith("Withdrawal in Progress: Transaction ID:"));
        assertTrue(PositionsTest.alert(), PositionsTest.alert().contains("€100.00"));
        // Unlike a wire withdrawal, a card withdrawal is debited from the balance at once.
        Server.waitFor(() -> Math.abs(balance("7181") - (before - 100)) < 0.001);
        Server.waitFor(() -> MainScreenTest.text(a, R.id.accountSummaryCashBalance).contains(money("€", before - 100)));
        MainScreenTest.tapAlertButton("Withdrawal in Progress");
        assertTrue(top() instanceof FundManViewController);
    }

    @Test
    public void wireDepositShowsTheDetailsOfTheChosenBank() {
        accountTab("quinn");
        ViewController dep = fundsScreen(R.id.depositsWireCellView);
        assertTrue(dep instanceof FMDepWireViewController);
        View details = dep.view.findViewById(R.id.detailsLL);
        // The default bank is preselected, and its details are shown without any tap.
        assertTrue(((RadioButton) dep.view.findViewById(R.id.natwest)).isChecked());
        String natwest = PositionsTest.texts(details);
        assertTrue(natwest, natwest.contains("Bank Name|Natwest Bank PLC, London|") && natwest.contains("EUR Account IBAN|GB07 NWBK 6072 1166 5191 01|"));

        SearchTest.tap(dep.view.findViewById(R.id.commerzbank), "Commerzbank");
        String commerzbank = PositionsTest.texts(details);
        assertTrue(commerzbank, commerzbank.contains("Bank Name|Commerzbank Frankfurt|") && commerzbank.contains("EUR Account IBAN|DE23 5004 0000 0583 9279 01|"));
        // After switching banks, none of the first bank's text remains in the details.
        assertFalse(commerzbank, commerzbank.contains("Natwest"));

        SearchTest.tap(dep.view.findViewById(R.id.natwest), "NatWest");
        // Switching back restores exactly the same text, so nothing from the other bank lingers.
        assertEquals(natwest, PositionsTest.texts(details));
    }

    @Test
    public void wireWithdrawalIsRequestedButNotWhenEmptyOrOverTheLimit() {
        // a user with a stored card is sent to card withdrawal instead, so one without
        accountTab("nina");
        // This user's account is 7151, and its balance is read before any request.
        double before = balance("7151");
        ViewController wd = fundsScreen(R.id.withdrawalsWireCellView);
        assertTrue(wd instanceof FMWdWireViewController);
        limitShown(wd);

        // Both an empty amount and one 1000 above the balance must be refused on the screen, with
        // no alert.
        for (String amount : new String[] {"", String.valueOf((long) before + 1000)}) {
            typeAmount(wd, R.id.amountEditText, amount);
            SearchTest.tap(wd.view.findViewById(R.id.wdButton), "Withdraw Funds");
            Server.idle(1000);
            assertNull("'" + amount + "' taken", PositionsTest.alert());
            assertTrue(refused(wd));
        }

        typeAmount(wd, R.id.amountEditText, "100");
        ((EditText) wd.view.findViewById(R.id.instrEditText)).setText("CHAPS please");
        SearchTest.tap(wd.view.findViewById(R.id.wdButton), "Withdraw Funds");
        Server.waitFor(() -> PositionsTest.alert() != null);
        assertTrue(PositionsTest.alert(), PositionsTest.alert().startsWith("Withdrawal Request Submitted Successfully: "));
        // A wire withdrawal is debited only once it has been processed.
        assertEquals(before, balance("7151"), 0.001);
        MainScreenTest.tapAlertButton("Withdrawal Request Submitted Successfully");
        // Dismissing the success alert returns to the Manage Funds screen.
        assertTrue(top() instanceof FundManViewController);
    }
}
