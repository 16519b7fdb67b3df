/*
 * Runs a LAN server on the device so other clients can follow the local player's state and fetch
 * its current song. A NetworkRunner thread accepts command connections on port 59000, broadcasts a
 * UDP discovery datagram every few passes, drains a shared queue of outgoing messages and reads
 * text commands from each client. A MusicSender thread accepts download connections on port 59001
 * and streams the current song file to sockets that ask for it. Player events reach propertyChange
 * and become queued messages, and a one-second timer chain queues timestamp messages that let each
 * client's delay be updated. init must run before either thread starts because both loops use the
 * sockets it opens, and the shared shouldRun flag ends both loops and the timer chain once either
 * shutdown clears it.
 */
package com.ixvivio.blackplayer.network.server;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.MusicController;
import com.ixvivio.blackplayer.player.activities.AlbumDetailsActivity;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Service that is responsible for serving network clients
 */
public class ServerHandler extends Service implements PropertyChangeListener{
	/** Local Binder */
	private final IBinder myBinder = new LocalBinder();
	/** If the network service should be running */
	private boolean shouldRun = true;
	/**
	 * Intent that opens AlbumDetailsActivity from the notification; rebuilt on every
	 * refreshNotification call.
	 */
	private PendingIntent pi;
	
	/**
	 * Replaced by a NotificationCompat build on the first refreshNotification call.
	 */
	private Notification notification = new Notification();
	/** Used for firing property change events */
	private PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	/**
	 * Log tag shared by the service and both inner runners; MusicSender reads it statically as
	 * ServerHandler.tag.
	 */
	private static String tag = "SyncSpeakr";
	
	// UDP DISCOVERY
	private DatagramSocket dgSocket;
	
	/**
	 * Counts NetworkRunner loop passes; the discovery broadcast goes out on every eleventh pass,
	 * after which the count resets to zero.
	 */
	private int udpCounter = 0;
	
	/** Server used for listening for synchronization data transfer
	 *  from server to client*/
	private ServerSocket servSock;
	
	// MUSIC DOWNLOAD
	/** Used for sending a Music file from server to client */
	private MusicSender sender;
	/**
	 * Thread running MusicSender, started in onStart after the command runner.
	 */
	private Thread senderThread;
	/**
	 * Listener on port 59001 for song downloads; init gives it a 400 ms accept timeout so the
	 * MusicSender loop keeps cycling when nobody connects.
	 */
	private ServerSocket downloadSocket;
	/** The port used for synchronization data transfer between server and client */
	private final int port = 59000;
	/** List of all Music download clients */
	private List<Socket> downloadList;
	/**
	 * Sockets that asked for the current song, filled by checkInput and drained by the same
	 * MusicSender loop.
	 */
	private Queue<Socket> downloadQueue;

	// NETWORK COMMAND
	private NetworkRunner runner;
	/**
	 * Outgoing messages can be queued from any thread (timer, player events, runner), but the
	 * NetworkRunner loop is what drains and writes them.
	 */
	private Queue<NetworkMessage> taskQueue = new ConcurrentLinkedQueue<NetworkMessage>();
	/**
	 * Copy-on-write, so the runner can iterate over clients while disconnectClient removes entries
	 * without a ConcurrentModificationException.
	 */
	private List<Client> clientList = new CopyOnWriteArrayList<Client>();

	// CONSTANTS
	/** Time delay between each sync */
	private static final int SCHEDULING_DELAY = 1000;
	/** A warning that is fired when service runs low on memory */
	public static final String LOW_MEMORY = "lowmemory";
	/** Property fired when the network sockets could not be initialized */
	public static final String DISCONNECTED = "disconnected";
	/** Property change event is a warning signal. String property is warning type */
	public static final String WARNING = "warning";
	/** Property change is information signal. String property is type of info */
	public static final String INFO = "info";
	/** Time to wait for Client connection attempt. */
	private static final int SOCKET_ACCEPT_TIMEOUT = 200;

	/**
	 * Using the same id on every startForeground call replaces the previous notification instead
	 * of adding one.
	 */
	private static final int NOTIFICATION_ID = 5124;
	/**
	 * Bound locally by dgSocket and also used as the destination port of the discovery broadcast.
	 */
	public static final int DISCOVERY_PORT = 58995;

	/**
	 * Only the download queue is created here; the sockets and downloadList are created in init.
	 */
	public ServerHandler() {
		downloadQueue = new ConcurrentLinkedQueue<Socket>();
	}
	
	/**
	 * Reports true without checking the network state.
	 */
	public boolean hasWifi(){
		return true;
	}
	
	/**
	 * Reports true without checking the network state.
	 */
	public boolean has3G(){
		return true;
	}
	
	/**
	 * @param listener
	 * @see java.beans.PropertyChangeSupport#addPropertyChangeListener(java.beans.PropertyChangeListener)
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}
	
	/**
	 * Disconnects client if known by Network Service
	 * @param c Client to disconnect
	 */
	synchronized public boolean disconnectClient(Client c) {
		// Returns true only when the client was in clientList, so a null or already removed client
		// is a no-op returning false.
		boolean result = false;
		if (c != null && clientList.contains(c)) {
			result = true;
			try {
				c.getSocket().close();
			} catch (IOException e) {
			} finally {
				clientList.remove(c);
				NetworkEventBus.getInstance().removeClient(c);
				Log.i(tag, "A client has disconnected.");
			}
		}
		return result;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound components get the LocalBinder, which hands out this service and its
		// PropertyChangeSupport.
		return myBinder;
	}

	@Override
	public void onLowMemory() {
		// Old value 0 and new value LOW_MEMORY differ, so listeners receive a WARNING event
		// carrying the warning type as its new value.
		pcs.firePropertyChange(WARNING, 0, LOW_MEMORY);
		super.onLowMemory();
	}
	
	@Override
	@Deprecated
	public void onStart(Intent intent, int startId) {
		Log.i(tag, "ServerHandler started.");
		if (runner != null)
			return; // already serving (the Sync page was opened again): keep the running server

		// Opens the sockets first, since the runner and sender threads read servSock,
		// downloadSocket and dgSocket as soon as they start.
		init();

		// Execute NetworkCommandRunner task
		if (runner != null)
			runner.shutdown();

		// Command loop runs on its own thread; its accept timeout keeps it cycling through queue
		// and client checks.
		runner = new NetworkRunner();
		new Thread(runner).start();

		// Add player as observer
		MusicController.getInstance().addObserver(this);

		// Start on synchronous data scheduler task
		scheduleResync();
		
		sender = new MusicSender();
		senderThread = new Thread(sender);
		senderThread.start();
		super.onStart(intent, startId);
		
		// Start Foreground Service
		refreshNotification("SyncSpeakr server is running.");
	}
	
	@Override
	public void onDestroy() {
		// Runner shutdown sends a disconnect to each client and closes the command listener;
		// sender shutdown closes download and UDP sockets and releases the player. Either one
		// clears shouldRun, ending both loops and the resync chain.
		runner.shutdown();
		sender.shutdown();
		super.onDestroy();
		MusicController.getInstance().removeObserver(this);
		stopForeground(true);
	}
	
	public void refreshNotification(String text){
		// Stops the foreground state first, then rebuilds the notification with the new text and
		// restarts it under the same id.
		stopForeground(true);
		pi = PendingIntent.getActivity(getApplicationContext(), 0,
                new Intent(getApplicationContext(), AlbumDetailsActivity.class), 
                    PendingIntent.FLAG_UPDATE_CURRENT);
		notification = new NotificationCompat.Builder(getApplicationContext()).setTicker(text).setSmallIcon(R.drawable.ic_launcher)
				.setOngoing(true).setContentTitle("SyncSpeakr").setContentText(text).setContentIntent(pi).build();
		startForeground(NOTIFICATION_ID, notification);
	}
	
	/**
	 * Queues a time packet for every client, then schedules a one-shot Timer that after 1000 ms
	 * cancels itself and calls this method again; the chain stops on the first call that sees
	 * shouldRun false.
	 */
	public void scheduleResync() {
		if (shouldRun) {
			resyncAllClients();
			
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					timer.cancel();
					scheduleResync();
				}
			}, SCHEDULING_DELAY);
		}
	}
	
	public void init() {
		try {
			// Sockets open in order, so if the command port fails the download listener,
			// downloadList and dgSocket are never created.
			servSock = new ServerSocket(port);
			servSock.setSoTimeout(SOCKET_ACCEPT_TIMEOUT);
			
			downloadList = new CopyOnWriteArrayList<Socket>();
			downloadSocket = new ServerSocket(59001);
			
			downloadSocket.setSoTimeout(this.SOCKET_ACCEPT_TIMEOUT*2);
			
			
			dgSocket = new DatagramSocket(this.DISCOVERY_PORT);
			
		} catch (IOException e) {
			// Fire Warning Event
			pcs.firePropertyChange(DISCONNECTED, 0, 0);
			Log.e(tag,"IOException when initializing udp socket :" + e.toString());
		}
	}
	
	/**
	 * Only queues one time packet per client; the result is always true.
	 */
	synchronized public boolean resyncAllClients() {
		for (Client s : clientList) {
			sendTimePacket(s);
		}

		return true;
	}
	
	/**
	 * Retries isReachable with a timeout that grows by 1 ms after each failure until a reply or
	 * 5000. The return is one more than the timeout that succeeded, e.g. success on the first 1 ms
	 * try returns 2.
	 */
	public int measureRTT(byte[] ipAddress) {
		byte[] b = ipAddress;
		boolean isReachable = false;
		int i = 1;		
		do {
			try {
				isReachable = InetAddress.getByAddress(b).isReachable(i);
				i++;
			} catch (UnknownHostException e){
				i++;
			} catch (IOException e) {
				i++;
			}
		} while (!isReachable && i < 5000);
		return i;	
	}


	public void sendTimePacket(Client c) {	
		// The payload is the current wall-clock time in ms as text; a type_measuredelay reply
		// carrying that number goes through handleInput to updateDelay.
		taskQueue.add(new NetworkMessage("type_measuredelay", c
				.getSocket(),System.currentTimeMillis() + ""));
	}

	public void notifyCurrentState(Client c){
		// Playing maps to type_statepause and stopped maps to type_stateplay, the same mapping
		// notifyClientsMusicPlay and notifyClientsMusicPaused use.
		if (MusicController.getInstance().isPlaying()) {
			notifyClient("type_statepause", c);
		} else {
			notifyClient("type_stateplay", c);
		}
	}

	public void notifyAllNewSong() {
		Log.i(tag,"Notifying clients about a new song");

		for (Client s: clientList){
			notifyCurrentSong(s);
		}	
	}	
	public void notifyCurrentSong(Client c){
		// Sends the player's last path string as the song identifier.
		notifyClient("type_statenewsong", c, MusicController.getInstance().getLastPath());
	}
	
	

	public void notifyClientsMusicPaused() {
		notifyAllClients("type_stateplay");
	}
	
	public void notifyAllClientsCurrentSeek(){
		for (Client c : clientList){
			notifyClientSeek(c);
		}
	}
	public void notifyClientSeek(Client c){
		// Adds the client's measured delay plus 200 ms to the local position, e.g. seek 30000 with
		// delay 45 sends 30245.
		int ms = MusicController.getInstance().getSeek() + c.getDelay()+200;
		notifyClient("type_seek", c, ms + "");
	}

	public void notifyClientsMusicPlay() {
		notifyAllClients("type_statepause");
	}

	public void notifyNewSong(int songid) {
		Log.i(tag, "Notifying clients about a new song");

		// Sends the content URI resolved from the player's last path rather than the raw path;
		// songid is not read.
		notifyAllClients("type_statenewsong",MusicHelpers.getUriFromPath(MusicController.getInstance().getLastPath(), getBaseContext()).toString());
	}

	public void notifyAllClients(String messageType) {
		for (Client c : clientList)
			notifyClient(messageType, c);
	}

	public void notifyAllClients(String messageType, String data) {
		for (Client c : clientList)
			notifyClient(messageType, c, data);
	}

	public void notifyClient(String messageType, Client dest) {
		// Only queues the message; NetworkRunner writes it on its next pass.
		taskQueue.add(new NetworkMessage(messageType, dest.getSocket()));
	}

	public void notifyClient(String messageType, Client dest, String data) {
		taskQueue.add(new NetworkMessage(messageType, dest.getSocket(), data));
	}

	synchronized public void updateDelay(long recievedDelay, Client source) {
		// Delay is the full time from stamping the packet to handling the echo, e.g. stamped
		// 1000000 and handled at 1000080 gives 80 ms.
		int resultDelay = (int) (System.currentTimeMillis() - recievedDelay);
		source.setDelay(resultDelay);
		Log.i(tag, "*** CLIENT DELAY: " + source.getDelay());
		NetworkEventBus.getInstance().setClientDelay(source.getSocket(),resultDelay);
	}
	
	/**
	 * Called on Player events.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent ev) {
		String evName = ev.getPropertyName();
		// Maps player events to client messages; event names other than these three are ignored.
		if (evName.equals("StateChanged")) {
			if (MusicController.getInstance().isPlaying()) {
				notifyClientsMusicPlay();
			} else {
				notifyClientsMusicPaused();
			}
			
		} else if (evName.equals("SongChanged")) {
			notifyAllNewSong();
			
		} else if (evName.equals("SeekChanged")) {
			notifyAllClientsCurrentSeek();
		}
		
		
	}

	
	public void sendFile(File file, Socket socket) throws IOException, ClassNotFoundException
	{
		byte[] buf = new byte[1024];
		
		OutputStream os = socket.getOutputStream();
		// Flushing after every 1024-byte chunk pushes each chunk to the socket immediately.
		BufferedOutputStream out=new BufferedOutputStream(os,1024);
		
		FileInputStream in = new FileInputStream(file);
		int i;
		int bytecount = 0;
		try {
			while ((i = in.read(buf, 0, buf.length)) != -1)
			{

			
				bytecount += i;
				out.write(buf, 0, i);
				out.flush();
			}
		} finally {
			in.close();
		}
		// Half-closing output lets the receiver see end of stream; the socket itself is closed by
		// the caller, and this step is skipped if a write throws.
		socket.shutdownOutput();

		Log.v(tag, "Bytes Sent :" + bytecount);
	}
	
	/**
	 * Writes the whole file raw without shutting down output; any failure is only printed, and the
	 * file stream is closed in every case.
	 */
	public void sendFileKristian(File file,Socket socket) {
	    OutputStream os;
	    InputStream is = null;
		try {
			os = socket.getOutputStream();
		    byte[] b = new byte[1024];
		    int numRead;
		    is = new FileInputStream(file);
		    while((numRead = is.read(b)) > 0) {
		        os.write(b,0,numRead);
		    }
		    os.flush();
		}catch (Exception ex) {
		    ex.printStackTrace();
		} finally {
		    if (is != null) {
		        try {
		            is.close();
		        } catch (IOException e) {
		        }
		    }
		}
	}
	
	public File getCurrentMusicFile(){
		Uri uri = MusicController.getInstance().getCurrentSongURI();
		// Builds the File straight from the URI's string form; null when the player has no current
		// song.
		return uri == null ? null : new File(uri.toString());
	}	
	
	public Client getClientForSocket(Socket s){
		Client c = null;
		for (Client temp : clientList){
			// Linear search by socket identity; returns null when no client owns the socket, which
			// disconnectClient then treats as a no-op.
			if (temp.getSocket().equals(s)){
				c = temp;
				break;
			}
		}
		
		return c;
	}


	public String getUDPDataMessage(){
		String msg = null;
		String address = getLocalIpAddress();
		if (address != null){
			// Message has the form address:59000: with a trailing colon.
			StringBuilder sb = new StringBuilder(getLocalIpAddress());
			sb.append(':');
			sb.append(port);
			sb.append(':');
			msg = sb.toString();
		}
		return msg;
	}
	
	public static String getLocalIpAddress() {
	    try {
	        // Returns the first non-loopback IPv4 address in interface enumeration order, or null
	        // when none exists or interfaces cannot be listed.
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	            NetworkInterface intf = en.nextElement();
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                if (!inetAddress.isLoopbackAddress()&& inetAddress instanceof Inet4Address) {
	                    return inetAddress.getHostAddress();
	                }
	            }
	        }
	    } catch (SocketException ex) {
	        ex.printStackTrace();
	    }
	    return null;
	}
	
	/**
	 * Used to get the Service object from Binder 
	 * 
	 */
	public class LocalBinder extends Binder {
		/** Gets Service */
		public ServerHandler getService() {
			return ServerHandler.this;
		}
		
		public PropertyChangeSupport getPCS() {
			// Lets bound components register for this service's warning and info events.
			return pcs;
		}
		
	}
	
	
	public void sendUDPMulticast(){
		String data = getUDPDataMessage();
		if (dgSocket != null && data != null){

			try {
				dgSocket.setBroadcast(true);
				// Length is taken in characters, which equals the byte count for the ASCII address
				// text.
				DatagramPacket packet = new DatagramPacket(data.getBytes(), data.length(),getBroadcastAddress(), DISCOVERY_PORT);
				
				dgSocket.send(packet);
				Log.v(tag, "UDP Multicast message sent: " + new String(packet.getData()));
			} catch (SocketException e) {
				Log.e(tag, "SocketException when sending udp data :" + e.toString());
			} catch (IOException e) {
				Log.e(tag,"IOException when sending udp data :" + e.toString());
			}
		}
	}
	
	
	private void listenForResponses(DatagramSocket socket) throws IOException {
	    byte[] buf = new byte[1024];
	    try {
	        // Keeps reading datagrams of up to 1024 bytes and logging them; it only leaves through
	        // a receive timeout or an IOException.
	        while (true) {
	            DatagramPacket packet = new DatagramPacket(buf, buf.length);
	            socket.receive(packet);
	            String s = new String(packet.getData(), 0, packet.getLength());
	            Log.d(tag, "Received response " + s);
	        }
	    } catch (SocketTimeoutException e) {
	        Log.d(tag, "Receive timed out");
	    }
	}
	
	
	
	InetAddress getBroadcastAddress() throws IOException {
	    WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	    DhcpInfo dhcp = wifi.getDhcpInfo();

	    int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
	    byte[] quads = new byte[4];
	    for (int k = 0; k < 4; k++)
	      quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
	    return InetAddress.getByAddress(quads);
	}
	
	/**
	 * Task that accepts client connections, sends queued network
	 * messages and handles input from clients
	 */
	public class NetworkRunner implements Runnable {
		@Override
		public void run() {
			Log.v(tag, "Accepting Client connections on: " + servSock.getInetAddress());
			
			while (shouldRun) {
				try {
					
					++udpCounter;
					
					if (udpCounter > 10){
						sendUDPMulticast();
						udpCounter = 0;
					}
					
					// accept() times out when no client connects
					Client newClient = new Client(servSock.accept());

					// Only connected sockets become clients; a new client gets the current song
					// immediately if music is playing.
					if (newClient.getSocket() != null && newClient.getSocket().isConnected()) {
						clientList.add(newClient);

						NetworkEventBus.getInstance().addClient(newClient);

						if (MusicController.getInstance().isPlaying())
							notifyCurrentSong(newClient);

						Log.i(tag, "A new client has connected.");
					}

				} catch (SocketException se) {
					// Server socket closed

				} catch (IOException x) {
					// No client connected before the timeout
				}

				// Execute network command
				while (!taskQueue.isEmpty()) {
					// Queued messages go out once per pass, so a message can wait up to one accept
					// timeout before being written.
					executeTask(taskQueue.poll());
				}

				// Check client connections
				// Loop through all clients and check for disconnected clients
				for (Client c : clientList) {
					if (c.getSocket().isClosed()) {
						disconnectClient(c);
						
					} else {
						try {

							// ready() means some input is buffered, so only clients that have sent
							// data are read and idle ones don't stall the single loop.
							if (c.getBufferedReader().ready()) {
								String input = c.getBufferedReader().readLine();
								Log.v(tag, "Recieved From client:" + input);
								handleInput(input, c);
							}
						} catch (IOException e) {
							Log.e(tag,"Exception in Network runner: " + e.toString());
							// Any read failure drops the client.
							disconnectClient(c);
						}
					}
				}
			}
			Log.i(tag, "Exiting Network runner.");
		}

		private void handleInput(String input, Client source) {
			// Needs more than two characters and at least one colon; the -1 limit keeps trailing
			// empty fields, so type_song: splits into two parts and is accepted.
			if (input != null && input.length() > 2) {
				String[] inputArr = input.split(":", -1);
				if (inputArr.length < 2)
					return;

				String type = inputArr[0];

				if (type.equals("type_measuredelay")) {
					// Update Client delay
					try {
						// A reply such as type_measuredelay:1700 is parsed; a non-numeric value is
						// silently ignored.
						long recievedDelay = Long.parseLong(inputArr[1]);
						updateDelay(recievedDelay, source);
					} catch (NumberFormatException e) {
						// Ignore malformed delay
					}

				} else if (type.equals("type_disconnect")) {
					disconnectClient(source);
					
				} else if (type.equals("type_song")) {
					notifyCurrentSong(source);

				} else if (type.equals("type_seek")){
					notifyClientSeek(source);
				} else if (type.equals("type_getstate")){
					notifyCurrentState(source);
					notifyClientSeek(source);
				}
			}
		}

		public boolean executeTask(NetworkMessage t) {
			boolean sent = false;

			if (t != null && t.getDest() != null) {
				try {
					// writeBytes sends only the low byte of each character, and the stream is
					// unbuffered around the socket.
					DataOutputStream out = new DataOutputStream(t.getDest().getOutputStream());
					
					Log.i(tag, "Sending " + t.getMessage() + " To:" + t.getDest().toString());
					out.writeBytes(t.getMessage());
					out.flush();
					
					sent = true;
				} catch (IOException e) {
					// On a write failure the client owning the socket is dropped, and false is
					// returned.
					disconnectClient(getClientForSocket(t.getDest()));
				}
			}
			return sent;
		}

		public void shutdown() {
			for (Client s : clientList) {
				// Disconnect messages are written directly, not queued, because the loop that
				// drains the queue is ending.
				NetworkMessage exitTask = new NetworkMessage("type_disconnect");
				exitTask.setDest(s.getSocket());
				exitTask.setData("type_disconnect");
				executeTask(exitTask);
			}

			try {
				// Closing the listener makes a pending accept throw SocketException, which the
				// loop ignores before checking shouldRun.
				servSock.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			shouldRun = false;
		}

	}
	
	private class MusicSender implements Runnable {
		/** Reader kept for each download socket */
		private Map<Socket, BufferedReader> downloadReaders = new HashMap<Socket, BufferedReader>();

		@Override
		public void run() {
			Log.i(tag, "Starting MusicSender thread.");
			// Loop until Service has been shutdown
			while(shouldRun){
				// Get any new connection
				Socket newClient = null;
				try {
					// Blocks at most 400 ms; timeouts are ignored and leave newClient null.
					newClient = downloadSocket.accept();
				} catch (IOException e) {}

				// Add new client to ClientList
				if (newClient != null)
				{
					downloadList.add(newClient);
				}
				if (!downloadQueue.isEmpty()){
					Socket s;
					// Each queued request gets whatever song is current at send time, and its
					// socket is closed afterwards, so each connection carries one file.
					while((s = downloadQueue.poll())!=null){
						File file = getCurrentMusicFile();
						try {
							if (file != null)
								sendFile(file, s);
							
						} catch (IOException e) {
							e.printStackTrace();
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						} finally {
							closeDownloadSocket(s);
						}
					}
				}
				
				// Loop through all clients and check for disconnected clients
				for (Socket s : downloadList) {
					if (s.isClosed()){
						downloadList.remove(s);
						return;
					} else {

						// Get all messages received
						BufferedReader in;
						try {
							in = downloadReaders.get(s);
							if (in == null) {
								in = new BufferedReader(new InputStreamReader( s.getInputStream()));
								downloadReaders.put(s, in);
							}

						} catch (IOException e1) {
							Log.e(tag,"Exception in ServerHandler: " + e1);
							closeDownloadSocket(s);
							return;
						}
						try {
							// Reads only when input is buffered, so idle download sockets don't
							// block the loop.
							if(in.ready()){
								String input = in.readLine();
								Log.v(tag,"Recieved From client:" + input);
								checkInput(input,s);
							}
						} catch (IOException e) {
							Log.e(tag,"Exception in ServerHandler: " + s);
							closeDownloadSocket(s);
						}
					}
				}
			}
		}

		private void checkInput(String input, Socket source) {
			if (input != null && input.length() > 2){	
				// Without a limit, trailing empty fields are dropped, so type_song: alone splits
				// into one part and is rejected; the request needs data after the colon.
				String[] inputArr = input.split(":");
				if (inputArr.length < 2) return;
				String type = inputArr[0];
				if (type.equals("type_song")){
					Log.i(ServerHandler.tag, "Recieved Song Download Request from: " + source.getInetAddress().toString());
					addDownloadingClient(source);
				}
			}
		}

		public void shutdown() {
			// Closes every download socket, then the listener and the UDP socket, then clears
			// shouldRun and releases the player.
			for (Socket s : downloadList){
				try {
					s.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				downloadSocket.close();
				dgSocket.setBroadcast(false);
				dgSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}			
			shouldRun = false;
			MusicController.getInstance().release();
			
		}
		
		private void addDownloadingClient(Socket s) {
			// The socket stays in downloadList until closeDownloadSocket runs after its transfer.
			downloadQueue.add(s);
		}

		private void closeDownloadSocket(Socket s) {
			// Drops the socket from both collections before closing it, and ignores close errors.
			downloadList.remove(s);
			downloadReaders.remove(s);
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	
	}

}
