/*
 * Renders XML category elements as list rows, choosing the layout from the element's _type
 * attribute: "0" gives a category row and any other value gives a title row. Both kinds are
 * labelled with the element's name attribute. Each getView call inflates a fresh row view, and the
 * selection shading is read from the element's _sel attribute every time the row is drawn.
 */
package com.landavex.SonarMarkets.UI.Listings;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landavex.SonarMarkets.R;

import java.util.List;

import org.w3c.dom.Element;

public class CategoriesArrayAdapter extends ArrayAdapter<Element> {
	/**
	 * Kept only so getView can look up the layout inflater service.
	 */
	private final Context context;
    private String TAG = "CategoriesArrayAdapter";
    
    public CategoriesArrayAdapter(Context context, List<Element> values) {
        super(context, R.layout.watchlists_row, values);
        Log.i(TAG, "create");
        this.context = context;   
   }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Element category = getItem(position);
        
        if(category.getAttribute("_type").equals("0"))
        {
        	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	// Inflating against parent without attaching gives the row the list's layout
        	// parameters; the ListView attaches the returned view itself.
        	View rowView = inflater.inflate(R.layout.category_row, parent, false);
        	
        	TextView lab = (TextView) rowView.findViewById(R.id.categoryRowLabel);
        	
        	lab.setText(category.getAttribute("name"));
        	
            // Selected rows get a darker gradient background
        	RelativeLayout rl = (RelativeLayout) rowView.findViewById(R.id.categoryRow);
             
        	// "0" keeps the light white-to-grey gradient; any other value, such as the "1" that
        	// onItemClick sets on a clicked row, gets the darker gradient.
        	if(category.getAttribute("_sel").equals("0"))
        		rl.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xFFFFFFFF, 0xFFDDDDDD}));
        	else
        		rl.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xFFCCCCCC, 0xFFAAAAAA}));
             
             return rowView;       	  
        }
        else
        {
         	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	// Title rows come from AddTitleRow in the controller, which sets _type to "1", so they
        	// always take this branch.
        	View rowView = inflater.inflate(R.layout.category_title_row, parent, false);
        	
        	TextView tv = (TextView) rowView.findViewById(R.id.categoryTitle);
        	
        	tv.setText(category.getAttribute("name"));
        	
            return rowView;        	
        }
    }
}
