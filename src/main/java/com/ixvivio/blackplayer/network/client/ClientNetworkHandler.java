/*
 * Holds a client connection to a music server over two TCP sockets, one for line-based commands
 * and one on the next port for song downloads, inside an Android service whose callbacks forward
 * to a process-wide singleton. connect must run first and open both sockets; starting the service
 * then calls init, which starts a NetworkRunner thread that writes queued messages and reads
 * server lines into handleInput. handleInput drives the shared MusicController, downloads missing
 * songs into external storage and fires PropertyChangeSupport events for listeners. A ping check
 * every five seconds disconnects when no delay-measurement message has arrived since the previous
 * check, and disconnect stops both the loop and that check.
 */
package com.ixvivio.blackplayer.network.client;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.network.server.NetworkMessage;
import com.ixvivio.blackplayer.player.MusicController;
import com.ixvivio.blackplayer.player.activities.AlbumDetailsActivity;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class ClientNetworkHandler extends Service {
	
	/**
	 * These strings are fired as property names with null or fixed values, and listeners compare
	 * them by name.
	 */
	public static final String DISCONNECTED = "disconnected", SONG_CHANGED = "songchanged", WARNING = "warning", LOW_MEMORY = "lowmemory";
	public static final String STATE_DOWNLOADING = "StateDownloading", STATE_PAUSE = "StatePause", STATE_PENDING = "StatePending", STATE_PLAY = "StatePlay";
	
	
	/**
	 * Loop of the runner thread: each pass sends every queued message and then reads at most one
	 * line, only when input is ready, so it keeps polling instead of blocking on a read.
	 */
	public class NetworkRunner implements Runnable{
		// one reader for the connection: a reader made anew each pass drops what the last one had buffered
		private BufferedReader in;
		
		public void run()  {
			// connect marks the link as pinged, so the first check passes; the check five seconds
			// later needs a delay-measurement message in between.
			schedulePingCheck();
			
			while(shouldRun) {
				
				while(!taskQueue.isEmpty()) {
					executeTask(taskQueue.poll());
				}
				
				// After disconnect closes the command socket from another thread, the loop ends
				// here.
				if(s.isClosed()) {
					disconnect();
					return;
				}
				
				try {
					if (in == null)
						in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				} catch (IOException e1) {
					disconnect();
					return;
				}
				
				// If stuff is found in input, send to be handled
				try {
					if (in.ready()) {
						String input = in.readLine();
						Log.v(tag, "Recieved From server:" + input);
						handleInput(input, s, con);
					}
				} catch (IOException e) {
					e.printStackTrace();
					// disconnect sets shouldRun to false, so the loop ends at its next condition
					// check.
					disconnect();
				}
			}
			Log.i(tag, "Exiting Network runner.");
		}
	}
	
	/** Binder, for communication with activities. */
	public class LocalBinder extends Binder {
		public ClientNetworkHandler getService() {
			return ClientNetworkHandler.this;
		}
		
		public PropertyChangeSupport getPCS() {
			return pcs;
		}
	}
	
	public static final String tag = "SyncSpeakr";

	// Getting instance of connector
	private static ClientNetworkHandler instance;
	/**
	 * The instance is made with new on first use and not by the Android system; the service's own
	 * callbacks forward to it, so all connection state lives in this object.
	 */
	public static ClientNetworkHandler getInstance() {
		if(instance == null) {
			instance = new ClientNetworkHandler();
			return instance;
		}
		else {
			return instance;
		}
	}

	public boolean hasWifi() {
		return true;
	}
	public boolean has3G() {
		return true;
	}

	private Context con;
	private Socket s, recieveSocket;
	private NetworkRunner runner;
	private String hostname;
	private int port;
	private AtomicBoolean skipPingCheck = new AtomicBoolean(false);

	private final IBinder myBinder = new LocalBinder();

	/**
	 * The value is read and written only inside the two synchronized accessors below.
	 */
	private volatile Boolean hasRecievedPing = true;

	/**
	 * Set to true by connect and init and to false by disconnect; both the runner loop and the
	 * ping chain stop once it is false.
	 */
	public boolean shouldRun = true;

	private String lastSongPath = Environment.getExternalStorageDirectory().toString() + "/example.mp3";

	private Notification notification = new Notification();
	private int NOTIFICATION_ID = 54421; 
	private PendingIntent pi;

	private PropertyChangeSupport pcs = new PropertyChangeSupport(this);


	/**
	 * Connects the download socket to port + 1 and the command socket to port, each with a 7000 ms
	 * timeout; with port 5000, commands go to 5000 and files to 5001. On any IOException it closes
	 * the download socket and returns false.
	 */
	public synchronized boolean connect(String hostname, int port, Context con) {
		this.hostname = hostname;
		this.port = port;
		this.con = con;
		s = new Socket();
		recieveSocket = new Socket();
		InetSocketAddress adr = new InetSocketAddress(hostname, port);
		InetSocketAddress recieveAdr = new InetSocketAddress(hostname, port + 1);
		
		
		try{
			recieveSocket.connect(recieveAdr, 7000);
			s.connect(adr, 7000);
		} catch (IOException e){
			e.printStackTrace();
			try {
				recieveSocket.close();
			} catch (IOException e2) {}
			return false;
		}
		
		if(s.isConnected() && recieveSocket.isConnected()) {
			shouldRun = true;
			// a new connection starts as pinged, so the check at the runner's start passes
			setHasRecievedPing();
			return true;
		}else {
			return false;
		}
	}
	public void setContext(Context con) {
		this.con = con;
	}

	/**
	 * Each call starts a new runner thread and queues a state request that this thread sends on
	 * its first pass.
	 */
	public void init(Context con) {
		shouldRun = true;
		this.con = con;
		
		runner = new NetworkRunner(); // Thread for receiving
		new Thread(runner).start();

		sendGetState();
	}

	public boolean scanLocalWifi() {
		DatagramSocket ds = null;
		try {
			ds = new DatagramSocket(57000);
			ds.setBroadcast(true);
		} catch (SocketException e1) {
			e1.printStackTrace();
		} finally {
			if (ds != null) {
				ds.close();
			}
		}

		return false;	
	}

	public void resync() {
	}

	/**
	 * The message is queued instead of written, so the runner thread sends it.
	 */
	public void sendGetState() {
		taskQueue.add(new NetworkMessage("type_getstate", s));
	}
	
	public void sendGetSeek() {
		taskQueue.add(new NetworkMessage("type_seek", s));
	}

	public boolean isConnected() {
		return s.isConnected();
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return myBinder;
	}

	@Override
	public void onLowMemory() {
		// PropertyChangeSupport fires only when old and new values differ or either is null; 0 and
		// LOW_MEMORY differ, so this always fires.
		pcs.firePropertyChange(WARNING, 0, LOW_MEMORY); 
	}

	/**
	 * While shouldRun is true, this re-arms itself every 5000 ms on a fresh Timer. The chain ends
	 * at the first check after shouldRun turns false, or with a disconnect at the first check that
	 * finds no ping since the last one.
	 */
	public void schedulePingCheck() {
		// Once shouldRun is false the chain stops without rescheduling.
		if(shouldRun) {
			// Reading the flag also clears it. Example: a ping at 2 s passes the check at 5 s, and
			// with no ping by 10 s, the check at 10 s disconnects.
			if(!getHasRecievedPing()) {
				disconnect();
			}else{
				// Check again in five seconds
				int delay = 5000;
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					public void run() {
						// Cancelling inside the task ends this timer's thread, so each round uses
						// exactly one short-lived Timer.
						timer.cancel();
						schedulePingCheck();	
					}
				}, delay);
			}
		}
	}
	
	private Queue<NetworkMessage> taskQueue = new ConcurrentLinkedQueue<NetworkMessage>();
	
	
	/**
	 * Writes the message text straight to its destination socket. It returns false for a null
	 * task, a null destination or any write error, and the error is otherwise dropped. writeBytes
	 * keeps only the low byte of each char.
	 */
	public boolean executeTask(NetworkMessage t) {
		if (t == null || t.getDest() == null)
			return false;
		try {
			DataOutputStream out = new DataOutputStream(t.getDest().getOutputStream());
			out.writeBytes(t.getMessage());
			out.flush();
			return true;
		} catch (IOException e) {}
		return false;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		Log.v(tag, "Client network service started.");
		// Work is done on the singleton and not on this Android-created object.
		getInstance().init(getApplicationContext());

		super.onStart(intent, startId);
		refreshNotification("Connected to:" + getInstance().hostname + ":" + getInstance().port);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v(tag, "Client network service started.");
		// Service's default onStartCommand is what calls onStart; because this override doesn't
		// call super, the platform runs only this path.
		getInstance().init(getApplicationContext());
		
		refreshNotification("Connected to:" + getInstance().hostname + ":" + getInstance().port);
		
		// START_STICKY asks the system to restart the service if its process is killed.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		// ClientActivity disconnects just before stopping the service, so disconnect can run
		// twice; the second send fails quietly on the closed socket, and DISCONNECTED fires again.
		getInstance().disconnect();

		super.onDestroy();

		stopForeground(true);
	}

	/**
	 * The disconnect message is written before the sockets close so the server can see it.
	 * Listeners hear DISCONNECTED while the sockets are still open, and shouldRun is then cleared
	 * so the runner loop and the ping chain end. This may run on the runner, timer, service or
	 * activity thread.
	 */
	public void disconnect() {
		NetworkMessage disTask = new NetworkMessage("type_disconnect", s);
		disTask.setData("type_disconnect");
		executeTask(disTask);
		
		pcs.firePropertyChange(DISCONNECTED, null, null);

		try {
			if(s != null) {
				s.close();
			}
			if(recieveSocket != null){
				recieveSocket.close();
			}
		} catch (IOException e) {}
		
		shouldRun = false;
		
		MusicController.getInstance().release();
	}
	
	public void handleInput(String input, Socket source, Context con) {
		// Lines of two characters or fewer are ignored.
		if(input == null || input.length() <= 2) {
			return;
		}
		
		// else : Assume input is correct
		String[] inputArr = input.split(":");
			
		if(inputArr.length >= 1) {
			String type = inputArr[0]; // First string is type
			
			if(type.equals("type_measuredelay")) {
				try{
					// The number is echoed back, so "type_measuredelay:42" queues a reply carrying
					// "42", and the link counts as pinged for the next check.
					long recievedDelay = Long.parseLong(inputArr[1]);
					NetworkMessage reply = new NetworkMessage("type_measuredelay", s);
					reply.setData(recievedDelay + "");
					taskQueue.add(reply);
					setHasRecievedPing();
				} catch (NumberFormatException e) {
				}
				
			}else if(type.equals("type_seek")) {
				// Seeks only when the player has a song loaded, whether paused or playing.
				if(MusicController.getInstance().isPaused()  || MusicController.getInstance().isPlaying()) {
					adjustPlayerSeek(Integer.parseInt(inputArr[1]));
				}
			} else if(type.equals("type_disconnect")) {
				Log.i(tag, "Disconnected from Server");
				disconnect();
			}
			
			else if(type.equals("type_statenewsong")) {
				stateChange(SONG_CHANGED);
				Log.i(tag, "New song notification Song URI: " + inputArr[1]);
				lastSongPath = inputArr[1];

				// Check if existing
				if(!existFile(inputArr[1])){
					requestMusicDownload();
					if(!downloadCurrentSong(inputArr[1])) {
						Log.e(tag, "Error! Unable to download current song from Server!");
					}
					else {
						Log.i(tag, "Download successful!");
					}
				}
				
				// Checked again so a failed download skips playback. After the local copy starts,
				// state and seek requests realign it with the server.
				if(existFile(inputArr[1])) {
					MusicHelpers.playSong(localPath(inputArr[1]));
					
					sendGetState();
					sendGetSeek();
				}else {
					Log.e(tag, "Error Reading Music file, cant find it!");
				}
			} else if(type.equals("type_statepause")){
				if(!MusicController.getInstance().isPlaying()){
					MusicController.getInstance().play();	
				}
				
				sendGetSeek();
				
				stateChange(STATE_PLAY);
				Log.i(tag, "Playing music");
			} else if(type.equals("type_stateplay")) {
				stateChange(STATE_PAUSE);
				Log.i(tag, "Pausing music");
				MusicController.getInstance().pause();
			} else if(type.equals("type_sync")) {
				try{
					// A value that isn't a number is ignored.
					int ms = Integer.parseInt(inputArr[1]);
					
					MusicController.getInstance().seekTo(ms);
				} catch(NumberFormatException e) {
				}
			}
		}
	}

	private void stateChange(String newState) {
		pcs.firePropertyChange(newState, null, null);
	}

	// Asks the server to send the current song over the receive socket
	private void requestMusicDownload() {
		NetworkMessage t = new NetworkMessage("type_song", recieveSocket, " ");
		executeTask(t);
	}

	public boolean existFile(String path) {
		File file = new File(localPath(path));
		return file.exists();
	}

	// Where a song of the server's is kept in this device's external storage
	private String localPath(String serverPath) {
		// The server path is mapped under this device's external storage;
		// "/mnt/sdcard/Music/a.mp3" becomes the storage root plus "/Music/a.mp3".
		return Environment.getExternalStorageDirectory() + filterFilePath(serverPath);
	}

	// Downloads the current song from the server into external storage
	private boolean downloadCurrentSong(String uri) {
		// Playback is paused and listeners are told a download is running before any bytes are
		// written.
		MusicController.getInstance().pause();
		stateChange(STATE_DOWNLOADING);
		try {
			String filteredUri = localPath(uri);
			Log.e(tag, "Filtered URI: " + filteredUri);
			File file = new File(filteredUri);

			// Comparing canonical paths stops a ".." in the server path from writing outside
			// external storage; "/sdcard/../x" resolves above the root and returns false.
			if (!isInsideExternalStorage(file)) {
				Log.e(tag, "Song path is outside external storage: " + uri);
				return false;
			}

			if (!file.exists()) {
				// mkdirs also returns false when the folders already exist, so this branch only
				// logs, and the write still goes ahead.
				if (!file.getParentFile().mkdirs()) {
					Log.e(tag, "Error in creating folders!");
					Log.e(tag, file.getParentFile().getAbsolutePath());
				} else {
					Log.i(tag, "Creating folders successful!");
				}
				if (!file.createNewFile()) {
					Log.e(tag, "Error in creating file!");
				}
			}
			receiveFile(file, recieveSocket);
			// the server ends its output after each file: the next file comes on a new connection
			recieveSocket.close();
			// A fresh download connection is opened here so the next song can be received; it has
			// no connect timeout.
			recieveSocket = new Socket(hostname, port + 1);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private boolean isInsideExternalStorage(File file) throws IOException {
		String base = Environment.getExternalStorageDirectory().getCanonicalPath();
		// The trailing separator stops a sibling folder that shares the prefix, such as the root
		// name plus "x", from passing.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return file.getCanonicalPath().startsWith(prefix);
	}

	// Removes the part of the path up to and including "sdcard"
	public String filterFilePath(String in) {
		// The match ignores case and uses the first occurrence, and 6 is the length of "sdcard",
		// so "/mnt/SDCARD/a.mp3" gives "/a.mp3". Paths without it are returned unchanged.
		if (in.toLowerCase().contains("sdcard")) {
			int start = in.toLowerCase().indexOf("sdcard") + 6;
			in = in.substring(start, in.length());
		}
		return in;
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(listener);
	}

	public String getLocalIPAdress() {
		return s.getLocalAddress().toString();
	}

	/**
	 * Reading clears the flag, so each ping satisfies one check only.
	 */
	private synchronized Boolean getHasRecievedPing() {  
		if(hasRecievedPing) {
			hasRecievedPing = false;
			return true;
		}
		else{
			return false;
		}
	}

	public void adjustPlayerSeek(int ms) {
		
		// A seek is applied while playing, or while paused at a position other than zero.
		if(MusicController.getInstance().isPlaying() || MusicController.getInstance().getPausedSeek() != 0) {
			MusicController.getInstance().seekTo(ms);
		}
		
	}

	private synchronized void setHasRecievedPing() {
		hasRecievedPing = true;
	}

	/**
	 * Copies 1024-byte chunks until the server ends the stream, and so returns only after the
	 * server closes its side. The file stream is closed in finally, and the socket is left for the
	 * caller to close.
	 */
	public void receiveFile(File file, Socket socket) throws IOException {
		
		Log.i(tag, "Download started!");
		if(socket.isClosed()) {
			Log.e(tag, "Recieve socket is closed!");
		}
		
		byte[] b = new byte[1024];

		int bytcount = 0;

		FileOutputStream inFile = new FileOutputStream(file);
		try {
			BufferedInputStream in;
			InputStream is = socket.getInputStream();

			in = new BufferedInputStream(is, 1024);
			int len;

			while ((len = in.read(b, 0, b.length)) != -1) {
				bytcount += len;
				inFile.write(b, 0, len);
			}
		
		
		} finally {
			inFile.close();
		}
		
		Log.i(tag, "Bytes Writen : " + bytcount);
		Log.i(tag, "Message sent to the client is ok");
	}

	private void recieveFileKristian(File file, Socket socket) throws IOException {
		if(socket.isClosed()) {
			Log.e(tag, "Recieve socket is closed!");
		}
		
		FileOutputStream inFile = new FileOutputStream(file);
		InputStream is;
		
		is = socket.getInputStream();

		while (is.read() > 0) {
			inFile.getChannel();
		}
	}
	
	@SuppressWarnings("deprecation")
	public void refreshNotification(String text) {

		// The foreground state is dropped and then taken again with the same id, so the ongoing
		// notification is replaced with the new text.
		stopForeground(true);
		
		// Tapping the notification opens AlbumDetailsActivity, and FLAG_UPDATE_CURRENT reuses any
		// existing matching PendingIntent with this intent's extras.
		pi = PendingIntent.getActivity(getApplicationContext(), 0,
				new Intent(getApplicationContext(), AlbumDetailsActivity.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		 
		notification = new NotificationCompat.Builder(getApplicationContext()).setTicker(text).setSmallIcon(R.drawable.ic_launcher)
				.setOngoing(true).setContentTitle(tag).setContentText(text).setContentIntent(pi).build();
		startForeground(NOTIFICATION_ID, notification);
	}

	public String getNetworkAddress() {
		// The address is read from the command socket, so connect must have run first.
		return s.getInetAddress().getHostAddress();
	}

	public String getPlayPath() {
		return lastSongPath;
	}
}
