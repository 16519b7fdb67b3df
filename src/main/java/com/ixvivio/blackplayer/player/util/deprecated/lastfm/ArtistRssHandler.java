package com.ixvivio.blackplayer.player.util.deprecated.lastfm;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for an artist feed in the Last.fm artist info format:
 * &lt;artist&gt; with &lt;name&gt;, &lt;image size=".."&gt; elements (smallest first) and
 * &lt;bio&gt; with &lt;summary&gt; and &lt;content&gt;. Artists nested in the feed (e.g. under
 * &lt;similar&gt;) are skipped.
 */
public class ArtistRssHandler extends DefaultHandler {
	private static final String ARTIST = "artist";
	private static final String NAME = "name";
	private static final String IMAGE = "image";
	private static final String BIO = "bio";
	private static final String SUMMARY = "summary";
	private static final String CONTENT = "content";

	private ArtistMeta meta;
	private StringBuilder builder;
	/** How many artist elements are open; only the outermost one is read */
	private int artistDepth;
	private boolean inBio;
	private String summary;

	public ArtistMeta getMeta() {
		return meta;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		builder = new StringBuilder();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		String name = elementName(localName, qName);
		if (name.equalsIgnoreCase(ARTIST)) {
			artistDepth++;
			if (artistDepth == 1 && meta == null)
				meta = new ArtistMeta();
		} else if (name.equalsIgnoreCase(BIO) && artistDepth == 1) {
			inBio = true;
		}
		builder.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		builder.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		String name = elementName(localName, qName);
		String text = builder.toString().trim();
		if (name.equalsIgnoreCase(ARTIST)) {
			artistDepth--;
		} else if (artistDepth == 1 && meta != null) {
			if (name.equalsIgnoreCase(BIO)) {
				inBio = false;
				// The full text is preferred over the summary
				if (meta.bio == null)
					meta.bio = summary;
			} else if (inBio) {
				if (name.equalsIgnoreCase(CONTENT) && text.length() > 0)
					meta.bio = text;
				else if (name.equalsIgnoreCase(SUMMARY) && text.length() > 0)
					summary = text;
			} else if (name.equalsIgnoreCase(NAME)) {
				meta.title = text;
			} else if (name.equalsIgnoreCase(IMAGE) && text.length() > 0) {
				// Images come smallest first, so the last one is the biggest
				meta.imageUrl = text;
			}
		}
		builder.setLength(0);
	}

	private static String elementName(String localName, String qName) {
		return localName != null && localName.length() > 0 ? localName : qName;
	}
}
