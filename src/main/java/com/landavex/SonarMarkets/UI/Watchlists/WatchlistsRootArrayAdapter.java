/*
 * Adapter for the list of watchlists: each row is newly inflated and localized. In edit mode it
 * shows rename and delete buttons instead of the disclosure arrow, on rows that allow it. The
 * buttons carry the row position as their tag and report to the clickListener set by the owner.
 */
package com.landavex.SonarMarkets.UI.Watchlists;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.Models.Watchlist;
import com.landavex.SonarMarkets.R;

import java.util.List;

public class WatchlistsRootArrayAdapter extends ArrayAdapter<Watchlist> {

	private String logTag = "WatchlistsListArrayAdapter";
	public View.OnClickListener clickListener;
	private final Context context;
	/**
	 * Set by the owner; getView reads it for each row, so the list must be notified after it
	 * changes.
	 */
	boolean editting = false;

	public WatchlistsRootArrayAdapter(Context context, List<Watchlist> objects) {
		super(context, R.layout.watchlists_row, objects);
		Log.i(logTag,"create");
		this.context = context;
	}
	
	@Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    Watchlist w = getItem(position);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // convertView is not reused; every call inflates a new row.
	    View rowView = inflater.inflate(R.layout.watchlists_row, parent, false);
        D.d.LocView((ViewGroup)rowView);

		TextView label = (TextView)rowView.findViewById(R.id.watchlistsRowLabel);
		// In edit mode, a watchlist whose el is null shows the localized "New watchlist" in gray
		// instead of its name.
		if (editting && w.el == null) {
			label.setText(D.d.LocStr("New watchlist"));
			label.setTextColor(0xff666666);
		}
		else {
			label.setText(D.d.LocStr(w.name));
			label.setTextColor(Color.BLACK);
		}
		Button renameButton = (Button)rowView.findViewById(R.id.wlRenameButton); 
		Button deleteButton = (Button)rowView.findViewById(R.id.wlDeleteButton);
		AbsoluteLayout disclosure = (AbsoluteLayout)rowView.findViewById(R.id.wlDisclosure);
		// Both buttons appear only when editing, w.editable is true and el is non-null. Each is
		// tagged with the position, so a tap on row 2 reaches clickListener with tag 2.
		if (editting && w.editable && w.el != null) {
			deleteButton.setTag(position);
			deleteButton.setVisibility(View.VISIBLE);
			deleteButton.setOnClickListener(clickListener);
			
			renameButton.setTag(position);
			renameButton.setVisibility(View.VISIBLE);
			renameButton.setOnClickListener(clickListener);
			
			disclosure.setVisibility(View.INVISIBLE);
		}
		else {
			deleteButton.setVisibility(View.INVISIBLE);
			renameButton.setVisibility(View.INVISIBLE);
			disclosure.setVisibility(View.VISIBLE);
		}
		
		
	    return rowView;
	}
}
