/*
 * Base for parsers that keep the stream given at construction and turn it into a result of type T
 * through parse.
 */
package com.ixvivio.blackplayer.player.util.deprecated.lastfm;

import java.io.InputStream;

public abstract class BaseFeedParser<T> {
		
	private InputStream stream;

	protected BaseFeedParser(InputStream stream) {
		this.stream = stream;
	}

	protected InputStream getInputStream() {
		return stream;
	}
	abstract T parse();

}
