/*
 * Process-wide singleton that holds the connected Client list. It fires CLIENTLIST_CHANGED to
 * PropertyChangeListeners when a client is added or removed, or when setClientDelay is called.
 * Listeners such as NetworkFragment are called on the thread that made the change and rebuild
 * their view from getClients. isWiFiConnected is a static helper separate from this state.
 */
package com.ixvivio.blackplayer.network.server;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkEventBus {
	public static final String CLIENTLIST_CHANGED = "clientlist_changed";
	private static NetworkEventBus instance;
	private Object obj = new Object();
	private PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	private List<Client> clientList = new CopyOnWriteArrayList<Client>();
	
	public static NetworkEventBus getInstance() {
		// Created lazily on first use.
		if(instance == null) {
			instance = new NetworkEventBus();
		}
		return instance;
	}
	private NetworkEventBus() {
		
	}
 	public void addPropertyChangeListener(PropertyChangeListener pcl) {
    	pcs.addPropertyChangeListener(pcl);
    }
	public void removePropertyChangeListener(PropertyChangeListener pcl) {
    	pcs.removePropertyChangeListener(pcl);
    }
	/** Actual Implementation */
	public void addClient(Client newClient) {
		synchronized (obj) {
			clientList.add(newClient);
			// Old and new values are both null, and PropertyChangeSupport still fires because it
			// skips only equal non-null values; listeners must read getClients to get the current
			// list.
			pcs.firePropertyChange(CLIENTLIST_CHANGED, null, null);
		}
	}
	
	public List<Client> getClients() {
		synchronized (obj) {
			// Returns the live list, not a copy; the lock covers only this read, while iterating
			// the copy-on-write list sees a fixed snapshot.
			return clientList;
		}
	}
	public void removeClient(Client c) {
		synchronized (obj) {
			clientList.remove(c);
			pcs.firePropertyChange(CLIENTLIST_CHANGED, null, null);
		}
	}
	public void setClientDelay(Socket s, Integer delay) {
		synchronized (obj) {
			// Only announces a change; the socket and delay arguments are not stored.
			pcs.firePropertyChange(CLIENTLIST_CHANGED, null, null);
		}
	}
	public Client getClientForSocket(Socket s) {
	    for (Client c : clientList) {
	        // Matches with equals on each stored Socket and returns null when no client holds s.
	        if(c.getSocket().equals(s) )
	            return c;
	    }
	    return null;
	}
	public void resyncClient() {
		
	}
	public void resyncAllClients() {
		
	}
	public void notifyPause() {
		
	}
	public void notifyNewSong(String songToNotify) {
		
	}
	public void notifyPlay() {
		
	}
	public static boolean isWiFiConnected(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = null;
		if(connMgr != null) {
             info = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		}
		// No connectivity service and no Wi-Fi network info both give false.
		if ((info == null)) {
			return false;
		} else {
			return info.isConnected();
		}
    }

}
