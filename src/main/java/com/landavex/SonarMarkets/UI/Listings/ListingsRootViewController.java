/*
 * Drives a search screen where products are narrowed by free text, a checkbox and up to three
 * nested category levels, and then pushes a results screen. The levels live in cats1 to cats3 as
 * XML elements and their chosen indices in sel1 to sel3. One CategoriesArrayAdapter shows all
 * levels as a flat list split by title rows, whose _type, _ind, _section and _sel attributes drive
 * both drawing and click handling. Row clicks, text edits, checkbox clicks and Reset all end in
 * SetSearch, which decides whether the Search button is enabled. Search sends the text and chosen
 * category ids to Listings, and the answer arrives in getListingsResponse. init must run first,
 * because every other method uses the views it finds.
 */
package com.landavex.SonarMarkets.UI.Listings;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.landavex.SonarMarkets.Custom;
import com.landavex.SonarMarkets.CustomEditTextImeBackListener;
import com.landavex.SonarMarkets.CustomLinearLayoutKeyboardEvent;
import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.Models.Listings;
import com.landavex.SonarMarkets.Models.ListingsEvent;
import com.landavex.SonarMarkets.Models.RatesEvent;
import com.landavex.SonarMarkets.R;
import com.landavex.SonarMarkets.SonarMarketsActivity;
import com.landavex.SonarMarkets.Util.LoadingDialog;
import com.landavex.SonarMarkets.Util.NavigationBar;
import com.landavex.SonarMarkets.Util.ViewController;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class ListingsRootViewController extends ViewController implements
View.OnClickListener, AdapterView.OnItemClickListener, View.OnTouchListener, TextView.OnEditorActionListener, RatesEvent, CustomEditTextImeBackListener, CustomLinearLayoutKeyboardEvent, ListingsEvent, TextWatcher {

	ListView catListView;
	/**
	 * Set to empty lists by init and Reset. A level with no entries stays an empty list and gets
	 * no title row.
	 */
	ArrayList<Element> cats1 = null, cats2 = null, cats3 = null;
	String cat2Title = "", cat3Title = "";
	
	/**
	 * Index of the chosen row within each level, taken from that row's _ind; 0 means no narrowing
	 * at that level, and Search skips it.
	 */
	int sel1 = 0, sel2 = 0, sel3 = 0;
	
	Custom.EditTextBackEvent searchTextEdit;
	LinearLayout searchMFsView;
	CheckBox searchMFsCheckBox;
	NavigationBar navBar;
	
	private static String TAG = "ListingsRootVC";
	
	LoadingDialog loadingDialog;
	
	Listings searchListings;
	
	CategoriesArrayAdapter catListAdapter;
	
	public void init(Context context) {
		
		D.d.TrackScreen("Search");
		
		Log.i(TAG, " - init");
		
		view = LayoutInflater.from(context).inflate(R.layout.listings, null);
		LinearLayout ll = (LinearLayout) view;		
		D.d.LocView(ll);
		
		navBar = new NavigationBar(context);
		navBar.setBarTitle(D.d.LocStr("Search"));
		navBar.setLeftBarButton(D.d.LocStr("Reset"), R.layout.navbar_button);
		navBar.setRightBarButton(D.d.LocStr("Search"), R.layout.navbar_button_gold);
		navBar.rightButton.setEnabled(false);
		
		NavigationBar.NavigationBarListener navBarListener = new NavigationBar.NavigationBarListener() {
			@Override
			public void OnNavigationButtonClick(int buttonIndex) {
		    	Log.i(TAG, "bar button: "+buttonIndex);	
		    	
		    	if(buttonIndex == NavigationBar.NAVIGATION_BUTTON_LEFT)
		    		Reset();
		    	else if(buttonIndex == NavigationBar.NAVIGATION_BUTTON_RIGHT)
		    		Search();
		    }
		};
		
		navBar.setNavigationBarListener(navBarListener);

    	FrameLayout navBarContainer = (FrameLayout) ll.findViewWithTag("navBar");
    	navBarContainer.addView(navBar);		
		
		// Search Text
		searchTextEdit = (Custom.EditTextBackEvent) view.findViewById(R.id.searchEditText);
		searchTextEdit.setOnTouchListener(this);
		searchTextEdit.setOnEditorActionListener(this);
		searchTextEdit.addTextChangedListener(this);
		
		searchTextEdit.setHint(D.d.LocStr("Symbol or part of name"));
		
		searchTextEdit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		
		// Search MFs
		searchMFsView = (LinearLayout) view.findViewById(R.id.searchMFsView);
		
		searchMFsCheckBox = (CheckBox) view.findViewById(R.id.searchMFsCheckBox);
		searchMFsCheckBox.setOnClickListener(this);
		
		// Set keyboard listener
		Custom.MyLinearLayout main = (Custom.MyLinearLayout) SonarMarketsActivity.instance.findViewById(R.id.main2);
		main.setKeyboardEventListener(this);
		
		catListView = (ListView) view.findViewById(R.id.categoriesListView);		
		catListView.setOnItemClickListener(this);
		
		// Without category data the lists stay null and the category list is never filled.
		if(D.d != null && D.d.categoryGroups != null)
		{
			cats1 = D.d.categoryGroups.CategoriesForRootEl();
			
			// For this WL value, the top level is cut down to its first element plus the elements
			// with the three listed ids. cats1.get(0) throws if the root has no categories.
			if(D.d.WL.equals("KGIContrax")) {
				ArrayList<Element> ncats1 = new ArrayList<Element>();
				ncats1.add(cats1.get(0));
								
				for (Element el : cats1) {
					if(el.getAttribute("id").equals("1651") || el.getAttribute("id").equals("1654") || el.getAttribute("id").equals("1652"))
						ncats1.add(el);
				}
				cats1 = ncats1;
			}
			
			cats2 = new ArrayList<Element>();
			cats3 = new ArrayList<Element>();
			// Fills the list with the top level only, because cats2 and cats3 start empty.
			update();
		}
	}
	
	/**
	 * null and "" both leave the field empty; each setText also fires afterTextChanged and so
	 * SetSearch.
	 */
	void SetSearchTextTo(String t) {
		if(t == null)
			searchTextEdit.setText("");
		else 
			searchTextEdit.setText(t);
	}

	@Override
	public void onClick(View v) {
		Log.i(TAG, "Click...");
		
		if(v.getId() == R.id.searchMFsCheckBox)
		{
			Log.i(TAG, "MF checkbox!");
			// Toggling the checkbox can alone decide whether Search is enabled.
			SetSearch();
		}
	}
	
	public void Reset() {
		// Without category data nothing is reset, not even the search text.
		if(D.d == null || D.d.categoryGroups == null)
			return;
		
		Log.i(TAG, "Reseting");
		// Order matters: the selections and lists are rebuilt before update redraws the list from
		// cats1. Clearing the text already triggers SetSearch through afterTextChanged.
		sel1 = sel2 = sel3 = 0;
		cats1 = D.d.categoryGroups.CategoriesForRootEl();
		// the same restricted top level as init builds for this WL
		if(D.d.WL.equals("KGIContrax")) {
			ArrayList<Element> ncats1 = new ArrayList<Element>();
			ncats1.add(cats1.get(0));
			for (Element el : cats1) {
				if(el.getAttribute("id").equals("1651") || el.getAttribute("id").equals("1654") || el.getAttribute("id").equals("1652"))
					ncats1.add(el);
			}
			cats1 = ncats1;
		}
		cats2 = new ArrayList<Element>();
		cats3 = new ArrayList<Element>();
		SetSearchTextTo(null);
		SonarMarketsActivity.instance.DismissKeyboard();
		SetSearch();
		update();
	}
	
	void update() {
		// Each redraw hides the checkbox row and unchecks it, but does not call SetSearch.
		searchMFsView.setVisibility(View.GONE);
		searchMFsCheckBox.setChecked(false);
		
		// With an empty top level the list is left as it was, since the title row needs
		// cats1.get(0) for its owner document.
		if(cats1.size() == 0)
			return;

		if(catListAdapter == null) {
			ArrayList<Element> eArr = new ArrayList<Element>();
			AddTitleRow(eArr, cats1.get(0), D.d.LocStr("Categories"), 0);
			
			for (Element el : cats1) {
				eArr.add(el);
			}
			
			catListAdapter = new CategoriesArrayAdapter(view.getContext(), eArr);
			catListView.setAdapter(catListAdapter);
			// With notify-on-change off, add and clear do not redraw the list, so every later
			// rebuild must end with notifyDataSetChanged.
			catListAdapter.setNotifyOnChange(false);
		}
		else {
			catListAdapter.clear();
			
			AddTitleRow(null, cats1.get(0), D.d.LocStr("Categories"), 0);
			
			for (Element el : cats1) {
				catListAdapter.add(el);
			}
			
			catListAdapter.notifyDataSetChanged();
		}
	}
	
	void AddTitleRow(ArrayList<Element> eArr, Element raw, String title, int section) {
		// The title element is created in the same document as raw. _type "1" makes the adapter
		// draw a title row, and _ind -1 becomes index 0 when the row is clicked. When eArr is
		// null, the row goes straight into the adapter, which must already exist.
		Element e = raw.getOwnerDocument().createElement("Category");
		e.setAttribute("name", title+":");
		e.setAttribute("id", "0");
		e.setAttribute("_sel", "0");
		e.setAttribute("_type", "1");
		e.setAttribute("_ind", "-1");
		e.setAttribute("_section", Integer.toString(section));
		
		if(eArr != null)
			eArr.add(e);
		else
			catListAdapter.add(e);
	}
	
	void SetSearch()
	{
		// The button is enabled when there is text, the checkbox is ticked or a level-1 row is
		// chosen; sel2 and sel3 are not checked here.
		if(searchTextEmpty() && !searchMFsCheckBox.isChecked() && sel1 == 0) {
			navBar.rightButton.setEnabled(false);
		}
		else {			
			navBar.rightButton.setEnabled(true);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {	
		
		Element e = catListAdapter.getItem(position);		
    	String indText = e.getAttribute("_ind");
    	String sectionText = e.getAttribute("_section");
		
		// parseInt throws on a row without "_ind" or "_section", so every row put into the adapter
		// is expected to carry numeric values for both. A title row's -1 counts as index 0, no choice.
		int ind = Math.max(Integer.parseInt(indText), 0);
		int section = Integer.parseInt(sectionText);
		
		Log.i(TAG, " - clicked row "+position+" - "+e.getAttribute("name")+" row:"+ind+" section:"+section);
		
		// Example: a level-1 row with _ind 3 clears all level-1 marks, loads its children as level
		// 2 titled with its name, and, because 3 > 1 and level 2 has at least two entries, loads
		// level 3 from cats2.get(1) titled "name, All". It then ends with sel1 = 3 and sel2 = sel3
		// = 0. The level-2 title row also has section 1, so clicking it acts like choosing level-1
		// index 0.
		if(section == 1)
		{		
			for (Element el : cats1) {
				el.setAttribute("_sel", "0");
			}
			
			cats3 = new ArrayList<Element>();
			sel2 = sel3 = 0;
			
			if(ind == 0)
			{
				cats2 = new ArrayList<Element>();
				cat2Title = D.d.LocStr("All");
				sel2 = 0;
			}
			else {
				cats2 = D.d.categoryGroups.CategoriesForEl(e, "2");
				cat2Title = e.getAttribute("name");
				
				if(ind> 1 && cats2.size() >= 2) {
					// load 3
					
					cats3 = D.d.categoryGroups.CategoriesForEl(cats2.get(1), "3");
					cat3Title = cat2Title + ", "+D.d.LocStr("All");
				}
			}
			sel1 = ind;
		}
		else if(section == 2)
		{
			for (Element el : cats2) {
				el.setAttribute("_sel", "0");
			}
	
			cat3Title = cat2Title + ", "+e.getAttribute("name");
			
			// When sel1 is 2 or 4, a level-2 pick keeps the level 3 loaded earlier and leaves sel3
			// unchanged. Otherwise index 0 clears level 3, and any other index loads its children
			// and resets sel3.
			if(sel1 != 2 && sel1 != 4) {
				if(ind == 0) {
					cats3 = new ArrayList<Element>();
					sel3 = 0;
				}
				else {
					cats3 = D.d.categoryGroups.CategoriesForEl(e, "3");
					sel3 = 0;
				}
			}
			sel2 = ind;
		}
		else if(section == 3)
		{
			for (Element el : cats3) {
				el.setAttribute("_sel", "0");
			}
			
			sel3 = ind;
		}
		
		// The siblings were unmarked above, so only the clicked row stays marked within its level.
		e.setAttribute("_sel", "1");
		
		// Title rows are created afresh on each rebuild, while the level elements are reused, so
		// their _sel marks carry over.
		catListAdapter.clear();
				
		AddTitleRow(null, e, "Categories", 0);		
		for (Element el : cats1) {
			catListAdapter.add(el);
		}
		
		if(cats2.size() > 0) {
			AddTitleRow(null, e, cat2Title, 1);	
			for (Element el : cats2) {
				catListAdapter.add(el);
			}	
		}

		if(cats3.size() > 0) {
			AddTitleRow(null, e, cat3Title, 2);	
			for (Element el : cats3) {
				catListAdapter.add(el);
			}
		}
		
		catListAdapter.notifyDataSetChanged();	
		SetSearch();
	}	

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(v.getId() == R.id.searchEditText) {
			Log.i(TAG, "Search Edit Text touch: "+event.toString());	
			// Every touch clears the text, and the false return lets the EditText still handle the
			// touch normally.
			SetSearchTextTo("");
			((InputMethodManager) SonarMarketsActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(this.view, 0);			
		}
		
		return false;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// On Done, an empty field is set to "" again. Returning false keeps the editor's default
		// Done handling.
		if(actionId == EditorInfo.IME_ACTION_DONE) {
			Log.i(TAG, "Search Edit Text Done");	
			if(v.getText().length() == 0)
				SetSearchTextTo(null);			
		}		
		return false;
	}

	@Override
	public String onImeBack(Object caller, String currentText) {	
		Log.i(TAG, "Search Edit Text Back");	

		return null;
	}

	@Override
	public void KeyboardIsShownEvent(boolean isShowing) {
		if(isShowing)
			view.isShown();
		else 
			view.isShown();
	}

	@Override
	public void ViewControllerDisplayed() {
		Log.i(TAG, "displayed");
		// Registers this controller for rates callbacks, whose handlers below do nothing.
		if(D.d.rates != null)
			D.d.rates.eventReceiver = this;
	}
	
	void Search() {
		Log.i(TAG, "Searching...");
		D.d.TrackButton("Search Products");

		// Collects ids and names in a fixed order: the checkbox pair first, then levels 1, 2 and
		// 3. Each sel is used as an index into its own list and skipped when it is 0 or past the
		// list's end.
		SonarMarketsActivity.instance.DismissKeyboard();
		
		searchListings = new Listings();
		searchListings.eventReceiver = this;		
		
		String txt = searchTextEdit.getText().toString();
		Log.i(TAG, " - text: "+txt);
		
		ArrayList<String> categoryIDs = new ArrayList<String>();	
		ArrayList<String> categoryNames = new ArrayList<String>();		
		
		if(searchMFsCheckBox.isChecked()) {
			// Ticking the checkbox always adds this fixed id and name pair.
			categoryIDs.add("1578");
			categoryNames.add("Mini Futures");
		}
		
		if(sel1 != 0 && sel1 < cats1.size()) {
			Element e = cats1.get(sel1);
			categoryIDs.add(e.getAttribute("id"));
			categoryNames.add(e.getAttribute("name"));
			Log.i(TAG, " - category 1: "+e.getAttribute("id")+", "+e.getAttribute("name"));
		}
		
		if(sel2 != 0 && sel2 < cats2.size()) {
			Element e = cats2.get(sel2);
			categoryIDs.add(e.getAttribute("id"));
			categoryNames.add(e.getAttribute("name"));
			Log.i(TAG, " - category 2: "+e.getAttribute("id")+", "+e.getAttribute("name"));
		}
		
		if(sel3 != 0 && sel3 < cats3.size()) {
			Element e = cats3.get(sel3);
			categoryIDs.add(e.getAttribute("id"));
			categoryNames.add(e.getAttribute("name"));
			Log.i(TAG, " - category 3: "+e.getAttribute("id")+", "+e.getAttribute("name"));
		}
		
		// Load screen
		loadingDialog = new LoadingDialog(view.getContext(), R.style.LoadingDialog, D.d.LocStr("Getting products"));
		// The dialog stays up until getListingsResponse dismisses it.
		loadingDialog.show();
		
		searchListings.getListings(txt, categoryIDs, categoryNames, 0, 5);
	}

	@Override
	public void getListingsResponse(String error) {
		// The dialog is dismissed first, so it closes on every outcome, including the logged-out
		// return.
		loadingDialog.dismiss();

		if(!D.d.login.loggedIn)
			return;
		
		if(error != null)
		{
			Log.i(TAG, error);
			SonarMarketsActivity.instance.ShowAlertDialog(view.getContext(), D.d.LocStr("No products found"), error);	
		}
		else {
			// An empty result is only logged, so the user stays on this screen with no message.
			if(searchListings.listings == null || searchListings.listings.size() <= 0) {
				Log.e(TAG, " - no listings");
			}
			else {
				SearchedListingsViewController slvc = new SearchedListingsViewController();
				// The results screen is told whether the checkbox was ticked.
				slvc.mfsOnly = searchMFsCheckBox.isChecked();
				slvc.init(view.getContext(), searchListings, D.d.LocStr("Search"));
				navController.pushViewController(slvc);
			}
		}
	}

	@Override
	public void getRatesResponse(String error) {
		
	}

	@Override
	public void ratesLoginResponse(String error) {
	}

	@Override
	public void subscribeToRatesResponse(String error) {
	}

	boolean searchTextEmpty() {
		// Only a zero length counts as empty, so a field holding just spaces still enables Search.
		return searchTextEdit.getText().toString().length() == 0;
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		Log.i(TAG, "Text changed to: "+s.toString());
		// Each edit re-evaluates whether the Search button is enabled.
		SetSearch();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {		
	}
}
