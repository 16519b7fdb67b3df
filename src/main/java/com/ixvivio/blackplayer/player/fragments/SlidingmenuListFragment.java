/*
 * Builds the side menu list and handles its clicks. A background task assembles a mixed list of
 * page entries, optional playlists, most-played songs, favorites and a closing logo, and the
 * adapter draws each row according to its type code. Taps switch pages, start playback or open
 * playlists, and long presses open dialogs or queue favorites. The scroll position lives in static
 * fields: it is saved on pause and before each reload, and restored once a load installs its
 * adapter. The fragment observes the music controller only while resumed, and it registers with
 * the activity so the selected-page marker is redrawn when the page changes.
 */
package com.ixvivio.blackplayer.player.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.bugsense.trace.BugSenseHandler;
import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.AbstractMusic;
import com.ixvivio.blackplayer.music.Playlist;
import com.ixvivio.blackplayer.music.Song;
import com.ixvivio.blackplayer.music.helpers.DialogHelpers;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.music.helpers.PlaylistHelpers;
import com.ixvivio.blackplayer.player.MusicController;
import com.ixvivio.blackplayer.player.activities.ViewPagerActivity;
import com.ixvivio.blackplayer.player.listadapter.PopupListAdapter;
import com.ixvivio.blackplayer.player.util.BlackPlayer;
import com.ixvivio.blackplayer.player.util.sql.ToplistSQLHandler;
import com.ixvivio.blackplayer.player.util.view.SharedImageResources;
import com.ixvivio.blackplayer.player.util.view.TypefaceResources;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class SlidingmenuListFragment extends SherlockListFragment implements AdapterView.OnItemLongClickListener, ViewPagerActivity.OnContentChangeListener, PropertyChangeListener {
	/**
	 * Static, so every instance of this fragment shares the last saved position; index is the
	 * first visible row and top is that row's pixel offset from the list's top edge.
	 */
	private static int index = 0;
	private static int top = 0;
	/**
	 * Favorites shown under the FAVORITES divider; each finished load replaces the whole list, and
	 * it is what the divider's tap and long press play or queue.
	 */
	private List<Song> favList = new ArrayList<Song>(5);
	private BitmapDrawable defaultArtwork;
	/**
	 * Fetched lazily by getView the first time a playlist row is drawn.
	 */
	private BitmapDrawable playlistIcon;
	/**
	 * The current load task, kept so it can be cancelled on destroy or before a reload starts.
	 */
	private AsyncTask<Void, Void, Void> loader;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.listfragment_slidingmenu, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setBackgroundColor(BlackPlayer.getCurrentTheme(getSherlockActivity()).getSlidingMenuBackgroundColor(getSherlockActivity()));
		this.defaultArtwork = SharedImageResources.getInstance().getAlbumSmall(getSherlockActivity());
		getListView().setDivider(null);
		getListView().setOnItemLongClickListener(this);
		if(getSherlockActivity() instanceof ViewPagerActivity) {
			((ViewPagerActivity) getSherlockActivity()).setContentListener(this);
		}
		// The load runs off the UI thread, so the list stays empty until onPostExecute installs
		// the adapter.
		loader = new ListItemsLoader().execute((Void[])null);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Observing only between resume and pause means a FavoritesChanged event sent while paused
		// never reaches this fragment.
		MusicController.getInstance().addObserver(this);
	}

	@Override
	public void onPause() {
		// Save scroll position
		try {
			// If no row is visible, top falls back to 0; a failure while reading the list is
			// logged and the previous static values are kept.
			index = getListView().getFirstVisiblePosition();
			View v = getListView().getChildAt(0);
			top = (v == null) ? 0 : v.getTop();
		} catch(Throwable t) {
			Log.e(tag, "Error when saving scroll position", t);
		}
		MusicController.getInstance().removeObserver(this);
		super.onPause();
	}

	/**
	 * Kept in a menu row's tag so a recycled view can be refilled without looking up its children
	 * again.
	 */
	static class MenuViewHolder {
		TextView tvTitle;
		ImageView imgSelected;
	}
	
	static class SongViewHolder {
		ImageView imgAlbumArt;
		TextView tvTitle;
		TextView tvArtist;
	}
	
	/**
	 * Created empty with resource id 0 because getView inflates its own layouts; the loader adds
	 * every item. Only getView is overridden, so a recycled view may come from any kind of row,
	 * and each branch checks the tag's class before reusing it.
	 */
	public class SlidingListAdapter extends ArrayAdapter<AbstractMusic> {
		
		private Typeface robotoLight;
		private Typeface robotoRegular;
		
		public SlidingListAdapter(Context context) {
			super(context, 0);
			this.robotoLight = TypefaceResources.getLight(context);
			this.robotoRegular = TypefaceResources.getRegular(context);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			AbstractMusic item = getItem(position);
			// A null item returns the recycled view unchanged, which may itself be null.
			if(item == null)
				return convertView;
			
			/* Inflate menu item (type 5) */
			if(item.getType() == 5) {
				MenuViewHolder holder;
				// Reused only when the tag is a MenuViewHolder; divider and logo rows carry a null
				// tag, so they are always replaced here.
				if(convertView == null || convertView.getTag() == null || convertView.getTag() instanceof MenuViewHolder == false) {
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.listitem_slidingmenuitem, null);
					holder = new MenuViewHolder();
					holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_slidingmenu_itemtext);
					holder.tvTitle.setTypeface(robotoRegular);
					holder.imgSelected = (ImageView) convertView.findViewById(R.id.img_slidingmenu_selected);
					convertView.setTag(holder);
				} else {
					holder = (MenuViewHolder) convertView.getTag();
				}
				
				MenuItem m = (MenuItem) getItem(position);
				if(m == null)
					return convertView;
				// The marker shows on the entry whose title equals ViewPagerActivity.currentPage;
				// onChange forces a redraw so the marker follows page changes.
				if(m.getTitle().equals(ViewPagerActivity.currentPage)) {
					holder.imgSelected.setVisibility(View.VISIBLE);
				}
				else holder.imgSelected.setVisibility(View.INVISIBLE);
				holder.tvTitle.setText(m.getTitle());
				
			}
			
			/* Inflate song (type 1) or playlist (type 8) */
			else if(item.getType() == 1 || item.getType() == 8) {
				SongViewHolder holder;
				if(convertView == null || convertView.getTag() == null || convertView.getTag() instanceof SongViewHolder == false) {
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.listitem_songqueue_small, null);
					holder = new SongViewHolder();
					holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_singlesong_title);
					holder.tvTitle.setTypeface(robotoLight);
					holder.tvArtist = (TextView) convertView.findViewById(R.id.tv_singlesong_artist);
					holder.tvArtist.setTypeface(robotoLight);
					holder.imgAlbumArt = (ImageView) convertView.findViewById(R.id.img_songlist_art);
					convertView.setTag(holder);
				} else {
					holder = (SongViewHolder) convertView.getTag();
				}
				
				if(item.getType() == 1) {
					Song s = (Song) getItem(position);
					holder.tvTitle.setText(s.getTitle());
					holder.tvArtist.setText(s.getArtist());
					int albumid = s.getAlbumId();
					// A value of 1 marks an album known to have no artwork, so the lookup is
					// skipped. When the lookup returns the default drawable itself (compared by
					// identity), the album is marked so later rows go straight to the default.
					if(MusicHelpers.albumIgnoreCache.get(albumid, 0) == 0) {
						Drawable d = MusicHelpers.getLowCachedArtwork(getContext(), albumid, defaultArtwork, null);
						if(d == defaultArtwork) {
							MusicHelpers.albumIgnoreCache.put(albumid, 1);
						}
						holder.imgAlbumArt.setImageDrawable(d);
					} else {
						holder.imgAlbumArt.setImageDrawable(defaultArtwork);
					}
											
				} else if(item.getType() == 8){
					Playlist p = (Playlist) item;
					holder.tvTitle.setText(p.getTitle());
					// An empty playlist shows a blank subtitle instead of "0".
					if(p.getAmount() == 0) {
						holder.tvArtist.setText("");
					} else {
						holder.tvArtist.setText(String.valueOf(p.getAmount()));
					}
					if(playlistIcon == null) {
						playlistIcon = SharedImageResources.getInstance().getPlaylistSmall(getSherlockActivity());		
					}
					holder.imgAlbumArt.setImageDrawable(playlistIcon);
				}
			} 
			/* Inflate list divider */
			else if(((AbstractMusic) getItem(position)).getType() == 6) {
				// Divider and logo rows are inflated fresh on every call, and their tag is set to
				// null so song or menu rows never try to reuse them.
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.listitem_songdivider_small, null);
				convertView.setTag(null);
				TextView title = (TextView) convertView.findViewById(R.id.tv_singlesong_title);
				title.setTypeface(robotoRegular);
				title.setText(((AbstractMusic) getItem(position)).getTitle());

			} 
			/* Inflate logotype */
			else if(((AbstractMusic) getItem(position)).getType() == 7) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.listitem_logotype, null);
				convertView.setTag(null);

			}
			// Items of any other type fall through and return the recycled view as it was.
			return convertView;
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		

		if(getListAdapter() != null) {
			
			AbstractMusic m = (AbstractMusic) getListAdapter().getItem(position);
			if(m == null)
				return;
			if(m.getType() == 5) {
				// A menu entry switches to the page named by its title, and the sliding menu
				// closes for every page except Settings.
				if(getSherlockActivity() != null && getSherlockActivity() instanceof ViewPagerActivity) {
					ViewPagerActivity fca = (ViewPagerActivity)getActivity();
						fca.switchContent(m.getTitle());
						if(m.getTitle() != PAGE_SETTINGS)
							fca.getSlidingMenu().showContent();
				}
	
			} 

			else if(m.getType() == 1) {
				// A song tap replaces the queue with the tapped song plus the songs directly after
				// it, at most 20 more, stopping at the first row that is not a song. Example:
				// tapping the 2nd of five most-played songs queues songs 2 to 5, and the FAVORITES
				// divider that follows ends the loop.
				MusicHelpers.checkService(getSherlockActivity());
				MusicController.getInstance().clearPlayQueue();
				MusicController.getInstance().addSong(m.getData(), m.getId());
				int i = position;
				int count = 0;
				// Queue up to 20 of the songs following the clicked one
				while(i < getListAdapter().getCount() && count < 20) {
					AbstractMusic next = (AbstractMusic) getListAdapter().getItem(i+1);
					if(next.getType() == 1) {
						Song s = (Song) next;
						MusicController.getInstance().addSong(s.getData(), s.getId());
					}
					else
						break;
					count++;
					i++;
				}
				
				MusicController.getInstance().play();
				
			} else if(m.getType() == 8) {
				Playlist p = (Playlist) m;
				
				SharedPreferences mPrefs = PreferenceManager
						.getDefaultSharedPreferences(getSherlockActivity());
				// Only the exact value "Play artist, album, playlist" plays the playlist; any
				// other value, the default included, opens its details.
				String selectBehavior = mPrefs.getString("player_behavior_on_select", "Browse artist, album, playlist");

				if(selectBehavior.equals("Play artist, album, playlist"))
					PlaylistHelpers.playPlaylist(getSherlockActivity(), p.getId());
				else
					PlaylistHelpers.showPlaylistDetailsActivity(p, getSherlockActivity());

				
			} else if(m.getType() == 6) {
				// Tapping the FAVORITES header plays the loaded favorites, while the MOST PLAYED
				// THIS WEEK header does nothing.
				if(m.getTitle().equals("FAVORITES")) {
					playList(favList);
				} else if (m.getTitle().equals("MOST PLAYED THIS WEEK")) {
					
				}
			} else if(m.getType() == 7) {

				// The logo row closes the menu and opens the About page.
				if(getActivity() != null) {
					if(getActivity() instanceof ViewPagerActivity) {
						ViewPagerActivity fca = (ViewPagerActivity)getActivity(); 
						fca.getSlidingMenu().showContent();
					}
					if(getSherlockActivity() != null && getSherlockActivity() instanceof ViewPagerActivity) {
						((ViewPagerActivity)getActivity()).switchContent(PAGE_ABOUT);
					}
				}

			}
			
		}
		
	}
	
	/**
	 * Replaces the queue and starts playback. A null or empty list returns after the service check
	 * and leaves the queue as it was.
	 */
	private void playList(List<Song> list) {
		MusicHelpers.checkService(getSherlockActivity());
		if(list == null || list.isEmpty()) {
			return;
		}
		MusicController mc = MusicController.getInstance();
		mc.clearPlayQueue();
		for (Song s : list) {
			mc.addSong(s.getData(), s.getId());
		}
		mc.play();
	}
	
	/**
	 * Appends to the current queue without clearing it or starting playback; a null or empty list
	 * does nothing.
	 */
	private void queueList(List<Song> list) {
		MusicController mc = MusicController.getInstance();
		if(list == null || list.isEmpty()) {
			return;
		}
		for (Song s : list) {
			mc.addSong(s.getData(), s.getId());
		}
	}
	
	@Override
	public void onDestroy() {	
		// Detaches from the activity's content callbacks and cancels a running load, allowing its
		// thread to be interrupted.
		if(getSherlockActivity() instanceof ViewPagerActivity) {
			((ViewPagerActivity) getSherlockActivity()).setContentListener(null);
		}	
		if(loader != null) 
			loader.cancel(true);
		super.onDestroy();
	}
	
	/**
	 * A type-5 row holding only a title, which doubles as the page name passed to switchContent.
	 */
	private class MenuItem extends AbstractMusic {
		private static final int TYPE_MENU = 5;
		private static final long serialVersionUID = 1;
		
		public MenuItem(String title) {
			super();
			super.setType(TYPE_MENU);
			this.title = title;

		}
	}
	private class BlackPlayerLogo extends AbstractMusic {
		private static final int TYPE_LOGOTYPE = 7;
		private static final long serialVersionUID = 1;
		
		public BlackPlayerLogo(String title) {
			super();
			this.title = title;
			super.setType(TYPE_LOGOTYPE);

		}
	}
	
	private class MenuDivider extends AbstractMusic {
		private static final int TYPE_DIVIDER = 6;
		private static final long serialVersionUID = 1;
		
		public MenuDivider(String title) {
			super();
			this.title = title;
			super.setType(TYPE_DIVIDER);
		}
	}

	/**
	 * The order of the adds sets the menu order: MENU divider, page entries, then the optional
	 * PLAYLISTS, MOST PLAYED THIS WEEK and FAVORITES sections, with the logo last. Favorites are
	 * collected in favs and published to favList only in onPostExecute, so a cancelled load leaves
	 * favList untouched.
	 */
	private class ListItemsLoader extends AsyncTask<Void,Void,Void> {
		
		SlidingListAdapter adapter;
		List<Song> favs = new ArrayList<Song>(5);
		
		@Override
		protected Void doInBackground(Void... params) {

			Context con = getSherlockActivity();
			if(con == null) {
				// Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so no
				// adapter is installed.
				cancel(false);
				return null;
			}
			adapter = new SlidingListAdapter(con);
			if(isDetached()) {
				cancel(false);
				return null;
			}
			
			if(getSherlockActivity() == null)
				return null;
			
			SharedPreferences mPrefs = PreferenceManager
					.getDefaultSharedPreferences(getSherlockActivity());
			
			adapter.add(new MenuDivider("MENU"));
			/* ADD MENU ENTRIES */
			adapter.add(new MenuItem(PAGE_NOW_PLAYING));
			adapter.add(new MenuItem(PAGE_LIBRARY));
			adapter.add(new MenuItem(PAGE_PLAYLISTS));
			// The Discover entry appears only when "zap_preview" is on, and Search only when
			// BlackPlayer allows it.
			if(mPrefs.getBoolean("zap_preview", false))
				adapter.add(new MenuItem(PAGE_DISCOVER));
			adapter.add(new MenuItem(PAGE_EQUALIZER));
			adapter.add(new MenuItem(PAGE_METADATA));
			if(BlackPlayer.showSearchButtonSlidingMenu(getSherlockActivity()))
				adapter.add(new MenuItem(PAGE_SEARCH));
			adapter.add(new MenuItem("Sync"));
			adapter.add(new MenuItem(PAGE_SETTINGS));

			// Checks between sections let a superseded load stop early; its adapter is then
			// discarded.
			if(isCancelled())
				return null;
			
			/* PLAYLISTS */
			if(mPrefs.getBoolean("slidingmenu_playlist", false)) {
				List<Playlist> playlists = PlaylistHelpers.getAllPlaylistsWithoutMembers(getSherlockActivity());
				if(playlists != null && !playlists.isEmpty()) {
					adapter.add(new MenuDivider("PLAYLISTS"));
					for (Playlist s : playlists) {
						adapter.add(s);
					}
				}
			}
			
			if(isCancelled())
				return null;
			
			/* MOST PLAYED SONGS - THIS WEEK*/
			if(BlackPlayer.trackMusic(getSherlockActivity())) {
				if(mPrefs.getBoolean("slidingmenu_mostplayed", true)) {
					try {
						// The count is stored as a string (default "5"); a value that does not
						// parse throws NumberFormatException, which the catch below reports, and
						// the load continues with the favorites.
						int limit = Integer.parseInt(mPrefs.getString("mostplayed_number", "5"));

						ToplistSQLHandler topListSQL = ToplistSQLHandler.getInstance(getSherlockActivity());
						List<Song> topListSongs = topListSQL.getWeekToplist(limit, getSherlockActivity());
						if(topListSongs != null && !topListSongs.isEmpty()) {
							adapter.add(new MenuDivider("MOST PLAYED THIS WEEK"));
							for (Song s : topListSongs) {
								adapter.add(s);
							}
						}
					} catch(Exception e) {
						BugSenseHandler.sendException(e);
						Log.e(tag, "Error loading Toplist", e);
					}
				}
			}
			
			/* FAVORITES */
			if(mPrefs.getBoolean("chbx_showfavorites", true)) {
				List<Song> favorites = PlaylistHelpers.getFavoriteSongs(getSherlockActivity());
				if(favorites != null && !favorites.isEmpty()) {
					adapter.add(new MenuDivider("FAVORITES"));
					for (Song s : favorites) {
						favs.add(s);
						adapter.add(s);
					}
				}
			}
			
			adapter.add(new BlackPlayerLogo("BlackPlayer"));
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// A cancelled task never installs its adapter, so only the latest load reaches the
			// list.
			if(isCancelled())
				return;
			
			favList = favs;
			setListAdapter(adapter);
			// Restores the position saved in the static fields, which matters after a reload
			// triggered by a favorites change.
			getListView().setSelectionFromTop(index, top);

		}
		
	}

	/**
	 * Returning true marks the press as handled. Menu entries, the logo and dividers other than
	 * FAVORITES return false.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int pos,
			long id) {
		if(getListAdapter() != null) {
			
			AbstractMusic m = (AbstractMusic) getListAdapter().getItem(pos);
			if(m == null)
				return false;

			if(m.getType() == 1) {
				Song s =(Song) m;
				showSongDialog(s, getSherlockActivity());
				return true;
				
			} else if(m.getType() == 6) {
				if(m.getTitle().equals("FAVORITES")) {
					queueList(favList);
					// A long press on the FAVORITES header appends the favorites to the queue and
					// shows a short notice.
					Crouton.showText(getSherlockActivity(), "Queueing: Favorites", BlackPlayer.QUICKQUEUE);
					return true;
				} 
			} else if(m.getType() == 8) {
				Playlist P = (Playlist) m;
				DialogHelpers.showPlaylistDialog(P, getSherlockActivity());
				return true;
				
			}
		}
		return false;
	}

	
	/* OnContentChangeListener */
	@Override
	public void onChange(String newPage) {
		// For Search or Settings no redraw happens; otherwise every row is redrawn so the
		// selected-page marker moves to the new page.
		if(newPage == PAGE_SEARCH || newPage == PAGE_SETTINGS)
			return;
		if(getListAdapter() instanceof SlidingListAdapter) {
			((SlidingListAdapter) getListAdapter()).notifyDataSetChanged();
		}
	}
	
	/**
	 * The click handler maps positions 0 to 6 to the option order built here, so inserting an
	 * option shifts every later index. isFavorite is captured when the dialog opens and decides
	 * whether position 3 removes or adds.
	 */
	public AlertDialog showSongDialog(final Song s, final Activity c) {
		if(s == null || c == null) {
			Log.e(tag, "Exception in showSongDialog, s or c is null");
			return null;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setTitle(s.getTitle());
		List<String> items = new ArrayList<String>();
		items.add("Play");
		items.add("Queue");
		items.add("Queue last");
		final boolean isFavorite = PlaylistHelpers.isFavorite(s, c);
		if(isFavorite) {
			items.add("Remove from Favorites");
		} else {
			items.add("Add to favorites");
		}
		items.add("Album");
		items.add("Artist");
		items.add("Add to playlist");
		builder.setAdapter(new PopupListAdapter(c, items), new DialogInterface.OnClickListener() {

		    public void onClick(DialogInterface dialog, int pos) {
		    	if(pos == 0) {
		    		MusicHelpers.playSong(s, c);
		    	} else if(pos == 1) {
		    		// "Queue" goes through addSongFirst, while "Queue last" goes through addSong.
		    		MusicController.getInstance().addSongFirst(s.getData(), s.getId());;
		    	} else if(pos == 2) {
		    		MusicController.getInstance().addSong(s.getData(), s.getId());
		    	} else if(pos == 3) {
		    		if(isFavorite) {
		    			PlaylistHelpers.removeFavorite(s.getId(), c);
		    			// When the song is among the displayed favorites, it is also dropped from
		    			// favList and the adapter so its row disappears without a reload.
		    			if(favList.contains(s)) {
			    			PlaylistHelpers.removeFavorite(s.getId(), getSherlockActivity());
		    				favList.remove(s);
		    				((ArrayAdapter<Song>) getListAdapter()).remove(s);
		    				((ArrayAdapter<Song>) getListAdapter()).notifyDataSetChanged();
		    			}
		    		} else {
			    		PlaylistHelpers.addFavorite(s.getId(), c);
		    		}
		    	} else if(pos == 4) {
		    		
		    		MusicHelpers.showAlbumDetailsActivity(s.getAlbumId(), getSherlockActivity());
		    	} else if(pos == 5) {
		    		
		    		MusicHelpers.showArtistDetailsActivity(s.getArtist(), getSherlockActivity());
		    	} else if(pos == 6) {
					DialogHelpers.showAddSongToPlaylistDialog(s, c);
		    	}
		        // The dialog closes after any choice.
		        if (dialog != null) {
		            dialog.cancel();
		        }
		    }
		});
		builder.setCancelable(true);
		AlertDialog alert = builder.create();
		alert.show();
		return alert;
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// On a favorites change, any running load is cancelled without interruption, the scroll
		// position is saved, and a fresh load rebuilds the list and restores that position.
		if(event.getPropertyName() == "FavoritesChanged") {
			if(loader != null)
				loader.cancel(false);
			// Save scroll position
			try {
				index = getListView().getFirstVisiblePosition();
				View v = getListView().getChildAt(0);
				top = (v == null) ? 0 : v.getTop();
			} catch(Throwable t) {
				Log.e(tag, "Error when saving scroll position", t);
			}
			loader = new ListItemsLoader().execute(new Void[]{null});
		}
	}
	
	/**
	 * These titles double as page identifiers: menu entries carry them, switchContent receives
	 * them, and getView compares them with currentPage.
	 */
	public static final String 
			PAGE_NOW_PLAYING = "Now Playing", 
			PAGE_LIBRARY = "Library", 
			PAGE_SETTINGS = "Settings",
			PAGE_DISCOVER = "Zap",
			PAGE_SEARCH = "Search",
			PAGE_RECENT_ADDED = "Recently added",
			PAGE_VISUALIZER = "Visualizer",
			PAGE_EQUALIZER = "Equalizer",
			PAGE_FAVORITES = "Favorites",
			PAGE_PLAYLISTS = "Playlists",
			PAGE_ABOUT = "About",
			PAGE_METADATA = "Metadata";
	
	private static final String tag = "SlidingMenuListFrag";
	
	/**
	 * Returns the matching constant for the pages tested here; any other string, Settings and
	 * Search included, maps to Library. Example: "About" gives PAGE_ABOUT, and "Settings" gives
	 * PAGE_LIBRARY. A null argument throws a NullPointerException.
	 */
	public static String getStaticPageString(String nonStaticPage) {
		return nonStaticPage.equals(PAGE_LIBRARY) 
				? PAGE_LIBRARY : nonStaticPage.equals(PAGE_LIBRARY) 
				? PAGE_LIBRARY : nonStaticPage.equals(PAGE_NOW_PLAYING) 
				? PAGE_NOW_PLAYING : nonStaticPage.equals(PAGE_EQUALIZER) 
				? PAGE_EQUALIZER : nonStaticPage.equals(PAGE_RECENT_ADDED) 
				? PAGE_RECENT_ADDED : nonStaticPage.equals(PAGE_PLAYLISTS) 
				? PAGE_PLAYLISTS : nonStaticPage.equals(PAGE_ABOUT) 
				? PAGE_ABOUT : nonStaticPage.equals(PAGE_METADATA) 
				? PAGE_METADATA : nonStaticPage.equals(PAGE_DISCOVER) 
				? PAGE_DISCOVER : PAGE_LIBRARY;
	}
}
