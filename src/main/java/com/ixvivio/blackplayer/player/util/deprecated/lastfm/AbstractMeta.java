package com.ixvivio.blackplayer.player.util.deprecated.lastfm;

/**
 * Parent class to Meta information 
 */
public class AbstractMeta {
	/**
	 * Never read or written here; being private, subclasses inherit it but cannot reach it.
	 */
	@SuppressWarnings("unused") private int id;
}
