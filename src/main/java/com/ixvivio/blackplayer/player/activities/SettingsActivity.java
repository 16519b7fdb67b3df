/*
 * Builds the player's settings screen from an XML preference resource, hides entries the running
 * platform cannot use, and wires click handlers that clear caches, delete stored thumbnails, clear
 * track history, open the theme picker, and show the about screen or changelog. The activity
 * registers itself as a listener on the default shared preferences in onCreate and unregisters in
 * onDestroy. While registered, changes to the handled keys update the matching summary line, and
 * some keys also push the new value into player, cache, typeface or theme state. onResume rebuilds
 * the list summaries from stored values, falling back to per-key defaults when nothing is stored.
 * onStart and onStop report the activity to analytics, logging any failure instead of propagating
 * it.
 */
package com.ixvivio.blackplayer.player.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.MusicController;
import com.ixvivio.blackplayer.player.fragments.ThemeDialogFragment;
import com.ixvivio.blackplayer.player.util.ArtistMetadataFetcher;
import com.ixvivio.blackplayer.player.util.BlackPlayer;
import com.ixvivio.blackplayer.player.util.sql.AlbumArtworkSQLHandler;
import com.ixvivio.blackplayer.player.util.sql.ToplistSQLHandler;
import com.ixvivio.blackplayer.player.util.theme.ClassicTheme;
import com.ixvivio.blackplayer.player.util.theme.FuturisticTheme;
import com.ixvivio.blackplayer.player.util.view.TypefaceResources;

public class SettingsActivity extends SherlockPreferenceActivity implements OnSharedPreferenceChangeListener{
	/**
	 * Log tag shared by the missing-category error and the analytics failure logs.
	 */
	private static final String tag = "Settings";
	
	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Enabling home-as-up only shows the arrow; the tap itself is handled in
		// onOptionsItemSelected, which finishes the activity.
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.background_black));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		setTitle("Settings");

		// The resource must be loaded before any findPreference call below, or every lookup
		// returns null.
		addPreferencesFromResource(R.xml.preference_player);
		// From here until onDestroy, any write to the default preferences calls
		// onSharedPreferenceChanged on this activity.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
		
		// Interface options sit inside a nested screen, so the category has to be looked up
		// through that screen rather than from the root.
		PreferenceScreen pref_screen = (PreferenceScreen)findPreference("interface_screen");
		PreferenceCategory pref_category = (PreferenceCategory)pref_screen.findPreference("interface_category");
		if(pref_category != null){
			// When BlackPlayer.isHoneycomb is false, scroll_effect is removed from the category so
			// it never appears in the list.
			if(!BlackPlayer.isHoneycomb){
				Preference pref = pref_category.findPreference("scroll_effect");
				if(pref != null)
					pref_category.removePreference(pref);
			}
			// When BlackPlayer.isKitKat is false, both immersive_mode and extreme_cover_quality
			// are removed; each lookup is checked separately so a missing entry does not stop the
			// other removal.
			if(!BlackPlayer.isKitKat){
				Preference pref = pref_category.findPreference("immersive_mode");
				if(pref != null)
					pref_category.removePreference(pref);
				pref = pref_category.findPreference("extreme_cover_quality");
				if(pref != null)
					pref_category.removePreference(pref);
			}
		}else{
			// Only logged; the click handlers below are still wired when the category is missing.
			Log.e(tag, "ERROR CANT FIND INTERFACE PREFERENCE SCREEN!");
		}
		
		// Each preference lookup below is null-checked, so a key absent from the XML leaves that
		// entry without a handler rather than throwing.
		Preference clearcached = (Preference)findPreference("clear_cache");
		if(clearcached != null) {
			clearcached.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				
				public boolean onPreferenceClick(Preference preference) {
					// Clears the MusicHelpers caches and asks for a garbage collection; returning
					// true marks the click as handled.
					MusicHelpers.clearAllCaches();
					System.gc();
					Toast.makeText(getApplicationContext(), "Caches cleared.", Toast.LENGTH_SHORT).show();
					return true;
				}
			});
		}
		clearcached = (Preference)findPreference("clear_albumcache");
		if(clearcached != null) {
			clearcached.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				
				public boolean onPreferenceClick(Preference preference) {
		    		// Thumbnail deletion asks for confirmation first because it removes stored
		    		// images, not just memory caches.
		    		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
		    		alertDialogBuilder.setMessage("Delete all thumbnails?");
		    		alertDialogBuilder.setPositiveButton(android.R.string.ok, 
		    				new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog,int id) {
		    				// A new database handler is opened on each confirm. The in-memory
		    				// high- and low-resolution art caches are evicted only when
		    				// deleteAllImages reports success, and each is null-checked because it
		    				// may not exist yet.
		    				AlbumArtworkSQLHandler s = new AlbumArtworkSQLHandler(SettingsActivity.this);
		    				if(s.deleteAllImages()) {
		    					if(MusicHelpers.sHighResArtCache != null) {
		    						MusicHelpers.sHighResArtCache.evictAll();
		    					}
		    					if(MusicHelpers.sLowResArtCache != null) {
		    						MusicHelpers.sLowResArtCache.evictAll();
		    					}
		    					System.gc();
		    					Toast.makeText(getApplicationContext(), "Images cleared. Application might be slow in the start.", Toast.LENGTH_SHORT).show();
		    				} else {
		    					Toast.makeText(getApplicationContext(), "Failed to delete images.", Toast.LENGTH_SHORT).show();
		    				}
		    				// Closed after both the success and failure branches, so the handler
		    				// never outlives this click.
		    				s.close();
		    			}
		    		});
		    		alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		    			
		    			public void onClick(DialogInterface dialog, int which) {
		    				dialog.cancel();

		    			}
		    		});
		    		alertDialogBuilder.show();

					return true;
				}
			});
		}
		
		Preference controllerTheme = (Preference)findPreference("controller_theme");
		if(controllerTheme != null) {
			controllerTheme.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				
				public boolean onPreferenceClick(Preference preference) {
					// The summary shown for this entry is set in onResume and again when the
					// controller_theme key changes.
					new ThemeDialogFragment().createDialog(SettingsActivity.this).show();
					return true;
				}
			});
		}
		
		Preference clear_hist = (Preference)findPreference("clear_track_history");
		if(clear_hist != null) {
			clear_hist.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				
				public boolean onPreferenceClick(Preference preference) {
		    		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
		    		alertDialogBuilder.setMessage("Clear track history?");
		    		alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog,int id) {
		    				// History lives in the toplist database; the handler is closed before
		    				// the confirmation toast is shown.
		    				ToplistSQLHandler s = new ToplistSQLHandler(getApplicationContext());
		    				s.clearHistory();
		    				s.close();
		    				Toast.makeText(SettingsActivity.this, "History cleared", Toast.LENGTH_SHORT).show();
		    				dialog.cancel();
		    			}
		    		});
		    		alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int which) {
		    				dialog.cancel();
		    			}
		    		});
		    		alertDialogBuilder.show();
			    	return true;
			    }
			});
		}
		
		Preference about = (Preference)findPreference("about_preference");
		if(about != null) {
			about.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				
				public boolean onPreferenceClick(Preference preference) {
					// Opens AboutActivity on top of this screen; settings stays on the back stack.
					startActivity(new Intent(SettingsActivity.this, AboutActivity.class));
					return true;
				}
			});
		}
		
		Preference changelog = (Preference)findPreference("view_changelog");
		if(changelog != null) {
			changelog.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				
				public boolean onPreferenceClick(Preference preference) {
					AlertDialog.Builder alert = new AlertDialog.Builder(SettingsActivity.this);
				    alert.setTitle("Changelog");
				     
				    // The dialog's content is a WebView that loads the changelog bundled in the
				    // app assets.
				    WebView wv = new WebView(SettingsActivity.this);
				    wv.loadUrl("file:///android_asset/Changelog.html");
				    // Overriding link handling loads every clicked URL inside the same WebView, so
				    // links open in the dialog instead of being handed to another app.
				    wv.setWebViewClient(new WebViewClient() {
				        @Override
				        public boolean shouldOverrideUrlLoading(WebView view, String url) {
				            view.loadUrl(url);

				            return true;
				        }
				    });
				    alert.setView(wv);
				    alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {

				        public void onClick(DialogInterface dialog, int id) {
				            dialog.cancel();
				        }
				    });
				    alert.show();
					return true;
				}
			});
		}
		
	}
	
	 @Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		// Home/up closes the settings screen; the call still falls through to the superclass, and
		// its result is returned for every item.
		switch(item.getItemId()){
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	

    /**
     * For each list preference the stored string is matched against the list's entry values, and
     * the entry label at the same index becomes the summary. For example, a stored "Grid" found at
     * index 0 of the values shows entries[0]. An index of -1 leaves the summary as it was. Each
     * key must exist in the loaded XML as a ListPreference, because the lookups here are cast and
     * used without a null check.
     */
    @SuppressWarnings("deprecation")
	protected void onResume() {
    	//playerbehavior on select
    	final String playbehav = "player_behavior_on_select";
    	ListPreference listPref = (ListPreference) findPreference(playbehav);
    	// The default applies only when the key has never been stored. It produces a summary only
    	// if it matches one of the list's entry values.
    	String converted_text = PreferenceManager.getDefaultSharedPreferences(this).getString(playbehav, "Browse artist, album, playlist");
    	int e = listPref.findIndexOfValue(converted_text);
    	if(e >= 0) {
    		String summ = (String) listPref.getEntries()[e];
    		listPref.setSummary(summ);
    	}
    	
    	
    	//albumlist type
    	listPref = (ListPreference) findPreference("albumlist_type");
    	converted_text = PreferenceManager.getDefaultSharedPreferences(this).getString("albumlist_type", "Grid");
    	e = listPref.findIndexOfValue(converted_text);
    	if(e >= 0) {
    		String summ = (String) listPref.getEntries()[e];
    		listPref.setSummary(summ);
    	}
    	
    	//artistlist type
    	listPref = (ListPreference) findPreference("artistlist_type");
    	converted_text = PreferenceManager.getDefaultSharedPreferences(this).getString("artistlist_type", "Grid");
    	e = listPref.findIndexOfValue(converted_text);
    	if(e >= 0) {
    		String summ = (String) listPref.getEntries()[e];
    		listPref.setSummary(summ);
    	}
    	

    	//main typeface type
    	listPref = (ListPreference) findPreference("main_typeface");
    	converted_text = PreferenceManager.getDefaultSharedPreferences(this).getString("main_typeface", "Roboto Light/Regular");
    	e = listPref.findIndexOfValue(converted_text);
    	if(e >= 0) {
    		String summ = (String) listPref.getEntries()[e];
    		listPref.setSummary(summ);
    	}
    	
    	
    	//repeat mode
    	listPref = (ListPreference) findPreference("repeat_mode");
    	converted_text = PreferenceManager.getDefaultSharedPreferences(this).getString("repeat_mode", "Repeat All");
    	e = listPref.findIndexOfValue(converted_text);
    	if(e >= 0) {
    		String summ = (String) listPref.getEntries()[e];
    		listPref.setSummary(summ);
    	}
    	
    	//menu binding
    	listPref = (ListPreference) findPreference("menu_binding");
    	// The menu binding value comes from BlackPlayer.getMenuBinding rather than from a direct
    	// preference read.
    	converted_text = BlackPlayer.getMenuBinding(this);
    	e = listPref.findIndexOfValue(converted_text);
    	if(e >= 0) {
    		String summ = (String) listPref.getEntries()[e];
    		listPref.setSummary(summ);
    	}
    	
		//text animation
		final String animationtype = "text_animation";
    	listPref = (ListPreference) findPreference(animationtype);
    	converted_text = PreferenceManager.getDefaultSharedPreferences(this).getString(animationtype, "Slide Left");
    	e = listPref.findIndexOfValue(converted_text);
    	if(e >= 0) {
    		String summ = (String) listPref.getEntries()[e];
    		listPref.setSummary(summ);
    	}
    	
    	// The theme entry is a plain Preference, so its summary text is taken from
    	// BlackPlayer.getThemeString instead of an entries lookup.
    	Preference controllerTheme = (Preference)findPreference("controller_theme");
		controllerTheme.setSummary(BlackPlayer.getThemeString(this));
		
		//album art scaletype
		final String scaletype = "album_art_scaletype";
    	listPref = (ListPreference) findPreference(scaletype);
    	converted_text = PreferenceManager.getDefaultSharedPreferences(this).getString(scaletype, "Fit Center");
    	e = listPref.findIndexOfValue(converted_text);
    	if(e >= 0) {
    		String summ = (String) listPref.getEntries()[e];
    		listPref.setSummary(summ);
    	}
    	//searchbutton position
    	final String search_position = "search_button_position";
    	listPref = (ListPreference) findPreference(search_position);
    	converted_text = PreferenceManager.getDefaultSharedPreferences(this).getString(search_position, "Action Bar");
    	e = listPref.findIndexOfValue(converted_text);
    	if(e >= 0) {
    		String summ = (String) listPref.getEntries()[e];
    		listPref.setSummary(summ);
    	}
    	final String phone_behavior = "phonecall_behavior";
    	listPref = (ListPreference) findPreference(phone_behavior);
    	converted_text = PreferenceManager.getDefaultSharedPreferences(this).getString(phone_behavior, "Pause music, keep music paused after call ends.");
    	e = listPref.findIndexOfValue(converted_text);
    	if(e >= 0) {
    		String summ = (String) listPref.getEntries()[e];
    		listPref.setSummary(summ);
    	}
    	
    	final String most_played_number = "mostplayed_number";
    	listPref = (ListPreference)findPreference(most_played_number);
    	// The count is stored as a string because ListPreference values are strings; "5" is the
    	// fallback when nothing is stored.
    	converted_text = PreferenceManager.getDefaultSharedPreferences(this).getString(most_played_number, "5");
    	e = listPref.findIndexOfValue(converted_text);
    	if(e >= 0) {
    		String summ = (String) listPref.getEntries()[e];
    		listPref.setSummary(summ);
    	}
    	
        // Summaries are filled in before the superclass resume, so they are already in place when
        // the screen becomes visible.
        super.onResume();
    }

	/**
	 * Called for a change to any key in the default preferences. Unlisted keys fall through every
	 * branch and do nothing. In each list branch, getString(key, key) uses the key name itself as
	 * the fallback, and the summary changes only when that string is found among the entry values.
	 */
	@SuppressWarnings("deprecation")
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		if(key.equals("player_behavior_on_select")) {
	    	ListPreference listPref = (ListPreference) findPreference(key);
	    	String converted_text = sharedPreferences.getString(key, key);
	    	int e = listPref.findIndexOfValue(converted_text);
	    	if(e >= 0) {
	    		String summ = (String) listPref.getEntries()[e];
	    		listPref.setSummary(summ);
	    	}
		} else if(key.equals("albumlist_type")) {
	    	ListPreference listPref = (ListPreference) findPreference(key);
	    	String converted_text = sharedPreferences.getString(key, key);
	    	int e = listPref.findIndexOfValue(converted_text);
	    	if(e >= 0) {
	    		String summ = (String) listPref.getEntries()[e];
	    		listPref.setSummary(summ);
	    	}
		} else if(key.equals("artistlist_type")) {
	    	ListPreference listPref = (ListPreference) findPreference(key);
	    	String converted_text = sharedPreferences.getString(key, key);
	    	int e = listPref.findIndexOfValue(converted_text);
	    	if(e >= 0) {
	    		String summ = (String) listPref.getEntries()[e];
	    		listPref.setSummary(summ);
	    	}
	    	
	    	// Switching the artist list layout also empties ArtistMetadataFetcher.cache, if it has
	    	// been created.
	    	if(ArtistMetadataFetcher.cache != null)
	        	ArtistMetadataFetcher.cache.evictAll();
		} else if(key.equals("main_typeface")) {
	    	ListPreference listPref = (ListPreference) findPreference(key);
	    	String converted_text = sharedPreferences.getString(key, key);
	    	int e = listPref.findIndexOfValue(converted_text);
	    	if(e >= 0) {
	    		String summ = (String) listPref.getEntries()[e];
	    		listPref.setSummary(summ);
	    	}
	    	
	    	// A typeface change releases the held typeface resources, so the old face is not kept
	    	// alongside the new choice.
	    	TypefaceResources.release();
		} else if(key.equals("menu_binding")) {
	    	ListPreference listPref = (ListPreference) findPreference(key);
	    	String converted_text = sharedPreferences.getString(key, key);
	    	int e = listPref.findIndexOfValue(converted_text);
	    	if(e >= 0) {
	    		String summ = (String) listPref.getEntries()[e];
	    		listPref.setSummary(summ);
	    	}
		} else if(key.equals("album_art_scaletype")) {
	    	ListPreference listPref = (ListPreference) findPreference(key);
	    	String converted_text = sharedPreferences.getString(key, key);
	    	int e = listPref.findIndexOfValue(converted_text);
	    	if(e >= 0) {
	    		String summ = (String) listPref.getEntries()[e];
	    		listPref.setSummary(summ);
	    	}
		} else if(key.equals("text_animation")) {
	    	ListPreference listPref = (ListPreference) findPreference(key);
	    	String converted_text = sharedPreferences.getString(key, key);
	    	int e = listPref.findIndexOfValue(converted_text);
	    	if(e >= 0) {
	    		String summ = (String) listPref.getEntries()[e];
	    		listPref.setSummary(summ);
	    	}
		} else if(key.equals("search_button_position") || 
				key.equals("phonecall_behavior") || key.equals("mostplayed_number")) {
	    	ListPreference listPref = (ListPreference) findPreference(key);
	    	String converted_text = sharedPreferences.getString(key, key);
	    	int e = listPref.findIndexOfValue(converted_text);
	    	if(e >= 0) {
	    		String summ = (String) listPref.getEntries()[e];
	    		listPref.setSummary(summ);
	    	}
		} else if(key.equals("repeat_mode")) {
	    	ListPreference listPref = (ListPreference) findPreference(key);
	    	String converted_text = sharedPreferences.getString(key, key);
	    	int e = listPref.findIndexOfValue(converted_text);
	    	if(e >= 0) {
	    		String summ = (String) listPref.getEntries()[e];
	    		listPref.setSummary(summ);
	    	}
	    	// Maps the new value to player state: "Repeat All" sets mode 1 and "Repeat One" sets
	    	// mode 2. Any other value updates the summary but leaves the player's repeat mode
	    	// unchanged.
	    	if(converted_text.equals("Repeat All"))
	    		MusicController.getInstance().setRepeatMode(1);
	    	else if(converted_text.equals("Repeat One"))
	    		MusicController.getInstance().setRepeatMode(2);
	    	
		} else if(key.equals("gapless_playback")) {
			// Gapless state is read from the checkbox preference rather than from
			// sharedPreferences; despite its name, listPref holds a CheckBoxPreference here.
			CheckBoxPreference listPref = (CheckBoxPreference) findPreference(key);
	    	MusicController.getInstance().setGapless(listPref.isChecked());
		} else if(key.equals("controller_theme")) {
			// The summary is refreshed, then both theme singletons are released so neither keeps
			// resources for a theme that is no longer selected.
			Preference controllerTheme = (Preference)findPreference("controller_theme");
			controllerTheme.setSummary(BlackPlayer.getThemeString(this));
			
			ClassicTheme.getTheme().release();
			FuturisticTheme.getTheme().release();
		} else if(key.equals("immersive_mode")) {
			// Applies the immersive setting to this activity as soon as it changes.
			BlackPlayer.setImmersive(this);
		}
	}

	
	@Override
	public void onStart() {
		super.onStart();
		// Analytics errors are caught and logged so they cannot interrupt the activity start.
		try{
		EasyTracker.getInstance().activityStart(this);
		} catch (Exception e) {Log.e(tag, "Error with Analytics", e);}
	}

	@Override
	protected void onDestroy() {
		// Unregistered before the superclass teardown, balancing the registration in onCreate so
		// no preference change is delivered to a destroyed activity.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Mirrors onStart: the analytics stop call is guarded the same way and only logs if it
		// fails.
		try{
		EasyTracker.getInstance().activityStop(this);
		} catch (Exception e) {Log.e(tag, "Error with Analytics", e);}
	}
}
