package com.ixvivio.blackplayer.player.util.deprecated.lastfm;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Class that handles operation of aquiring meta data
 */
public class MetadataAsyncFetcher extends AsyncTask<Void, Void, Void> {

	private String title;// The artist title
	private Context con;
	private OnFinishListener listener;// Listener to callback
	private ArtistMeta metaResult;

	/**
	 * A null listener is allowed; onPostExecute then skips the callback.
	 */
	public MetadataAsyncFetcher(OnFinishListener listener) {
		if (listener != null) {
			this.listener = listener;
		}
	}

	/**
	 * Stores the artist title and context used by the search
	 * 
	 * @param title
	 * @param con
	 */
	public void aquireMetaAsync(String title, Context con) {
		// Must be called before execute, because doInBackground reads title and con.
		this.title = title;
		this.con = con;

	}

	@Override
	protected Void doInBackground(Void... params) {
		metaResult = getArtistMeta(title, con);

		// The server is asked only when the local lookup found nothing and a network is active;
		// otherwise the result stays as found.
		if (metaResult == null && LastFMConnection.isNetworkConnected(con)) {
			LastFMConnection fmConnection = new LastFMConnection();
			metaResult = fmConnection.getArtistMeta(title);
			// A cancelled task keeps its result but does not store it.
			if (!isCancelled()) {
				if(metaResult != null){
					// The requested title overwrites the returned one, so the stored entry matches
					// the title it was looked up by.
					metaResult.title = title;
					insertArtistMeta(metaResult);
				}
			}

		}
		return null;
	}

	private void insertArtistMeta(ArtistMeta data) {
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (listener != null) {
			listener.OnFinish(metaResult);
		}
	}

	/**
	 * Local cache lookup; nothing is cached, so this always returns null.
	 * 
	 * @param title
	 *            the specified title
	 * @param con
	 * @return
	 */
	public ArtistMeta getArtistMeta(String title, Context con) {
		while (!isCancelled() || isCancelled()) {
			return null;
		}
		return null;
	}

	// Methods that handle cancelation of Async task

	public void cancel() {
		// Passing false lets a running doInBackground finish without interruption. AsyncTask then
		// skips onPostExecute, so the listener is not called.
		this.cancel(false);
	}

	public static interface OnFinishListener {
		/**
		 * Called when the search operation has finished
		 * 
		 * @param result
		 */
		public void OnFinish(ArtistMeta result);
	}
}
