/*
 * Handles the hardware menu and search keys. The first menu press with no saved binding opens a
 * chooser. Later presses open search, skip to the next track or toggle playback, according to the
 * saved choice. The search key always opens the search screen.
 */
package com.ixvivio.blackplayer.player.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.player.MusicController;
import com.ixvivio.blackplayer.player.listadapter.PopupListAdapter;
import com.ixvivio.blackplayer.player.util.BlackPlayer;

import java.util.ArrayList;
import java.util.List;

public class BlackPlayerActivity extends SherlockFragmentActivity {
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_MENU){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// Until a binding is saved, a menu press only opens the chooser and is consumed.
			if(!prefs.contains("menu_binding")){
				showSelectMenuBindningDialog();
				return true;
			}else{
				// A binding that matches none of the three strings falls through to the default
				// key handling.
				String keyBinding = BlackPlayer.getMenuBinding(this);
				if(keyBinding.equals("Open Search")){
					Intent intent = new Intent(this, SearchActivity.class);
					startActivity(intent);
					// Passing 0 for both animations opens search with no transition.
					overridePendingTransition(0, 0);
					return true;
				}else if(keyBinding.equals("Next Track")){
					MusicController.getInstance().nextSong();
					return true;
				}else if(keyBinding.equals("Play/Pause Music")){
					MusicController.getInstance().togglePlayback();
					return true;
				}
			}
		}else if(keyCode == KeyEvent.KEYCODE_SEARCH){
			Intent intent = new Intent(this, SearchActivity.class);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Show dialog for selecting menu binding
	 */
	protected void showSelectMenuBindningDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select Menu-key binding");
		
		
		final List<String> items = new ArrayList<String>();
		// The saved binding is the chosen string itself, so these resource entries must match the
		// strings compared in onKeyDown.
		String[] strings = getResources().getStringArray(R.array.menu_bindings);
		for(String s : strings){
			items.add(s);
		}
		
		PopupListAdapter adapter = new PopupListAdapter(this, items);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int pos) {
				BlackPlayer.setMenuBinding(items.get(pos), BlackPlayerActivity.this);				
				Toast.makeText(BlackPlayerActivity.this, "Menu key binding set", Toast.LENGTH_SHORT).show();
				// The dialog is closed after the choice is saved, and tapping outside it also
				// cancels it.
				if(dialog != null)
					dialog.cancel();
			}
		});

		builder.setCancelable(true);
		AlertDialog alert = builder.create();
		alert.show();
	}


}
