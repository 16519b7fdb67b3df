/*
 * Supplies the theme picker's content to AbstractPreferenceDialog: a fixed title, three theme
 * choices with preview images, the entry matching the theme BlackPlayer currently reports, and a
 * handler that stores the chosen title as the new theme.
 */
package com.ixvivio.blackplayer.player.fragments;

import android.content.Context;

import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.player.util.BlackPlayer;
import com.ixvivio.blackplayer.player.util.theme.ClassicTheme;
import com.ixvivio.blackplayer.player.util.theme.FuturisticTheme;
import com.ixvivio.blackplayer.player.util.theme.ITheme;
import com.ixvivio.blackplayer.player.util.theme.StockTheme;

import java.util.ArrayList;
import java.util.List;

public class ThemeDialogFragment extends AbstractPreferenceDialog {

	@Override
	String getDialogTitle() {
		return "Select theme";
	}

	@Override
	List<PreferenceItem> getAllItems(Context c) {
		PreferenceItem i1 = new PreferenceItem("Classic", R.drawable.theme_classic);
		PreferenceItem i2 = new PreferenceItem("Futuristic", R.drawable.theme_futuristic);
		PreferenceItem i3 = new PreferenceItem("Stock", R.drawable.theme_stock);
		
		List<PreferenceItem> items = new ArrayList<PreferenceItem>();
		items.add(i1);
		items.add(i2);
		items.add(i3);
		
		return items;
	}

	@Override
	PreferenceItem getCurrentItem(Context c) {
		ITheme theme = BlackPlayer.getCurrentTheme(c);
		// The current entry is rebuilt by matching the theme's class, so its title and drawable
		// must be kept in step with those in getAllItems.
		if (theme instanceof ClassicTheme) {
			return new PreferenceItem("Classic", R.drawable.theme_classic);
		}else if (theme instanceof FuturisticTheme) {
			return new PreferenceItem("Futuristic", R.drawable.theme_futuristic);
		}else if (theme instanceof StockTheme) {
			return new PreferenceItem("Stock", R.drawable.theme_stock);
		}
		// Any theme class other than the three above yields no current item.
		return null;
	}

	@Override
	void onItemSelected(Context c, PreferenceItem i) {
		if (i != null) {
			// The display title itself is passed as the theme key, so renaming an item changes the
			// value handed to setCurrentTheme.
			BlackPlayer.setCurrentTheme(c, i.getTitle());
		}
	}
	
	

}
