/*
 * Holds a playlist as an ordered list of song ids that is created on first use, plus a separate
 * count field that nothing here ties to the list size.
 */
package com.ixvivio.blackplayer.music;

import java.util.ArrayList;
import java.util.List;

public class Playlist extends AbstractMusic {
	private static final long serialVersionUID = -6505246576856414361L;
	private int count;
	private List<Integer> songList;

	public Playlist() {
		super();
		// 8 = playlist type
		super.setType(8);
	}

	public void addSong(int songId) {
		if (songList == null)
			songList = new ArrayList<Integer>();
		songList.add(songId);
	}

	public List<Integer> getSongs() {
		if (songList == null)
			songList = new ArrayList<Integer>();
		return songList;
	}

	/**
	 * Reports zero without creating the list, whereas getSongs allocates and returns the live
	 * list, so callers can add to it.
	 */
	public int getAmount() {
		return songList == null ? 0 : songList.size();
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
