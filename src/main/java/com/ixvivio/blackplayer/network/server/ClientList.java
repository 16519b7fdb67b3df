/*
 * Keeps a Client for each accepted socket in a copy-on-write list, so getClientForSocket can
 * iterate while clients are added. New clients start as pending; if a socket's input stream fails,
 * the error is logged and the socket is not kept.
 */
package com.ixvivio.blackplayer.network.server;

import android.util.Log;

import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClientList {
	List<Client> list = new CopyOnWriteArrayList<Client>();
	
	public ClientList() {
		
	}
	public void addClient(Socket s) {
		Client c = null;
		try {
			c = new Client(s);
		} catch (IOException e) {
			Log.e("SyncSpeakr", "Error when adding client. " + e.toString());
		}
		if(c != null) {
			c.setState(Client.STATE_PENDING);
			list.add(c);
		}
	}
	public Client getClientForSocket(Socket s) {
	    for (Client c : list) {
	        if(c.getSocket().equals(s) )
	            return c;
	    }
	    return null;
	}
	public List<Client> getList() {
		return list;
	}

}
