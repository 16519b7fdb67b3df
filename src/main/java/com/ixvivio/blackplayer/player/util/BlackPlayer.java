package com.ixvivio.blackplayer.player.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.audiofx.EnvironmentalReverb;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.util.theme.ClassicTheme;
import com.ixvivio.blackplayer.player.util.theme.FuturisticTheme;
import com.ixvivio.blackplayer.player.util.theme.ITheme;
import com.ixvivio.blackplayer.player.util.theme.StockTheme;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * All app constants and settings
 * A bit messy, since quite a lot settings are stored in SharedPreferences.
 */
public class BlackPlayer {
	public static final String TAG = "BlackPlayer";
	public static final boolean DEBUG = false;
	
	// Build check
	public static final boolean isHoneycomb = Build.VERSION.SDK_INT >= 11;
	public static final boolean isICS = Build.VERSION.SDK_INT >= 14;
	public static final boolean isJellyBean = Build.VERSION.SDK_INT >= 16;
	public static final boolean isJellyBeanMR1 = Build.VERSION.SDK_INT >= 17;
	public static final boolean isKitKat = Build.VERSION.SDK_INT >= 19;
	
	// Keys
	public final static String SAVED_SEEK_KEY = "com.ixvivio.syncspeakr.saved_seek";

	// Immersive mode, cached by setImmersive
	public static boolean isImmersive;

	// Crouton styles of the quick queue/remove messages, shown shortly
	private static final Configuration QUICK = new Configuration.Builder().setDuration(Configuration.DURATION_SHORT).build();
	public static final Style QUICKQUEUE = new Style.Builder().setBackgroundColorValue(0xFF0099CC).setConfiguration(QUICK).build();
	public static final Style QUICKREMOVE = new Style.Builder().setBackgroundColorValue(0xFFCC0000).setConfiguration(QUICK).build();



	public static void setImmersive(Context context) {
		// The static field and the static isImmersive(Context) method share a name, which Java
		// allows. Code reading the field sees the value from the last call here, so call this
		// again after the preference or context changes.
		isImmersive = BlackPlayer.isImmersive(context);
	}

	/** Return true if there is data connection. Returns false if context is null */
	public static boolean hasInternet(Context c) {
		boolean hasDataConnection =false;
		if(c != null) {
			ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
			if(cm.getActiveNetworkInfo() != null) {
				// A network that is still connecting counts as a data connection here, unlike
				// hasWifiConnection, which requires isConnected().
				hasDataConnection = cm.getActiveNetworkInfo().isConnectedOrConnecting();
			}
		}
		return hasDataConnection;
	}

	/** Return true if Wifi connection is established. Returns false if context is null */
	public static boolean hasWifiConnection(Context c) {
		if(c == null) {
			return false;
		} else {
			NetworkInfo mWifi;
			ConnectivityManager connManager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
			mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			return mWifi != null && mWifi.isConnected();
		}
	}

	/** Check if wifi, enabled and whether connected or options set to only fetch metadata on wifi */
	public static boolean hasEnabledMetadata(Context c) {
		boolean isEnabled = true;
		if(c!= null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			isEnabled = prefs.getBoolean("enable_metadata", true);
			// Checks run in this order: the master switch, then the wifi-only option, then the
			// current wifi state. With a null context, metadata counts as enabled.
			if(isEnabled) {
				if (onlyMetadataWhenOnWifi(c)) {
					if(!hasWifiConnection(c)) {
						isEnabled = false;
					}
				}
			}
		}
		return isEnabled;
	}
	
	/** Return false if context is null */
	public static boolean hideNowPlayingActionbar(Context c) {
		if(c == null) {
			return false;
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			// With a null context this returns false, but with a context and no stored value it
			// returns true.
			return prefs.getBoolean("hide_controller_actionbar", true);
		}
	}
	
	/** Return false if context is null */
	public static boolean onlyMetadataWhenOnWifi(Context c) {
		if(c != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			return prefs.getBoolean("metadata_onlywifi", false);
		} else {
			return false;
		}
	}
	
	/** Return false if context is null */
	public static boolean setOnlyMetadataWhenOnWifi(Context c, boolean onlyWhenWifi) {
		if(c != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			// commit() writes synchronously on the calling thread and returns whether the write
			// succeeded; the setters in this class pass that result on.
			return prefs.edit().putBoolean("metadata_onlywifi", onlyWhenWifi).commit();
		} else {
			return false;
		}
	}

	/**
	 * Check if fancy animations are enabled
	 * @return true if fancy animations are enabled, or context is null
	 */
	public static boolean fancyAnimations(Context c) {
		if(c != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			return prefs.getBoolean("fancy_animations", true);
		} else {
			return true;
		}
	}
	
	/** Return false if context is null */
	public static boolean playOnClick(Context c) {
		if(c == null)
			return false;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		String x = prefs.getString(CLICK_BEHAVIOR_KEY, CLICK_BEHAVIOR_DEFAULT);
		// Only the exact play text returns true; the default is the browse text, so an unset
		// preference returns false.
		return x.equals(CLICK_BEHAVIOR_PLAY);
	}

	/** Return true if context is null */
	public static boolean hideDuration(Context c) {
		if(c == null)
			return true;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		boolean hide = prefs.getBoolean("hide_duration", true);
		return hide;
	}

	/** Returns true if artist are shown as grid. Defaults to true */
	public static boolean showArtistsAsGrid(Context c) {
		if(c == null) {
			return true;
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			String setting = prefs.getString(ARTISTLIST_TYPE_KEY, ARTISTLIST_TYPE_DEFAULT);
			// The artist default equals ALBUMLIST_TYPE_GRID, so a missing preference gives true;
			// any other stored text gives false.
			return setting.equals(ALBUMLIST_TYPE_GRID);
		}
	}
	
	/** Returns ScaleType for album art in now playing screen */
	public static ImageView.ScaleType getAlbumScaleType(Context c) {
		if(c == null) {
			return ImageView.ScaleType.CENTER_CROP;
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			String setting = prefs.getString(ALBUMART_SCALETYPE_KEY, ALBUMART_SCALETYPE_DEFAULT);
			// The default "Fill Height" is the same text as ALBUMART_SCALETYPE_CROP, and unknown
			// values also fall through to CENTER_CROP, so only "Fit Center" gives FIT_CENTER.
			if(setting.equals(ALBUMART_SCALETYPE_FITCENTER)) {
				return ImageView.ScaleType.FIT_CENTER;
			} else if(setting.equals(ALBUMART_SCALETYPE_CROP)) {
				return ImageView.ScaleType.CENTER_CROP;
			} else {
				return ImageView.ScaleType.CENTER_CROP;
			}
		}
	}
	
	/** Returns true if artist amount is show when viewing all the artists. Defaults to false. */
	public static boolean showArtistAmount(Context c) {
		if(c == null) {
			return false;
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			return prefs.getBoolean(SHOW_ARTIST_AMOUNT_KEY, false);
		}
	}
	
	/** Return true if context is null */
	public static boolean showBookmarkpage(Context c) {
		if(c == null) {
			return true;
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			return prefs.getBoolean(BOOKMARK_PAGE_KEY, true);
		}
	}

	/** Set the boost strength in SharedPreferences. Returns false if context is null */
	public static boolean setBassBoostStrength(Context c, short strength) {
		if(c == null) {
			return false;
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			return prefs.edit().putInt(BASSBOOST_STRENGTH_KEY, strength).commit();
		}
	}

	/**
	 * Get the boost strength from SharedPreferences. Returns 0 if context is null
	 * or no strength is stored
	 */
	public static short getBassBoostStrength(Context c) {
		if(c == null) {
			return 0;
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			// Strengths are written as int and narrowed back to short here. A short always
			// round-trips exactly, but an int outside the short range stored under this key would
			// wrap, e.g. 40000 reads back as -25536.
			return (short) prefs.getInt(BASSBOOST_STRENGTH_KEY, 0);
		}
	}

	/**
	 * Check if BassBoost is enabled from SharedPreferences
	 * @return Whether BassBoost is enabled
	 */
	public static boolean isBassBoostEnabled(Context c) {
		if(c == null) {
			return false;
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			return prefs.getBoolean(BASSBOOST_ENABLED_KEY, false);
		}
	}
	
	/**
	 * Set whether Virtualizer is currently enabled in SharedPreferences
	 * @param enable boolean to check on
	 * @return boolean whether commit was successful
	 */
	public static boolean setVirtualizerEnabled(Context c, boolean enable) {
		if(c == null) {
			return false;
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			return prefs.edit().putBoolean(VIRTUALIZER_ENABLED_KEY, enable).commit();
		}
	}

	/**
	 * Check if virtualizer is currently enabled from SharedPreferences
	 * @return boolean whether virtualizer is enabled
	 */
	public static boolean isVirtualizerEnabled(Context c) {
		if(c == null) {
			return false;
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			return prefs.getBoolean(VIRTUALIZER_ENABLED_KEY, false);
		}
	}
	
	
	
	/**
	 * Check if environment reverb is currently enabled from SharedPreferences
	 * @return boolean whether reverb is enabled
	 */
	public static boolean isReverbEnabled(Context c) {
		if (c == null) {
			return false;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return prefs.getBoolean(REVERB_ENABLED_KEY, false);
	}
	
	private static final String REVERB_ENABLED_KEY = "enable_reverb", REVERB_PRESET_KEY = "reverb_preset", REVERB_SETTINGS_KEY = "reverb_settings";
	
	
	
	
	
	/**
	 * Set whether Environment is currently enabled in SharedPreferences
	 * @param enable boolean to check on
	 * @return boolean whether commit was successful
	 */
	public static boolean setReverbEnabled(Context c, boolean enable) {
		if(c == null) {
			return false;
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			return prefs.edit().putBoolean(REVERB_ENABLED_KEY, enable).commit();
		}
	}
	
	public static int getReverbPreset(Context c) {
		if (c == null) {
			return 0;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		// The value is an int position, 0 when unset or when the context is null.
		return prefs.getInt(REVERB_PRESET_KEY, 0);
	}
	
	public static boolean setReverbPreset(Context c, int position) {
		if (c == null) {
			return false;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return prefs.edit().putInt(REVERB_PRESET_KEY, position).commit();
	}
	
	public static void resetReverb(Context c) {
		// This makes two separate commits. If one fails the other still runs, and the stored
		// preset is left unchanged.
		setReverbEnabled(c, false);
		setReverbSettings(c, new EnvironmentalReverb.Settings());
	}
	
	/**
	 * Save a boolean in SharedPreferences describing whether Metadata is enabled
	 * @return boolean whether commit was successful
	 */
	public static boolean setMetadataEnabled(Context c, boolean enable) {
		if(c == null) {
			return false;
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			return prefs.edit().putBoolean("enable_metadata", enable).commit();
		}
	}

	/**
	 * Set the virtualizer strength
	 * @param strength the strength to store
	 * @return boolean whether commit was successful
	 */
	public static boolean setVirtualizerStrength(Context c, short strength) {
		if(c == null) {
			return false;
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			return prefs.edit().putInt(VIRTUALIZER_STRENGTH_KEY, strength).commit();
		}
	}

	/**
	 * Set the loudness gain
	 * @param targetGain the gain to store
	 * @return boolean whether commit was successful
	 */
	public static boolean setLoudnessGain(Context c, float targetGain) {
		if(c == null) {
			return false;
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			return prefs.edit().putFloat(LOUDNESS_GAIN_KEY, targetGain).commit();
		}
	}

	
	/**
	 * Get the loudness gain from SharedPreferences
	 * @return the stored gain, 0 if context is null
	 */
	public static short getLoudnessGain(Context c) {
		if(c == null) {
			return 0;
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			return (short) prefs.getFloat(LOUDNESS_GAIN_KEY, 0);
		}
	}
	
	/**
	 * Get the virtualizer strength from SharedPreferences
	 * @return the strength
	 */
	public static short getVirtualizerStrength(Context c) {
		if(c == null) {
			return 0;
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			return (short) prefs.getInt(VIRTUALIZER_STRENGTH_KEY, 0);
		}
	}

	/** Reset Virtualizer. Disable and reset strength */
	public static void resetVirtualizer(Context c) {
		// These are two independent commits; a failure of one does not stop or undo the other.
		BlackPlayer.setVirtualizerEnabled(c, false);
		BlackPlayer.setVirtualizerStrength(c, (short) 0);
	}

	public static boolean extremeLockscreenQuality(Context c) {
		// Below KitKat this always returns false, whatever the preference holds.
		if(c != null && isKitKat) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			return prefs.getBoolean("extreme_cover_quality", true);
		}
		return false;
	}

	/** Check if gapless playback is enabled. Defaults to true if context is null */
	public static boolean isGaplessEnabled(Context c) {
		if(c == null) {
			// With a null context this returns true, but with a context and no stored value it
			// returns false.
			return true;
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			return prefs.getBoolean("gapless_playback", false);
		}
	}

	public static boolean isLoudnessEnabled(Context c) {
		// With a null context this returns true, but with a context and no stored value it returns
		// false.
		if(c == null)
			return true;
		else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			return prefs.getBoolean(LOUDNESS_ENABLED_S, false);
		}
	}

	/**
	 * 
	 * @return boolean whether commit was successful
	 */
	public static boolean setLoudnessEnabled(Context c, boolean enable) {
		if(c == null) {
			return false;
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			return prefs.edit().putBoolean(LOUDNESS_ENABLED_S, enable).commit();
		}
	}

	/** Disable LoudnessEnhancer and reset its gain */
	public static void resetLoudnessEnhancer(Context c) {
		// These are two independent commits; a failure of one does not stop or undo the other.
		BlackPlayer.setLoudnessEnabled(c, false);
		BlackPlayer.setLoudnessGain(c, 0.0f);
	}

	/**
	 * 
	 * @param enable
	 * @return boolean whether commit was successful
	 */
	public static boolean setBassBoostEnabled(Context c, boolean enable) {
		if(c == null) {
			return false;
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			return prefs.edit().putBoolean(BASSBOOST_ENABLED_KEY, enable).commit();
		}
	}

	/**
	 * Disable BassBoost from SharedPreferences
	 */
	public static void resetBassBoost(Context c) {
		// These are two independent commits; a failure of one does not stop or undo the other.
		BlackPlayer.setBassBoostEnabled(c, false);
		BlackPlayer.setBassBoostStrength(c, (short) 0);
	}

	/** 
	 * Save a crash message in SharedPreferences
	 * @return boolean whether commit was successful
	 */
	public static boolean putCrashMessage(Context c, String message) {
		if(c == null) {
			return false;
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			return prefs.edit().putString(CRASH_MESSAGE_S, message).commit();
		}
	}
	
	/** Return and remove string from SharedPreferences. Returns null if there is no value in SharedPreferences */
	public static String consumeCrashMessage(Context c) {
		if(c == null) {
			return null;
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			// The stored value is returned only once: putting null for a key removes it in
			// SharedPreferences, so a second call finds nothing and returns null until
			// putCrashMessage runs again.
			String message = prefs.getString(CRASH_MESSAGE_S, null);
			if(message != null) {
				prefs.edit().putString(CRASH_MESSAGE_S, null).commit();
			}
			return message;
		}
	}

	/** Set in SharedPreferences which theme to use. Choose: Classic, Futuristic or Stock */
	public static boolean setCurrentTheme(Context c, String themename) {
		if(c == null) {
			return false;
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			return prefs.edit().putString(CONTROLLER_THEME_KEY, themename).commit();
		}
	}

	/**
	 * Get the current theme String
	 * @return current theme String object
	 */
	public static String getThemeString(Context c) {
		if(c == null) {
			return CONTROLLER_THEME_CLASSIC;
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			// The stored string is returned as-is, even when it is not one of the theme constants;
			// getCurrentTheme maps such values to Classic.
			return prefs.getString(CONTROLLER_THEME_KEY, CONTROLLER_THEME_CLASSIC);
		}
	}

	/**
	 * Get the current theme
	 * @return current theme ITheme object
	 */
	public static ITheme getCurrentTheme(Context c) {
		String theme = CONTROLLER_THEME_CLASSIC;
		if(c != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			theme = prefs.getString(CONTROLLER_THEME_KEY, CONTROLLER_THEME_CLASSIC);
		}

		// The comparisons are exact and case-sensitive, and any unrecognised name falls back to
		// the classic theme.
		if(theme.equals(CONTROLLER_THEME_CLASSIC)) {
			return ClassicTheme.getTheme();
		} else if(theme.equals(CONTROLLER_THEME_FUTURISTIC)) {
			return FuturisticTheme.getTheme();
		} else if(theme.equals(CONTROLLER_THEME_STOCK)){
			return StockTheme.getTheme();
		} else {
			return ClassicTheme.getTheme();
		}
	}

	/**
	 * Create a new Animation for text views from SharedPreferences setting
	 * @return an Animation for text
	 */
	public static Animation getTextAnimation(Context c) {
		if(c == null) {
			return AnimationUtils.loadAnimation(c, R.anim.text_slide_left);
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		String animationName = prefs.getString(TEXT_ANIMATION_S, TEXT_ANIM_DEFAULT);
		// TEXT_ANIM_DEFAULT has the same text as TEXT_ANIM_LEFT, so this branch covers "Slide
		// Left". Unknown values also slide left, and each call loads a new Animation instance.
		if(animationName.equals(TEXT_ANIM_DEFAULT)) {
			return AnimationUtils.loadAnimation(c, R.anim.text_slide_left);
		} else if(animationName.equals(TEXT_ANIM_RIGHT)) {
			return AnimationUtils.loadAnimation(c, R.anim.text_slide_right);
		} else if(animationName.equals(TEXT_ANIM_FADE)){
			return AnimationUtils.loadAnimation(c, R.anim.text_fade);
		} else {
			return AnimationUtils.loadAnimation(c, R.anim.text_slide_left);
		}
	}

	public static boolean showSearchButtonActionbar(Context c) {
		if(c == null) {
			return true;
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			// Both search-button methods read the same key. A value matching neither "Action Bar"
			// nor "Sliding Menu" makes both return false, while an unset key shows the button in
			// the action bar.
			String pos = prefs.getString("search_button_position", "Action Bar");
			return pos.equals("Action Bar");
		}
	}
	public static boolean showSearchButtonSlidingMenu(Context c) {
		if(c == null) {
			return false;
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			String pos = prefs.getString("search_button_position", "Action Bar");
			return pos.equals("Sliding Menu");
		}
	}

	/**
	 * Set the preferred action for the menu button
	 * @param bindingString The preferred binding for the menu, one of the
	 * BlackPlayer.MENU_BINDING_ constants
	 * @return boolean confirming that the setting was saved or not
	 */
	public static boolean setMenuBinding(String bindingString, Context c) {
		// Unlike the other setters, this one takes the context as the second argument.
		if(c == null) {
			return false;
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			return prefs.edit().putString(MENU_BINDING_KEY, bindingString).commit();
		}
	}

	/** Returns preferred menu action binding, one of the BlackPlayer.MENU_BINDING_ constants. */
	public static String getMenuBinding(Context c) {
		if(c == null) {
			return MENU_BINDING_DEFAULT;
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			// The stored text is returned without checking it against the MENU_BINDING_ constants.
			return prefs.getString(MENU_BINDING_KEY, BlackPlayer.MENU_BINDING_DEFAULT);
		}
	}

	/** Return true if this method has not been used on this installation */
	public static boolean isFirstStart(Context c) {
		if(c == null) {
			return true;
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			// Only the presence of the key matters, not its value, so any stored value under
			// "first_started" ends the first start.
			return !prefs.contains("first_started");
		}
	}

	/** Set that first start is false. Returns true of SharedPreferences was modified successful */
	public static boolean setFirstStarted(Context c) {
		if(c == null) {
			return false;
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			return prefs.edit().putBoolean("first_started", true).commit();
		}
	}

	/** Returns true if this app is running on tablet. Returns false if context is null */
	public static boolean isTablet(Context context) {
		if(context == null) {
			return false;
		} else {
			return context.getResources().getBoolean(R.bool.isTablet);
		}
	}

	public static boolean setRightSoundBalance(Context c, float balance) {
		// The range 0.0 to 1.0 is inclusive and is checked before the context, so an out-of-range
		// value returns false and writes nothing even with a valid context.
		if(balance < 0.0f || balance > 1.0f) {
			return false;
		}
		if(c == null) {
			return false;
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			// The key "soundbalace_right" must match getRightSoundBalance exactly, or reads fall
			// back to 1.0.
			return prefs.edit().putFloat("soundbalace_right", balance).commit();
		}
	}

	public static float getRightSoundBalance(Context c) {
		if(c == null) {
			return 1.0f;
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			return prefs.getFloat("soundbalace_right", 1.0f);
		}
	}

	public static boolean setLeftSoundBalance(Context c, float balance) {
		if(balance < 0.0f || balance > 1.0f) {
			return false;
		}

		if(c == null) {
			return false;
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			// The key "soundbalace_left" must match getLeftSoundBalance exactly, or reads fall
			// back to 1.0.
			return prefs.edit().putFloat("soundbalace_left", balance).commit();
		}
	}

	public static float getLeftSoundBalance(Context c) {
		if(c == null) {
			return 1.0f;
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			return prefs.getFloat("soundbalace_left", 1.0f);
		}
	}
	
	public static boolean isImmersive(Context c) {
		// Below KitKat immersive mode is always off, whatever the preference holds.
		if(BlackPlayer.isKitKat && c != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			return prefs.getBoolean("immersive_mode", false);
		} else {
			return false;
		}
	}
	
	public static boolean bluetoothAVRCP(Context c) {
		if(c != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			return prefs.getBoolean("enable_bluetooth_avrcp", false);
		} else {
			return false;
		}
	}
	
	public static EnvironmentalReverb.Settings getReverbSettings(Context c) {
		if(c == null) {
			return new EnvironmentalReverb.Settings();
		} else {
			try {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
				// A missing key passes null to the parsing constructor, and it throws on that or
				// on a malformed string; the catch turns any such failure into default Settings.
				return new EnvironmentalReverb.Settings(prefs.getString(REVERB_SETTINGS_KEY, null));
			} catch (Exception e) {
				return new EnvironmentalReverb.Settings();
			}
		}
	}
	
	public static boolean setReverbSettings(Context c, EnvironmentalReverb.Settings settings) {
		if(c != null) {
			try {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
				// The stored text is Settings.toString(), which is the format the parsing
				// constructor in getReverbSettings reads back, so the two must stay paired.
				return prefs.edit().putString(REVERB_SETTINGS_KEY, settings.toString()).commit();
			} catch (Exception e) {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/** Returns whether music should resume after a phone call ends. Returns false if context is null */
	public static boolean resumeAfterPhoneCall(Context c) {
		if(c == null) {
			return false;
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			String value = prefs.getString(PHONECALL_BEHAVIOR_KEY, PHONECALL_BEHAVIOR_DEFAULT);
			// Only the exact default text means resume; any other stored choice returns false.
			return value.equals(PHONECALL_BEHAVIOR_DEFAULT);
		}
	}
	
	public static void handleOutOfMemory() {
		MusicHelpers.clearModerateCaches();
		// Caches are cleared first so their released references can be collected; System.gc() is
		// only a request and may do nothing.
		System.gc();
	}
	
	public static boolean trackMusic(Context c) {
		if(c != null) {
			return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("track_music", true);
		} else {
			return false;
		}
	}
	
	public static final String CLICK_BEHAVIOR_KEY 		="player_behavior_on_select";
	/**
	 * These texts are both the stored preference values and what the getters compare against.
	 * Changing one makes previously saved choices stop matching and fall to the default branch.
	 */
	public static final String CLICK_BEHAVIOR_BROWSE	="Browse artist, album, playlist";
	public static final String CLICK_BEHAVIOR_PLAY		="Play artist, album, playlist";
	public static final String CLICK_BEHAVIOR_DEFAULT	=CLICK_BEHAVIOR_BROWSE;

	public static final String ALBUMLIST_TYPE_KEY		="albumlist_type";
	/**
	 * The default shares the grid text, and ARTISTLIST_TYPE_DEFAULT reuses it too.
	 */
	public static final String ALBUMLIST_TYPE_DEFAULT 	="Grid";
	public static final String ALBUMLIST_TYPE_GRID		="Grid";
	public static final String ALBUMLIST_TYPE_LIST		="List";
	private static final String ARTISTLIST_TYPE_KEY		="artistlist_type";
	private static final String ARTISTLIST_TYPE_DEFAULT 	=ALBUMLIST_TYPE_GRID;

	private static final String BASSBOOST_ENABLED_KEY = "enable_bassboost";
	private static final String BASSBOOST_STRENGTH_KEY = "bassboost_strength";

	private static final String VIRTUALIZER_ENABLED_KEY ="enable_virtualizer";
	private static final String VIRTUALIZER_STRENGTH_KEY ="virtualizer_strength";

	private static final String LOUDNESS_ENABLED_S	="enable_loudness";
	private static final String LOUDNESS_GAIN_KEY	="loudness_gain";

	public static final String EQUALIZER_KEY		="enable_equalizer";
	public static final boolean EQUALIZER_DEFAULT 	=false;

	private static final String CONTROLLER_THEME_KEY 			="controller_theme";
	public static final String CONTROLLER_THEME_CLASSIC 		="Classic";
	public static final String CONTROLLER_THEME_DEFAULT			=CONTROLLER_THEME_CLASSIC;
	public static final String CONTROLLER_THEME_FUTURISTIC		="Futuristic";
	public static final String CONTROLLER_THEME_STOCK			="Stock";
	
	private static final String PHONECALL_BEHAVIOR_KEY			="phonecall_behavior";
	/**
	 * This text is also the only value that resumeAfterPhoneCall treats as resuming.
	 */
	private static final String PHONECALL_BEHAVIOR_DEFAULT 		="Pause music, resume after call ends.";
	
	private static final String CRASH_MESSAGE_S = "crash_message";

	private static final String BOOKMARK_PAGE_KEY = "show_bookmark_page";
	private static final String SHOW_ARTIST_AMOUNT_KEY = "show_artist_amount";

	public static final String SCROLLEFFECT_KEY 		="scroll_effect";
	public static final String SCROLLEFFECT_DEFAULT		="Cube-ish";
	public static final String SCROLLEFFECT_CUBE		="Cube-ish";
	public static final String SCROLLEFFECT_FADINGCUBE	="Fading Cube";
	public static final String SCROLLEFFECT_CARDS		="Cards";
	public static final String SCROLLEFFECT_NONE		="None";
	public static final String SCROLLEFFECT_SPIN		="Spin";
	public static final String SCROLLEFFECT_ZOOMOUT		="Zoom-Out";
	public static final String SCROLLEFFECT_TABLET		="Tablet";
	public static final String SCROLLEFFECT_SMALLSCALE	="Small scale";
	public static final String SCROLLEFFECT_MORPH		="Morph";
	public static final String SCROLLEFFECT_SAMMY		="Sammy style";

	private static final String TEXT_ANIMATION_S 		="text_animation";
	public static final String TEXT_ANIM_DEFAULT		="Slide Left";
	public static final String TEXT_ANIM_LEFT		="Slide Left";
	public static final String TEXT_ANIM_RIGHT	="Slide Right";
	public static final String TEXT_ANIM_FADE			="Fade";

	private static final String MENU_BINDING_KEY 		="menu_binding";
	/**
	 * This has the same text as MENU_BINDING_NOWPLAYING.
	 */
	public static final String MENU_BINDING_DEFAULT 	="Show Now Playing";
	public static final String MENU_BINDING_NOWPLAYING 	="Show Now Playing";
	public static final String MENU_BINDING_PLAYPAUSE 	="Play/Pause Music";
	public static final String MENU_BINDING_NEXT_TRACK 	="Next Track";
	public static final String MENU_BINDING_EQUALIZER 	="Show Equalizer";
	public static final String MENU_BINDING_SEARCH 		="Open Search";
	public static final String MENU_BINDING_PLAYLIST	="Show Playlists";

	// Artwork settings
	private static final String ALBUMART_SCALETYPE_KEY ="album_art_scaletype";
	/**
	 * This must stay equal to ALBUMART_SCALETYPE_CROP so that the default maps to CENTER_CROP.
	 */
	private static final String ALBUMART_SCALETYPE_DEFAULT ="Fill Height";
	private static final String ALBUMART_SCALETYPE_FITCENTER = "Fit Center";
	private static final String ALBUMART_SCALETYPE_CROP = "Fill Height";

	public static final String SAVED_PLAYQUEUE = "BlackPlayer Queue";

	public static final String FAVORITES_PLAYLIST = "BlackPlayer Favorites";
}
