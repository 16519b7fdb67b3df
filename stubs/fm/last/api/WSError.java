/*
 * Stand-in for the Last.fm Java client (fm.last.api), which no registry serves and whose web
 * service cannot be reached here. Part of a small replacement that answers from a local catalogue
 * file instead (see LastFmServer).
 */
package fm.last.api;

/**
 * The service's answer that it has no such item. An Error, not an Exception: callers catch it
 * beside their IOException and Exception handlers.
 */
public class WSError extends Error {
	private static final long serialVersionUID = 1L;

	public WSError(String method, String message) {
		super(method + ": " + message);
	}
}
