/*
 * Shows a client's link to a music server and keeps its status and current-song lines up to date
 * from the events that the ClientNetworkHandler singleton fires. onCreate registers this screen as
 * a listener and then starts the network service, and onDestroy disconnects, stops the service and
 * unregisters, so the screen's lifetime bounds the connection's. Events arrive on the network and
 * timer threads, so text updates go through setTextInUiThread. The options menu offers a
 * disconnect confirmation plus settings and help dialogs.
 */
package com.ixvivio.blackplayer.network.client;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.player.MusicController;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class ClientActivity extends SherlockActivity implements PropertyChangeListener {
	
	private TextView tvAdress, tvStatus, tvCurrentSong; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_client);
		
		tvAdress = (TextView) findViewById(R.id.tv_client_serveradress);
		// The address is read from the socket that connect creates, so connect must have succeeded
		// before this screen is opened.
		tvAdress.setText("Connected to: " + ClientNetworkHandler.getInstance().getNetworkAddress());
		
		tvStatus = (TextView) findViewById(R.id.tv_client_status);
		tvCurrentSong = (TextView) findViewById(R.id.tv_client_currentsong);
		
		// The audio manager is handed to the shared player before the service starts and begins
		// acting on server messages.
		MusicController.getInstance().setAudioManager((AudioManager) getSystemService(Context.AUDIO_SERVICE));
		
		// Listeners are registered before the service is started, so events fired during the
		// service's first steps reach this screen. Both happen once for this screen; onDestroy
		// removes the listeners.
		ClientNetworkHandler.getInstance().addPropertyChangeListener(this);
		MusicController.getInstance().addObserver(this);
		startService(new Intent(this, ClientNetworkHandler.class));
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onStart() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.server_mainmenu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_server_disconnect:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Really disconnect?");

				// The positive button is labelled "No" and only closes the dialog. The negative
				// "Yes" button finishes the screen, and onDestroy then disconnects and stops the
				// service.
				builder.setPositiveButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
					}
				});

				builder.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						finish();
					}
				});

				AlertDialog dialog = builder.create();
				dialog.show();
                break;
            

            case R.id.menu_server_settings:
				
				AlertDialog.Builder settingsBuilder = new AlertDialog.Builder(this);
				settingsBuilder.setTitle("Settings");

				settingsBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
					}
				});
				
				settingsBuilder.setMessage("Settings not yet implemented");

				AlertDialog settingsDialog = settingsBuilder.create();
				settingsDialog.show();
                break;
			case R.id.menu_server_help:
				AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
				helpBuilder.setTitle("Help page");

				helpBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
					}
				});
				
				helpBuilder.setMessage("Start a server, and connect other SyncSpeakrs to it.");

				AlertDialog helpDialog = helpBuilder.create();
				helpDialog.show();
                break;

            default:
        }
		// Every branch falls through to here, so the superclass result is always returned.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy() {
		
		ClientNetworkHandler.getInstance().disconnect();
		stopService(new Intent(this, ClientNetworkHandler.class));
		ClientNetworkHandler.getInstance().removePropertyChangeListener(this);
		MusicController.getInstance().removeObserver(this);
		
		super.onDestroy();
	}
	
	/**
	 * Listen on property change and update the UI.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Each event is matched by its property name only, and old and new values are ignored.
		final String eventName = event.getPropertyName();
		
		if(eventName.equals(ClientNetworkHandler.DISCONNECTED)) {
			// Finishing the screen runs onDestroy, which calls disconnect again after the handler
			// has already disconnected itself.
			finish();
		}else if(eventName.equals(ClientNetworkHandler.STATE_DOWNLOADING)) {
			setTextInUiThread("Status: Downloading current song...", tvStatus);
			// getPlayPath returns the server-side path from the last new-song message, not the
			// local copy's path.
			setTextInUiThread("Current song: " + ClientNetworkHandler.getInstance().getPlayPath(), tvCurrentSong);
		}else if(eventName.equals(ClientNetworkHandler.STATE_PAUSE)) {
			setTextInUiThread("Status: Server is Paused", tvStatus);
		}else if(eventName.equals(ClientNetworkHandler.STATE_PLAY)) {
			setTextInUiThread("Status: Server is Playing", tvStatus);
		}else if(eventName.equals(ClientNetworkHandler.STATE_PENDING)) {
			setTextInUiThread("Status: Pending...", tvStatus);
		}else if(eventName.equals("StateChanged")) {
		}else if(eventName.equals(ClientNetworkHandler.SONG_CHANGED)) {
			setTextInUiThread("Current song: " + ClientNetworkHandler.getInstance().getPlayPath(), tvCurrentSong);
		}
	}
	
	/**
	 * Queues a state request and a seek request, which the runner thread sends on its next pass,
	 * so the server's replies realign the player.
	 */
	public void sendResync(View v) {
		ClientNetworkHandler.getInstance().sendGetState();
		ClientNetworkHandler.getInstance().sendGetSeek();
	}
	
	/**
	 * Listeners are called on the thread that fired the event, so the TextView is only touched on
	 * the UI thread.
	 */
	public void setTextInUiThread(final String text, final TextView tv) {
		runOnUiThread(new Runnable(){
			public void run(){
				tv.setText(text);
			}
		});
	}
}
