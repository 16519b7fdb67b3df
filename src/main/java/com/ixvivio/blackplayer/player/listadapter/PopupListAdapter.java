/*
 * Adapts a list of strings to popup rows. Each view is inflated from listitem_popup once, and its
 * TextView is kept in the view's tag so that recycled rows skip the lookup.
 */
package com.ixvivio.blackplayer.player.listadapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.player.util.view.TypefaceResources;

import java.util.List;

/**
 * Adapter of the popup dialogs: one text row per option, in the app's typeface.
 */
public class PopupListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<String> items;
	private Typeface typeface;

	public PopupListAdapter(Context con, List<String> items) {
		mInflater = LayoutInflater.from(con);
		this.items = items;
		// The typeface is loaded once here, not for every row.
		typeface = TypefaceResources.getRegular(con);
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return (items != null) ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as id; the rows have no other key.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tvTitle;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.listitem_popup, parent, false);
			tvTitle = (TextView) convertView.findViewById(R.id.tv_popup_title);
			tvTitle.setTypeface(typeface);
			// The tag holds the TextView itself, and the else branch casts it back, so recycled
			// views must come from this adapter.
			convertView.setTag(tvTitle);
		} else {
			tvTitle = (TextView) convertView.getTag();
		}
		tvTitle.setText(items.get(position));
		return convertView;
	}
}
