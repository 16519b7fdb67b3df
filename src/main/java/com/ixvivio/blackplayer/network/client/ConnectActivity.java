/*
 * Lets the user join a playback server in two ways: by typing a host and port, or by tapping a
 * server found through UDP discovery on DISCOVERY_PORT. While the screen is in front, onResume
 * binds a datagram socket and starts a timer that launches a SearchWifiTask every second. Each
 * task waits up to a second for one packet, parses it as "host:port" and gives it to the list
 * adapter, which drops duplicates. onPause stops the timer and closes the socket, so each resume
 * rebuilds both. Both connect paths end in ConnectTask, which shows a progress dialog, connects
 * through ClientNetworkHandler off the UI thread, then opens ClientActivity or shows an error
 * alert.
 */
package com.ixvivio.blackplayer.network.client;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.MulticastLock;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.ixvivio.blackplayer.R;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectActivity extends SherlockActivity {
	public final static String TAG = "SyncSpeakr";
	/**
	 * UDP port that the discovery socket binds to in onResume; server announcements must arrive on
	 * it.
	 */
	public final static int DISCOVERY_PORT = 58995;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.enter_activity, R.anim.mainmenu_exit);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connect);
	
		btnConnect= (Button) findViewById(R.id.btn_connect_connectTo);	
		btnConnect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				connect(v);
			}
		});
		tvPort = (TextView) findViewById(R.id.tv_connect_port);
		tvAddress = (TextView) findViewById(R.id.tv_connect_adress);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		lvFoundSyncspeakrs = (ListView) findViewById(R.id.lv_connect_foundsyncspeakrs);
		adapter = new SyncServerListAdapter(this);
		// Kept as the activity itself because the dialogs built inside the tasks need an activity
		// window, and SearchWifiTask uses it to reach the Wi-Fi service.
		contxt = this;
		lvFoundSyncspeakrs.setAdapter(adapter);
		lvFoundSyncspeakrs.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				Connection con = (Connection) adapter.getItem(pos);
				// The port becomes a String again because ConnectTask takes only String parameters
				// and parses it in the background.
				String[] params = new String[]{con.hostname, con.port+""};
				new ConnectTask().execute(params);
			}
		});
	}
	public void connect(View v) {
		String[] params;
		try {
			// An empty or non-numeric port field throws here; the error is only logged and no
			// connection is tried.
			params = new String[]{getHostname(), getPort()+""};
		} catch (NumberFormatException e) {
			Log.e(TAG, "Invalid port: " + e.toString());
			return;
		}
		new ConnectTask().execute(params);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:		
			// The action bar Up button closes this screen; every item, handled or not, is reported
			// as consumed.
			finish();
			break;
		}
	    return true;
	}
	@Override
	protected void onStart() {	
		super.onStart();
	}
	
	/** Helper Methods */
	private int getPort() {
		return Integer.parseInt(tvPort.getText().toString());
	}
	private String getHostname() {
		return tvAddress.getText().toString();
	}
	/** Activity lifecycle */
	
	@Override
	protected void onDestroy() {
		if(serverSocket != null) serverSocket.close();
		super.onDestroy();
	}
	@Override
    protected void onPause() {
		overridePendingTransition(R.anim.mainmenu_enter, R.anim.exit_activity);
		
		// A cancelled Timer cannot schedule again, so it is dropped here and onResume builds a new
		// one.
		if(searchTimer != null) {
			searchTimer.cancel();
			searchTimer.purge();
			searchTimer = null;
		}
		// Closing the socket also makes a receive still blocked in a SearchWifiTask fail with a
		// SocketException, which that task logs.
		if(serverSocket != null) serverSocket.close();
        super.onPause();
    }
	
	@Override
	protected void onResume() {
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    	StrictMode.setThreadPolicy(policy);
		searchTimer = new Timer();
		Log.i(TAG, "Timer started!");

		try {
			// If binding fails, the error is only logged and the timer below still starts.
			serverSocket = new DatagramSocket(DISCOVERY_PORT);
			// The one-second receive timeout keeps each SearchWifiTask to about one timer period;
			// a timeout raises SocketTimeoutException, an IOException that the task swallows.
			serverSocket.setSoTimeout(1000);
		} catch (SocketException e) {
			Log.e(TAG, "SocketException:"+e.toString());
		} 
		// The first search runs after one second, then one runs every second while the screen
		// stays resumed.
		searchTimer.scheduleAtFixedRate(new TimerTask() {
			
			@Override
			public void run() {
				// The timer runs on its own thread, so the task is posted to the UI thread, where
				// an AsyncTask has to be created and started.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						new SearchWifiTask().execute(new Context[]{contxt});
					}
				});
			}
		}, 1000, 1000);
		super.onResume();
	}
	
	/** AsyncTasks */
	
	private class ConnectTask extends AsyncTask<String, String, String> {
		
		@Override
		protected String doInBackground(String... params) {
			String hostname = params[0];
			
			int port = Integer.parseInt(params[1]);
			
			// connect blocks this background thread, and its boolean decides which UI step is
			// posted back.
			if(ClientNetworkHandler.getInstance().connect(hostname, port, getApplicationContext())) {
				pd.dismiss();
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						startActivity(new Intent(getBaseContext(), ClientActivity.class));
					}
				});
				
			} else {
				pd.dismiss();
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(contxt);
						AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.setTitle("Cant connect to server.");
						alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
						
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});			
						alertDialog.show();
					}
				});
				
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			// Indeterminate and not cancelable, so the user waits until doInBackground dismisses
			// it.
			pd = ProgressDialog.show(contxt, "Connecting", "Please wait...", true, false);
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}
	private class SearchWifiTask extends AsyncTask<Context, String, Connection> {
		@Override
		protected Connection doInBackground(Context... params) {
			Connection connection = null;
			// No socket when DISCOVERY_PORT was taken (say by this phone's own Sync server): no discovery then
			if(serverSocket == null) return connection;
			
			// The multicast lock is held only around the receive, so Wi-Fi passes multicast
			// packets to this app while it waits.
			WifiManager wifi = (WifiManager)params[0].getSystemService(Context.WIFI_SERVICE);
			MulticastLock multicastLock = wifi.createMulticastLock("dk.aboaya.pingpong");
			multicastLock.acquire();
			
			DatagramPacket packet = null;
			try {
				// Datagrams longer than 128 bytes are cut to fit this buffer.
				byte[] data = new byte[128];
				packet = new DatagramPacket(data, data.length);
				serverSocket.receive(packet);
				packet.getAddress();
			} catch (SocketException e) {
				Log.e(TAG,"UDP Multicast Exception: "+e.toString());
			} catch (IOException e) {	
			}
			multicastLock.release();
			// packet is set before receive, so it is non-null even after a timeout; its length
			// then stays 128, s becomes 128 NUL characters that pass isValidPacket, and parse
			// finds no colon and returns null.
			if(packet != null && packet.getData() != null) {
				String s = new String(packet.getData(), 0, packet.getLength());
				packet.getAddress();
				Log.d(TAG,"FOUND UDP MULTICAST:"+s);
				Log.d(TAG,"FOUND UDP MULTICAST Source:"+packet.getAddress());
				if(isValidPacket(s)) {
					connection = parse(s);
				}
			} else {
				Log.i(TAG,"NO UDP MULTICAST FOUND");
			}
			return connection;
		}
		@Override
		protected void onPostExecute(Connection result) {
			// A null result means nothing was found this round.
			if(result != null) {
				adapter.addConnection(result);		
				adapter.notifyDataSetChanged();
			}
		}
		private boolean isValidPacket(String data) {
			return data.length() > 11 && data
					.length() < 130;
		}
		public Connection parse(String data) {
			String[] splittedData = data.split(":");
			Connection con = new Connection();
			if(splittedData.length >= 2 && splittedData.length < 4) {
				con.hostname = splittedData[0];
				try {
					con.port = Integer.parseInt(splittedData[1]);
				} catch (Exception e) {
					Log.e(TAG,"Exception when parsing UDP message" + e.toString());
					con = null;
				}

			} else {
				con = null;
			}
			return con;
		}
	}

	/** Variables */
	private ListView lvFoundSyncspeakrs;
	private SyncServerListAdapter adapter;
	private DatagramSocket serverSocket;
	private ProgressDialog pd;
	private Button btnConnect;
	private TextView tvPort, tvAddress;
	private Timer searchTimer;
	private Context contxt;
}
