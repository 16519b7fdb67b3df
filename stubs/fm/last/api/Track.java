/*
 * Stand-in for the Last.fm Java client (fm.last.api), which no registry serves and whose web
 * service cannot be reached here. Part of a small replacement that answers from a local catalogue
 * file instead (see LastFmServer).
 */
package fm.last.api;

/** A track; its images are those of its album. */
public class Track {
	private final String name;
	private final Artist artist;
	private final String url;
	private final ImageUrl[] images;

	public Track(String name, Artist artist, String url, ImageUrl[] images) {
		this.name = name;
		this.artist = artist;
		this.url = url;
		this.images = images;
	}

	public String getName() {
		return name;
	}

	public Artist getArtist() {
		return artist;
	}

	public String getUrl() {
		return url;
	}

	public ImageUrl[] getImages() {
		return images;
	}
}
