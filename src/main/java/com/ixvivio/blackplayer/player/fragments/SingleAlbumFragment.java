/*
 * Shows one album's songs in a list and lets the user play or queue the album, start from a chosen
 * song, or open a song dialog. The album travels in the argument bundle built by newInstance and
 * is read back in onActivityCreated, which builds the adapter and wires the buttons and list
 * listeners. Playback goes through MusicHelpers and the MusicController singleton. Playing or
 * queueing the whole album finishes the host activity, while tapping a single song leaves it open.
 * The adapter is released in onDestroy.
 */
package com.ixvivio.blackplayer.player.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.Album;
import com.ixvivio.blackplayer.music.Song;
import com.ixvivio.blackplayer.music.helpers.DialogHelpers;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.MusicController;
import com.ixvivio.blackplayer.player.activities.ViewPagerActivity;
import com.ixvivio.blackplayer.player.listadapter.AlbumDetailsListAdapter;
import com.ixvivio.blackplayer.player.util.BlackPlayer;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

@SuppressLint("ValidFragment")
public class SingleAlbumFragment extends SherlockFragment implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
	private static final String tag = "SyncSpeakr SingleAlbumFrag";
	private Album al;
	private AlbumDetailsListAdapter adapter;
	
	/**
	 * An empty constructor lets the framework re-create the fragment, which then takes its album
	 * from the arguments.
	 */
	public SingleAlbumFragment() {}
	
	public static SingleAlbumFragment newInstance(Album al) {
		SingleAlbumFragment fragment = new SingleAlbumFragment();

        Bundle args = new Bundle();
        // The key "Album" must match the one read in onActivityCreated.
        args.putSerializable("Album", al);
        fragment.setArguments(args);

        return fragment;
    }
	
	/**Constructor*/
	public SingleAlbumFragment(Album al) {
		this.al = al;
	}
	    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_browsealbum, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	
    	ListView listSongs = (ListView) getView().findViewById(R.id.list_browseplaylist);
    	
  		// With no arguments, setup stops early after finishing the activity, but
  		// super.onActivityCreated is still called.
  		if(getArguments() == null){
			Log.e("SyncSpeakr Album Details", "getArgument() returned NULL");
			getSherlockActivity().finish();
			super.onActivityCreated(savedInstanceState);
			return;
		}
    	al = (Album) getArguments().getSerializable("Album");
    	
  		if(al == null){
  			Log.e("SyncSpeakr SingleAlbumFrag", "No album was added when starting the activity,calling finish().");
  			getSherlockActivity().finish();
  		}
    	
    	
    	ProgressBar progress_albumdetails = (ProgressBar) getView().findViewById(R.id.progress_albumdetails);
    	// If the layout has no progress bar, adapter stays null and the list gets a null adapter,
    	// which is why onDestroy checks it.
    	if(progress_albumdetails!= null){
    		adapter = new AlbumDetailsListAdapter(getActivity(), al, progress_albumdetails, listSongs);
		}
    	Button btnPlayAlbum = (Button) getView().findViewById(R.id.btn_browsealbum_play);
    	btnPlayAlbum.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			playAlbum();
    		}
    	});
    	Button btnQueueAlbum = (Button) getView().findViewById(R.id.btn_browsealbum_queue);
    	
    	btnQueueAlbum.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			queueAlbum();
    		}
    	});
    	
  		listSongs.setAdapter(adapter);
  	
  		listSongs.setSmoothScrollbarEnabled(false);
  		
  		listSongs.setFastScrollEnabled(true);
  		
  		listSongs.setOnItemClickListener(this);
  		listSongs.setOnItemLongClickListener(this);
    	
    	super.onActivityCreated(savedInstanceState);
    }
    
    /**Add songs in Album to play queue and play them from the beginning*/
    public void playAlbum(){
    	MusicHelpers.playAlbumList(getSherlockActivity(), al);
		getSherlockActivity().finish();
    }
    
    public void queueAlbum(){
    	MusicHelpers.queueAlbumList(getSherlockActivity(), al);
		// The notice is shown on the activity just before it is finished.
		Crouton.showText(getSherlockActivity(), "Queueing: " + al.getTitle(), BlackPlayer.QUICKQUEUE);
		getSherlockActivity().finish();
    }
    
    @Override
    public void onDestroy() {
    	// adapter is null when onActivityCreated returned early or found no progress bar.
    	if(adapter != null){
    		adapter.release();
    	}
    	super.onDestroy();
    }
    
    public void changeToController(){
    	// This does nothing unless the host is a ViewPagerActivity.
    	if(getSherlockActivity() instanceof ViewPagerActivity){
    		((ViewPagerActivity)getSherlockActivity()).switchContent("Now Playing");
		}
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		// Position 0 does nothing, position 1 shuffles and plays every track, and any higher
		// position plays that song, then queues the ones after it.
		if(pos != 0){
			if (pos == 1) {
				
				playAllTracks();
				
			} else {
				
				// PLAY SONG AND QUEUE THE FOLLOWING ONES
				Song s = (Song) adapter.getItem(pos);
				try {
					int songID = s.getId();
					
					// The service check runs before the controller singleton is used.
					MusicHelpers.checkService(getSherlockActivity());
					
					MusicController.getInstance().clearPlayQueue();
					MusicController.getInstance().addSong(s.getData(), songID);
					MusicController.getInstance().play();
					int count = 0;
					// At most 50 following songs are queued, and entries of type 4 are skipped
					// without counting. For example, tapping position 3 in a list of size 10
					// considers items 4 to 9.
					for (int i = pos; i + 1 < adapter.getSize(); i++) {
						if(count < 50){
						s = (Song) adapter.getItem(i + 1);
						if (s.getType() == 4) {
							// SKIP ENTRIES OF TYPE 4
						} else {
							MusicController.getInstance().addSong(s.getData(), s.getId());
							count++;
						}
						}
					}
					
				} catch (Exception e) {
					
					Log.e(tag, e.getMessage());
				}
				

			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int pos,
			long id) {
		if(pos != 0){
		Song s = (Song) adapter.getItem(pos);
		if(s != null){
		// The long press is consumed only when the helper returns a dialog; otherwise false lets
		// the list handle it as usual.
		if(DialogHelpers.showSongDialog(s, getSherlockActivity()) != null){
			return true; 
		}
		}
		}
		return false;
	}
	
	private void playAllTracks() {
		MusicHelpers.checkService(getSherlockActivity());
		MusicController player = MusicController.getInstance();
		player.clearPlayQueue();

		for (Song track : adapter.getItemList()) {
			// Tracks with id -1 are left out.
			if(track.getId()!= -1){
				player.addSong(track.getData(), track.getId());
			}
		}
		
		// Shuffling happens after every track is added and before play, so playback starts from
		// the shuffled order.
		player.shufflePlayQueue();
		player.play();
		getSherlockActivity().finish();

	}

}
