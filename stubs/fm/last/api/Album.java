/*
 * Stand-in for the Last.fm Java client (fm.last.api), which no registry serves and whose web
 * service cannot be reached here. Part of a small replacement that answers from a local catalogue
 * file instead (see LastFmServer).
 */
package fm.last.api;

public class Album {
	private final String title;
	private final String artist;
	private final String url;
	private final ImageUrl[] images;

	public Album(String title, String artist, String url, ImageUrl[] images) {
		this.title = title;
		this.artist = artist;
		this.url = url;
		this.images = images;
	}

	public String getTitle() {
		return title;
	}

	public String getArtist() {
		return artist;
	}

	public String getUrl() {
		return url;
	}

	/** Smallest first. */
	public ImageUrl[] getImages() {
		return images;
	}

	/** The address of the image of the given size name, or null if the album has none. */
	public String getURLforImageSize(String size) {
		for (ImageUrl image : images) {
			if (image.getSize().equals(size))
				return image.getUrl();
		}
		return null;
	}
}
