/*
 * Lets the user replace a local album's cover art by searching Last.fm and choosing one of the
 * albums it returns. onCreate reads the Album from the intent and puts its title in the search
 * box. It then starts a search at once. search() shows an empty list, checks connectivity, cancels
 * any running loader and starts an AlbumSearch. The AlbumSearch puts its hits into a
 * FMAlbumListAdapter held in the shared adapter field. Tapping a hit asks for confirmation, then a
 * background task stores the art through MusicHelpers.getNewAlbumArt. On success it returns
 * RESULT_OK and closes the activity.
 */
package com.ixvivio.blackplayer.player.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.Album;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.listadapter.FMAlbumListAdapter;
import com.ixvivio.blackplayer.player.listadapter.PlaylistAddingAdapter;
import com.ixvivio.blackplayer.player.util.AndroidLastFmServerFactory;
import com.ixvivio.blackplayer.player.util.BlackPlayer;
import com.ixvivio.blackplayer.player.util.view.TypefaceResources;

import fm.last.api.WSError;

import java.io.IOException;

public class AlbumArtPickerActivity extends BlackPlayerActivity implements View.OnKeyListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

	/**
	 * Log tag shared by the activity and its inner tasks.
	 */
	private static final String tag = "AlbumArtActivity";
	private ListView listSongs;
	/**
	 * emptyAdapter is put on the list at the start of every search so old hits vanish. adapter is
	 * what onItemClick reads; it is replaced only when a search returns results.
	 */
	private BaseAdapter emptyAdapter, adapter;
	private Album bpAlbum;
	private EditText tvSearch;
	private TextView tvInfo;
	private ProgressBar progress_albumdetails;
	/**
	 * Most recent search task, kept so a new search or onDestroy can cancel it.
	 */
	private AsyncTask<Void, Void, Void> loader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_albumart);

		Typeface tfRegular = TypefaceResources.getRegular(this);

		// setup list
		listSongs = (ListView) findViewById(R.id.list_songs);
		emptyAdapter = new PlaylistAddingAdapter(this, null);
		adapter = new PlaylistAddingAdapter(this, null);

		bpAlbum = (Album) getIntent().getSerializableExtra("Album");

		Button btnSearch = (Button) findViewById(R.id.btn_activity_albumArt_search);
		btnSearch.setTypeface(tfRegular);

		tvSearch = (EditText) findViewById(R.id.tv_activity_albumArt_search);
		tvSearch.setOnKeyListener(this);
		tvSearch.setTypeface(tfRegular);
		tvSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's search action runs the same album search as the button; other
				// editor actions are passed on.
				if (actionId == EditorInfo.IME_ACTION_SEARCH && tvSearch != null) {
					search( tvSearch.getText().toString(), true);
					return true;
				}
				return false;
			}
		});

		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				search(tvSearch.getText().toString(), true);
			}
		});

		// Title
		TextView tvTitle = (TextView) findViewById(R.id.tv_activity_albumArt_title);
		Typeface tfRondaBold = TypefaceResources.getBold(this);
		tvTitle.setTypeface(tfRondaBold);

		// info text
		tvInfo = (TextView) findViewById(R.id.tv_activity_albumArt_infotext);
		tvInfo.setTypeface(tfRegular);

		// This only sets the message; search() checks connectivity again and stops early when
		// offline.
		if (!BlackPlayer.hasInternet(this)) {
			tvInfo.setText("No internet connection!");
		}

		ImageButton imgExit = (ImageButton) findViewById(R.id.btn_playlistactivity_close);
		imgExit.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_slidingmenuitems));
		imgExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Progressbar loading data
		progress_albumdetails = (ProgressBar) findViewById(R.id.progress_songlistloading);

		getSupportActionBar().hide();

		listSongs.setDivider(null);
		listSongs.setSmoothScrollbarEnabled(true);
		listSongs.setFastScrollEnabled(true);
		listSongs.setOnItemClickListener(this);
		listSongs.setOnItemLongClickListener(this);

		// The box is pre-filled with the album title and fully selected, so typing replaces it,
		// while the first search runs right away.
		if (bpAlbum != null) {
			tvSearch.setText(bpAlbum.getTitle());
			tvSearch.selectAll();
			search(bpAlbum.getTitle(), true);

		} else {
			Log.e(tag, "Error in AlbumPickerActivity, input Album was NULL.");
			finish();
		}

	}

	@Override
	protected void onDestroy() {
		// cancel(false) lets a running network call finish, but AsyncTask then skips onPostExecute
		// and any later publishProgress.
		if (loader != null)
			loader.cancel(false);
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int pos, long id) {
		// Only fm.last.api.Album items are acted on. Taps on any other kind of item, such as items
		// of the starting PlaylistAddingAdapter, do nothing.
		final Object item = adapter.getItem(pos);
		if (item != null && item instanceof fm.last.api.Album) {

			final fm.last.api.Album alb = (fm.last.api.Album) item;
			// The first image must exist and have a URL; otherwise the user is told there is
			// nothing to download.
			if (alb.getImages() != null && alb.getImages().length != 0 && alb.getImages()[0] != null && alb.getImages()[0].getUrl() != null) {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Set this Art for " + bpAlbum.getTitle() + "?");
				builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						final ProgressDialog pd = new ProgressDialog(AlbumArtPickerActivity.this);
						pd.setIndeterminate(true);
						pd.show();
						pd.setMessage("Downloading image...");

						AsyncTask<Void, Void, Void> downloadTask = new AsyncTask<Void, Void, Void>() {

							// Written on the background thread and read in onPostExecute once the
							// download attempt is over.
							private boolean success;

							@Override
							protected Void doInBackground(Void... params) {
								try {
									String artist = alb.getArtist();
									// A missing artist becomes "" before the getAlbumInfo lookup.
									if (artist == null) {
										artist = "";
									}

									// Try go for a more highres version of the
									// image first.
									if (getResources().getDisplayMetrics().densityDpi > 160) {

										fm.last.api.Album highResAlbum = null;

										try {
											highResAlbum = AndroidLastFmServerFactory.getSecureServer().getAlbumInfo(artist, alb.getTitle());
										} catch (Exception | WSError e) {
										}

										if (highResAlbum != null) {
											String s = highResAlbum.getURLforImageSize("mega");
											if (s != null) {
												success = MusicHelpers.getNewAlbumArt(highResAlbum, bpAlbum, AlbumArtPickerActivity.this);
												if (success) {
													return null;
												}
											}
										}
									}

									success = MusicHelpers.getNewAlbumArt(alb, bpAlbum, AlbumArtPickerActivity.this);

								} catch (Exception e) {
									Log.e(tag, "Error in getALbumArt dialog", e);
									success = false;
								}

								return null;
							}

							@Override
							protected void onPostExecute(Void result) {
								try {
									// Dismissal is wrapped in a try because the dialog's window
									// may already be gone when the task ends.
									if (pd != null && pd.isShowing())
										pd.dismiss();
								} catch (Exception e) {

								}

								// On success the caller gets RESULT_OK and the picker closes; on
								// failure it stays open so another hit can be tried.
								if (success) {
									setResult(RESULT_OK);
									Toast.makeText(AlbumArtPickerActivity.this, "New Album art downloaded and set.", Toast.LENGTH_SHORT).show();
									finish();
								} else {
									Toast.makeText(AlbumArtPickerActivity.this, "Failed to get new Album art.", Toast.LENGTH_SHORT).show();
								}

							}

						};
						downloadTask.execute((Void) null);
						// The confirmation closes as soon as the download starts; the progress
						// dialog covers the wait.
						dialog.cancel();

					}
				});

				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();

					}
				});

				builder.setCancelable(true);

				AlertDialog alert = builder.create();
				alert.show();

			} else {
				Toast.makeText(AlbumArtPickerActivity.this, "The Album has no image to download.", Toast.LENGTH_SHORT).show();
			}
		}

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View v, int pos, long id) {

		// Long presses are consumed and do nothing.
		return true;
	}

	/**
	 * album picks AlbumSearch when true, ArtistSearch when false; every call in this class passes
	 * true.
	 */
	public void search(String s, boolean album) {
		// The list is emptied first, so when offline it stays empty beside the message.
		listSongs.setAdapter(emptyAdapter);

		if (!BlackPlayer.hasInternet(this)) {
			tvInfo.setText("No internet connection!");
			if (progress_albumdetails != null) {
				progress_albumdetails.setVisibility(View.GONE);
			}
			return;
		}

		tvInfo.setText("");

		if (progress_albumdetails != null) {
			progress_albumdetails.setVisibility(View.VISIBLE);
			progress_albumdetails.startAnimation(AnimationUtils.loadAnimation(this, R.anim.activity_start));
		}

		// The previous search is cancelled before the new one starts, so its results are not
		// published over the new search.
		if (loader != null) {
			loader.cancel(false);
		}

		if (album) {
			loader = new AlbumSearch(s).execute((Void) null);
		} else {
			loader = new ArtistSearch(s.toString()).execute((Void) null);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics failures are logged and never stop the activity from starting.
		try {
			EasyTracker.getInstance().activityStart(this);
		} catch (Exception e) {
			Log.e(tag, "Error with Analytics", e);
		}

	}

	@Override
	public void onStop() {

		super.onStop();
		try {
			EasyTracker.getInstance().activityStop(this);
		} catch (Exception e) {
			Log.e(tag, "Error with Analytics", e);
		}
	}

	/**
	 * Results reach the UI through onProgressUpdate, not onPostExecute. Each path through
	 * doInBackground publishes exactly once.
	 */
	private class AlbumSearch extends AsyncTask<Void, Void, Void> {

		private fm.last.api.Album[] albums;

		private boolean success = false;

		private String s;

		public AlbumSearch(String s) {
			super();
			this.s = s;
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				long start = System.currentTimeMillis();

				albums = AndroidLastFmServerFactory.getSecureServer().searchForAlbum(s);
				success = true;

				// Results are shown as soon as they arrive; the padding below only delays when the
				// task ends.
				publishProgress((Void) null);

				long elapsed = System.currentTimeMillis() - start;

				// Pads the task to about 250 ms. A 100 ms search sleeps 150 ms. A 245 ms search
				// leaves only 5 ms, which is not over 10, so there is no sleep.
				if ((elapsed < 250) && (250 - elapsed > 10)) {
					try {
						Thread.sleep(250 - elapsed);
					} catch (InterruptedException e) {
					}
				}

			} catch (IOException e) {
				// Network and service errors still publish, with success false, so the progress
				// bar hides and "No results" is shown.
				Log.e(tag, "Error on Artist search", e);
				success = false;
				publishProgress((Void) null);
			} catch (WSError e) {
				Log.e(tag, "Error on Artist search", e);
				success = false;
				publishProgress((Void) null);
			}

			return null;

		}

		@Override
		protected void onProgressUpdate(Void... values) {
			if (progress_albumdetails != null) {
				progress_albumdetails.setVisibility(View.GONE);
				progress_albumdetails.startAnimation(AnimationUtils.loadAnimation(AlbumArtPickerActivity.this, R.anim.progress_fadeout));
			}

			if (success && albums != null && albums.length > 0) {

				// Replacing the shared adapter is what lets onItemClick resolve taps against these
				// results.
				adapter = new FMAlbumListAdapter(AlbumArtPickerActivity.this, albums);
				listSongs.setAdapter(adapter);
				listSongs.startAnimation(AnimationUtils.loadAnimation(AlbumArtPickerActivity.this, R.anim.activity_start));

			} else {
				tvInfo.setText("No results found for " + s);
			}
		}

		@Override
		protected void onPostExecute(Void result) {
		}
	}

	/**
	 * Only reached when search() gets album set to false. It does no background work and, on
	 * completion, only hides the progress bar.
	 */
	@Deprecated
	private class ArtistSearch extends AsyncTask<Void, Void, Void> {

		private ArtistSearch(String s) {
			super();
			this.s = s;
		}

		private String s;

		@Override
		protected Void doInBackground(Void... params) {

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (progress_albumdetails != null) {
				progress_albumdetails.setVisibility(View.GONE);
			}
		}

	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only Enter key-down runs a search and is consumed. Enter key-up and all other keys
		// return false, so the EditText handles them.
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
			if ( tvSearch != null) {
				search( tvSearch.getText().toString(), true);
			}
			return true;
		}
		return false;
	}

}
