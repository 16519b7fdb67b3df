/*
 * Backs the draggable play-queue list. refreshSongList starts a QueueListLoader that reads queue
 * IDs from MusicController on a background thread, resolves each to a Song, appends the current
 * song and reverses the list so the current song sits at position 0; onPostExecute then swaps in
 * that list on the UI thread. getView styles row 0 as playing and hides its drag handle, and it
 * loads artwork from shared caches or through an AlbumFetcher request that is cancelled when the
 * row is rebound. moveItem and removeItem edit the same list in place for drag reordering, and
 * release cancels a loader still in flight.
 */
package com.ixvivio.blackplayer.player.listadapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.Song;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.MusicController;
import com.ixvivio.blackplayer.player.util.AlbumFetcher;
import com.ixvivio.blackplayer.player.util.BlackPlayer;
import com.ixvivio.blackplayer.player.util.view.SharedImageResources;
import com.ixvivio.blackplayer.player.util.view.TypefaceResources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QueueListAdapter extends BaseAdapter {

	private List<Song> songList;
	private LayoutInflater mInflater;
	private Context con;
	private AlbumFetcher fetcher;
	private BitmapDrawable defaultArtwork, dragIcon;
	private Typeface typeface, playingTypeface;
	private AsyncTask<String, Void, Void> loadTask;
	/**
	 * ARGB values: opaque grey for artists on rows that are not playing, opaque white for the
	 * playing row and for every title.
	 */
	private final static int normalColor = 0xFF999999, playingColor = 0xFFFFFFFF;

	public QueueListAdapter(Activity a) {
		mInflater = LayoutInflater.from(a);
		con = a;
		songList = new ArrayList<Song>(0);
		typeface = TypefaceResources.getLight(con);
		playingTypeface = TypefaceResources.getBold(con);

		defaultArtwork = SharedImageResources.getInstance().getSongSmall(con);
		dragIcon = SharedImageResources.getInstance().getDragIcon(con);
		fetcher = new AlbumFetcher(con, defaultArtwork, null);
	}

	public synchronized void refreshSongList() {
		Log.e("QueueAdapter", "refreshSongList");
		// A new loader starts only when none exists or the previous one is neither running nor
		// pending; a call made during a load is ignored and does not queue a second load.
		if(loadTask != null){ 
			if(loadTask.getStatus() != AsyncTask.Status.RUNNING &&
					loadTask.getStatus() != AsyncTask.Status.PENDING){
				// On the isICS path the task runs on the shared MusicHelpers.extraWorkers
				// executor; otherwise it uses the default execute.
				if(BlackPlayer.isICS)	
					loadTask = new QueueListLoader().executeOnExecutor(MusicHelpers.extraWorkers , "");
				else loadTask = new QueueListLoader().execute("");
			}
		}
		if(loadTask == null) {
			if(BlackPlayer.isICS)
				loadTask = new QueueListLoader().executeOnExecutor(MusicHelpers.extraWorkers, "");
			else loadTask = new QueueListLoader().execute("");
		}

	}

	public void release() {
		// A cancelled AsyncTask does not run onPostExecute, so songList is not replaced after
		// release.
		if(loadTask != null) loadTask.cancel(true);
	}
	
	public void clear() {
		// This empties the list object itself, so a list handed in through setQueue is emptied for
		// its other holders too.
		if(songList != null) songList.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (songList != null)? songList.size() : 0;
	}

	@Override
	public Object getItem(int location) {
		if(songList != null && location < songList.size()) {
			return songList.get(location);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public boolean removeItem(Song s) {
		if(s != null && songList != null) {
			// No notifyDataSetChanged here; the caller has to refresh the list after a removal.
			return songList.remove(s);
		}
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder;
		if(convertView == null) {
			vi = mInflater.inflate(R.layout.listitem_song_drag_right, null);
			// Rows are fixed at 57dp; see dpToPx for the conversion.
			vi.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, (int) dpToPx(57, con)));
			holder = new ViewHolder();
			holder.tvTitle = (TextView) vi.findViewById(R.id.tv_singlesong_title);
			holder.tvTitle.setTypeface(typeface);

			// Titles stay white on every row; only the typefaces and the artist color change with
			// the playing state.
			holder.tvTitle.setTextColor(playingColor);

			holder.tvArtist = (TextView) vi.findViewById(R.id.tv_singlesong_artist);
			holder.tvArtist.setTypeface(typeface);
			holder.imgAlbumArt =  (ImageView) vi.findViewById(R.id.img_songlist_art);
			holder.drag = (ImageView) vi.findViewById(R.id.drag);
			holder.drag.setImageDrawable(dragIcon);
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}

		if(songList != null && position < songList.size()) {	

			Song s = songList.get(position);

			if(s != null ) {
				// The holder's isPlaying flag records the row's current styling, so the typeface
				// and color calls run only when a recycled row changes between the playing and
				// normal states.
				if(position == 0 && !holder.isPlaying) {
					holder.tvTitle.setTypeface(playingTypeface);
					holder.tvArtist.setTypeface(playingTypeface);
					holder.tvArtist.setTextColor(playingColor);
					holder.isPlaying = true;
				} else if (position != 0 && holder.isPlaying) {
					holder.tvTitle.setTypeface(typeface);
					holder.tvArtist.setTypeface(typeface);
					holder.tvArtist.setTextColor(normalColor);
					holder.isPlaying = false;
				}

				if(position == 0) {
					holder.drag.setVisibility(View.INVISIBLE);
				} else
					holder.drag.setVisibility(View.VISIBLE);

				// Cancels an art fetch started for this row's previous song so that stale artwork
				// cannot land on the new one.
				if(holder.request != null) {
					holder.request.cancel();
					holder.request = null;
				}
				
				holder.tvTitle.setText(s.getTitle());
				holder.tvArtist.setText(s.getArtist());


				int albumid = s.getAlbumId();
				// albumIgnoreCache holds 1 for albums already found to have no artwork; the
				// default of 0 means artwork should be tried.
				if(MusicHelpers.albumIgnoreCache.get(albumid, 0) == 0) {
					// If the low-res cache exists, a hit is shown at once; a miss starts an async
					// fetch and shows the default artwork until the fetch finishes.
					if(MusicHelpers.sLowResArtCache != null){
						Drawable d = MusicHelpers.sLowResArtCache.get(albumid);
						if(d != null)
							holder.imgAlbumArt.setImageDrawable(d);
						else {
							holder.request = fetcher.fetchAlbumArt(holder.imgAlbumArt, albumid);
							holder.imgAlbumArt.setImageDrawable(defaultArtwork);
						}
					} else {
						Drawable d = MusicHelpers.getLowCachedArtwork(con, albumid, defaultArtwork, null);
						// This is an identity comparison: getting back the default drawable itself
						// marks the album so later binds skip the lookup.
						if(d == defaultArtwork) {
							MusicHelpers.albumIgnoreCache.put(albumid, 1);
						}
						holder.imgAlbumArt.setImageDrawable(d);
					}
				} else {
					holder.imgAlbumArt.setImageDrawable(defaultArtwork);
				}
			}
		}
		return vi;
	}


	public static int dpToPx(int dp, Context c) {
		DisplayMetrics displayMetrics = null;
		if(c != null)  displayMetrics = c.getResources().getDisplayMetrics();
		// Example: densityDpi 320 gives 57 * (320 / 160) = 114 px; with no context the result is
		// 60 px whatever dp is.
		int px = displayMetrics == null? 60 : (int) (dp * (displayMetrics.densityDpi / 160f));       
		return px;
	}


	public void setQueue(List<Song> queue) {
		// The given list is kept by reference, so later moves and removals change the caller's
		// list.
		songList = queue != null ? queue : new ArrayList<Song>(0);
		notifyDataSetChanged();
	}
	
	public List<Song> getItems() {
		return songList;
	}
	
	public boolean moveItem(int from, int to) {
		if(songList != null) {
			// The destination index applies after the removal: [A,B,C] with moveItem(0, 2) becomes
			// [B,C] and then [B,C,A].
			Song s = songList.remove(from);
			if(s != null) {
				songList.add(to, s);
				notifyDataSetChanged();
				return true;
			}
		}
		return false;
	}


	static class ViewHolder {
		ImageView drag;
		boolean isPlaying;
		TextView tvTitle, tvArtist;
		ImageView imgAlbumArt;
		AlbumFetcher.AlbumRequest request;
	}

	private class QueueListLoader extends AsyncTask<String, Void, Void> {

		private List<Song> tempList;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(String... params) {
			if(con != null) {
				MusicController mc = MusicController.getInstance();
				// The capacity leaves one extra slot for the current song appended below.
				int[] playQueue = mc.getPlayQueueAsIdArray();
				tempList = new ArrayList<Song>(playQueue.length + 1);
				
				for (int i = 0; i < playQueue.length; i++) {
					tempList.add(MusicHelpers.getSongForID(playQueue[i], con));
				}
				int currentID = MusicController.getInstance().getCurrentSongID();
				// 0 and -1 both count as no current song.
				if(currentID != 0 && currentID != -1)
					tempList.add(MusicHelpers.getSongForID(currentID, con));
				// Appending the current song last and then reversing puts it first: queue [5,7]
				// with current 3 gives [5,7,3], which becomes [3,7,5], and row 0 is styled as
				// playing.
				Collections.reverse(tempList);
			}				
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... result) {
		}

		@Override
		protected void onPostExecute(Void result) {
			// tempList stays null when con was null, so an empty list is used instead.
			if(tempList == null) 
				tempList = new ArrayList<Song>(0);

			// This runs on the UI thread, so the list is replaced there before the refresh.
			songList = tempList;
			notifyDataSetChanged();
		}					
	}

}
