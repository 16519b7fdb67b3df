package com.ixvivio.blackplayer.player.util.aosp;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

/**
 * Remote control client (lock screen controls) of the player service. The app needs API 14, so
 * this only wraps {@link RemoteControlClient}.
 */
public class RemoteControlClientCompat {
	private final RemoteControlClient mActualRemoteControlClient;

	public RemoteControlClientCompat(PendingIntent mediaButtonIntent) {
		mActualRemoteControlClient = new RemoteControlClient(mediaButtonIntent);
	}

	/**
	 * Starts an edit of the shown metadata; the edit shows once {@link MetadataEditorCompat#apply()}
	 * is called.
	 * @param startEmpty true clears the metadata shown before
	 */
	public MetadataEditorCompat editMetadata(boolean startEmpty) {
		return new MetadataEditorCompat(mActualRemoteControlClient.editMetadata(startEmpty));
	}

	/**
	 * @param state one of the RemoteControlClient.PLAYSTATE_* values
	 */
	public void setPlaybackState(int state) {
		mActualRemoteControlClient.setPlaybackState(state);
	}

	/**
	 * @param transportControlFlags RemoteControlClient.FLAG_KEY_MEDIA_* values or'ed together
	 */
	public void setTransportControlFlags(int transportControlFlags) {
		mActualRemoteControlClient.setTransportControlFlags(transportControlFlags);
	}

	/**
	 * The wrapped client, for registering it with the AudioManager.
	 */
	public final RemoteControlClient getActualRemoteControlClient() {
		return mActualRemoteControlClient;
	}

	/**
	 * Chained editor of the metadata shown by the remote controls.
	 */
	public class MetadataEditorCompat {
		/** Key of the artwork bitmap */
		public final static int METADATA_KEY_ARTWORK = RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK;

		private final RemoteControlClient.MetadataEditor mActualMetadataEditor;

		private MetadataEditorCompat(RemoteControlClient.MetadataEditor actualMetadataEditor) {
			mActualMetadataEditor = actualMetadataEditor;
		}

		/**
		 * @param key a MediaMetadataRetriever.METADATA_KEY_* text key
		 */
		public MetadataEditorCompat putString(int key, String value) {
			mActualMetadataEditor.putString(key, value);
			return this;
		}

		/**
		 * @param key a MediaMetadataRetriever.METADATA_KEY_* number key, e.g. the duration in ms
		 */
		public MetadataEditorCompat putLong(int key, long value) {
			mActualMetadataEditor.putLong(key, value);
			return this;
		}

		/**
		 * @param key {@link #METADATA_KEY_ARTWORK}
		 */
		public MetadataEditorCompat putBitmap(int key, Bitmap bitmap) {
			mActualMetadataEditor.putBitmap(key, bitmap);
			return this;
		}

		public void apply() {
			mActualMetadataEditor.apply();
		}
	}
}
