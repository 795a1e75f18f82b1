/*
 * Exercises the Search tab under Robolectric: the category tree, text and category search, paged
 * results with live prices, product details with info dialogs, the KID web screen, and the chart
 * with its timeframe and settings screens. The tap helper asserts that a view is shown and enabled
 * before clicking, so a test fails wherever a user could not press. rows and tapItem read rows
 * through the adapter's getView, so rows scrolled off screen still count. Chart checks draw the
 * delegate onto a recording Canvas, Drawn, and count rectangles, lines and texts to tell chart
 * types apart. Text lookup and alert reading reuse the PositionsTest helpers.
 */
package com.landavex.SonarMarkets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.landavex.SonarMarkets.Models.Candlesticks;
import com.landavex.SonarMarkets.Models.ChartView;
import com.landavex.SonarMarkets.Models.ChartViewDelegate;
import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.Models.Listing;
import com.landavex.SonarMarkets.Models.Rate;
import com.landavex.SonarMarkets.UI.Chart.ChartSettingsViewController;
import com.landavex.SonarMarkets.UI.Chart.ChartViewController;
import com.landavex.SonarMarkets.UI.Chart.TimeframeSelectViewController;
import com.landavex.SonarMarkets.UI.DealTicket.DealTicketViewController;
import com.landavex.SonarMarkets.UI.Listings.ListingDetailsViewController;
import com.landavex.SonarMarkets.UI.Listings.ListingsRootViewController;
import com.landavex.SonarMarkets.UI.Listings.SearchedListingsViewController;
import com.landavex.SonarMarkets.UI.Listings.WebViewController;
import com.landavex.SonarMarkets.Util.InfoDialog;
import com.landavex.SonarMarkets.Util.NavController;
import com.landavex.SonarMarkets.Util.ViewController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Search tab against the stand-in (stubs/server): categories, product search, details, KID and chart. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    static ViewController top() {
        NavController nav = SonarMarketsActivity.instance.listingsNavController;
        return nav.viewControllers.get(nav.viewControllers.size() - 1);
    }

    /** Logs in as alice and opens the Search tab. */
    static ListingsRootViewController searchTab() {
        // get() on what Server.main returns yields the activity under test.
        SonarMarketsActivity a = Server.main("alice", "alice123", false).get();
        ((RadioButton) a.findViewById(R.id.btnSearch)).setChecked(true);
        Server.idle(300);
        return (ListingsRootViewController) top();
    }

    /** A finger only presses what is on screen and enabled. */
    static void tap(View v, String what) {
        // isShown also requires every ancestor to be visible and attached, so a view on a hidden
        // screen fails here.
        assertTrue(what + " is not on screen", v != null && v.isShown());
        assertTrue(what + " is disabled", v.isEnabled());
        v.performClick();
        Server.idle(300);
    }

    /** The nav bar button of a screen: 0 left (Back/Reset), 1 right (Search/Settings). */
    static View navButton(ViewController vc, int which) {
        // The buttons carry Integer tags 0 and 1 inside a view tagged "navBar"; findViewWithTag
        // compares with equals, so the autoboxed int matches.
        return vc.view.findViewWithTag("navBar").findViewWithTag(which);
    }

    static void back() {
        tap(navButton(top(), 0), "Back");
    }

    static void type(ViewController root, String text) {
        ((EditText) root.view.findViewById(R.id.searchEditText)).setText(text);
    }

    static ListView categories(ViewController root) {
        return (ListView) root.view.findViewById(R.id.categoriesListView);
    }

    /** What every row of the list shows, top to bottom, scrolled or not. */
    static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        // Passing a null convertView builds a fresh row view for every adapter position, including
        // those outside the visible range.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            sb.append(PositionsTest.texts(list.getAdapter().getView(i, null, list)));
        return sb.toString();
    }

    /** Scrolls the row showing this text (the lowest one) into view and taps it. */
    static void tapItem(ListView list, String text) {
        int pos = -1;
        // The loop does not break, so the last match wins when texts repeat. Matching the whole
        // row text as "Indices|" never hits a title row such as "Indices:|".
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (PositionsTest.texts(list.getAdapter().getView(i, null, list)).equals(text + "|")) pos = i;
        assertTrue("no row " + text + " in " + rows(list), pos >= 0);
        int p = pos;
        // setSelection only requests the scroll; the wait covers the layout pass that attaches the
        // row as a child.
        list.setSelection(p);
        Server.waitFor(() -> p >= list.getFirstVisiblePosition() && p <= list.getLastVisiblePosition()
                && list.getChildAt(p - list.getFirstVisiblePosition()) != null);
        // Children are indexed from the first visible position. For example, position 12 with
        // first visible 9 is child 3.
        View row = list.getChildAt(p - list.getFirstVisiblePosition());
        // Confirms that the attached child, possibly recycled, really shows the expected row.
        assertEquals(text + "|", PositionsTest.texts(row));
        // performItemClick runs the list's item click listener just as a tap on that row would.
        list.performItemClick(row, p, list.getAdapter().getItemId(p));
        Server.idle(300);
    }

    /** Taps Search and waits for the results screen or the app's message. */
    static void search() {
        ViewController root = top();
        tap(navButton(root, 1), "Search");
        // Either a results screen is pushed, or an alert appears while the root stays on top.
        Server.waitFor(() -> top() != root || PositionsTest.alert() != null);
    }

    static ListView resultsList() {
        // The alert text, if any, explains why no results screen appeared.
        assertTrue("no results screen: " + PositionsTest.alert(), top() instanceof SearchedListingsViewController);
        return (ListView) top().view.findViewById(R.id.watchlistListView);
    }

    /** The products listed on the results screen (the paging footer left out). */
    static List<String> results() {
        ListView list = resultsList();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Listing l = (Listing) list.getAdapter().getItem(i);
            // The paging footer is a Listing with an empty idStr, so it is skipped.
            if (!l.idStr.isEmpty()) names.add(l.name);
        }
        return names;
    }

    /** The paging footer at the end of the results, scrolled into view. */
    static View footer() {
        ListView list = resultsList();
        int last = list.getAdapter().getCount() - 1;
        list.setSelection(last);
        Server.waitFor(() -> list.getLastVisiblePosition() == last && list.getChildAt(last - list.getFirstVisiblePosition()) != null);
        return list.getChildAt(last - list.getFirstVisiblePosition());
    }

    static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The sell and buy buttons of the result row of this product, as they are now. */
    static String prices(String name) {
        ListView list = resultsList();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((Listing) list.getAdapter().getItem(i)).name.equals(name) && (i < list.getFirstVisiblePosition() || i > list.getLastVisiblePosition()))
                list.setSelection(i);
        View v = PositionsTest.find(list, name);
        if (v == null) return null;
        while (!(v instanceof Custom.FlashingRow)) v = (View) v.getParent();
        return text(v, R.id.listingsSellButton) + "/" + text(v, R.id.listingsBuyButton);
    }

    /** The row's sell/buy buttons show the product's bid and ask and follow them. */
    static void showsLivePrices(String name, String listingId) {
        Listing l = D.d.listingsById.get(listingId);
        Server.waitFor(() -> {
            Rate r = D.d.rates.rateForListing(l);
            // Each button shows its formatted price followed by a space. For example, a sell of
            // 14950.2 and a buy of 14951.2 must read "14950.2 /14951.2 ".
            return r != null && r.sellPrice > 0
                    && (l.formatter.format(r.sellPrice) + " /" + l.formatter.format(r.buyPrice) + " ").equals(prices(name));
        });
        String first = prices(name);
        // A second, different reading proves that the buttons follow price updates.
        Server.waitFor(() -> prices(name) != null && !prices(name).equals(first));
    }

    @Test
    public void categoriesOpenThreeLevelsDeep() {
        ListingsRootViewController root = searchTab();
        ListView cats = categories(root);
        // Every chosen level appends its own title row and its choices below the levels above it.
        String level1 = "Categories:|All|Indices|Forex|Commodities|Shares|";
        assertEquals(level1, rows(cats));
        tapItem(cats, "Indices");
        assertEquals(level1 + "Indices:|All|Europe|Americas|Asia|", rows(cats));
        tapItem(cats, "Europe");
        assertEquals(level1 + "Indices:|All|Europe|Americas|Asia|Indices, Europe:|All|Germany|United Kingdom|France|Spain|", rows(cats));
        tapItem(cats, "Germany");
        // Germany is a leaf: choosing it opens no further level.
        assertEquals(level1 + "Indices:|All|Europe|Americas|Asia|Indices, Europe:|All|Germany|United Kingdom|France|Spain|", rows(cats));
        // A different second-level choice replaces the third level rather than adding to it.
        tapItem(cats, "Americas");
        assertEquals(level1 + "Indices:|All|Europe|Americas|Asia|Indices, Americas:|All|United States|", rows(cats));
    }

    @Test
    public void aNewTopLevelChoiceClearsTheSecondLevelChoice() {
        ListView cats = categories(searchTab());
        tapItem(cats, "Indices");
        tapItem(cats, "Americas");
        // Switching the top level drops the Americas choice, so only commodities are returned.
        tapItem(cats, "Commodities");
        search();
        assertEquals(Arrays.asList("Gold", "Cocoa"), results());
    }

    @Test
    public void aTitleRowIsNoChoiceAndClearsTheLevelAboveIt() {
        ListingsRootViewController root = searchTab();
        ListView cats = categories(root);
        String level1 = "Categories:|All|Indices|Forex|Commodities|Shares|";
        type(root, "germany");
        tapItem(cats, "Indices");
        tapItem(cats, "Europe");
        // Tapping a level's title row removes that level and the choice above it, leaving Indices
        // chosen.
        tapItem(cats, "Indices, Europe:");
        assertEquals(level1 + "Indices:|All|Europe|Americas|Asia|", rows(cats));
        search();
        assertEquals(Arrays.asList("Germany 30", "Germany 30 Mini Future"), results());
        back();
        // Tapping the top title clears the Indices choice too, so the second search is driven by
        // text alone.
        tapItem(cats, "Indices:");
        assertEquals(level1, rows(cats));
        search();
        assertEquals(Arrays.asList("Germany 30", "Germany 30 Mini Future"), results());
    }

    @Test
    public void searchByTextByCategoryAndByBothListsProductsWithLivePrices() {
        ListingsRootViewController root = searchTab();
        ListView cats = categories(root);
        type(root, "germany");
        search();
        assertEquals(Arrays.asList("Germany 30", "Germany 30 Mini Future"), results());
        assertEquals("Showing 2 of 2", text(footer(), R.id.showingNum));
        showsLivePrices("Germany 30", "5001");
        back();

        // Clearing the text makes the search use the categories only.
        type(root, "");
        tapItem(cats, "Indices");
        tapItem(cats, "Europe");
        tapItem(cats, "United Kingdom");
        search();
        assertEquals(Arrays.asList("UK 100"), results());
        showsLivePrices("UK 100", "5002");
        back();

        // All indices, narrowed by text: only US 500 is an index matching "us".
        tap(navButton(root, 0), "Reset");
        type(root, "us");
        tapItem(cats, "Indices");
        search();
        assertEquals(Arrays.asList("US 500"), results());
        showsLivePrices("US 500", "5003");
    }

    @Test
    public void aSearchThatMatchesNothingSaysNoProductsFound() {
        ListingsRootViewController root = searchTab();
        type(root, "zzz");
        search();
        // The message lists each criterion on its own line: the text first, then the category.
        assertEquals("No products found: You searched with:\nzzz", PositionsTest.alert());
        MainScreenTest.tapAlertButton("No products found");
        assertSame(root, top());

        type(root, "germany");
        tapItem(categories(root), "Commodities");
        search();
        assertEquals("No products found: You searched with:\ngermany\nCommodities", PositionsTest.alert());
        assertSame(root, top());
    }

    @Test
    public void getNextLoadsTheNextPage() {
        ListingsRootViewController root = searchTab();
        tapItem(categories(root), "Indices");
        search();
        // The first page holds five products, and the footer gives an estimated total.
        assertEquals(Arrays.asList("Germany 30", "UK 100", "US 500", "Germany 30 Mini Future", "France 40"), results());
        View more = footer();
        assertEquals("Showing 5 of about 10", text(more, R.id.showingNum));
        tap(more.findViewById(R.id.getNext), "Get next");
        Server.waitFor(() -> results().size() == 7);
        assertEquals(Arrays.asList("Spain 35", "Japan 225"), results().subList(5, 7));
        View last = footer();
        assertEquals("Showing 7 of 7", text(last, R.id.showingNum));
        // The last page reports the exact count and offers no Get next button.
        assertNull(last.findViewById(R.id.getNext));
    }

    /** The row of the results showing this product, scrolled into view. */
    static View resultRow(String name) {
        // A non-null price reading also means that the row has been scrolled into view.
        Server.waitFor(() -> prices(name) != null);
        View v = PositionsTest.find(resultsList(), name);
        while (!(v instanceof Custom.FlashingRow)) v = (View) v.getParent();
        return v;
    }

    @Test
    public void aProductWithoutPricesShowsNoFiguresOfAnother() {
        type(searchTab(), "a");
        search();
        // Waiting for figures on a priced row before paging ensures that row views already hold
        // values that could be recycled.
        Server.waitFor(() -> !text(resultRow("Germany 30"), R.id.listingChange).isEmpty());
        tap(footer().findViewById(R.id.getNext), "Get next");
        Server.waitFor(() -> results().size() == 9);
        // The stand-in has no prices for Tesla, the last result; its row is one scrolled off the top.
        View tesla = resultRow("Tesla");
        // The expected "|||" is four empty strings; a recycled row still holding another product's
        // low, high or change would fail here.
        assertEquals("|||", text(tesla, R.id.listingLow) + "|" + text(tesla, R.id.listingHigh) + "|"
                + text(tesla, R.id.listingChange) + "|" + text(tesla, R.id.listingChangeP));
    }

    @Test
    public void twoQuickTapsOnResultsOpenEachItsOwnScreen() {
        ListingsRootViewController root = searchTab();
        type(root, "germany");
        search();
        View row = resultRow("Germany 30"), buy = row.findViewById(R.id.listingsBuyButton);
        Server.waitFor(() -> buy.isShown());
        // Both taps happen before idling, so two screens are pushed: the deal ticket on top of the
        // details screen.
        row.performClick();
        buy.performClick();
        Server.idle(300);
        assertTrue(top() instanceof DealTicketViewController);
        assertEquals("Germany 30", text(top().view, R.id.dealTicketProductName));
        back();
        assertTrue(top() instanceof ListingDetailsViewController);
        assertEquals("Germany 30", text(top().view, R.id.dealTicketProductName));
    }

    @Test
    public void resetClearsTheTextAndTheCategories() {
        ListingsRootViewController root = searchTab();
        ListView cats = categories(root);
        type(root, "germany");
        tapItem(cats, "Indices");
        tapItem(cats, "Europe");
        tapItem(cats, "Germany");
        tap(navButton(root, 0), "Reset");
        assertEquals("", text(root.view, R.id.searchEditText));
        assertEquals("Categories:|All|Indices|Forex|Commodities|Shares|", rows(cats));

        tapItem(cats, "Forex");
        search();
        assertEquals(Arrays.asList("EUR/USD"), results());
    }

    /** Searches, taps the product's result row and returns its details screen. */
    static ListingDetailsViewController details(String text, String product) {
        ListingsRootViewController root = searchTab();
        type(root, text);
        search();
        PositionsTest.tapRow(resultsList(), product);
        Server.waitFor(() -> top() instanceof ListingDetailsViewController);
        return (ListingDetailsViewController) top();
    }

    @Test
    public void aResultOpensItsProductDetailsWithInfoButtons() {
        ListingDetailsViewController d = details("germany", "Germany 30");
        View v = d.view;
        assertEquals("Germany 30", text(v, R.id.dealTicketProductName));
        String hours = text(v, R.id.tradingHours);
        assertTrue(hours, hours.startsWith("Sunday: 00:00-23:59\nMonday: 00:00-23:59\n"));
        assertTrue(hours, hours.endsWith("Saturday: 00:00-23:59\nTime Zone: CET\n"));
        assertEquals("Base Leverage", text(v, R.id.baseLeverageLabel));
        assertEquals("20.0:1", text(v, R.id.baseLeverage));
        assertEquals("0.10/0.10", text(v, R.id.minSize));
        assertEquals("100.00/100.00", text(v, R.id.maxSize));
        assertEquals("0.1", text(v, R.id.perUnit));
        assertEquals("0.1", text(v, R.id.perUnitEquals));

        tap(v.findViewById(R.id.tradingHoursIB2), "full trading hours info");
        // InfoDialog.instance refers to the dialog just opened by the tap.
        InfoDialog info = InfoDialog.instance;
        assertTrue(info != null && info.isShowing());
        assertEquals("Trading Hours", ((TextView) info.findViewById(R.id.infoTitle)).getText().toString());
        assertEquals(hours, ((TextView) info.findViewById(R.id.infoText)).getText().toString());
        tap(info.findViewById(R.id.infoCloseButton), "Close");
        assertTrue(!info.isShowing());

        tap(v.findViewById(R.id.baseLeverageIB), "leverage info");
        assertEquals("Base Leverage", ((TextView) InfoDialog.instance.findViewById(R.id.infoTitle)).getText().toString());
        assertEquals("The minimum margin rate for a product.", ((TextView) InfoDialog.instance.findViewById(R.id.infoText)).getText().toString());
        tap(InfoDialog.instance.findViewById(R.id.infoCloseButton), "Close");

    }

    @Test
    public void theKidLinkOpensTheDocumentInTheWebScreen() {
        ListingDetailsViewController d = details("apple", "Apple");
        assertEquals(View.VISIBLE, d.view.findViewById(R.id.kidLLView).getVisibility());
        tap(d.view.findViewById(R.id.kidText), "View KID");
        assertTrue(top() instanceof WebViewController);
        WebView web = (WebView) top().view.findViewById(R.id.webView);
        // The KID document's address is passed to an embedding viewer as its url parameter.
        assertEquals("https://docs.google.com/gview?embedded=true&url="
                + "static.kid-docs.example/kid/SonarMarkets/SonarMarkets_CFD_Self-Directed_Trading_Equity_FCA_en.pdf",
                shadowOf(web).getLastLoadedUrl());
        back();
        assertSame(d, top());
    }

    static ChartViewDelegate delegate(ChartViewController c) {
        return ((ChartView) c.view.findViewById(R.id.mainChart)).delegate;
    }

    /** The chart shows the listing's candles of this granularity. */
    static boolean shows(ChartViewController c, String gran) {
        // Listing 5001 is the product whose chart is opened.
        Rate r = D.d.rates.rateForListing(D.d.listingsById.get("5001"));
        Candlesticks css = r == null ? null : r.candlesticksForGranularity.get(gran);
        // The identity comparison requires the main and timeline charts to draw the very
        // Candlesticks object held for this granularity, with more than one candle in it.
        return css != null && css.candlesticks.size() > 1 && delegate(c).css == css
                && ((ChartView) c.view.findViewById(R.id.timelineChart)).delegate.css == css;
    }

    /** Germany 30's chart, opened from its details, once its candles are in. */
    static ChartViewController chart() {
        ListingDetailsViewController d = details("germany", "Germany 30");
        tap(d.view.findViewById(R.id.chartButton), "Chart");
        assertTrue(top() instanceof ChartViewController);
        ChartViewController c = (ChartViewController) top();
        Server.waitFor(() -> shows(c, D.d.config.chartGran));
        return c;
    }

    @Test
    public void theChartButtonOpensTheChartWithCandles() {
        ChartViewController c = chart();
        assertEquals("Germany 30", text(c.view, R.id.productName));
        // Granularities are in milliseconds: 60000 is the 1 Minute timeframe and 3600000 the 1
        // Hour one.
        assertEquals("60000", D.d.config.chartGran);
        assertTrue(shows(c, "60000"));
        assertEquals("Timeframe\n1 Minute", text(c.view, R.id.timeframeButton));
    }

    @Test
    public void aNewTimeframeReloadsTheChart() {
        ChartViewController c = chart();
        tap(c.view.findViewById(R.id.timeframeButton), "Timeframe");
        assertTrue(top() instanceof TimeframeSelectViewController);
        ListView list = (ListView) top().view.findViewById(R.id.listView);
        assertEquals("1 Minute|5 Minutes|1 Hour|1 Day|", rows(list));
        // Only the first row, the current timeframe, is checked here.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.checkmarkView).getVisibility());
        tapItem(list, "1 Hour");
        assertSame(c, top());
        assertEquals("3600000", D.d.config.chartGran);
        Server.waitFor(() -> shows(c, "3600000"));
        assertEquals("Timeframe\n1 Hour", text(c.view, R.id.timeframeButton));
    }

    /** Records what the chart draws. */
    static class Drawn extends Canvas {
        /**
         * The draw calls are only counted; the 480x320 bitmap gives the canvas a size for the
         * delegate to lay out against.
         */
        int rects, lines;
        final List<String> texts = new ArrayList<>();

        Drawn() {
            super(Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            rects++;
        }

        @Override
        public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
            lines++;
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }
    }

    /** Draws the main chart as its view does (ChartView.onDraw hands the canvas to its delegate). */
    static Drawn draw(ChartViewController c) {
        Drawn canvas = new Drawn();
        // Calls the delegate directly, so no view layout or invalidation is needed.
        delegate(c).Draw(canvas);
        return canvas;
    }

    static int shown(ChartViewController c) {
        // The +1 counts both ends of the range, so 10 and 49 give 40 shown candles.
        return delegate(c).ir - delegate(c).il + 1;
    }

    static ChartSettingsViewController settings(ChartViewController c) {
        tap(navButton(c, 1), "Settings");
        assertTrue(top() instanceof ChartSettingsViewController);
        return (ChartSettingsViewController) top();
    }

    static int mark(ViewController s, int id) {
        return s.view.findViewById(id).getVisibility();
    }

    @Test
    public void chartSettingsSwitchPriceChartTypeAndAverages() {
        ChartViewController c = chart();
        Listing l = D.d.listingsById.get("5001");

        // By default: mid prices as candlesticks, one body per candle, no averages.
        Drawn candles = draw(c);
        Rate r = D.d.rates.rateForListing(l);
        int n = shown(c);
        assertTrue("candles shown: " + n, n > 10);
        // Candlestick mode draws exactly one rectangle, the body, per shown candle.
        assertEquals(n, candles.rects);
        // The price label in mid mode is the formatted average of the ask and the bid.
        assertTrue(candles.texts.toString(), candles.texts.contains(l.fprice((r.buyPrice + r.sellPrice) / 2)));

        ChartSettingsViewController s = settings(c);
        assertEquals(View.VISIBLE, mark(s, R.id.midCheckMark));
        assertEquals(View.VISIBLE, mark(s, R.id.candlestickCheckMark));
        assertEquals(View.INVISIBLE, mark(s, R.id.sma10CheckMark));
        tap(s.view.findViewById(R.id.bidChartRow), "Bid");
        tap(s.view.findViewById(R.id.ohlcRow), "OHLC");
        assertEquals(View.VISIBLE, mark(s, R.id.bidCheckMark));
        assertEquals(View.INVISIBLE, mark(s, R.id.midCheckMark));
        assertEquals(View.VISIBLE, mark(s, R.id.ohlcCheckMark));
        assertEquals(View.INVISIBLE, mark(s, R.id.candlestickCheckMark));
        // Bid mode is stored as quote mode 0 and ask mode as 1.
        assertEquals(0, D.d.config.chartQuoteMode);
        assertEquals(ChartViewDelegate.ChartType.OHLC, D.d.config.chartType);
        back();
        assertSame(c, top());
        Drawn ohlc = draw(c);
        r = D.d.rates.rateForListing(l);
        assertEquals(0, ohlc.rects);
        // OHLC draws no bodies and at least three lines per candle, and its label shows the sell
        // price.
        assertTrue(ohlc.lines + " lines for " + shown(c), ohlc.lines >= 3 * shown(c));
        assertTrue(ohlc.texts.toString(), ohlc.texts.contains(l.fprice(r.sellPrice)));

        s = settings(c);
        tap(s.view.findViewById(R.id.askChartRow), "Ask");
        tap(s.view.findViewById(R.id.lineChartRow), "Line");
        assertEquals(View.VISIBLE, mark(s, R.id.askCheckMark));
        assertEquals(View.VISIBLE, mark(s, R.id.lineChartCheckMark));
        assertEquals(1, D.d.config.chartQuoteMode);
        assertEquals(ChartViewDelegate.ChartType.LINE, D.d.config.chartType);
        back();
        Drawn line = draw(c);
        r = D.d.rates.rateForListing(l);
        assertEquals(0, line.rects);
        // A line chart needs fewer than two lines per candle, and its label shows the buy price.
        assertTrue(line.lines + " lines for " + shown(c), line.lines < 2 * shown(c));
        assertTrue(line.texts.toString(), line.texts.contains(l.fprice(r.buyPrice)));

        s = settings(c);
        tap(s.view.findViewById(R.id.sma10Row), "SMA 10");
        assertEquals(View.VISIBLE, mark(s, R.id.sma10CheckMark));
        assertTrue(D.d.config.chartSMA10IsOn);
        back();
        Drawn sma = draw(c);
        // Turning on SMA 10 must add more than half as many lines as there are shown candles.
        assertTrue(sma.lines + " vs " + line.lines, sma.lines > line.lines + shown(c) / 2);
    }
}
