/*
 * Stand-in for the Last.fm Java client (fm.last.api), which no registry serves and whose web
 * service cannot be reached here. Part of a small replacement that answers from a local catalogue
 * file instead (see LastFmServer).
 */
package fm.last.api;

public class Artist {
	private final String name;
	private final String url;
	private final ImageUrl[] images;
	private final Bio bio;

	public Artist(String name, String url, ImageUrl[] images, Bio bio) {
		this.name = name;
		this.url = url;
		this.images = images;
		this.bio = bio;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	/** Smallest first. */
	public ImageUrl[] getImages() {
		return images;
	}

	public Bio getBio() {
		return bio;
	}
}
