/*
 * Shows the songs of one genre passed in the launching intent, with an extra first row that plays
 * the whole genre shuffled. onCreate reads the Genre, wires up the list and starts SongLoader.
 * SongLoader fetches the members off the main thread, adds that row at the front and hands the
 * list to the shared adapter. Taps rebuild the MusicController play queue from the adapter's
 * contents, and long presses open a song dialog. While resumed, the activity observes
 * MusicController and redraws its rows when the song changes.
 */
package com.ixvivio.blackplayer.player.activities;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.Genre;
import com.ixvivio.blackplayer.music.Song;
import com.ixvivio.blackplayer.music.helpers.DialogHelpers;
import com.ixvivio.blackplayer.music.helpers.GenreHelpers;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.MusicController;
import com.ixvivio.blackplayer.player.listadapter.SimpleSongAdapter;
import com.ixvivio.blackplayer.player.util.BlackPlayer;
import com.ixvivio.blackplayer.player.util.view.TypefaceResources;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

public class GenreActivity extends BlackPlayerActivity implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, PropertyChangeListener {
	
	private Genre g;
	private SimpleSongAdapter adapter;
	private ProgressBar progress_albumdetails;
	private ListView listSongs;
	private AsyncTask<Void, Void,Void> loader;
	
	private static final String tag = "GenreActivity";

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_genre);
		// The adapter starts with no items and is attached before loading ends, so the list stays
		// empty until SongLoader's onPostExecute calls setItems.
		adapter = new SimpleSongAdapter(this, null);
		
		g = (Genre) getIntent().getSerializableExtra("Genre");
		
		// Without a Genre extra the activity finishes at once; because finish() is called from
		// onCreate, onStart and onResume are skipped and onDestroy runs with loader still null.
		if(g != null){
			TextView tvTitle = (TextView) findViewById(R.id.tv_album_title);
			tvTitle.setTypeface(TypefaceResources.getBold(this));
			tvTitle.setText(g.getTitle());
			
		
			listSongs = (ListView) findViewById(R.id.list_songs);
			ImageButton imgExit = (ImageButton) findViewById(R.id.btn_playlistactivity_close);
			imgExit.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_slidingmenuitems));
			imgExit.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					GenreActivity.this.finish();
				}
			});
			
			getSupportActionBar().hide();
			
			progress_albumdetails = (ProgressBar) findViewById(R.id.progress_songlistloading);
			
			// The task is kept so onDestroy can cancel it; its background step reads g, which must
			// already be set at this point.
			loader = new SongLoader().execute((Void) null);			
			
			// When BlackPlayer.isICS is true the spinner is hidden straight away rather than when
			// loading ends.
			if(BlackPlayer.isICS){
				progress_albumdetails.setVisibility(View.GONE);
			}
			listSongs.setAdapter(adapter);
			listSongs.setDivider(null);
			listSongs.setSmoothScrollbarEnabled(false);
			listSongs.setFastScrollEnabled(true);
			listSongs.setOnItemClickListener(this);
			listSongs.setOnItemLongClickListener(this);
		} else {
			GenreActivity.this.finish();
			Log.e(tag, "Errror in GenreActivity, invalid GenreId");
		}
	}
	
	@Override
	public void onStart(){
		super.onStart();
		try{
			EasyTracker.getInstance().activityStart(this);
        }catch(Exception e){
        	Log.e(tag, "Error with Analytics", e);
        }
	}
	
	@Override
	public void onStop(){
		super.onStop();
		try{
			EasyTracker.getInstance().activityStop(this);
        }catch(Exception e){
        	Log.e(tag, "Error with Analytics", e);
        }
	}
	
	@Override
	protected void onDestroy() {
		if(loader != null){
			// cancel(false) does not interrupt a running query, but it keeps onPostExecute from
			// being called, so a late load never touches the released adapter.
			loader.cancel(false);
		}
		if(adapter != null){
			adapter.release();
		}
		g = null;
		super.onDestroy();
	}

	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		// Row 0 is the "Play all songs" entry added by SongLoader, so it queues the whole genre
		// shuffled and closes this screen.
		if(pos == 0){
			playAllTracks();
			finish();
		} else {
			Song s = (Song) adapter.getItem(pos);
			if(s != null){
				int songID = s.getId();
				// An id of -1 is what the added header row carries; such a row is never queued.
				if(songID != -1){
					MusicHelpers.checkService(this);
					// The queue is rebuilt from the tapped song: it is added and played first,
					// then up to 65 following rows are appended, e.g. tapping row 10 of 100 queues
					// rows 11 through 75. Rows of type 4 are skipped but still count toward the
					// 65.
					MusicController.getInstance().clearPlayQueue();
					MusicController.getInstance().addSongQuite(s.getData(), songID);
					Song s1;
					int count = 0;
					MusicController.getInstance().play();
					for(int i = pos+1; i < adapter.getSize() && count < 65; i++, count++){
						s1 = (Song) adapter.getItem(i);
						if(s1 != null && s1.getType() != 4){
							MusicController.getInstance().addSong(s1.getData(), s1.getId());
						}
					} 
				}
			}
		}
	}

	public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) {
		// Returning false for the header row leaves the long press unconsumed, so no dialog opens
		// for it.
		if(pos == 0){
			return false;
		} else {
			Song s = (Song) adapter.getItem(pos);
			DialogHelpers.showSongDialog(s, this);
			return true;
		}
	}
	
	private void playAllTracks() {
		MusicHelpers.checkService(this);

		MusicController instance = MusicController.getInstance();
		instance.clearPlayQueue();
		// Every row is queued except those with id -1, so the header never enters the queue before
		// it is shuffled.
		for(Song s : adapter.getItemList()){
			if(s.getId() != -1){
				instance.addSong(s.getData(), s.getId());
			}
		}
		instance.shufflePlayQueue();
		instance.play();
	}
	
	private class SongLoader extends AsyncTask<Void, Void, Void> {
		private List<Song> resultList;
		@Override
		protected Void doInBackground(Void... params) {
			resultList = GenreHelpers.getGenreMembers(GenreActivity.this, g.getId());
			// The header uses id -1, which onItemClick and playAllTracks rely on to keep it out of
			// the queue, and it sits at index 0 to match the pos == 0 checks.
			resultList.add(0, new Song(-1, "", "Play all songs", "Randomized", 0, 0));
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread after the load: setItems swaps in the list with the header
			// first, then the list animates in and the spinner is hidden.
			adapter.setItems(resultList);
			listSongs.startAnimation(AnimationUtils.loadAnimation(GenreActivity.this, R.anim.fragment_start));
			if(progress_albumdetails != null)
				progress_albumdetails.setVisibility(View.GONE);
		}
		
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Only the "SongChanged" event triggers a redraw; other property names are ignored.
		if(event.getPropertyName() == "SongChanged" ) {
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onResume(){
		// Registering here and removing in onPause means propertyChange only redraws while the
		// activity is in the foreground.
		MusicController.getInstance().addObserver(this);
		super.onResume();
	}
	
	@Override
	public void onPause(){
		MusicController.getInstance().removeObserver(this);
		super.onPause();
	}
}
