/*
 * List adapter for the timeframe screen that shows one row per granularity. Each row's label is
 * the localized English label, and a checkmark appears only on the row whose value matches
 * config.chartGran.
 */
package com.landavex.SonarMarkets.UI.Chart;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.Models.Granularity;
import com.landavex.SonarMarkets.R;

import java.util.List;

public class TimeframeSelectArrayAdapter extends ArrayAdapter<Granularity> {
	private final Context context;
	private String logTag = "TimeframeSelectArrayAdapter";
	public View.OnClickListener clickListener;
	boolean editting = false;
	
	public TimeframeSelectArrayAdapter(Context context, List<Granularity> values) {
		super(context, R.layout.row_with_checkmark, values);
		Log.i(logTag, "create");
		
	    this.context = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Granularity gran = this.getItem(position);
		
		// Reuses a recycled row when the list supplies one and inflates a new row only otherwise;
		// both the label and the checkmark are reset on every call, so recycled rows show no stale
		// state.
		View rowView = convertView;
		if(rowView==null) {
			LayoutInflater inflater = (LayoutInflater) context
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.row_with_checkmark, parent, false);
		}

		TextView label = (TextView)rowView.findViewById(R.id.rowLabel);
		label.setText(D.d.LocStr(gran.labelForLanguage.get("en")));

		View checkmark = rowView.findViewById(R.id.checkmarkView);
		// Visible versus invisible keeps the row layout the same whether or not the row is
		// checked.
		checkmark.setVisibility(D.d.config.chartGran.equals(gran.valueStr) ? View.VISIBLE : View.INVISIBLE);
		return rowView;
	}
}
