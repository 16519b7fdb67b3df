package com.ixvivio.blackplayer.player.util;

import com.ixvivio.blackplayer.music.Song;

import java.util.List;

/** Implement this interface to listen on changes in current play queue. */
public interface QueueUpdateListener {
	/** Called when queue is updated. */
	void onQueueUpdate(List<Song> queue);
}
