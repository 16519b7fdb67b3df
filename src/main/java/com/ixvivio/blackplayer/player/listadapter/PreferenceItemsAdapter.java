/*
 * Shows a list of PreferenceItem rows, each with a title and an image, and highlights the row
 * equal to the item passed as selected. Rows are recycled through a ViewHolder kept in the view's
 * tag, so only newly inflated rows look up their child views and set the typeface. setItems swaps
 * the backing list and refreshes the list, and release drops the inflater, context and list.
 */
package com.ixvivio.blackplayer.player.listadapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.player.fragments.AbstractPreferenceDialog.PreferenceItem;
import com.ixvivio.blackplayer.player.util.view.TypefaceResources;

import java.util.ArrayList;
import java.util.List;

public class PreferenceItemsAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context context;
	private List<PreferenceItem> albumList;
	private PreferenceItem selectedItem;
	private Typeface typeface;

	public PreferenceItemsAdapter(Context con, List<PreferenceItem> theAlbums, PreferenceItem selected) {
		context = con;
		mInflater = LayoutInflater.from(con);
		selectedItem = selected;
		albumList = theAlbums;
		typeface = TypefaceResources.getRegular(context);
	}

	public void release() {
		mInflater = null;
		albumList = null;
		context = null;
	}

	@Override
	public int getCount() {
		// A null list, as left by release, reports zero rows.
		return (albumList != null) ? albumList.size() : 0;
	}

	@Override
	public Object getItem(int location) {
		// A position past the end returns null, and getView then leaves that row's recycled
		// content untouched.
		if(albumList != null && location < albumList.size()) {
			return albumList.get(location);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder;
		// Only a new row is inflated and given the typeface; a recycled row reuses the holder
		// stored in its tag.
		if(convertView == null) {
			vi = mInflater.inflate(R.layout.listitem_themepref, null);
			holder = new ViewHolder();
			holder.tvTitle = (TextView) vi.findViewById(R.id.tv_pref_title);
			holder.imgAlbumArt =  (ImageView) vi.findViewById(R.id.img_pref_art);
			holder.tvTitle.setTypeface(typeface);
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}
		PreferenceItem p = (PreferenceItem) getItem(position);
		if(p != null) {
			// Matching goes through PreferenceItem.equals; the else branch clears the background
			// because a recycled row may still carry an earlier highlight.
			if(p.equals(selectedItem)) {
				vi.setBackgroundResource(R.color.holo_color);
			} else
				vi.setBackgroundDrawable(null);

			holder.tvTitle.setText(p.getTitle());
			holder.imgAlbumArt.setImageResource(p.getImageResource());
		}
		return vi;
	}

	public void setItems(List<PreferenceItem> items) {
		// A null argument becomes an empty list, so getCount returns 0 rather than relying on the
		// null check.
		albumList = items != null ? items : new ArrayList<PreferenceItem>();
		notifyDataSetChanged();
	}

	static class ViewHolder {
		TextView tvTitle;
		ImageView imgAlbumArt;
	}
}
