/*
 * Binds a list of albums to large rows that show a title and artwork, reusing row views through a
 * holder tagged on each view. Artwork comes from a high-resolution fetcher while one is held. Once
 * release has dropped the fetcher, rows use a lower-resolution lookup through the artwork database
 * handler instead. Albums flagged in the shared ignore cache show the default image, and a
 * low-resolution lookup that falls back to the default adds the album to that cache. The fetcher
 * and the database handler are created together and closed together by release.
 */
package com.ixvivio.blackplayer.player.listadapter;

import android.content.Context;
import android.content.res.Resources;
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
import com.ixvivio.blackplayer.player.util.sql.AlbumArtworkSQLHandler;
import com.ixvivio.blackplayer.player.util.view.TypefaceResources;

import java.util.ArrayList;
import java.util.List;

public class AlbumBigListAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private List<Album> albumList;
	private BitmapDrawable defaultArtwork;
	private AlbumFetcherHighRes albumFetcher;	
	private Typeface typeface;
	private AlbumArtworkSQLHandler albumSQL;

	public AlbumBigListAdapter(Context c, List<Album> albumList) {
		mContext = c;
		mInflater = LayoutInflater.from(mContext);
		// A null list becomes an empty one, so getCount and getView work before setItems supplies
		// data.
		if (albumList == null) {
			this.albumList = new ArrayList<Album>();
		} else {
			this.albumList = albumList;
		}	
		this.albumSQL = new AlbumArtworkSQLHandler(c);		
		Resources r = mContext.getResources();
        // The fallback image is decoded once from a raw resource and shared by every row and by
        // the fetcher.
        defaultArtwork = new BitmapDrawable(r, MusicHelpers.decodeAndClose(r.openRawResource(R.drawable.album_grid_fut), null));
        albumFetcher = new AlbumFetcherHighRes(c, defaultArtwork, true, albumSQL);
		typeface = TypefaceResources.getLight(mContext);
	}

	@Override
	public int getCount() {
		return albumList != null ? albumList.size() : 0;
	}

	/** Releases the artwork fetcher and closes the artwork database. */
	public void release() {		
		if(albumFetcher != null) {
			albumFetcher.release();
		}
		albumFetcher = null;	
		
		if(albumSQL != null){
			albumSQL.close();
			albumSQL = null;
		}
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
			vi = mInflater.inflate(R.layout.listitem_bigalbum, null);
			holder = new ViewHolder();
			holder.tvTitle = (TextView) vi.findViewById(R.id.tv_bigalbum_title);
			holder.imgAlbumArt = (ImageView) vi.findViewById(R.id.img_bigalbum_art);
			holder.tvTitle.setTypeface(typeface);

			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}

		final int albumid = albumList.get(position).getId();
		// Rebinding is skipped when the recycled view already shows this album, so scrolling back
		// does not restart a fetch. Holders start at -1, so the first bind always loads unless the
		// album id is itself -1.
		if (albumid != holder.albumID) {
			// A recycled view may still have a fetch pending for its previous album, and it is
			// cancelled before the view is pointed at the new one.
			if (holder.request != null) {
				holder.request.cancel();
			}
			 holder.albumID = albumid;
			
			holder.tvTitle.setText(albumList.get(position).getTitle());

			if (albumFetcher != null) {
				if(MusicHelpers.albumIgnoreCache.get(albumid, 0) == 0){
					// albumID was just set to the new id, so this tests whether the album's own id
					// is -1.
					if(holder.albumID != -1){
						holder.imgAlbumArt.setImageDrawable(defaultArtwork);
					}
					holder.request = albumFetcher.fetchAlbumArt(holder.imgAlbumArt, albumList.get(position));
				} else {
					if(holder.albumID != -1){
						holder.imgAlbumArt.setImageDrawable(defaultArtwork);
					}
					holder.request = null;					
				}
			} else {				
				// This path is taken after release, when the high-resolution fetcher is gone.
				if(MusicHelpers.albumIgnoreCache.get(albumid, 0) == 0){
					Drawable d = MusicHelpers.getLowCachedArtwork(mContext, albumid, defaultArtwork, albumSQL);
					// This is an identity check: a lookup that fell back to the default is
					// recorded as 1 in the ignore cache, so later binds of this album skip the
					// lookup.
					if(d == defaultArtwork) 
						MusicHelpers.albumIgnoreCache.put(albumid, 1);
					holder.imgAlbumArt.setImageDrawable(d);
				} else {
					holder.imgAlbumArt.setImageDrawable(defaultArtwork);
				}
			}
		}

		return vi;
	}

	static class ViewHolder {
		TextView tvTitle;
		ImageView imgAlbumArt;
		AlbumFetcherHighRes.AlbumRequest request;
		/**
		 * -1 marks a holder that has never been bound to an album.
		 */
		int albumID = -1;
	}

	/**
	 * Replace old list with new items
	 * @param albums New album items
	 */
	public void setItems(List<Album> albums) {
		// The list is stored as given; getCount and getItem treat null as empty.
		this.albumList = albums;
		notifyDataSetChanged();
	}
}
