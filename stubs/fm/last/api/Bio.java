/*
 * Stand-in for the Last.fm Java client (fm.last.api), which no registry serves and whose web
 * service cannot be reached here. Part of a small replacement that answers from a local catalogue
 * file instead (see LastFmServer).
 */
package fm.last.api;

/** An artist's biography. */
public class Bio {
	private final String content;

	public Bio(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}
