/*
 * Stand-in for the Last.fm Java client (fm.last.api), which no registry serves and whose web
 * service cannot be reached here. Part of a small replacement that answers from a local catalogue
 * file instead (see LastFmServer).
 */
package fm.last.api;

/** The address of one image of an artist or album, with its size name ("small" ... "mega"). */
public class ImageUrl {
	private final String url;
	private final String size;

	public ImageUrl(String url, String size) {
		this.url = url;
		this.size = size;
	}

	public String getUrl() {
		return url;
	}

	public String getSize() {
		return size;
	}
}
