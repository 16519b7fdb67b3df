/*
 * Binds albums to grid cells that show a title and artwork, reusing cells through a holder tagged
 * on each view. A cell first looks in the shared high-resolution cache. Only on a miss does it
 * show the default image and ask the fetcher for the art; albums in the shared ignore cache go
 * straight to the default image. Each holder remembers its album id and pending request, so a
 * recycled cell cancels the old request and skips work when it already shows the same album.
 */
package com.ixvivio.blackplayer.player.listadapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.Album;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.util.AlbumFetcherHighRes;
import com.ixvivio.blackplayer.player.util.BlackPlayer;
import com.ixvivio.blackplayer.player.util.view.SharedImageResources;
import com.ixvivio.blackplayer.player.util.view.TypefaceResources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AlbumGridListAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private List<Album> albumList;
	private BitmapDrawable defaultArtwork;
	private AlbumFetcherHighRes albumFetcher;	
	private Typeface typeface;

	public AlbumGridListAdapter(Context c, List<Album> albumList) {
		mContext = c;
		mInflater = LayoutInflater.from(mContext);
		if (albumList == null) {
			// An immutable empty list stands in for null; setItems later replaces it rather than
			// adding to it.
			this.albumList = Collections.emptyList();
		} else {
			this.albumList = albumList;
		}		
        defaultArtwork = SharedImageResources.getInstance().getAlbumGrid(mContext);
        // The fetcher is given no database handler, and whether it reads metadata follows the user
        // setting.
        albumFetcher = new AlbumFetcherHighRes(c, defaultArtwork, BlackPlayer.hasEnabledMetadata(c), null);
		typeface = TypefaceResources.getLight(mContext);
	}

	@Override
	public int getCount() {
		return albumList != null ? albumList.size() : 0;
	}

	public void release() {
	}

	@Override
	public Object getItem(int position) {
		return (albumList != null && position < albumList.size()) ? albumList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder;
		if (convertView == null) {
			vi = mInflater.inflate(R.layout.listitem_albumgrid, null);
			holder = new ViewHolder();
			holder.tvTitle = (TextView) vi.findViewById(R.id.tv_albumgrid_title);			
			holder.imgAlbumArt = (ImageView) vi.findViewById(R.id.img_albumgrid_art);
			holder.tvTitle.setTypeface(typeface);

			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();			
		}

		final int albumid = albumList.get(position).getId();
		// A fresh holder has albumID -1, so the first bind always loads unless the album id is
		// itself -1.
		if (albumid != holder.albumID) {
			
			// A recycled cell may still have a fetch pending for its previous album, and it is
			// cancelled before rebinding.
			if (holder.request != null) {
				holder.request.cancel();
			}
			
			holder.tvTitle.setText(albumList.get(position).getTitle());
			if(MusicHelpers.albumIgnoreCache.get(albumid, 0) == 0){
				if(MusicHelpers.sHighResArtCache != null){
					Drawable d = MusicHelpers.sHighResArtCache.get(albumid);
					// A cache hit is shown directly and leaves no request to cancel later.
					if(d != null){
						holder.imgAlbumArt.setImageDrawable(d);
						holder.request = null;
					} else {
						holder.imgAlbumArt.setImageDrawable(defaultArtwork);
						holder.request = albumFetcher.fetchAlbumArt(holder.imgAlbumArt, albumList.get(position));
					}					
				} else {
					holder.imgAlbumArt.setImageDrawable(defaultArtwork);
					holder.request = albumFetcher.fetchAlbumArt(holder.imgAlbumArt, albumList.get(position));
				}
			} else {
				holder.imgAlbumArt.setImageDrawable(defaultArtwork);
				holder.request = null;
			}					
			// The id is stored after loading starts, so the next bind of the same album to this
			// cell is skipped.
			holder.albumID = albumid;
		}

		return vi;
	}

	static class ViewHolder {
		TextView tvTitle;
		ImageView imgAlbumArt;
		AlbumFetcherHighRes.AlbumRequest request;
		int albumID = -1;
	}

	/**
	 * Replace old list with new items
	 * @param albums New album items
	 */
	public void setItems(List<Album> albums) {
		// Null becomes a new empty list, so getCount and getView always see a list.
		this.albumList = (albums == null) ? new ArrayList<Album>(0) : albums;				
		notifyDataSetChanged();
	}
}
