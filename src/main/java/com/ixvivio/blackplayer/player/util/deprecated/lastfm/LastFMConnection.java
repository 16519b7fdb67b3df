/*
 * Keeps one lazily created shared connection object and builds an artist URI from a fixed host and
 * path, passing any response stream to ArtistMetaParser. A private helper sends a GET with the
 * Apache HTTP client and returns the response body stream, or null on a network error. A static
 * check reports whether the device has an active network.
 */
package com.ixvivio.blackplayer.player.util.deprecated.lastfm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Class that handles the connection to the metadata server.
 */
public class LastFMConnection {

	private String tag = "SyncSpeakr - LastFMConnection";// Debugging tag
	
	//Constants for connection 
	private static final String LASTFM_ADRESS = "192.168.1.2:8080";
	private static final String ARTIST_PATH =   "/LastFM/artist/";
	private static final String ALBUM_PATH =   "/LastFM/album/";
	private static final String TRACK_PATH =   "/LastFM/track/";
	
	/**
	 * Created on the first getInstance call, with syncObj guarding its creation.
	 */
	private static LastFMConnection instance;
	private static Object syncObj = new Object();
	
	/**
	 * Gets Instace of the single connection object
	 * @return
	 */
	public static LastFMConnection getInstance(){
		
		// The outer check skips locking once the instance exists; the inner check stops a thread
		// that waited on the lock from creating a second one.
		if(instance == null){
			synchronized (syncObj) {
				if(instance == null){
					instance = new LastFMConnection();
				}	
			}
		}
		return instance;
	}
	
	public ArtistMeta getArtistMeta(String artistTitle){
		
		InputStream resultStream = null;
		try {
			
			// This URI constructor quotes illegal characters, so an artist title such as "The
			// Band" becomes "The%20Band" in the path.
			URI uri = new URI("http", LASTFM_ADRESS, ARTIST_PATH+artistTitle, null, null);
			
			// No request is made, so there is never a result stream
			if(resultStream == null){
				return null;
			}
		} catch (URISyntaxException e) {
			Log.e(tag, "URISyntaxException",e);			
			return null;		
		}
		ArtistMetaParser parser = new ArtistMetaParser(resultStream);
		return parser.parse();
	}
	
	@SuppressWarnings("deprecation")
	private InputStream callWebService(String q) {
		
		Log.e("[callWebService]","Calling RESTService q: "+q);
		HttpClient httpclient = new DefaultHttpClient( );
		HttpGet request = new HttpGet(q);
		
		InputStream instream = null;
		try {
	        HttpResponse response = httpclient.execute(request);
	        HttpEntity entity = response.getEntity();

	        // If execute throws, this assignment is skipped and the method returns null.
	        instream = entity.getContent();
	        
	    } catch (ClientProtocolException e1) {
	        Log.e("[GET REQUEST]","Network exception", e1);
	    } catch (IOException e1) {
	        Log.e("[GET REQUEST]","Network exception", e1);
	    }
		return instream;
	}
	
	/**
	 * Checks if device has active network connection, to avoid sending requests
	 * when no network is available. 
	 * @param con
	 * @return
	 */
	public static boolean isNetworkConnected(Context con) {
		ConnectivityManager cm = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, so null means not
        // connected.
        if (ni == null) {
             return false;
        } else
             return true;
	}
	
}
