/*
 * Holds one library artist, tagged with type 2 through the base class, with track and album counts
 * that are stored as given and never derived here.
 */
package com.ixvivio.blackplayer.music;

public class Artist extends AbstractMusic {
	private static final long serialVersionUID = -2507585272416365475L;
	private int numTracks, numAlbums;

	public Artist() {
		super();
		// 2 = artist type
		super.setType(2);
	}

	/**
	 * Counts come in track-then-album order, which is the reverse of the column order in the
	 * artist queries.
	 */
	public Artist(int id, String title, int numTracks, int numAlbums) {
		this();
		this.id = id;
		this.title = title;
		this.numTracks = numTracks;
		this.numAlbums = numAlbums;
	}

	public void setNumTracks(int num) {
		numTracks = num;
	}

	public int getNumTracks() {
		return numTracks;
	}

	public void setNumAlbums(int numAlbums) {
		this.numAlbums = numAlbums;
	}

	public int getNumAlbums() {
		return numAlbums;
	}
}
