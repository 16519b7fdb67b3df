/*
 * Builds a single-choice dialog for one preference: subclasses supply the title, the full option
 * list, the current option and the action to run on selection, and createDialog wires them into an
 * AlertDialog backed by a PreferenceItemsAdapter. The option list and the current item are read
 * once, when createDialog runs, so a dialog built earlier does not see later changes. Picking a
 * row hands that row's PreferenceItem to onItemSelected and then cancels the dialog, while the
 * neutral button only cancels.
 */
package com.ixvivio.blackplayer.player.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

import com.ixvivio.blackplayer.player.listadapter.PreferenceItemsAdapter;
import com.ixvivio.blackplayer.player.util.BlackPlayer;

import java.util.List;

@SuppressLint("InlinedApi")
public abstract class AbstractPreferenceDialog {
	

	/**
	 * One selectable option, a display title plus an image resource id; as a non-static inner
	 * class, each instance is tied to an instance of a dialog subclass.
	 */
	public class PreferenceItem {
		
		private String title;
		private int imageResource;

		public PreferenceItem(String title, int imageResource) {
			super();
			this.title = title;
			this.imageResource = imageResource;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public int getImageResource() {
			return imageResource;
		}

		public void setImageResource(int imageResource) {
			this.imageResource = imageResource;
		}
		
		/**
		 * Items built separately compare equal when both the title and the image id match, so a
		 * current item created apart from the list can still be matched against the list entries.
		 */
		@Override
		public boolean equals(Object o) {
			if(o instanceof PreferenceItem) {
				PreferenceItem other = (PreferenceItem) o;
				return other.title.equals(this.title)&&other.imageResource == this.imageResource;
			}
			return false;
		}
	}
	
	
	protected AbstractPreferenceDialog() {}
	
	/**
	 * Returns all possible options which can be selected
	 */
	abstract List<PreferenceItem> getAllItems(Context c);
	/**
	 * Returns currently selected item
	 */
	abstract PreferenceItem getCurrentItem(Context c);
	/**
	 * Method called when an item is selected
	 */
	abstract void onItemSelected(Context c, PreferenceItem p);
	
	abstract String getDialogTitle();
	
    public Dialog createDialog(final Context c) {
		final ContextThemeWrapper ctw;
    	// On ICS and later the Holo dialog theme is used, otherwise the older platform dialog
    	// theme; only the builder gets the themed context, while the adapter keeps the plain
    	// context c.
    	if(BlackPlayer.isICS) {
    		ctw = new ContextThemeWrapper(c, android.R.style.Theme_Holo_Dialog);
    	} else {
    		ctw = new ContextThemeWrapper(c, android.R.style.Theme_Dialog);
    	}
    	final PreferenceItemsAdapter adapter = new PreferenceItemsAdapter(c, getAllItems(c), getCurrentItem(c));
       	final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctw)
			.setTitle(getDialogTitle())
			.setNeutralButton("Cancel",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();
						}
					})
			.setAdapter(adapter, 
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int pos) {
							// When the adapter gives no item for the position, nothing is reported
							// to onItemSelected, but the dialog still closes.
							PreferenceItem p = (PreferenceItem) adapter.getItem(pos);
							if(p != null) {
								onItemSelected(c, p);
							}
							if(dialog != null){
								dialog.cancel();
							}
						} 
					});
       	return dialogBuilder.setCancelable(true).create();
    }
	
}
