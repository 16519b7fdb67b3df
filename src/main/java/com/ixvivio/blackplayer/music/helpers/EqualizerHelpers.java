/*
 * Stores an equalizer on/off flag and five band levels in the app's default shared preferences,
 * and applies them to the equalizer held by the MusicController singleton. setupEqualizerIfEnabled
 * checks the flag through isEnabled, then fetches the equalizer, enables it, and sets bands 0 to 4
 * from loadEqualizerSetup. saveEqualizerSetup writes the same keys that loadEqualizerSetup reads.
 * If the equalizer is null or any step throws, the user sees a toast and setEnabled clears the
 * flag, so later setup calls skip the equalizer.
 */
package com.ixvivio.blackplayer.music.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.audiofx.Equalizer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.ixvivio.blackplayer.player.MusicController;

/**
 * Helpers for easily using Equalizer
 * 
 */
public final class EqualizerHelpers {

	private static final String tag = "EqualizerHelper";

	/**
	 * Preference keys for the stored levels: band1 holds array index 0, and so on up to band5,
	 * which holds index 4.
	 */
	private static final String band1 = "Equalizer_Band1";
	private static final String band2 = "Equalizer_Band2";
	private static final String band3 = "Equalizer_Band3";
	private static final String band4 = "Equalizer_Band4";
	private static final String band5 = "Equalizer_Band5";

	public static boolean isEnabled(Context c) {
		if (c == null) {
			Log.e(tag, "Error in isEnabled, Context c is NULL");
		}
		return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(
				"enable_equalizer", false);
	}

	/**
	 * Returns the result of commit(), so false means either c was null or the write did not
	 * succeed.
	 */
	public static boolean setEnabled(Context c, boolean enable) {

		if (c == null) {
			return false;
		}
		return PreferenceManager.getDefaultSharedPreferences(c).edit()
				.putBoolean("enable_equalizer", enable).commit();
	}

	public static void saveEqualizerSetup(short[] bands, Context c) {
		if (bands == null || c == null) {
			Log.e(tag,
					"Error in saveEqualizerSetup, bands or Context c is NULL");
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		// An array shorter than five saves nothing, and entries past index 4 are dropped; for
		// example, a seven-band array stores only its first five levels.
		if (bands.length >= 5) {
			// Levels are widened from short to int for storage; loadEqualizerSetup narrows them
			// back with a cast.
			sp.edit().putInt(band1, bands[0]).putInt(band2, bands[1])
					.putInt(band3, bands[2]).putInt(band4, bands[3])
					.putInt(band5, bands[4]).commit();

		}

	}

	public static short[] loadEqualizerSetup(Context c) {

		if (c == null) {
			Log.e(tag, "Error in loadEqualizerSetup, Context c is NULL");
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		// Always has five entries, and a band that was never saved reads as 0.
		short[] bands = new short[5];
		bands[0] = (short) sp.getInt(band1, 0);
		bands[1] = (short) sp.getInt(band2, 0);
		bands[2] = (short) sp.getInt(band3, 0);
		bands[3] = (short) sp.getInt(band4, 0);
		bands[4] = (short) sp.getInt(band5, 0);
		return bands;
	}

	public static void setupEqualizerIfEnabled(Context c) {
		if (c == null) {
			Log.e(tag, "Error in setupEqualizerIfEnabled, Context c is NULL");
		}

		if (isEnabled(c)) {
			try {
				Equalizer mEqualizer = MusicController.getInstance()
						.getEqualizer();

				if (mEqualizer == null) {

					Toast.makeText(
							c,
							"Failed to start Equalizer. Device might be incompatible.",
							Toast.LENGTH_SHORT).show();
					// With the flag cleared, the next call to setupEqualizerIfEnabled skips the
					// equalizer until the user enables it again.
					setEnabled(c, false);
				} else {

					mEqualizer.setEnabled(true);
					short[] savedFreq = loadEqualizerSetup(c);

					// The band indices follow the saved order, and anything these calls throw
					// reaches the catch blocks below, which disable the flag.
					mEqualizer.setBandLevel((short) 0, savedFreq[0]);
					mEqualizer.setBandLevel((short) 1, savedFreq[1]);
					mEqualizer.setBandLevel((short) 2, savedFreq[2]);
					mEqualizer.setBandLevel((short) 3, savedFreq[3]);
					mEqualizer.setBandLevel((short) 4, savedFreq[4]);
				}
			} catch (Exception e) {
				Log.e(tag,
						"Error starting Equalizer, device might be incompatible.",
						e);
				Toast.makeText(
						c,
						"Failed to start Equalizer. Device might be incompatible.",
						Toast.LENGTH_SHORT).show();
				setEnabled(c, false);
			} catch (UnsatisfiedLinkError e) {
				Log.e(tag,
						"Error starting Equalizer, device might be incompatible.",
						e);
				Toast.makeText(
						c,
						"Failed to start Equalizer. Device might be incompatible.",
						Toast.LENGTH_SHORT).show();
				setEnabled(c, false);
			}
		}
	}

}
