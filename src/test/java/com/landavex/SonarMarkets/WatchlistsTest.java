/*
 * Checks the Watchlists tab through taps on real views: listing and opening watchlists, creating,
 * renaming and deleting them, adding products from a product's details, refusals, and account
 * switching. top() reads the last controller on the tab's nav stack, and most helpers poll with
 * Server.waitFor until the expected row, label string or alert appears, turning timeouts into
 * messages that list what is on screen. Changes are proved to persist by logging out through Back
 * and the Logout? confirmation, logging in again and reading the labels of the new root. Edit
 * mode, picking mode during an add, and the current account all change what the root shows.
 */
package com.landavex.SonarMarkets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.Models.Listing;
import com.landavex.SonarMarkets.Models.Rate;
import com.landavex.SonarMarkets.UI.DealTicket.DealTicketViewController;
import com.landavex.SonarMarkets.UI.Listings.ListingDetailsViewController;
import com.landavex.SonarMarkets.UI.Listings.ListingsRootViewController;
import com.landavex.SonarMarkets.UI.Watchlists.WatchlistListingsViewController;
import com.landavex.SonarMarkets.UI.Watchlists.WatchlistRenameViewController;
import com.landavex.SonarMarkets.UI.Watchlists.WatchlistsRootViewController;
import com.landavex.SonarMarkets.Util.NavController;
import com.landavex.SonarMarkets.Util.ViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The Watchlists tab against the stand-in (stubs/server). liam's watchlists are only read (and his
 * account is switched back); mona and nina change theirs and leave them as they found them.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchlistsTest {
    static ViewController top() {
        NavController nav = SonarMarketsActivity.instance.watchlistsNavController;
        // The visible controller is the last entry of the tab's stack, which is assumed non-empty.
        return nav.viewControllers.get(nav.viewControllers.size() - 1);
    }

    /** Opens the Watchlists tab, which shows its root. */
    static WatchlistsRootViewController watchlistsTab(SonarMarketsActivity a) {
        ((RadioButton) a.findViewById(R.id.btnWatchlists)).setChecked(true);
        // Lets the tab switch run before the root is checked.
        Server.idle(300);
        // Fails if an earlier screen is still pushed, because the tab keeps its stack between
        // visits.
        assertTrue("not at the root: " + top(), top() instanceof WatchlistsRootViewController);
        return (WatchlistsRootViewController) top();
    }

    static ListView watchlists(ViewController root) {
        // Looks up the root's list of watchlists.
        return (ListView) root.view.findViewById(R.id.watchlistsListView);
    }

    /** The names every row of the root shows, top to bottom. */
    static String labels(ViewController root) {
        ListView list = watchlists(root);
        StringBuilder sb = new StringBuilder();
        // Builds each row fresh with getView(i, null, list), so every adapter item is read,
        // including rows scrolled off screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            sb.append(SearchTest.text(list.getAdapter().getView(i, null, list), R.id.watchlistsRowLabel)).append("|");
        // Each name ends with a bar, so an empty list gives "" and two lists give "A|B|".
        return sb.toString();
    }

    static void waitLabels(ViewController root, String expected) {
        try {
            // Polls because the list refreshes only after the server answers.
            Server.waitFor(() -> labels(root).equals(expected));
        } catch (AssertionError e) {
            // On timeout this fails with the expected and actual label strings instead of a bare
            // "timed out".
            assertEquals(expected, labels(root));
        }
    }

    /** The root's row showing this name, once it is on screen. */
    static View watchlistRow(String name) {
        ListView list = watchlists(top());
        try {
            // Waits for a row with that name in the list, so a change still pending on the server
            // is awaited.
            Server.waitFor(() -> PositionsTest.find(list, name) != null);
        } catch (AssertionError e) {
            // Lists all names on the root, which helps tell a wrong name from a slow refresh.
            throw new AssertionError("no watchlist " + name + " in " + labels(top()));
        }
        View v = PositionsTest.find(list, name);
        while (v.getParent() != list) v = (View) v.getParent();
        return v;
    }

    /** Taps the root's row of this watchlist, as a finger would. */
    static void tapWatchlist(String name) {
        ListView list = watchlists(top());
        View row = watchlistRow(name);
        // Converts the row view into its adapter position and id.
        int p = list.getPositionForView(row);
        // Goes through the list's item-click listener, as a real tap does, rather than clicking
        // the row view.
        list.performItemClick(row, p, list.getItemIdAtPosition(p));
        Server.idle(300);
    }

    /** The product list of the open watchlist. */
    static ListView products() {
        // Fails fast when no watchlist is open instead of looking up a list that is not there.
        assertTrue("no watchlist open: " + top(), top() instanceof WatchlistListingsViewController);
        return (ListView) top().view.findViewById(R.id.watchlistListView);
    }

    /** The row of the list showing this product name, or null. */
    static View row(ListView list, String name) {
        // Finds a view showing the name anywhere in the list's rows.
        View v = PositionsTest.find(list, name);
        while (v != null && v.getId() != R.id.listingRow) v = (View) v.getParent();
        return v;
    }

    static View waitRow(String name) {
        try {
            // products() is looked up again on each poll, so the current top's list is read each
            // time.
            Server.waitFor(() -> row(products(), name) != null);
        } catch (AssertionError e) {
            // Lists every text in the products list to show what was there instead.
            throw new AssertionError("no row " + name + " in " + PositionsTest.texts(products()));
        }
        return row(products(), name);
    }

    /** The sell and buy buttons and the change of the product's row, as they are now. */
    static String prices(String name) {
        View row = row(products(), name);
        // Sell, buy and change joined by slashes. It is null while the row is missing, which lets
        // callers keep polling.
        return row == null ? null : SearchTest.text(row, R.id.listingsSellButton) + "/" + SearchTest.text(row, R.id.listingsBuyButton)
                + "/" + SearchTest.text(row, R.id.listingChange);
    }

    /** Closes the app's message with its OK button. */
    static void ok() {
        // Assumes a dialog is showing and that its positive button is OK.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Server.idle(100);
    }

    /** Opens the Search tab at its root, searches and opens the product's details. */
    static ListingDetailsViewController details(SonarMarketsActivity a, String text, String product) {
        ((RadioButton) a.findViewById(R.id.btnSearch)).setChecked(true);
        // After the tab switch settles, the loop below pops the Search stack down to its root, so
        // the query goes into the search field whatever the stack held.
        Server.idle(300);
        while (!(SearchTest.top() instanceof ListingsRootViewController)) SearchTest.back();
        SearchTest.type(SearchTest.top(), text);
        SearchTest.search();
        // Tapping the row itself, not a price, opens the product's details.
        PositionsTest.tapRow(SearchTest.resultsList(), product);
        Server.waitFor(() -> SearchTest.top() instanceof ListingDetailsViewController);
        return (ListingDetailsViewController) SearchTest.top();
    }

    /** From the product's details: Add to watchlist, pick the watchlist on the Watchlists tab, tap Add. */
    static void addToWatchlist(SonarMarketsActivity a, String text, String product, String watchlist) {
        // The details screen is opened fresh through Search each time, so this works whatever
        // screen is showing.
        ListingDetailsViewController d = details(a, text, product);
        assertEquals("Add to watchlist", SearchTest.text(d.view, R.id.listingWLButton));
        // This tap switches to the Watchlists tab and leaves its root in picking mode, titled with
        // the product; the next lines check both.
        SearchTest.tap(d.view.findViewById(R.id.listingWLButton), "Add to watchlist");
        assertTrue(((RadioButton) a.findViewById(R.id.btnWatchlists)).isChecked());
        assertTrue("not at the root: " + top(), top() instanceof WatchlistsRootViewController);
        assertEquals("Select a watchlist to add " + product, SearchTest.text(top().view, R.id.watchlistsTitle));
        assertTrue(top().view.findViewById(R.id.watchlistsTitle).isShown());
        // In picking mode, opening a watchlist shows an add panel naming the product; the product
        // is added only on the Add tap.
        tapWatchlist(watchlist);
        assertTrue("no watchlist open: " + top(), top() instanceof WatchlistListingsViewController);
        assertEquals(product, SearchTest.text(top().view, R.id.addProductName));
        // The result arrives asynchronously: a new row, or a refusal alert for a product the
        // watchlist will not take.
        SearchTest.tap(top().view.findViewById(R.id.addProductAddButton), "Add");
    }

    /** Logs out (Back at the tab's root, Confirm) and in again; returns the new Watchlists tab. */
    static WatchlistsRootViewController loginAgain(String user) {
        SonarMarketsActivity old = SonarMarketsActivity.instance;
        while (!(top() instanceof WatchlistsRootViewController)) {
            // Backs out of any pushed watchlist screens until the root is on top.
            old.onBackPressed();
            Server.idle(300);
        }
        // Back at the root asks whether to log out. Confirming must finish the old activity.
        old.onBackPressed();
        MainScreenTest.tapAlertButton("Logout?");
        assertTrue(old.isFinishing());
        // Gives the logout time to finish before a new login starts.
        Server.idle(1000);
        // Logs in again on Demo with the name-plus-123 password and returns the new activity's
        // root.
        return watchlistsTab(Server.main(user, user + "123", false).get());
    }

    /** Taps the account's row on the Account tab. */
    static void switchAccount(SonarMarketsActivity a, String name) {
        ((RadioButton) a.findViewById(R.id.btnAccount)).setChecked(true);
        Server.idle(300);
        // The account selector lives on the bottom controller of the Account tab's stack.
        ViewGroup selector = (ViewGroup) a.accountNavController.viewControllers.get(0).view.findViewById(R.id.accountSelector);
        View account = null;
        for (int i = 0; i < selector.getChildCount(); i++) {
            View v = selector.getChildAt(i);
            // Only children tagged with the Integer 876 and whose trimmed account text equals the
            // name count. Because the loop does not stop, the last such child wins.
            if (Integer.valueOf(876).equals(v.getTag()) && SearchTest.text(v, R.id.accountCFDText).trim().equals(name)) account = v;
        }
        assertNotNull("no account " + name + " in " + PositionsTest.texts(selector), account);
        // Tapping the account row switches the selected account.
        SearchTest.tap(account, name);
    }

    static String caption(View button) {
        // Trims the caption so padding spaces do not break the comparisons.
        return ((TextView) button).getText().toString().trim();
    }

    /** Names the watchlist on the rename screen and taps its button. */
    static void name(String oldName, String button, String newName) {
        assertTrue("no rename screen: " + top(), top() instanceof WatchlistRenameViewController);
        EditText et = (EditText) top().view.findViewById(R.id.wlRenameEditText);
        // Checks the name the screen starts with: empty for a new watchlist, the current name for
        // a rename.
        assertEquals(oldName, et.getText().toString());
        // The button caption tells a create, Confirm, from a rename, Rename Watchlist.
        assertEquals(button, caption(top().view.findViewById(R.id.wlRenameButton)));
        et.setText(newName);
        // The screen closes on this tap, and the new name reaches the root after the server
        // answers.
        SearchTest.tap(top().view.findViewById(R.id.wlRenameButton), button);
    }

    @Test
    public void theTabListsTheWatchlistsAndOneOpensWithLivePrices() {
        WatchlistsRootViewController root = watchlistsTab(Server.main("liam", "liam123", false).get());
        // This user's CFD account has two watchlists, in this order.
        assertEquals("Shares|Mini Futures|", labels(root));
        // Outside picking mode the root's title is gone.
        assertEquals(View.GONE, root.view.findViewById(R.id.watchlistsTitle).getVisibility());

        tapWatchlist("Shares");
        // Shares holds one product, listing 5006, found below.
        assertEquals(1, products().getAdapter().getCount());
        Listing apple = D.d.listingsById.get("5006");
        try {
            // Waits until the row shows exactly the rate as the listing's formatter prints it:
            // sell, buy, and change as sell minus previous close. For example, sell 180.5 with a
            // previous close of 179 gives a change of 1.5 before formatting.
            Server.waitFor(() -> {
                Rate r = D.d.rates.rateForListing(apple);
                return r != null && r.sellPrice > 0 && (apple.formatter.format(r.sellPrice) + " /" + apple.formatter.format(r.buyPrice) + " /"
                        + apple.formatter.format(r.sellPrice - r.sellPreviousClose)).equals(prices("Apple"));
            });
        } catch (AssertionError e) {
            Rate r = D.d.rates.rateForListing(apple);
            // Reports what the row shows next to the raw rate, or that no rate has arrived.
            throw new AssertionError("Apple's row shows " + prices("Apple") + (r == null ? ", no rate" : ", rate " + r.sellPrice + "/" + r.buyPrice));
        }
        assertTrue(waitRow("Apple").findViewById(R.id.listingsSellButton).isShown());
        String first = prices("Apple");
        // A different text later shows that prices keep updating after the first.
        Server.waitFor(() -> prices("Apple") != null && !prices("Apple").equals(first));

        // The empty Mini Futures watchlist asks for products instead.
        SearchTest.tap(SearchTest.navButton(top(), 0), "Back");
        // Back returns to the same root object, not a new one.
        assertSame(root, top());
        tapWatchlist("Mini Futures");
        // With no products, the list is empty and the title asks for products.
        assertEquals(0, products().getAdapter().getCount());
        assertEquals("Search products to add to this Watchlist", SearchTest.text(top().view, R.id.listingTitle));
    }

    @Test
    public void aProductRowOpensItsDetailsAndItsSellAndBuyButtonsTheDealTicket() {
        watchlistsTab(Server.main("liam", "liam123", false).get());
        tapWatchlist("Shares");
        // Kept so every Back below can be checked to return to this same controller.
        ViewController wl = top();
        PositionsTest.tapRow(products(), "Apple");
        Server.waitFor(() -> top() instanceof ListingDetailsViewController);
        assertEquals("Apple", SearchTest.text(top().view, R.id.dealTicketProductName));
        // Opened from a watchlist, the details offer removal instead of adding.
        assertEquals("Remove from watchlist", SearchTest.text(top().view, R.id.listingWLButton));
        SearchTest.tap(SearchTest.navButton(top(), 0), "Back");
        assertSame(wl, top());

        // Sell, then buy. Each opens a ticket whose setToBuy matches the button, and Back returns
        // to the watchlist.
        for (int button : new int[] {R.id.listingsSellButton, R.id.listingsBuyButton}) {
            // After returning, the button is waited for until it is shown again, before it is
            // tapped.
            Server.waitFor(() -> row(products(), "Apple") != null && row(products(), "Apple").findViewById(button).isShown());
            SearchTest.tap(row(products(), "Apple").findViewById(button), button == R.id.listingsSellButton ? "Sell" : "Buy");
            Server.waitFor(() -> top() instanceof DealTicketViewController);
            DealTicketViewController ticket = (DealTicketViewController) top();
            assertEquals("Apple", SearchTest.text(ticket.view, R.id.dealTicketProductName));
            assertEquals(button == R.id.listingsBuyButton, ticket.setToBuy);
            SearchTest.tap(SearchTest.navButton(ticket, 0), "Back");
            assertSame(wl, top());
        }
    }

    @Test
    public void aWatchlistIsCreatedRenamedAndDeletedAndANewLoginShowsEachChange() {
        WatchlistsRootViewController root = watchlistsTab(Server.main("mona", "mona123", false).get());
        // This user starts with one watchlist, and the test leaves it that way at the end.
        assertEquals("Mini Futures|", labels(root));
        SearchTest.tap(SearchTest.navButton(root, 1), "Edit");
        assertEquals("Done", caption(SearchTest.navButton(root, 1)));
        // Edit adds a New watchlist row at the end and turns the Edit button into Done.
        assertEquals("Mini Futures|New watchlist|", labels(root));
        // The Mini Futures row shows no delete button, even in edit mode.
        assertFalse(watchlistRow("Mini Futures").findViewById(R.id.wlDeleteButton).isShown());

        tapWatchlist("New watchlist");
        // New watchlist opens the rename screen with an empty name and a Confirm button.
        name("", "Confirm", "Favourites");
        // The new list is added above the New watchlist row while edit mode stays on.
        waitLabels(root, "Mini Futures|Favourites|New watchlist|");
        assertSame(root, top());
        WatchlistsRootViewController again = loginAgain("mona");
        // The fresh login shows the new list, with no edit row because edit mode is off.
        assertEquals("Mini Futures|Favourites|", labels(again));

        // Renamed, it keeps its products.
        addToWatchlist(SonarMarketsActivity.instance, "gold", "Gold", "Favourites");
        // The product is added into the list that is later renamed, to show the contents survive
        // the rename.
        waitRow("Gold");
        SearchTest.tap(SearchTest.navButton(top(), 0), "Back");
        SearchTest.tap(SearchTest.navButton(again, 1), "Edit");
        // In edit mode each row has a Rename button that opens the rename screen with the current
        // name.
        SearchTest.tap(watchlistRow("Favourites").findViewById(R.id.wlRenameButton), "Rename");
        name("Favourites", "Rename Watchlist", "Indices");
        waitLabels(again, "Mini Futures|Indices|New watchlist|");
        // Done leaves edit mode so the next row tap opens the list instead of editing it.
        SearchTest.tap(SearchTest.navButton(again, 1), "Done");
        tapWatchlist("Indices");
        waitRow("Gold");
        SearchTest.tap(SearchTest.navButton(top(), 0), "Back");
        WatchlistsRootViewController third = loginAgain("mona");
        // The rename survived a fresh login.
        assertEquals("Mini Futures|Indices|", labels(third));

        SearchTest.tap(SearchTest.navButton(third, 1), "Edit");
        // Deleting in edit mode asks for confirmation before anything changes.
        SearchTest.tap(watchlistRow("Indices").findViewById(R.id.wlDeleteButton), "Delete");
        // alert() joins title and message with ": ", and the title already ends in a colon, hence
        // the double colon.
        assertEquals("Please confirm:: Delete Indices", PositionsTest.alert());
        MainScreenTest.tapAlertButton("Please confirm:");
        waitLabels(third, "Mini Futures|New watchlist|");
        // After the delete the user is back to the one watchlist they started with.
        assertEquals("Mini Futures|", labels(loginAgain("mona")));
    }

    @Test
    public void addToWatchlistOnProductDetailsPutsTheProductInThePickedWatchlist() {
        SonarMarketsActivity a = Server.main("nina", "nina123", false).get();
        addToWatchlist(a, "mini", "Germany 30 Mini Future", "Mini Futures");
        // The mini future is listed as one row that names its Long side and shows its Short name
        // in listingName2.
        View mf = waitRow("Germany 30 Mini Long");
        assertEquals("Germany 30 Mini Short", SearchTest.text(mf, R.id.listingName2));
        // Picking mode has ended: the add panel is hidden, and so is the title on the root under
        // it.
        assertEquals(View.GONE, top().view.findViewById(R.id.addProductView).getVisibility());
        assertEquals(View.GONE, top().navController.viewControllers.get(0).view.findViewById(R.id.watchlistsTitle).getVisibility());

        // It is kept: a new login shows it. Edit takes it out again.
        loginAgain("nina");
        // loginAgain left the new activity on the root, so the list can be opened by name.
        tapWatchlist("Mini Futures");
        waitRow("Germany 30 Mini Long");
        SearchTest.tap(SearchTest.navButton(top(), 1), "Edit");
        // In edit mode each product row shows a delete button, and the alert names the product,
        // not its Long side.
        SearchTest.tap(waitRow("Germany 30 Mini Long").findViewById(R.id.listingDeleteButton), "Delete");
        assertEquals("Please confirm:: Delete Germany 30 Mini Future", PositionsTest.alert());
        MainScreenTest.tapAlertButton("Please confirm:");
        // Waits for the row to go once the server confirms the removal.
        Server.waitFor(() -> products().getAdapter().getCount() == 0);
        // The removal survived a fresh login, and the next lines show the list is empty.
        assertEquals("Mini Futures|", labels(loginAgain("nina")));
        tapWatchlist("Mini Futures");
        assertEquals(0, products().getAdapter().getCount());
    }

    @Test
    public void removeFromWatchlistOnTheProductsDetailsTakesItOut() {
        SonarMarketsActivity a = Server.main("mona", "mona123", false).get();
        addToWatchlist(a, "mini", "Germany 30 Mini Future", "Mini Futures");
        // Kept to check that the remove on the details screen pops back to it.
        ViewController wl = top();
        PositionsTest.tapRow(products(), "Germany 30 Mini Long");
        Server.waitFor(() -> top() instanceof ListingDetailsViewController);
        assertEquals("Remove from watchlist", SearchTest.text(top().view, R.id.listingWLButton));
        SearchTest.tap(top().view.findViewById(R.id.listingWLButton), "Remove from watchlist");
        // The details screen is popped before the confirmation shows, so the confirmation is
        // answered over the watchlist.
        assertSame(wl, top());
        assertEquals("Please confirm:: Delete Germany 30 Mini Future", PositionsTest.alert());
        MainScreenTest.tapAlertButton("Please confirm:");
        Server.waitFor(() -> products().getAdapter().getCount() == 0);
        // An empty watchlist shows the same prompt a newly opened empty one does.
        assertEquals("Search products to add to this Watchlist", SearchTest.text(top().view, R.id.listingTitle));
    }

    @Test
    public void miniFuturesGoOnlyToTheMiniFuturesWatchlistAndNothingElseDoes() {
        // Refusals only: liam's watchlists stay as they are. A mini-future going into Mini Futures is
        // in the add and remove tests above.
        SonarMarketsActivity a = Server.main("liam", "liam123", false).get();
        // An ordinary product picked for Mini Futures is refused with a message mentioning Mini
        // Future.
        addToWatchlist(a, "gold", "Gold", "Mini Futures");
        Server.waitFor(() -> PositionsTest.alert() != null);
        assertTrue(PositionsTest.alert(), PositionsTest.alert().contains("Mini Future"));
        ok();
        // Still empty after OK: the refusal added nothing.
        assertEquals(0, products().getAdapter().getCount());

        // A mini future picked for another list is refused with a similar message.
        addToWatchlist(a, "mini", "Germany 30 Mini Future", "Shares");
        Server.waitFor(() -> PositionsTest.alert() != null);
        assertTrue(PositionsTest.alert(), PositionsTest.alert().contains("Mini Future"));
        ok();
        // Shares still holds only its one product.
        assertEquals(1, products().getAdapter().getCount());
        waitRow("Apple");
    }

    @Test
    public void switchingAccountTakesTheWatchlistsTabBackToItsRoot() {
        SonarMarketsActivity a = Server.main("liam", "liam123", false).get();
        watchlistsTab(a);
        tapWatchlist("Shares");
        PositionsTest.tapRow(products(), "Apple");
        // Leaves a details screen pushed so the switch has something to pop.
        Server.waitFor(() -> top() instanceof ListingDetailsViewController);

        switchAccount(a, "Spread Betting (Trading)");
        // The selected account id changes to the one the test expects for that account.
        assertEquals("7132", D.d.config.selAccountId);
        // The switch empties the tab's stack down to its root.
        assertEquals(1, a.watchlistsNavController.viewControllers.size());
        // The other account shows no watchlists.
        assertEquals("", labels(watchlistsTab(a)));

        // Back on the CFD account (as liam's other tests expect) its watchlists are there and open.
        switchAccount(a, "CFD (Trading)");
        // Back on the first account, its id and both of its watchlists return, and Shares opens
        // with its product.
        assertEquals("7131", D.d.config.selAccountId);
        assertEquals("Shares|Mini Futures|", labels(watchlistsTab(a)));
        tapWatchlist("Shares");
        waitRow("Apple");
    }
}
