/*
 * Holds one genre, tagged with type 7, with a song count that is only stored and never computed.
 */
package com.ixvivio.blackplayer.music;

public class Genre extends AbstractMusic {
	private static final long serialVersionUID = 8411749692527147040L;
	private int amount;

	public Genre() {
		super();
		// 7 = genre type
		super.setType(7);
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public int getAmount() {
		return amount;
	}
}
