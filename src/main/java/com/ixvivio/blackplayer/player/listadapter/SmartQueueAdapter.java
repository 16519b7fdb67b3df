/*
 * Shows the play queue as a strip of album-art rows, with the selected row drawn on a highlight
 * background. A background task reads the queued song IDs and the current song from
 * MusicController, resolves each to a Song, reverses the order and, on the UI thread, swaps the
 * result in and passes it to an optional QueueUpdateListener. The static
 * MusicHelpers.albumIgnoreCache is shared with the other list adapters and marks albums already
 * found to have no artwork. release cancels the load and closes the artwork SQL handler.
 */
package com.ixvivio.blackplayer.player.listadapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.Song;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.MusicController;
import com.ixvivio.blackplayer.player.util.BlackPlayer;
import com.ixvivio.blackplayer.player.util.QueueUpdateListener;
import com.ixvivio.blackplayer.player.util.sql.AlbumArtworkSQLHandler;
import com.ixvivio.blackplayer.player.util.view.SharedImageResources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SmartQueueAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<Song> songList;

	private Context con;
	private AlbumArtworkSQLHandler albumSQL;
	private QueueUpdateListener mQueueListener;
	private Drawable selectedBackground;
	private BitmapDrawable defaultArtwork;
	/**
	 * Index into songList of the row drawn with selectedBackground; setSelectedItem changes it and
	 * redraws every row.
	 */
	private int selectedPosition = 0;
	/**
	 * Most recently started QueueListLoader; refreshSongList checks its status before starting
	 * another one, and release cancels it.
	 */
	private AsyncTask<Void, Void, Void> loadTask;

	public SmartQueueAdapter(Activity c) {
		selectedBackground = c.getResources().getDrawable(R.color.original_holo);
		mInflater = LayoutInflater.from(c);
		con = c;

		songList = new ArrayList<Song>(0);
		defaultArtwork = SharedImageResources.getInstance().getSongSmall(con);
		albumSQL = new AlbumArtworkSQLHandler(c);

		// The list starts empty and fills only when the first background load posts its result, so
		// getCount is 0 until then.
		refreshSongList();
	}

	public void setQueueListener(QueueUpdateListener l) {
		mQueueListener = l;
	}

	public void setSelectedItem(int position) {
		selectedPosition = position;
		notifyDataSetChanged();
	}

	public synchronized void refreshSongList() {
		// A new load starts only when the previous task is FINISHED; while one is PENDING or
		// RUNNING the call does nothing. Once this block starts a task, loadTask is non-null and
		// the block below is skipped. The lock keeps two callers from both starting a task.
		if (loadTask != null) {
			if (loadTask.getStatus() != AsyncTask.Status.RUNNING
					&& loadTask.getStatus() != AsyncTask.Status.PENDING) {
				// executeOnExecutor only exists from API 11, so the isICS flag guards it and older
				// devices fall back to execute().
				if (BlackPlayer.isICS) {
					loadTask = new QueueListLoader().executeOnExecutor(MusicHelpers.extraWorkers, (Void[]) null);
				} else {
					loadTask = new QueueListLoader().execute((Void[]) null);
				}
			}
		}
		if (loadTask == null) {
			if (BlackPlayer.isICS) {
				loadTask = new QueueListLoader().executeOnExecutor(MusicHelpers.extraWorkers, (Void[]) null);
			} else {
				loadTask = new QueueListLoader().execute((Void[]) null);
			}
		}
	}

	public void release() {
		if (loadTask != null)
			loadTask.cancel(true);

		if (albumSQL != null)
			albumSQL.close();
	}

	/** Clear the adapter of all its elements. */
	public void clear() {
		if (songList != null) {
			songList.clear();
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return songList != null ? songList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Positions past the end give null, which getSelectedSong relies on when a reload leaves
		// selectedPosition beyond a shorter list.
		return position < songList.size() ? songList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/** Remove a song from the adapter. */
	public boolean removeItem(Song s) {
		if (s != null && songList != null) {
			// List.remove(Object) drops the first element equal to s and reports whether one was
			// found; observers are not notified here.
			return songList.remove(s);
		} else
			return false;
	}

	public Song getSelectedSong() {
		return (Song) getItem(selectedPosition);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder;
		if (convertView == null) {
			vi = mInflater.inflate(R.layout.listitem_smartqueue, null);
			holder = new ViewHolder();
			holder.imgAlbumArt = (ImageView) vi.findViewById(R.id.img_songlist_art);
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}

		// A queue entry is null when its ID resolved to no song; that row keeps whatever
		// background and art the recycled view already had.
		Song s = songList.get(position);
		if (s != null) {

			// Selected position
			if (selectedPosition == position && !holder.isSelected) {
				vi.setBackgroundDrawable(selectedBackground);
				holder.isSelected = true;

			} else if (selectedPosition != position && holder.isSelected) {
				vi.setBackgroundDrawable(null);
				holder.isSelected = false;
			}

			int albumid = s.getAlbumId();
			// A value of 1 marks an album known to have no art, and 0 (the default) means look it
			// up. Getting the defaultArtwork instance itself back marks the album, so later binds
			// skip this synchronous lookup through albumSQL.
			if (MusicHelpers.albumIgnoreCache.get(albumid, 0) == 0) {
				Drawable d = MusicHelpers.getLowCachedArtwork(con, albumid, defaultArtwork, albumSQL);

				if (d == defaultArtwork)
					MusicHelpers.albumIgnoreCache.put(albumid, 1);
				holder.imgAlbumArt.setImageDrawable(d);
			} else {
				holder.imgAlbumArt.setImageDrawable(defaultArtwork);
			}
		}

		return vi;
	}

	static class ViewHolder {
		ImageView imgAlbumArt;
		boolean isSelected;
	}

	public static int dpToPx(int dp, Context c) {
		Resources r = c.getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();
		// densityDpi over 160 gives the scale and the result is truncated: 57 dp at 240 dpi is 57
		// × 1.5 = 85.5, returned as 85.
		float px = dp * (metrics.densityDpi / 160f);
		return (int) px;
	}

	private class QueueListLoader extends AsyncTask<Void, Void, Void> {
		private List<Song> tempList;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// The new list is built in tempList off the UI thread and songList is not touched, so
			// rows bound during the load still read the old list.
			if (con != null) {
				// Get playqueue
				int[] queue = MusicController.getInstance().getPlayQueueAsIdArray();

				// Capacity leaves room for the current song, which is appended after the queue and
				// then comes first after the reverse: queue IDs 5, 8, 9 with current 3 give 3, 9,
				// 8, 5.
				tempList = new ArrayList<Song>(queue.length + 1);
				for (int i = 0; i < queue.length; i++) {
					tempList.add(MusicHelpers.getSongForID(queue[i], con));
				}

				// Add current
				int id = MusicController.getInstance().getCurrentSongID();
				// An ID of 0 or -1 means there is no current song, so nothing is appended.
				if (id != 0 && id != -1) {
					tempList.add(MusicHelpers.getSongForID(id, con));
				}
				// Reverse order
				Collections.reverse(tempList);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(Void result) {

			// tempList stays null when con was null; an empty list is put in its place so neither
			// the listener nor getCount sees null.
			if (tempList == null)
				tempList = new ArrayList<Song>(0);

			if (mQueueListener != null) {
				mQueueListener.onQueueUpdate(tempList);
			}

			// The listener is called first and receives the very list instance that becomes
			// songList; the swap and redraw run on the UI thread.
			songList = tempList;
			SmartQueueAdapter.this.notifyDataSetChanged();

		}
	}

	/** Returns the current queue. */
	public List<Song> getItems() {
		// Returns the live list, not a copy, so changes made through it show on the next redraw.
		return songList;
	}

	public boolean moveItem(int one, int two) {
		// two indexes the list after the removal: moveItem(0, 2) on A, B, C removes A to leave B,
		// C, then inserts at 2 for B, C, A. false only comes back when the removed element was
		// itself null; an out-of-range index throws from the List.
		Song s = songList.remove(one);
		if (s == null)
			return false;
		else {
			songList.add(two, s);
			notifyDataSetChanged();
			return true;
		}
	}

}
