/*
 * Shows and edits the chart display options held in D.d.config: the timeframe, which quote (bid,
 * ask or mid) to chart, the chart style, and three moving-average toggles. init inflates the
 * layout, caches the check-mark views, calls update to reflect the current config, and then
 * attaches the row click listeners. onClick writes the tapped choice straight into the shared
 * config and calls update so the check marks match it. The timeframe row instead pushes a
 * timeframe selection screen for the same listing. ViewControllerDisplayed calls update again, so
 * a timeframe chosen there shows on return. listingId must be set before init because update looks
 * the listing up by it.
 */
package com.landavex.SonarMarkets.UI.Chart;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.Models.ChartViewDelegate;
import com.landavex.SonarMarkets.Models.Granularity;
import com.landavex.SonarMarkets.Models.Listing;
import com.landavex.SonarMarkets.R;
import com.landavex.SonarMarkets.Util.NavigationBar;
import com.landavex.SonarMarkets.Util.ViewController;

//-----------------------------------------------------------------
public class ChartSettingsViewController extends ViewController implements View.OnClickListener
{
    private static String logTag = "ChartSettingsVC";

    /**
     * This is the key into D.d.listingsById, and it is also passed to the timeframe screen. If no
     * listing matches it, update returns without changing any label or check mark.
     */
    public String listingId;

//------
    NavigationBar navBar;

    /**
     * This is the tappable timeframe row, and timeFrameTextView inside it shows the current
     * choice.
     */
    View timeFrameView;
    TextView timeFrameTextView;

    /**
     * There is one check mark per option, and update shows exactly the selected one within the
     * quote group and within the chart type group.
     */
    View bidCheckMarkView;
    View askCheckMarkView;
    View midCheckMarkView;

    View candlestickChartCheckMarkView;
    View ohlcChartCheckMarkView;
    View lineChartCheckMarkView;

    /**
     * Unlike the groups above, each of these marks is shown independently according to its own
     * flag.
     */
    View sma10CheckMarkView;
    View sma50CheckMarkView;
    View sma200CheckMarkView;

    public void init(Context viewContext)
    {
        D.d.TrackScreen("Chart Settings");
        Log.i(logTag, "init" );

        view = (LinearLayout) LayoutInflater.from(viewContext).inflate(R.layout.chart_settings, null);
        LinearLayout layout = (LinearLayout) view;
        D.d.LocView(layout);

        // The inherited title is set here and then reused as the bar title.
        title = D.d.LocStr( "Chart Settings" );

        navBar = new NavigationBar(viewContext);
        navBar.setBarTitle( title );
        navBar.setLeftBarButton("Chart", R.layout.navbar_button_back );
        NavigationBar.NavigationBarListener navBarListener = new NavigationBar.NavigationBarListener()
        {
            @Override
            public void OnNavigationButtonClick(int index)
            {
                Log.i(logTag, "bar button: " + index );
                if (index == NavigationBar.NAVIGATION_BUTTON_LEFT)
                {
                    navController.popViewController();
                }
            }
        };//NavigationBar.NavigationBarListener
        navBar.setNavigationBarListener( navBarListener );

        FrameLayout flNavBar = (FrameLayout) layout.findViewWithTag("navBar");
        flNavBar.addView(navBar);

        View buttonView = view.findViewById( R.id.accountHistoryCellView );
        if ( buttonView == null )
            Log.i(logTag, "no button" );

        timeFrameView = view.findViewById(R.id.timeFrameView);
        timeFrameTextView = (TextView) view.findViewById(R.id.timeFrameTextView);

        bidCheckMarkView = view.findViewById(R.id.bidCheckMark);
        askCheckMarkView = view.findViewById(R.id.askCheckMark);
        midCheckMarkView = view.findViewById(R.id.midCheckMark);

        candlestickChartCheckMarkView = view.findViewById(R.id.candlestickCheckMark);
        ohlcChartCheckMarkView = view.findViewById(R.id.ohlcCheckMark);
        lineChartCheckMarkView = view.findViewById(R.id.lineChartCheckMark);

        sma10CheckMarkView = view.findViewById(R.id.sma10CheckMark);
        sma50CheckMarkView = view.findViewById(R.id.sma50CheckMark);
        sma200CheckMarkView = view.findViewById(R.id.sma200CheckMark);

        // update runs before any listener is attached, so the marks reflect the config before a
        // tap can change it.
        update();

        timeFrameView.setOnClickListener(this);

        view.findViewById(R.id.bidChartRow).setOnClickListener(this);
        view.findViewById(R.id.askChartRow).setOnClickListener(this);
        view.findViewById(R.id.midQuoteRow).setOnClickListener(this);

        view.findViewById(R.id.candlestickChartRow).setOnClickListener(this);
        view.findViewById(R.id.ohlcRow).setOnClickListener(this);
        view.findViewById(R.id.lineChartRow).setOnClickListener(this);

        view.findViewById(R.id.sma10Row).setOnClickListener(this);
        view.findViewById(R.id.sma200Row).setOnClickListener(this);
        view.findViewById(R.id.sma50Row).setOnClickListener(this);

        TextView tv = (TextView) view.findViewById(R.id.ohlcLabel);
        // Builds the label from localized words, which in English gives "OHLC
        // (Open,High,Low,Close)".
        String s = "OHLC (" + D.d.LocStr("Open") + "," + D.d.LocStr("High");
        s += "," + D.d.LocStr("Low") + "," + D.d.LocStr("Close") + ")";
        tv.setText(s);
    }//init

//------------------------
    public void update()
    {
        Log.i(logTag," ---------------- Update ------------------");

        // A missing listing stops the method here, leaving every mark as the layout or an earlier
        // update left it.
        Listing listing = D.d.listingsById.get(listingId);
        if (listing == null)
            return;
        // Looks up the configured granularity in this listing's map; it is null when the listing
        // has no entry for that key, and the prompt text is shown instead.
        Granularity g = listing.grans.get(D.d.config.chartGran);

        if ( g == null)
        {
            timeFrameTextView.setText(D.d.LocStr("Tap to select a timeframe"));
        }//g == null
        else
        {
            // The English label serves as the localization key and is then translated by LocStr.
            String s = g.labelForLanguage.get( "en" );
            s = D.d.LocStr( s );
            timeFrameTextView.setText(s);
        }//g != null

        // Modes 0, 1 and 2 stand for bid, ask and mid, matching the values onClick writes; any
        // other value leaves these three marks unchanged.
        if (D.d.config.chartQuoteMode == 0)
        {
            bidCheckMarkView.setVisibility( View.VISIBLE );
            askCheckMarkView.setVisibility( View.INVISIBLE );
            midCheckMarkView.setVisibility( View.INVISIBLE );
        }//bid
        else if (D.d.config.chartQuoteMode == 1)
        {
            bidCheckMarkView.setVisibility( View.INVISIBLE );
            askCheckMarkView.setVisibility( View.VISIBLE );
            midCheckMarkView.setVisibility( View.INVISIBLE );
        }//ask
        else if (D.d.config.chartQuoteMode == 2)
        {
            bidCheckMarkView.setVisibility( View.INVISIBLE );
            askCheckMarkView.setVisibility( View.INVISIBLE );
            midCheckMarkView.setVisibility( View.VISIBLE );
        }//mid

        // Uses the same one-visible pattern for the chart style, comparing enum constants.
        if ( D.d.config.chartType == ChartViewDelegate.ChartType.CANDLESTICKS )
        {
            candlestickChartCheckMarkView.setVisibility( View.VISIBLE );
            ohlcChartCheckMarkView.setVisibility( View.INVISIBLE );
            lineChartCheckMarkView.setVisibility( View.INVISIBLE );
        }//candle
        else if ( D.d.config.chartType == ChartViewDelegate.ChartType.OHLC )
        {
            candlestickChartCheckMarkView.setVisibility( View.INVISIBLE );
            ohlcChartCheckMarkView.setVisibility( View.VISIBLE );
            lineChartCheckMarkView.setVisibility( View.INVISIBLE );
        }//ohlc
        else if ( D.d.config.chartType == ChartViewDelegate.ChartType.LINE )
        {
            candlestickChartCheckMarkView.setVisibility( View.INVISIBLE );
            ohlcChartCheckMarkView.setVisibility( View.INVISIBLE );
            lineChartCheckMarkView.setVisibility( View.VISIBLE );
        }//line

        sma10CheckMarkView.setVisibility( D.d.config.chartSMA10IsOn?View.VISIBLE:View.INVISIBLE );
        sma50CheckMarkView.setVisibility( D.d.config.chartSMA50IsOn?View.VISIBLE:View.INVISIBLE );
        sma200CheckMarkView.setVisibility( D.d.config.chartSMA200IsOn?View.VISIBLE:View.INVISIBLE );
    }//update

    //------------------------------------------
    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        // The timeframe row sits in its own if, separate from the else-if chain below, which
        // cannot match its id.
        if (id == R.id.timeFrameView)
        {
            TimeframeSelectViewController viewController = new TimeframeSelectViewController();
            viewController.listingId = listingId;
            // Passes this screen's localized title to the timeframe screen along with the listing
            // id.
            viewController.init(this.view.getContext(), D.d.LocStr( "Chart Settings" ));
            navController.pushViewController(viewController);
        }//select timeframe

        // Each row in this chain writes directly into the shared config, so the change applies to
        // anything that reads it later, not only to this screen.
        if (id == R.id.bidChartRow)
        {
            D.d.config.chartQuoteMode = 0;
            update();
        }//bid
        else if (id == R.id.askChartRow)
        {
            D.d.config.chartQuoteMode = 1;
            update();
        }//ask
        else if (id == R.id.midQuoteRow)
        {
            D.d.config.chartQuoteMode = 2;
            update();
        }//mid

        else if (id == R.id.candlestickChartRow)
        {
            D.d.config.chartType = ChartViewDelegate.ChartType.CANDLESTICKS;
            update();
        }//candlestick
        else if (id == R.id.ohlcRow)
        {
            D.d.config.chartType = ChartViewDelegate.ChartType.OHLC;
            update();
        }//ohlc
        else if (id == R.id.lineChartRow)
        {
            D.d.config.chartType = ChartViewDelegate.ChartType.LINE;
            update();
        }//line

        // The three moving-average rows are separate ifs, and each one flips only its own flag,
        // for example from on to off.
        if (id == R.id.sma10Row)
        {
            D.d.config.chartSMA10IsOn = !D.d.config.chartSMA10IsOn;
            update();
        }//chartSMA10IsOn
        if (id == R.id.sma50Row)
        {
            D.d.config.chartSMA50IsOn = !D.d.config.chartSMA50IsOn;
            update();
        }//chartSMA50IsOn
        if (id == R.id.sma200Row)
        {
            D.d.config.chartSMA200IsOn = !D.d.config.chartSMA200IsOn;
            update();
        }//chartSMA200IsOn
    }//onClick


    //--
    @Override
    public void ViewControllerDisplayed()
    {
        Log.i( logTag, "displayed" );
        // Refreshing here shows a timeframe picked on the pushed screen once this screen is
        // displayed again, and this happens before the base class handling runs.
        update();
        super.ViewControllerDisplayed();
    }//ViewControllerDisplayed
}//class ChartSettingsViewController
