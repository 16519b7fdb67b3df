/*
 * Server-side screen that shows this device's IPv4 address and the connected clients. The list is
 * rebuilt from NetworkEventBus.getClients on start and whenever the bus fires CLIENTLIST_CHANGED.
 * The fragment listens only between onResume and onPause. The bus calls listeners on the thread
 * that changed the list, so the refresh is posted to the UI thread.
 */
package com.ixvivio.blackplayer.network.server;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixvivio.blackplayer.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class NetworkFragment extends SherlockFragment implements PropertyChangeListener {
	private ListView lvConnectedClients;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_speakr, container, false);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are found through the activity, which works because the fragment's layout is
		// attached by onActivityCreated.
		lvConnectedClients = (ListView) getActivity().findViewById(R.id.lv_speakrs_connected);
		TextView tvLocalAddress = (TextView) getActivity().findViewById(R.id.textView2);
		// null means no interface has a non-loopback IPv4 address.
		String ipaddr = getLocalIpAddress();
		if(ipaddr != null) {
			tvLocalAddress.setText("IP-Address: " + ipaddr);
		} else {
			tvLocalAddress.setText("IP-Address: Not Connected to Wifi or 3G/4G");
		}	
	}
	@Override
	public void onStart() {
		// lvConnectedClients was set in onActivityCreated, which runs before onStart.
		refreshClientList();
		super.onStart();
	}
	/**
	 * Returns the first non-loopback IPv4 address in interface enumeration order and skips IPv6
	 * addresses; a SocketException is printed and gives null.
	 */
	public static String getLocalIpAddress() {
	    try {
	        final Enumeration<NetworkInterface> en = NetworkInterface
	                                                       .getNetworkInterfaces();
	        while (en.hasMoreElements()) {
	            final NetworkInterface intf = en.nextElement();
	            final Enumeration<InetAddress> enumIpAddr = intf
	                    .getInetAddresses();
	            while (enumIpAddr.hasMoreElements()) {
	                final InetAddress inetAddress = enumIpAddr.nextElement();
	                if (!inetAddress.isLoopbackAddress()) {
	                    if (inetAddress instanceof Inet4Address) {
	                        return inetAddress.getHostAddress();
	                    }
	                }
	            }
	        }
	    } catch (final SocketException ex) {
	       ex.printStackTrace();
	    }
	    return null;
	}
	private void refreshClientList() {
		// Each refresh builds a new adapter from a fresh list of strings, so the view shows the
		// clients as they were at that moment.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, getClientList());
		lvConnectedClients.setAdapter(adapter);
	}
	private List<String> getClientList() {
		List<String> result = new ArrayList<String>();
		for(Client s : NetworkEventBus.getInstance().getClients()) {
			// Each row is Client.toString: address, port and delay.
			result.add(s.toString());
		}
		
		return result;
		
	}
	@Override
    public void onResume() {
    	// Registered only while resumed, so a paused fragment gets no refresh requests.
    	NetworkEventBus.getInstance().addPropertyChangeListener(this);
    	super.onResume();
    }
    @Override
    public void onPause() {
    	NetworkEventBus.getInstance().removePropertyChangeListener(this);
    	super.onPause();
    }
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if(evt.getPropertyName().equals(NetworkEventBus.CLIENTLIST_CHANGED)) {
			// This runs on the thread that changed the client list, so the UI update is posted.
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// the page may have been left before this posted refresh runs
					if(getActivity() != null)
						refreshClientList();
				}
			});
		}
		
	}
}
