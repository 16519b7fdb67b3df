package com.ixvivio.blackplayer.player.util;

import java.io.File;

import fm.last.api.LastFmServer;

/**
 * Gives the Last.fm client. It answers from the local catalogue named by the system property
 * "lastfm.catalogue", by default stubs/lastfm/catalogue.txt, so no Last.fm address is called.
 */
public class AndroidLastFmServerFactory {
	public static final String CATALOGUE_PROPERTY = "lastfm.catalogue";
	public static final String DEFAULT_CATALOGUE = "stubs/lastfm/catalogue.txt";

	public static LastFmServer getSecureServer() {
		return new LastFmServer(new File(System.getProperty(CATALOGUE_PROPERTY, DEFAULT_CATALOGUE)));
	}
}
