package com.ixvivio.blackplayer.music;

import java.util.ArrayList;
import java.util.List;

/**
 * An album that can stand for a group of albums; the amount and size cover the whole group.
 */
public class Album extends AbstractMusic {
	private static final long serialVersionUID = -6165278790042426504L;

	/**
	 * How many songs
	 */
	private int amount;

	/**
	 * Albums that are grouped together<br>
	 * Will be null most of the times
	 */
	private List<Album> grouped;

	public Album() {
		super();
		// 3 = album type
		super.setType(3);
	}

	public Album(int id, String title, int amount) {
		this();
		this.id = id;
		this.title = title;
		this.amount = amount;
	}

	/**
	 * Get the full number of songs of this album,<br>
	 * if grouped, will count all songs from them aswell.
	 * @return number of songs in this album and its grouped albums
	 */
	public int getAmount() {
		// Only each grouped album's own amount is added, not its own group. For example, own 10
		// plus grouped 4 and 6 gives 20.
		int result = 0;
		if (grouped != null) {
			for (Album a : grouped)
				result += a.amount;
		}

		return result + amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public void addGroupAlbum(Album a) {
		// An album with this album's id is skipped, so its songs are not counted twice.
		if (id == a.id)
			return;

		if (grouped == null) {
			grouped = new ArrayList<Album>();
		}
		grouped.add(a);
	}

	public List<Album> getGroupedAlbums() {
		return grouped;
	}

	/**
	 * @return Size of group, always atleast 1, since this album counts. 
	 */
	public int getSize() {
		return grouped != null ? grouped.size() + 1 : 1;
	}

	public void setGroupedAlbum(List<Album> grouped) {
		this.grouped = grouped;
	}
}
