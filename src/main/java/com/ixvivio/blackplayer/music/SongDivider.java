package com.ixvivio.blackplayer.music;

/**
 * Dummy Song class used in songlists to display as a divider
 *
 */
public class SongDivider extends Song {
	
	/**
	 * Type 4 replaces the song type 1 that the Song constructor sets, so lists can tell dividers
	 * apart.
	 */
	public SongDivider() {
		super();
		// 4 = divider type
		super.setType(4);
	}
	
	public SongDivider(String title) {
		super();
		this.title = title;
		super.setType(4);
	}
	
	private static final long serialVersionUID = 8884184609043974220L;   
}
