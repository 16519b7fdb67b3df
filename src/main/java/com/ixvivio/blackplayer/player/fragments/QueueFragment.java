/*
 * Shows MusicController's play queue in a drag-sort list in which row 0 is the current song and
 * the rows after it are upcoming songs. Taps skip ahead, drags reorder and swipes remove. Each of
 * these asks MusicController first and changes the QueueListAdapter only when the controller
 * succeeds. Buttons shuffle the queue and save it to a playlist, and a checkbox toggles repeat,
 * keeping it in the "player_repeat" preference. While resumed, the fragment registers with
 * ViewPagerActivity so that onQueueUpdate pushes new queues into the adapter, and propertyChange
 * refreshes the list on queue events.
 */
package com.ixvivio.blackplayer.player.fragments;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.AbstractMusic;
import com.ixvivio.blackplayer.music.Song;
import com.ixvivio.blackplayer.music.helpers.DialogHelpers;
import com.ixvivio.blackplayer.player.MusicController;
import com.ixvivio.blackplayer.player.activities.ViewPagerActivity;
import com.ixvivio.blackplayer.player.listadapter.QueueListAdapter;
import com.ixvivio.blackplayer.player.util.QueueUpdateListener;
import com.ixvivio.blackplayer.player.util.deprecated.OnOverflowClickListener;
import com.ixvivio.blackplayer.player.util.view.TypefaceResources;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

public class QueueFragment extends SherlockFragment implements PropertyChangeListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, OnOverflowClickListener, DragSortListView.DropListener,
		DragSortListView.RemoveListener, QueueUpdateListener {
	private DragSortListView listPlayQueue;
	private CheckBox chbx_repeatmusic;
	private QueueListAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The start time is recorded so that onActivityCreated can log how long setup took.
		startTime = System.currentTimeMillis();
		container.setBackgroundDrawable(null);
		
		View v = inflater.inflate(R.layout.fragment_playlistqueue, container, false);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		listPlayQueue = (DragSortListView) getView().findViewById(R.id.list_playqueue);
		// Setup dragsort controller (drag init mode 1, remove mode 1)
		DragSortController controller = new DragSortController(listPlayQueue, R.id.drag, 1, 1);
		controller.setFlingHandleId(R.id.drag);
		controller.setRemoveEnabled(true);
		controller.setSortEnabled(true);
		controller.setRemoveMode(1);
		controller.setDragInitMode(1);

		listPlayQueue.setFloatViewManager(controller);
		// The controller also has to receive touch events, otherwise drags and flings on the
		// R.id.drag handle are never detected.
		listPlayQueue.setOnTouchListener(controller);
		listPlayQueue.setDropListener(this);
		listPlayQueue.setRemoveListener(this);

		adapter = new QueueListAdapter(getSherlockActivity());
		listPlayQueue.setDivider(null);
		listPlayQueue.setSmoothScrollbarEnabled(false);
		listPlayQueue.setFastScrollEnabled(true);
		listPlayQueue.setOnItemClickListener(this);
		listPlayQueue.setOnItemLongClickListener(this);
		listPlayQueue.setAdapter(adapter);

		Typeface regular = TypefaceResources.getRegular(getSherlockActivity());

		Button btn_playqueue_shuffle = (Button) getSherlockActivity().findViewById(R.id.btn_playqueu_shuffle);
		btn_playqueue_shuffle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MusicController.getInstance().shufflePlayQueue();
			}
		});
		btn_playqueue_shuffle.setTypeface(regular);
		final Button btnSavePlaylist = (Button) getSherlockActivity().findViewById(R.id.btn_playqueue_saveplayqueu);
		btnSavePlaylist.setTypeface(regular);
		btnSavePlaylist.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (adapter != null) {
					// An empty queue shows an alert instead of opening the playlist dialog.
					if(adapter.isEmpty()){
						Crouton.makeText(getSherlockActivity(), "No tracks to save.", Style.ALERT).show();
					} else{
						DialogHelpers.showAddSongToPlaylistDialog(adapter.getItems(), getSherlockActivity());
					}
					
				}
			}
		});

		chbx_repeatmusic = (CheckBox) getSherlockActivity().findViewById(R.id.chbx_playqueue_repeatlist);
		chbx_repeatmusic.setTypeface(regular);
		chbx_repeatmusic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The new state goes to the controller and is saved to preferences, where onResume
				// restores it from.
				MusicController.getInstance().setEnableRepeat(isChecked);
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity());
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("player_repeat", isChecked);
				editor.commit();
			}
		});
		super.onActivityCreated(savedInstanceState);
		long t2 = System.currentTimeMillis();
		Log.d("QueueFragment", "QueueFragment loaded in " + (t2-startTime) +" ms.");
	}
	
	private long startTime;
	
	@Override
	public void onResume() {
		// The preference is read again on every resume, so the checkbox follows changes made
		// elsewhere while the fragment was paused.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity());
		// Defaults to repeat off. setChecked runs the listener below only when the value changes,
		// which then writes the same value back to the controller and preferences.
		chbx_repeatmusic.setChecked(sp.getBoolean("player_repeat", false));
		
		// The queue may have changed while the listener was unregistered, so the list is reloaded
		// on each resume.
		adapter.refreshSongList();
		if(getSherlockActivity() instanceof ViewPagerActivity){
			ViewPagerActivity activity = (ViewPagerActivity) getSherlockActivity();
			activity.setQueueListener(this);
		}
		super.onResume();
	}
	
	@Override
	public void onPause() {
		if(getSherlockActivity() instanceof ViewPagerActivity){
			ViewPagerActivity activity = (ViewPagerActivity) getSherlockActivity();
			// Unregistering stops queue updates from reaching this fragment while it is not in the
			// foreground.
			activity.setQueueListener(null);
		}
		super.onPause();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Both a queue change and the end of a song reload the list from the controller.
		if (evt.getPropertyName() == "PlayQueueChanged") {
			adapter.refreshSongList();
		} else if (evt.getPropertyName() == "MusicEnded") {
			adapter.refreshSongList();
		}
	}
	
	@Override
	public void onDestroy() {
		if(adapter != null){
			// Lets the adapter free whatever it holds before the fragment goes away.
			adapter.release();
		}
		super.onDestroy();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		AbstractMusic item = (AbstractMusic) adapter.getItem(position);
		// type 1 is a song
		if (item.getType() == 1) {
			DialogHelpers.showSongDialog((Song) item, getSherlockActivity());
			return true;
		}
		return false;
	}

	@Override
	public void onOverflowClick(int position, View v) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// A tap on row N skips forward N songs, so that row becomes the current song. For example,
		// tapping row 3 calls nextSongNTimes(3). Row 0 only resumes playback, and only when it is
		// paused.
		if (pos != 0) {
			MusicController.getInstance().nextSongNTimes(pos);
		} else if (pos == 0){
			if (MusicController.getInstance().isPaused()) {
				MusicController.getInstance().play();
			} 
		}
	}

	@Override
	public void remove(int which) {
		// position 0 is the current song and is not removed
		if(which == 0){
			// The adapter's data is unchanged, so notifying it redraws the current-song row that
			// was swiped away.
			adapter.notifyDataSetChanged();
		} else{
			Song song = (Song)adapter.getItem(which); 
			if(song != null){
				// The queue entry is matched by the song's data value, and the row is removed only
				// if the controller actually removed it.
				if(MusicController.getInstance().removeFromQueue(song.getData())){
					adapter.removeItem(song);
					adapter.notifyDataSetChanged();
				}
			}
			
		}
		
	}

	@Override
	public void drop(int from, int to) {
		if(from == 0 || to == 0)
			return; // the current song is unmovable

		// The controller's queue excludes the current song, so each row maps to queue index row −
		// 1. For example, dragging row 3 to row 1 moves queue item 2 to index 0.
		if (MusicController.getInstance().movePlayqueueItem(from - 1, to - 1)) {
			adapter.moveItem(from, to);
		} else {
			Log.e("QueueFrag", "Error while moving an item!");
		}
	}

	@Override
	public void onQueueUpdate(List<Song> queue) {
		// Updates that arrive after the fragment is detached, or before the adapter exists, are
		// ignored.
		if(getSherlockActivity() != null && adapter != null){
			adapter.setQueue(queue);
		}
		
	}

}
