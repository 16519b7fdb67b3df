/*
 * Holds a server's host and port. equals compares both, which the list adapter uses to skip
 * duplicates, and toString prints them as "host:port", the same form discovery packets carry.
 */
package com.ixvivio.blackplayer.network.client;

public class Connection {
	String hostname;
	int port;
	String status;
	public Connection(String hostname, int port) {
		this.hostname = hostname;
		this.port = port;
	}
	public Connection(String hostname, int port, String status) {
		this.hostname = hostname;
		this.port = port;
		this.status = status;
	}
	public Connection() {
	
	}
	@Override
	public String toString() {
		return hostname + ":" + port;
	}
	@Override
	public boolean equals(Object o) {
		if(o instanceof Connection) {
			Connection other = (Connection) o;
			return other.hostname.equals(this.hostname) && other.port == this.port;
		} else {
			return super.equals(o);
		}
	}
}
