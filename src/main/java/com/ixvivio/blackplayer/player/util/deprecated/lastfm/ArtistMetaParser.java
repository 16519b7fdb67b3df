/*
 * Parses an artist document from the stream held by the base class using a SAX parser, passes its
 * events to a handler, and returns the metadata that handler collected.
 */
package com.ixvivio.blackplayer.player.util.deprecated.lastfm;

import android.util.Log;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class ArtistMetaParser extends BaseFeedParser<ArtistMeta> {
	 
	public ArtistMetaParser(InputStream stream) {
		super(stream);
	}

	@Override
	public ArtistMeta parse() {
		    SAXParserFactory factory = SAXParserFactory.newInstance();
		    ArtistMeta artist = null;
		    try {
	            // Do not resolve external entities
	            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	            // Both features are set on the factory before newSAXParser, so the parser it
	            // creates uses them.
	            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	            SAXParser parser = factory.newSAXParser();
	            ArtistRssHandler handler = new ArtistRssHandler();
	            parser.parse(this.getInputStream(), handler);
	            artist = handler.getMeta();
	        } catch (Exception e) {
	            Log.e("SyncSPeakr", String.valueOf(e.getMessage()), e);
	      	}
	        return artist;
	 }
 
}
