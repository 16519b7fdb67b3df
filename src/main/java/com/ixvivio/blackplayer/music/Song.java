package com.ixvivio.blackplayer.music;

/**
 * Class used to manage songs, every song shown is contained in this class
 * <p>
 * This includes the Id, File path & name, as well as Album & Artist, and also album id in some cases.
 * @see {@link AbstractMusic}
 *
 */
public class Song extends AbstractMusic implements Cloneable {
	private static final long serialVersionUID = 1138361075560993966L;
	/**
	 * Sort method value that orders by album name, then by track number.
	 */
	public static final int SORT_ALBUM = 3;
	/**
	 * What album this music file belongs too, this is a String!
	 */
	private String album;
	private int albumId, duration, trackNum;

	public Song() {
		super();
		// 1 = song type
		super.setType(1);
	}

	/**
	 * Class representing a music file
	 * @param id : Id of the music file
	 * @param data : Data filepath of the file
	 * @param title : Name of the track
	 * @param artist : Name of the artist
	 * @param albumId : Id of the Album for this track
	 */
	public Song(int id, String data, String title, String artist,
			int duration, int albumId) {
		super();
		this.id = id;
		this.data = data;
		this.title = title;
		this.artist = artist;
		this.albumId = albumId;
		this.duration = duration;
		super.setType(1);
	}

	/**
	 * Full constructor. The shorter one leaves the album name null and the track number 0.
	 */
	public Song(int id, String data, String title, String artist,
			int duration, String album, int albumId, int trackNum) {
		super();
		this.id = id;
		this.data = data;
		this.album = album;
		this.title = title;
		this.artist = artist;
		this.albumId = albumId;
		this.duration = duration;
		this.trackNum = trackNum;
		super.setType(1);
	}

	public int getDuration() {
		return this.duration;
	}
	
	public void setTrackNum(int n) {
		trackNum = n;
	}
	
	public int getTrackNum() {
		return this.trackNum;
	}

	public void setDuration(int n) {
		this.duration = n;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbumId(int id) {
		this.albumId = id;
	}

	public int getAlbumId() {
		return this.albumId;
	}
	
	@Override
	public int compareTo(AbstractMusic another) {
		int result = 0;
		// sort method 1 falls back to the default comparison
		if (another instanceof Song && super.sortMethod != 1) {
			Song s = (Song) another;
			switch(super.sortMethod) {
			case SORT_ALBUM:
				// Requires a non-null album on this song. Songs on the same album order by track
				// number, so track 2 comes before track 10. Otherwise album names compare as
				// strings.
				if (album.equals(s.album))
					result = trackNum > s.trackNum ? 1 : trackNum < s.trackNum ? -1 : 0;
				else
					result = album.compareTo(s.album);
				break;
			}
		} else
			result = super.compareTo(another);
		return result;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		Song s = (Song)super.clone();
		s.album = album == null ? null : new String(album);
		s.trackNum = trackNum;
		s.duration = duration;
		s.title = new String(title);
		return super.clone();
	}
	
	@Override
	public boolean equals(Object o) {
		boolean result;
		// Songs match on id, album id and title, and this song's title must not be null. Other
		// objects use the parent's equality.
		if (o instanceof Song) {
			Song other = (Song) o;		
			result = this.id == other.id && this.albumId == other.albumId 
						&& this.title.equals(other.title);
		} else {
			result = super.equals(o);
		}
		return result;
	}
}
