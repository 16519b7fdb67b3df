/*
 * Backs the found-servers list with an in-memory list of Connection objects. addConnection skips
 * any entry equal to one already held, and each row shows the host with a fixed "Unknown." status.
 */
package com.ixvivio.blackplayer.network.client;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvivio.blackplayer.R;

import java.util.ArrayList;

public class SyncServerListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
    private Context context;
    private ArrayList<Connection> conList;
	public SyncServerListAdapter(Context context) {	
		this.context = context;
		mInflater = LayoutInflater.from(context);
		conList = new ArrayList<Connection>();
	}

	@Override
	public int getCount() {
		return conList.size();
	}
	
	public boolean contains(Object obj) {
		return conList.contains(obj);
	}
	
	public void addConnection(Connection con) {
		// The check relies on Connection.equals, so a server announcing the same host and port
		// every second is listed once.
		if(!contains(con)) {
			conList.add(con);
		}	
	}
	@Override
	public boolean isEmpty() {
		return conList.isEmpty();
	}
	
	@Override
	public Object getItem(int position) {
		return conList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View vi = convertView;
	    // Reuses the recycled row when one is given and inflates a new row only otherwise.
	    if(convertView == null) {
	    	vi = mInflater.inflate(R.layout.listitem_foundserver, null);
	    }
	    ViewHolder holder = new ViewHolder();
        holder.tvStatus = (TextView) vi.findViewById(R.id.tv_spclient_status);  
        holder.tvStatus.setText(conList.get(position).hostname + " Status: " + "Unknown.");
	    return vi;
	}
   
    static class ViewHolder {
    	TextView tvStatus;
    } 
	
}
