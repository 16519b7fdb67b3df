/*
 * Fills an artist biography view from a local artist image cache or, when that cache entry lacks
 * data, from Last.fm. onActivityCreated starts an ArtistMetaRetriever task and keeps it so
 * onDestroy can cancel it. The task reads the artist from the fragment arguments off the main
 * thread and stores any Last.fm result in the fragment field fmArtist. Back on the main thread it
 * renders either that biography or the cached summary as HTML, and hands a Last.fm result to the
 * host when that host is a NewArtistActivity.
 */
package com.ixvivio.blackplayer.player.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.activities.NewArtistActivity;
import com.ixvivio.blackplayer.player.util.AndroidLastFmServerFactory;
import com.ixvivio.blackplayer.player.util.ArtistImage;
import com.ixvivio.blackplayer.player.util.BlackPlayer;
import com.ixvivio.blackplayer.player.util.sql.ArtistImageSQLHandler;
import com.ixvivio.blackplayer.player.util.view.TypefaceResources;

import fm.last.api.Artist;
import fm.last.api.WSError;

import java.io.IOException;

public class ArtistBioFragment extends SherlockFragment {

	private static final String tag = "ArtistBioFrag";
	/**
	 * Written by the background task and read in onPostExecute; stays null when the cache entry
	 * was complete or the request failed.
	 */
	private Artist fmArtist;
	private AsyncTask<Void, Void, Void> loader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater
				.inflate(R.layout.fragment_artistbio, container, false);
	}

	@Override
	public void onDestroy() {
		// Cancelling with interruption lets a blocked request be interrupted, and a cancelled
		// AsyncTask skips onPostExecute, so no view is updated after destroy.
		if (loader != null)
			loader.cancel(true);
		super.onDestroy();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// From ICS on, the task runs on the MusicHelpers.extraWorkers executor instead of the
		// default one; older versions use plain execute.
		if (BlackPlayer.isICS)
			loader = new ArtistMetaRetriever().executeOnExecutor(
					MusicHelpers.extraWorkers, (Void) null);
		else
			loader = new ArtistMetaRetriever().execute((Void) null);
		super.onActivityCreated(savedInstanceState);
	}

	private class ArtistMetaRetriever extends AsyncTask<Void, Void, Void> {

		/**
		 * Cached entry for this artist's title, or null when the database has none.
		 */
		private ArtistImage image;

		@Override
		protected Void doInBackground(Void... params) {
			com.ixvivio.blackplayer.music.Artist artist = (com.ixvivio.blackplayer.music.Artist) getArguments()
					.getSerializable("Artist");
			if (artist == null)
				getSherlockActivity().finish();
			else {
				try {
					ArtistImageSQLHandler sql = new ArtistImageSQLHandler(
							getSherlockActivity());
					image = sql.getArtistImage(artist.getTitle());
					// The handler is closed right after the lookup, before any network request
					// starts.
					sql.close();

					// Fall back to Last.fm when the cached entry is incomplete
					if (image == null || image.getHighResUrl() == null
							|| image.getSummary() == null
							|| image.getHighResUrl().length() == 0
							|| image.getSummary().length() == 0) {
						// Example: a cached row with a summary but an empty high-res URL still
						// triggers this request; only a row with both fields non-empty skips it.
						// The request asks for English text.
						fmArtist = AndroidLastFmServerFactory.getSecureServer()
								.getArtistInfo(artist.getTitle(), null, "en",
										null);
					}
				} catch (IOException e) {
					Log.e(tag, "Error in ArtistBioFram", e);
				} catch (WSError err) {
					Log.e(tag, "Error in ArtistBioFram", err);
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			// The fragment may have been detached while the task ran; without an activity and a
			// view there is nothing to update.
			if (getSherlockActivity() == null || getView() == null)
				return;

			ProgressBar progressBar = (ProgressBar) getView().findViewById(
					R.id.progressBar_artistbio);
			// Hidden in every outcome, including when neither source produced text, which leaves
			// the bio view as it was inflated.
			progressBar.setVisibility(View.GONE);

			// A Last.fm result takes priority over the cached summary, and its bio is shown only
			// when its content is present.
			if (fmArtist != null) {
				TextView tvBio = (TextView) getView().findViewById(
						R.id.tv_artistbio_bio);
				if (fmArtist.getBio() != null
						&& fmArtist.getBio().getContent() != null) {
					tvBio.setTypeface(TypefaceResources
							.getRegular(getSherlockActivity()));
					tvBio.setText(Html.fromHtml(fmArtist.getBio().getContent()));
				}
				// Only a NewArtistActivity host receives the fetched artist object; other hosts
				// just get the text shown here.
				if (getSherlockActivity() instanceof NewArtistActivity) {
					((NewArtistActivity) getSherlockActivity())
							.onRecieveArtistMeta(fmArtist);
				}
			} else if (image != null) {
				TextView tvBio = (TextView) getView().findViewById(
						R.id.tv_artistbio_bio);
				if (image.getSummary() != null) {
					tvBio.setTypeface(TypefaceResources
							.getRegular(getSherlockActivity()));
					tvBio.setText(Html.fromHtml(image.getSummary()));
					tvBio.startAnimation(AnimationUtils.loadAnimation(
							getSherlockActivity(), R.anim.fragment_start));
				}
			}
		}

	}

}
