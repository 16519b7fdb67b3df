/*
 * Shows the global Last.fm top-track chart in a list and opens a tapped track's web page. The load
 * button calls loadTracks, which checks for a connection, swaps the info text and button for a
 * progress bar, and starts an AlbumSearch task. That task fetches the chart off the main thread
 * and pushes the outcome back through publishProgress, where onProgressUpdate either fills the
 * adapter or shows "No results found" with the button again. The task and the UI share the
 * adapter, the info text, the button and the progress bar, so they must already be bound by
 * onActivityCreated before any load.
 */
package com.ixvivio.blackplayer.player.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.bugsense.trace.BugSenseHandler;
import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.player.listadapter.FMTrackListAdapter;
import com.ixvivio.blackplayer.player.util.AndroidLastFmServerFactory;
import com.ixvivio.blackplayer.player.util.BlackPlayer;
import com.ixvivio.blackplayer.player.util.view.TypefaceResources;

import fm.last.api.Track;
import fm.last.api.WSError;

import java.io.IOException;

public class FMTopTracksFragment extends SherlockFragment implements 
	AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnKeyListener {
	private static final String tag = "AlbumArtActivity";

	private FMTrackListAdapter adapter;
	
	/**
	 * Holds the running fetch so a new load or onDestroy can cancel it; null until the first load.
	 */
	private AsyncTask<Void, Void, Void> loader;
	
	private ProgressBar progress_albumdetails;
	private TextView tvInfo;
	private Button btnLoad;
	private ListView listSongs;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		container.setBackgroundDrawable(null);
		return inflater.inflate(R.layout.fragment_fmtoptracks, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Typeface tfRegular = TypefaceResources.getRegular(getSherlockActivity());
		listSongs = (ListView) getView().findViewById(R.id.list_songs);
		
		// The adapter starts with no items; the list stays empty until a fetch succeeds.
		adapter = new FMTrackListAdapter(getSherlockActivity(), null);
		
		tvInfo = (TextView) getView().findViewById(R.id.tv_activity_albumArt_infotext);
		tvInfo.setTypeface(tfRegular);
		
		progress_albumdetails = (ProgressBar) getView().findViewById(R.id.progress_songlistloading);
		
		listSongs.setDivider(null);
		listSongs.setAdapter(adapter);
		listSongs.setSmoothScrollbarEnabled(true);
		listSongs.setFastScrollEnabled(true);
		listSongs.setOnItemClickListener(this);
		listSongs.setOnItemLongClickListener(this);
		
		btnLoad = (Button) getView().findViewById(R.id.btn_fmtoptracks_loadtracks);
		btnLoad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadTracks();
			}
		});

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		if(loader != null){
			loader.cancel(false);
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning true consumes the long press, which here does nothing else.
		return true;
	}
	
	public void loadTracks(){
		// Clears any earlier results first, so a failed or offline load never leaves stale tracks
		// on screen.
		adapter.setItems(null);
		// When offline, the info text and load button stay visible so the user can retry, and no
		// task is started.
		if(!BlackPlayer.hasInternet(getSherlockActivity())){
			tvInfo.setText("No internet connection!");
			tvInfo.setVisibility(View.VISIBLE);
			btnLoad.setVisibility(View.VISIBLE);
			if(progress_albumdetails != null){
				progress_albumdetails.setVisibility(ProgressBar.GONE);
			}
			return;
		}
		
		tvInfo.setVisibility(TextView.INVISIBLE);
		tvInfo.startAnimation(AnimationUtils.loadAnimation(
				getSherlockActivity(), R.anim.button_fadeout));
		btnLoad.setVisibility(View.GONE);
		btnLoad.startAnimation(AnimationUtils.loadAnimation(
				getSherlockActivity(), R.anim.button_fadeout));
		if (progress_albumdetails != null) {
			progress_albumdetails.setVisibility(ProgressBar.VISIBLE);
			progress_albumdetails.startAnimation(AnimationUtils.loadAnimation(
					getSherlockActivity(), R.anim.activity_start));
		}
		
		// Cancels a fetch still in flight so only the newest one updates the list.
		if(loader != null){
			loader.cancel(false);
		}
		
		loader = new AlbumSearch().execute((Void) null);
	}

	/**
	 * Keeps its result in the success and tracks fields, which doInBackground writes and
	 * onProgressUpdate reads on the UI thread.
	 */
	private class AlbumSearch extends AsyncTask<Void, Void, Void>{
		private boolean success = false;
		private Track[] tracks;
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				long start = System.currentTimeMillis();
				
				Track[] tempTracks = null;
				tempTracks = AndroidLastFmServerFactory.getSecureServer().getTopTracks();
				
				if (tempTracks != null) {
					Log.e("AlbumArtActivity", "Length: " + tempTracks.length);
					// Logs at most the first ten names, e.g. only three for a three-track result.
					for (int i = 0; i < 10 && i < tempTracks.length; i++) {
						Log.e("AlbumArtActivity", tempTracks[i].getName());
					}
				}

				tracks = tempTracks;
				success = true;
				// The UI update goes through onProgressUpdate rather than onPostExecute, which is
				// empty, so the list appears before the delay below.
				publishProgress();
				long timeSpent = System.currentTimeMillis() - start;

				// Pads the task to about 250 ms and skips gaps of 10 ms or less: a 100 ms fetch
				// sleeps 150 ms, while a 245 ms fetch does not sleep.
				if (timeSpent < 250 && (250 - timeSpent) > 10) {
					try {
						Thread.sleep(250 - timeSpent);
					} catch (InterruptedException i) {
					}
				}
			} catch (WSError e) {
				Log.e(tag, "Error on Artist search", e);
				success = false;
				publishProgress();
			} catch (IOException ioE) {
				Log.e(tag, "Error on Artist search", ioE);
				success = false;
				publishProgress();
			}

			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			if (progress_albumdetails != null) {
				progress_albumdetails.setVisibility(ProgressBar.GONE);
				progress_albumdetails.startAnimation(AnimationUtils
						.loadAnimation(getSherlockActivity(), R.anim.progress_fadeout));
			}

			// A successful but null or empty result is treated like a failure and shows "No
			// results found".
			if (success && tracks != null && tracks.length > 0) {
				adapter.setItems(tracks);
				listSongs.startAnimation(AnimationUtils.loadAnimation(
						getSherlockActivity(), R.anim.activity_start));
			} else {
				tvInfo.setText("No results found");
				tvInfo.setVisibility(TextView.VISIBLE);
				btnLoad.setVisibility(Button.VISIBLE);
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {
		}
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Tracks without a URL are ignored; any exception from parsing the URL or starting the
		// viewer is reported to BugSense instead of crashing.
		Track track = (Track) adapter.getItem(position);

		if (track != null && track.getUrl() != null) {
			try {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(track.getUrl())); 
				startActivity(browserIntent);
			} catch (Exception e) {
				BugSenseHandler.sendException(e);
			}
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		
		// Returning false leaves every key event unconsumed.
		return false;
	}
}
