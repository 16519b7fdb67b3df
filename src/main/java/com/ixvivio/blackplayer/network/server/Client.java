/*
 * Wraps one server-side client socket with a line reader over its input, a state string and a
 * smoothed playback delay. A delay of 0 means undefined, so a measured delay of exactly 0 looks
 * the same as no measurement. setSocket rebuilds both readers so they always read the current
 * socket.
 */
package com.ixvivio.blackplayer.network.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

public class Client {
	public final static String STATE_PENDING = "pending";
	public final static String STATE_PLAYING = "playing";
	public final static String STATE_PAUSED = "paused";
	public final static String STATE_DOWNLOADING = "downloading";
	
	public final static int UNDEFINED_DELAY = 0;
	public final static int INITIAL_DELAY = UNDEFINED_DELAY;
	private int delay = INITIAL_DELAY;
	private int savedDelay = INITIAL_DELAY;	
	
	private Socket s;
	
	private String state;
	private BufferedReader bufferedRead;
	private InputStreamReader isReader;
	
	public Client(Socket s) throws IOException {
		this.s = s;
		isReader = new InputStreamReader(s.getInputStream());
		bufferedRead = new BufferedReader(isReader);
	}
	
	public Socket getSocket() {
		return s;
	}
	public void setSocket(Socket s) throws IOException {
		this.s = s;
		isReader = new InputStreamReader(s.getInputStream());
		bufferedRead = new BufferedReader(isReader);
	}
	
	/**
	 * Averages each new sample with the current delay. A sample of 0 saves the old delay and
	 * clears it, and the next sample is first averaged with that saved value. Trace from the
	 * start: 100 gives 100, 50 gives 75, 0 saves 75 and shows 0, then 40 gives (75+40)/2 = 57 and
	 * then (57+40)/2 = 48.
	 */
	public synchronized void setDelay(int newDelay) {
		if(newDelay == UNDEFINED_DELAY) {
			savedDelay = delay;
			delay = UNDEFINED_DELAY;
		}
		if(newDelay != UNDEFINED_DELAY && savedDelay != UNDEFINED_DELAY) {
			delay = (savedDelay + newDelay)/2;
			savedDelay = UNDEFINED_DELAY;
		}
		if(delay == UNDEFINED_DELAY || delay == INITIAL_DELAY) {
			delay = newDelay;
		} else {
			this.delay = (delay + newDelay)/2;
		}	
	}
	public int getDelay() {
		return this.delay;
	}
	public String getState() {
		return this.state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public InputStreamReader getInputStreamReader() {
		return isReader;
	}
	
	@Override
	public String toString() {
		if(s != null) {
			if(delay == UNDEFINED_DELAY) {			
				return s.getInetAddress().getHostAddress() + ":" + s.getPort() + " Delay: " + "Undefined";
			}
			return s.getInetAddress().getHostAddress() + ":" + s.getPort() + " Delay: " + delay;	
		} else {
			return super.toString();
		}
		
	}
	public BufferedReader getBufferedReader() {
		return bufferedRead;
	}
}
