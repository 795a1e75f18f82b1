/*
 * Builds and runs the bank-wire deposit screen. init inflates the layout, wires the navigation bar
 * and the static notes, and fills the deposit-limit panel when it applies. It then calls
 * setupBanks to build the bank list in memory and UpdateBank to render the first bank. The banks
 * list is shared state: setupBanks must run before any UpdateBank call, and onCheckedChanged later
 * re-renders by index into the same list. In the "807" group case the list holds one bank and the
 * bank chooser is hidden, so nothing asks for index 1.
 */
package com.landavex.SonarMarkets.UI.Account;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.landavex.SonarMarkets.Custom;
import com.landavex.SonarMarkets.CustomLinearLayoutKeyboardEvent;
import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.R;
import com.landavex.SonarMarkets.SonarMarketsActivity;
import com.landavex.SonarMarkets.Util.NavigationBar;
import com.landavex.SonarMarkets.Util.ViewController;

import java.util.ArrayList;

/**
 * Acts as its own listener for three things: the bank radio group, the more-info button and
 * keyboard show/hide events from the activity's main layout. The inherited view and title fields
 * are filled in init.
 */
public class FMDepWireViewController extends ViewController  implements CustomLinearLayoutKeyboardEvent,RadioGroup.OnCheckedChangeListener,View.OnClickListener
{
public FMDepWireViewController()
{
}
private static String TAG="DepWire";


/**
 * Kept as a field so the back-button listener stays attached for the life of this controller.
 * Created in init.
 */
NavigationBar navBar;
/**
 * In-memory model of one bank: a title plus an ordered list of detail sections, rendered top to
 * bottom by UpdateBank.
 */
class Bank2
{
    /**
     * Filled in setupBanks. UpdateBank renders only the sections, not this title.
     */
    String title;
    ArrayList<DetailSection2> sections=new ArrayList<DetailSection2>();

    public Bank2()
    {
    }
}
/**
 * One block of label/value rows. labels and details are parallel lists, and entry i of each forms
 * one row. An empty title hides the section heading.
 */
class DetailSection2
{
    String title;
    /**
     * Must have the same length as details, because UpdateBank reads details.get(i) for each label
     * index.
     */
    ArrayList<String> labels=new ArrayList<String>();
    ArrayList<String> details=new ArrayList<String>();

    public DetailSection2()
    {
    }
}
/**
 * Built by setupBanks with one bank for the "807" group and two otherwise. Index 0 is the bank
 * shown first.
 */
ArrayList<Bank2> banks;
/**
 * Holds the notes block. onClick reads its top offset to scroll there.
 */
LinearLayout notesLL;
/**
 * Scrolled by onClick to bring the notes into view.
 */
ScrollView scrollView;



/**
 * Must run before the view is shown. It ends by building the bank list and rendering its first
 * entry, so the details area is never left empty after init.
 */
public void init(Context context)
{
    D.d.TrackScreen("Deposits - Wire");
    Log.i(TAG,"Loaded");

    LayoutInflater inflater = LayoutInflater.from(context);
    view = inflater.inflate(R.layout.account_fm_dwire,null);
    LinearLayout mainV =(LinearLayout)view;

    D.d.LocView(mainV);

    title=D.d.LocStr("Deposits (Bank Wire)");
    String backStr=D.d.LocStr("Fund Management");
    // The left button is the only one given a label here, and it acts as the back button.
    navBar=new NavigationBar(context);

    navBar.setBarTitle(title);
    navBar.setLeftBarButton(backStr,R.layout.navbar_button_back);
    // Only the left button pops this controller off the navigation stack. Any other button index
    // is just logged.
    NavigationBar.NavigationBarListener back=new NavigationBar.NavigationBarListener()
    {
        @Override
        public void OnNavigationButtonClick(int which)
        {
            Log.i(TAG,"bar button: " + which);
            if(which==NavigationBar.NAVIGATION_BUTTON_LEFT)
            {
                Log.i(TAG,"bye");
                navController.popViewController();
            }
        }
    };
    navBar.setNavigationBarListener(back);
    // The nav bar is placed into the layout's frame tagged "navBar", not into a container found by
    // id.
    FrameLayout navBarFL = (FrameLayout)mainV.findViewWithTag("navBar");
    navBarFL.addView(navBar);


    // The keyboard listener is registered on an activity-wide layout, not on this screen's view.
    // The handler below ignores every event.
    Custom.MyLinearLayout mainLayout = (Custom.MyLinearLayout) SonarMarketsActivity.instance.findViewById(R.id.main2);

    mainLayout.setKeyboardEventListener(this);

    //----- localize found texts
    TextView wehold = (TextView)mainV.findViewById(R.id.wehold);
    wehold.setText( D.d.LocStr("We hold client segregated accounts with a number of banks. If you would like to deposit funds via bank wire, please select an account from the options below to display the details for the bank that you would like to deposit funds with.") );



    // members of actor group 807 only get one bank, so no bank choice is shown
    boolean isGroup807=D.d.actorGroupsById.containsKey("807");
    // Hiding the group also skips registering the listener, so in that case the displayed bank can
    // never change from banks.get(0).
    RadioGroup rg= (RadioGroup) view.findViewById(R.id.dwireRG);
    if(isGroup807)
        rg.setVisibility(View.GONE);
    else
        rg.setOnCheckedChangeListener(this);

    // The six notes below are inflated one by one from the same note layout and appended in order
    // under the heading text.
    notesLL  = (LinearLayout)mainV.findViewById(R.id.notesLL);

    TextView tv=(TextView)notesLL.findViewById(R.id.noteHead);
    tv.setText(D.d.LocStr("Please note the following:") );

    LinearLayout noteV;
    TextView noteTV;

    // Each note needs its own inflated view, because a single view cannot be added to notesLL more
    // than once.
    noteV = (LinearLayout)inflater.inflate(R.layout.account_fm_note, null);
    noteTV = (TextView)noteV.findViewById(R.id.noteText);
    noteTV.setText(D.d.LocStr("Bank Transfers can take up to five working days to be applied to your account.") );
    notesLL.addView(noteV);

    noteV = (LinearLayout)inflater.inflate(R.layout.account_fm_note, null);
    noteTV = (TextView)noteV.findViewById(R.id.noteText);
    noteTV.setText( D.d.LocStr("In accordance with The Money Laundering Regulations 2007, we cannot accept cash deposits into our bank account.") );
    notesLL.addView(noteV);

    noteV = (LinearLayout)inflater.inflate(R.layout.account_fm_note, null);
    noteTV = (TextView)noteV.findViewById(R.id.noteText);
    noteTV.setText( D.d.LocStr("Large cash deposits may arouse suspicion and details may be passed on to the relevant authorities.") );
    notesLL.addView(noteV);

    noteV = (LinearLayout)inflater.inflate(R.layout.account_fm_note, null);
    noteTV = (TextView)noteV.findViewById(R.id.noteText);
    noteTV.setText( D.d.LocStr("If a transfer incurs a transaction fee (charged by your bank or ours), any charges will be deducted from the amount that you transfer. The net amount will be credited to your client account.") );
    notesLL.addView(noteV);

    noteV = (LinearLayout)inflater.inflate(R.layout.account_fm_note, null);
    noteTV = (TextView)noteV.findViewById(R.id.noteText);
    noteTV.setText( D.d.LocStr("BUX has an internal policy not to accept 3rd party payments where it is able to identify such instances.\u00a0 This may result in funds being returned to source and subsequent closure of open positions (of which you will retain the liability for).\u00a0 Please therefore ensure that you fund your account using your own funds. The bank account name must match your Trading account name.") );
    notesLL.addView(noteV);

    noteV = (LinearLayout)inflater.inflate(R.layout.account_fm_note, null);
    noteTV = (TextView)noteV.findViewById(R.id.noteText);
    noteTV.setText( D.d.LocStr("Please include your name and account ID as a reference for us to allocate the funds to your trading account.") );
    notesLL.addView(noteV);
    // noteTV still refers to the last note added, so only that final note gets this ARGB colour.
    // The colour can be set after addView because it is the same view object.
    noteTV.setTextColor(0xFFFAC001);

    // Tapping this button is handled in onClick, which scrolls down to the notes.
    Button moreInfoButton=(Button)mainV.findViewById(R.id.moreInfoButton);
    moreInfoButton.setOnClickListener(this);

    scrollView = (ScrollView)mainV.findViewById(R.id.scrollView);




    LinearLayout aypmLL = (LinearLayout)mainV.findViewById(R.id.aypmLL);

    // Runs before the CE check and the three amounts below, all of which read fields of the same
    // access tree.
    D.d.accessTree.CalcCE();

    // The limit panel is shown only when isAYPM is true and CE is zero or more. A negative CE
    // hides the panel even for AYPM accounts.
    if( !D.d.isAYPM || (D.d.accessTree.CE<0.0))
    {
        aypmLL.setVisibility(View.GONE);
    }
    else
    {
        aypmLL.setVisibility(View.VISIBLE);
        Custom.InfoButton infoButton = (Custom.InfoButton)mainV.findViewById(R.id.investmentIB);
        infoButton.titleStr = D.d.LocStr("Investment");
        infoButton.infoStr = D.d.LocStr( "Due to regulatory guidelines we need to ensure that our product is suitable for you. Due to the details that you provided regarding your financial circumstances, a maximum deposit for Social Trading with BUX has been determined." );
        TextView investmentText = (TextView)mainV.findViewById(R.id.investmentText);
        // All three amounts use the account's shared formatter, so they share one number format.
        investmentText.setText( D.d.account.formatter.format(D.d.accessTree.CE) );

        Custom.InfoButton infoButton2 = (Custom.InfoButton)mainV.findViewById(R.id.depositedIB);
        infoButton2.titleStr = D.d.LocStr("Already deposited");
        infoButton2.infoStr = D.d.LocStr( "Funds allocated for Social Trading" );
        TextView depositedText = (TextView)mainV.findViewById(R.id.depositedText);
        depositedText.setText( D.d.account.formatter.format(D.d.accessTree.CEnetDeposit) );

        Custom.InfoButton infoButton3 = (Custom.InfoButton)mainV.findViewById(R.id.availableIB);
        infoButton3.titleStr =  D.d.LocStr("Available to deposit");
        infoButton3.infoStr = D.d.LocStr( "Funds allocated for Social Trading" );
        TextView availableText = (TextView)mainV.findViewById(R.id.availableText);
        availableText.setText( D.d.account.formatter.format(D.d.accessTree.CEmaxDeposit) );

        Custom.InfoButton infoButton4 = (Custom.InfoButton)mainV.findViewById(R.id.availableIB2);
        infoButton4.titleStr = D.d.LocStr("Funds available to deposit");
        // This button gets only a title and info text. Every "@" in the localized text is replaced
        // by the formatted CE, so the limit shown in the dialog matches investmentText.
        infoButton4.infoStr = D.d.LocStr( "Due to regulatory guidelines we need to ensure that our product is suitable for you. Due to the details that you provided regarding your financial circumstances, a maximum deposit for Social Trading with BUX has been determined. This means that we cannot accept more than @. Please ensure that you do not deposit more than the 'available to deposit' amount. Funds that are deposited in excess of this amount will be returned to source.").replace("@",D.d.account.formatter.format(D.d.accessTree.CE));
    }




    // Order matters here: UpdateBank indexes into banks, which is null until setupBanks assigns
    // it.
    setupBanks();
    // The first bank is rendered no matter which radio button, if any, is checked in the layout.
    UpdateBank( banks.get(0)  );
}


/**
 * Rebuilds the details area from scratch for the given bank. For each section it inflates a
 * section view and its rows, and it adds a spacer between sections. Calling it again replaces what
 * was shown before, because the old views are removed first. A bank with no sections leaves the
 * area empty.
 */
public void UpdateBank(Bank2 bank)
{
    LayoutInflater inflater = LayoutInflater.from(view.getContext());
    LinearLayout detailsLL = (LinearLayout)view.findViewById(R.id.detailsLL);
    // Without this step, switching banks would append the new bank's sections below the old ones.
    detailsLL.removeAllViews();

    for(DetailSection2 sec: bank.sections )
    {
        LinearLayout sectionV = (LinearLayout)inflater.inflate(R.layout.account_fm_bank_details, null);
        TextView bankHead = (TextView)sectionV.findViewById(R.id.bankHead);
        // Sections built by AddSec2 have an empty title, so they show rows without a heading. Only
        // the first section of each bank gets one.
        if(sec.title.length()>0)
        {
            bankHead.setText( sec.title );
        }
        else
            bankHead.setVisibility(View.GONE);


        // Each row takes label i and detail i. An empty detail string still produces a row, just
        // with a blank value.
        for(int i=0;i<sec.labels.size();i++)
        {
            String label  = sec.labels.get(i);
            String detail = sec.details.get(i);

            LinearLayout detailV  = (LinearLayout)inflater.inflate(R.layout.account_fm_bank_detail, null);

            TextView detailLabel  = (TextView)detailV.findViewById(R.id.detailLabel);
            TextView detailDetail = (TextView)detailV.findViewById(R.id.detailValue);
            detailLabel.setText(label);
            detailDetail.setText(detail);

            sectionV.addView(detailV);
        }
        // Example: the two-bank case's first bank has 8 sections (1 titled plus 7 from AddSec2),
        // which gives 8 section views and 7 spacers.
        detailsLL.addView(sectionV);

        // spacer between sections, none after the last one
        if(sec!=bank.sections.get(bank.sections.size()-1))
        {
            LinearLayout spacer=new LinearLayout(view.getContext());
            // The height is 20 raw pixels, not scaled for screen density.
            spacer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,20));
            detailsLL.addView(spacer);
        }
    }

}

/**
 * Maps the two radio ids to indices 0 and 1, the order in which setupBanks adds the banks. Any
 * other id is ignored. Index 1 exists only in the two-bank case, where the group is visible.
 */
@Override
public void onCheckedChanged(RadioGroup arg0,int sel)
{
    Log.i(TAG," - sel: " + sel);
    if(sel==R.id.natwest)
        UpdateBank( banks.get(0)  );
    else if(sel==R.id.commerzbank)
        UpdateBank( banks.get(1)  );
}

/**
 * Only the more-info button is handled. Clicks on any other view do nothing.
 */
@Override
public void onClick(View v)
{
    if(v.getId()==R.id.moreInfoButton)
    {
        Log.i("",  " - more info..." + notesLL.getTop());
        // Scrolls to notesLL's top position minus 70 pixels, which stops just above the notes
        // block. getTop is relative to notesLL's parent and is only valid once layout has run, so
        // a tap before the first layout scrolls to the top.
        scrollView.smoothScrollTo(0,notesLL.getTop()-70);
    }
}

/**
 * Required by CustomLinearLayoutKeyboardEvent. This screen takes no action when the keyboard shows
 * or hides.
 */
@Override
public void KeyboardIsShownEvent(boolean isShown)
{
}
/**
 * Appends an untitled section with exactly two rows. Only the labels go through LocStr; the detail
 * values are stored exactly as passed.
 */
public void AddSec2(Bank2 bank,String label1,String detail1,String label2,String detail2)
{
    DetailSection2 sec;
    sec=new DetailSection2();
    sec.title="";
    // Adding label and detail together keeps the two parallel lists the same length, which
    // UpdateBank relies on.
    sec.labels.add(  D.d.LocStr(label1) );     sec.details.add(detail1);
    sec.labels.add( D.d.LocStr(label2) ); sec.details.add(detail2);
    bank.sections.add(sec);
}

/**
 * Rebuilds banks from literals on every call. The "807" group gets a single bank with 7 sections,
 * and everyone else gets two banks. The insertion order fixes the indices used by
 * onCheckedChanged.
 */
public void setupBanks()
{
    Bank2 bank;
    DetailSection2 sec;

    // The same group test as in init. The two must agree, or the visible radio group could request
    // a bank index that does not exist.
    boolean isGroup807=D.d.actorGroupsById.containsKey("807");

    // A fresh list each time, so calling this again does not duplicate banks.
    banks=new ArrayList<Bank2>();
    if(isGroup807)
    {
        bank=new Bank2();
        banks.add(bank);
        bank.title= D.d.LocStr("Commerzbank (Germany)");

        // The opening titled section. Its five label/value rows are added in pairs, keeping labels
        // and details aligned.
        sec=new DetailSection2();
        sec.title= D.d.LocStr("Please find our bank details below");
        sec.labels.add(D.d.LocStr("Bank Name")); sec.details.add(D.d.LocStr("Commerzbank Frankfurt"));
        sec.labels.add(D.d.LocStr("Country")); sec.details.add(D.d.LocStr("Germany"));
        sec.labels.add(D.d.LocStr("Account Name")); sec.details.add(D.d.LocStr("BUX Europe Limited"));
        sec.labels.add(D.d.LocStr("Sort Code")); sec.details.add("500 400 00");
        sec.labels.add(D.d.LocStr("SWIFT")); sec.details.add("COBADEFFXXX");
        bank.sections.add(sec);


        // Six two-row sections follow, one per currency, all carrying the same detail values under
        // different currency labels.
        AddSec2(bank,"GBP Account No", "652823600", "GBP Account IBAN", "DE88 5004 0000 0652 8236 00");
        AddSec2(bank,"EUR Account No", "652823600", "EUR Account IBAN", "DE88 5004 0000 0652 8236 00");
        AddSec2(bank,"SEK Account No", "652823600", "SEK Account IBAN", "DE88 5004 0000 0652 8236 00");
        AddSec2(bank,"USD Account No", "652823600", "USD Account IBAN", "DE88 5004 0000 0652 8236 00");
        AddSec2(bank,"CHF Account No", "652823600", "CHF Account IBAN", "DE88 5004 0000 0652 8236 00");
        AddSec2(bank,"DKK Account No", "652823600", "DKK Account IBAN", "DE88 5004 0000 0652 8236 00");
    }
    else
    {
        bank=new Bank2();
        banks.add(bank);
        bank.title= D.d.LocStr("Natwest (UK)");

        sec=new DetailSection2();
        sec.title= D.d.LocStr("Please find our bank details below");
        sec.labels.add(D.d.LocStr("Bank Name")); sec.details.add(D.d.LocStr("Natwest Bank PLC, London"));
        sec.labels.add(D.d.LocStr("Country")); sec.details.add(D.d.LocStr("United Kingdom"));
        sec.labels.add(D.d.LocStr("Account Name")); sec.details.add(D.d.LocStr("BUX Markets client segregated Account"));
        sec.labels.add(D.d.LocStr("Sort Code")); sec.details.add("600220");
        sec.labels.add(D.d.LocStr("SWIFT")); sec.details.add(D.d.LocStr("NWBK GB 2L"));
        bank.sections.add(sec);


        // When D.Lang() is "de", the same five currency sections are added in a different order.
        // The figures are identical in both branches; only the display order differs.
        if (D.Lang().equals("de")) {
            AddSec2(bank, "EUR Account No", "66519101", "EUR Account IBAN", "GB07 NWBK 6072 1166 5191 01");
            AddSec2(bank, "CHF Account No", "66522501", "CHF Account IBAN", "GB49 NWBK 6073 0166 5225 01");
            AddSec2(bank, "GBP Account No", "63618249", "GBP Account IBAN", "GB53 NWBK 6002 2063 6182 49");
            AddSec2(bank, "USD Account No", "66519098", "USD Account IBAN", "GB71 NWBK 6073 0166 5190 98");
            AddSec2(bank, "SEK Account No", "50309315", "SEK Account IBAN", "GB18 NWBK 6073 0150 3093 15");
        } else {
            AddSec2(bank, "GBP Account No", "63618249", "GBP Account IBAN", "GB53 NWBK 6002 2063 6182 49");
            AddSec2(bank, "EUR Account No", "66519101", "EUR Account IBAN", "GB07 NWBK 6072 1166 5191 01");
            AddSec2(bank, "SEK Account No", "50309315", "SEK Account IBAN", "GB18 NWBK 6073 0150 3093 15");
            AddSec2(bank, "USD Account No", "66519098", "USD Account IBAN", "GB71 NWBK 6073 0166 5190 98");
            AddSec2(bank, "CHF Account No", "66522501", "CHF Account IBAN", "GB49 NWBK 6073 0166 5225 01");
        }

        // These two sections come after either branch, so they always appear last for this bank.
        AddSec2(bank,"DKK Account No", "66578213", "DKK Account IBAN", "GB04 NWBK 6073 0166 5782 13");
        AddSec2(bank,"SGD Account No", "66577446", "SGD Account IBAN", "GB52 NWBK 6073 0166 5774 46");



        // The second bank is added only in this branch, at index 1.
        bank=new Bank2();
        banks.add(bank);
        bank.title= D.d.LocStr("Commerzbank (Germany)");

        sec=new DetailSection2();
        sec.title= D.d.LocStr("Please find our bank details below");
        sec.labels.add(D.d.LocStr("Bank Name")); sec.details.add(D.d.LocStr("Commerzbank Frankfurt"));
        sec.labels.add(D.d.LocStr("Country")); sec.details.add(D.d.LocStr("Germany"));
        sec.labels.add(D.d.LocStr("Account Name")); sec.details.add(D.d.LocStr("BUX Financial Services limited"));
        sec.labels.add(D.d.LocStr("Sort Code")); sec.details.add("500 400 00");
        sec.labels.add(D.d.LocStr("SWIFT")); sec.details.add("COBADEFFXXX");
        bank.sections.add(sec);



        // As for the first bank, the "de" branch changes only the order of these sections, not
        // their values.
        if (D.Lang().equals("de")) {
            AddSec2(bank, "EUR Account No", "583927901", "EUR Account IBAN", "DE23 5004 0000 0583 9279 01");
            AddSec2(bank, "CHF Account No", "583927900", "CHF Account IBAN", "DE50 5004 0000 0583 9279 00");
            AddSec2(bank, "GBP Account No", "583927900", "GBP Account IBAN", "DE50 5004 0000 0583 9279 00");
            AddSec2(bank, "USD Account No", "583927900", "USD Account IBAN", "DE50 5004 0000 0583 9279 00");
            // Both detail strings are empty, so UpdateBank renders these two labels with blank
            // values.
            AddSec2(bank, "SEK Account No", "", "SEK Account IBAN", "");
        } else {
            AddSec2(bank, "GBP Account No", "583927900", "GBP Account IBAN", "DE50 5004 0000 0583 9279 00");
            AddSec2(bank, "EUR Account No", "583927901", "EUR Account IBAN", "DE23 5004 0000 0583 9279 01");
            AddSec2(bank, "SEK Account No", "", "SEK Account IBAN", "");
            AddSec2(bank, "USD Account No", "583927900", "USD Account IBAN", "DE50 5004 0000 0583 9279 00");
            AddSec2(bank, "CHF Account No", "583927900", "CHF Account IBAN", "DE50 5004 0000 0583 9279 00");
        }
        // Added after either branch, so this section is always last and gets no spacer after it.
        AddSec2(bank,"DKK Account No", "583927901", "DKK Account IBAN", "DE23 5004 0000 0583 9279 01");
    }


}


}
