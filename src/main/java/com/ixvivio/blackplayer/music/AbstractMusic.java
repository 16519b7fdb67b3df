package com.ixvivio.blackplayer.music;

import java.io.Serializable;

/**
 * Base of every music item shown in the lists (songs, albums, artists, genres, playlists and menu
 * rows). The type tells the lists which kind of row it is.
 */
public abstract class AbstractMusic implements Serializable, Comparable<AbstractMusic> {
	private static final long serialVersionUID = 4214236537347870811L;

	protected int id;
	protected String title;
	protected String artist;
	/**
	 * File path of the item
	 */
	protected String data;
	/**
	 * 1 song, 2 artist, 3 album, 4 divider, 5 menu item, 6 menu divider, 7 genre/logo, 8 playlist
	 */
	protected int type;
	/**
	 * 1 is the default comparison, by title
	 */
	protected int sortMethod = 1;

	public AbstractMusic() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Default comparison: by title, ignoring case. Items without a title come first.
	 */
	@Override
	public int compareTo(AbstractMusic another) {
		if (title == null)
			return another.title == null ? 0 : -1;
		if (another.title == null)
			return 1;
		return title.compareToIgnoreCase(another.title);
	}
}
