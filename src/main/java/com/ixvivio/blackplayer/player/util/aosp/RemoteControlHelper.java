package com.ixvivio.blackplayer.player.util.aosp;

import android.media.AudioManager;

/**
 * Registers a {@link RemoteControlClientCompat} with the {@link AudioManager}.
 */
public class RemoteControlHelper {

	public static void registerRemoteControlClient(AudioManager audioManager,
			RemoteControlClientCompat remoteControlClient) {
		audioManager.registerRemoteControlClient(remoteControlClient.getActualRemoteControlClient());
	}
}
