/*
 * One protocol message: a type tag, optional data and an optional destination socket. getMessage
 * turns it into a single text line.
 */
package com.ixvivio.blackplayer.network.server;

import java.net.Socket;

public class NetworkMessage {
	
	public static final String TYPE_SONG = "type_song";
	
	public static final String TYPE_SYNC = "type_sync";
	public static final String TYPE_DISCONNECT = "type_disconnect";
	public static final String TYPE_MEASUREDELAY = "type_measuredelay";
	public static final String TYPE_GETSTATE = "type_getstate";
	
	public static final String TYPE_SEEK = "type_seek";
	
	public static final String TYPE_STATE_PLAY = "type_statepause";
	public static final String TYPE_STATE_PAUSE = "type_stateplay";
	public static final String TYPE_STATE_NEWSONG = "type_statenewsong";
	

	/**
	 * Defaults to empty, so a message without data serializes as "type:" plus the line separator.
	 */
	private String data = ""; // Additional data
	private String type = ""; // Fx. PLAY/PAUSE etc.
	
	private Socket dest;
	
	public NetworkMessage(String type) {
		this.type = type;
	}
	public NetworkMessage(String type, Socket dest) {
		this.type = type;
		this.dest = dest;
	}
	public NetworkMessage(String type, Socket dest, String data) {
		this.type = type;
		this.dest = dest;
		this.data = data;
	}
	public String getData() {
		return data;
	}
	public void setData(String data) {
		this.data = data;
	}
	public Socket getDest() {
		return dest;
	}
	public void setDest(Socket dest) {
		this.dest = dest;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getType() {
		return type;
	}
	@Override
	public String toString() {
		return getMessage();
	}

	/**
	 * Builds "type:data" followed by the system line separator. For example, TYPE_SEEK with data
	 * "1500" gives "type_seek:1500" and a newline. dest is not part of the text. Data that
	 * contains a line break would reach a line-by-line reader as two lines.
	 */
	public String getMessage() {
		StringBuilder sb = new StringBuilder(type);
		sb.append(':');
		sb.append(data);
		sb.append(System.getProperty("line.separator"));
		return sb.toString();
	}
}
