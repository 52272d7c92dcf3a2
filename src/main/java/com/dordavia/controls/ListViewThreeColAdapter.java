/*
 * Builds a new row view on each getView call: three equal-width text cells read from the row map's
 * col1, col2 and col3 keys, followed by a delete button when editable. The delete button opens a
 * CountDBHelper, deletes the count whose _id the row holds, and closes the helper. It then removes
 * that map from the list passed to the constructor and refreshes the view. That list is the
 * caller's own object and is changed in place.
 */
package com.dordavia.controls;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordavia.fmcounter.CountDBHelper;
import com.dordavia.fmcounter.R;

import java.util.HashMap;
import java.util.List;

/**
 * Shows each row's col1, col2 and col3 side by side. When editable, each row also has a delete
 * button that removes its count from the database by _id and the row from the list.
 */
public class ListViewThreeColAdapter extends BaseAdapter {
	private Context context;
	private List<HashMap<String, String>> rows;
	private boolean editable;

	public ListViewThreeColAdapter(Context context, List<HashMap<String, String>> rows, boolean editable) {
		this.context = context;
		this.rows = rows;
		this.editable = editable;
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so after a delete every later row's id drops by one.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so each call inflates nothing and builds a fresh row.
		LinearLayout row = new LinearLayout(context);
		for (String col : new String[] { "col1", "col2", "col3" }) {
			TextView textView = new TextView(context);
			textView.setText(rows.get(position).get(col));
			// A width of 0 with weight 1 splits the row's width evenly across the three cells,
			// whatever the text length.
			row.addView(textView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		
		if (editable) {
			Button btDelete = new Button(context);
			btDelete.setText(R.string.delete);
			btDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CountDBHelper dbHelper = new CountDBHelper(context);
					// The row's "_id" value must be a decimal integer string; otherwise parseInt
					// throws NumberFormatException.
					dbHelper.delete(Integer.parseInt(rows.get(position).get("_id")));
					dbHelper.close();
					
					// The listener deletes at the position it captured; notifyDataSetChanged
					// rebuilds the rows, so the new buttons capture the shifted positions.
					rows.remove(position);
					notifyDataSetChanged();
				}
			});
			row.addView(btDelete);
		}
		return row;
	}
}
