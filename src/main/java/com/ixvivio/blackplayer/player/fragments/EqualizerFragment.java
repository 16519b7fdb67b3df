/*
 * Builds the equalizer screen from the Equalizer that MusicController holds. It loads the stored
 * levels and the on/off flag from EqualizerHelpers, writes the levels into the live equalizer,
 * then adds a label and a seek bar for each band. Moving a bar sets that band at once. The
 * checkbox enables the bars, switches the equalizer in MusicController and stores the flag and the
 * levels, and the levels are saved again on every pause. If the equalizer is missing or throws,
 * the checkbox is disabled, an alert is shown and no bars are built.
 */
package com.ixvivio.blackplayer.player.fragments;

import android.graphics.Typeface;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.helpers.EqualizerHelpers;
import com.ixvivio.blackplayer.player.MusicController;
import com.ixvivio.blackplayer.player.util.view.TypefaceResources;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * Equalizer page: one seek bar per band of MusicController's equalizer and a checkbox to switch it
 * on. The levels and the switch are stored through EqualizerHelpers, so that
 * setupEqualizerIfEnabled applies them again at the next start.
 */
public class EqualizerFragment extends SherlockFragment {
	private final static String tag = "EqualizerFragment";

	/**
	 * mEqualizer, bars and minLevel are set in onActivityCreated and read by the listeners and
	 * saveBands; bars stays null when setup ends early.
	 */
	private Equalizer mEqualizer;
	private SeekBar[] bars;
	/**
	 * Lowest band level in millibels; bar progress p stands for the level minLevel + p.
	 */
	private short minLevel;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		container.setBackgroundDrawable(null);
		return inflater.inflate(R.layout.fragment_equalizer, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Typeface typefaceBold = TypefaceResources.getBold(getSherlockActivity());
		Typeface typefaceRegular = TypefaceResources.getRegular(getSherlockActivity());

		TextView tvHeader = (TextView) getView().findViewById(R.id.tv_equalizer_header);
		final CheckBox chbxEnable = (CheckBox) getView().findViewById(R.id.chbx_equalizer_enable);
		LinearLayout layoutBands = (LinearLayout) getView().findViewById(R.id.layout_equalizer_bands);
		tvHeader.setTypeface(typefaceBold);
		chbxEnable.setTypeface(typefaceRegular);

		boolean enabled = EqualizerHelpers.isEnabled(getSherlockActivity());
		// This is set before the listener is attached further down, so it neither switches the
		// equalizer nor saves anything.
		chbxEnable.setChecked(enabled);

		short bandCount;
		short maxLevel;
		// Loaded outside the try; only the first min(bandCount, saved.length) levels are applied.
		short[] saved = EqualizerHelpers.loadEqualizerSetup(getSherlockActivity());
		try {
			mEqualizer = MusicController.getInstance().getEqualizer();
			// A null equalizer ends setup like a failure: no checkbox listener is set and bars
			// stays null.
			if (mEqualizer == null) {
				chbxEnable.setEnabled(false);
				Crouton.showText(getSherlockActivity(), "Equalizer is not supported by your device", Style.ALERT);
				return;
			}
			bandCount = mEqualizer.getNumberOfBands();
			minLevel = mEqualizer.getBandLevelRange()[0];
			maxLevel = mEqualizer.getBandLevelRange()[1];
			// The saved levels are shown (and set) even while the equalizer is off, so switching
			// it on starts from the stored setup.
			for (short i = 0; i < bandCount && i < saved.length; i++)
				mEqualizer.setBandLevel(i, saved[i]);
		} catch (Exception e) {
			Log.e(tag, "Exception when initializing the Equalizer", e);
			chbxEnable.setEnabled(false);
			Crouton.showText(getSherlockActivity(), "Equalizer is not supported by your device", Style.ALERT);
			return;
		}

		bars = new SeekBar[bandCount];
		for (short i = 0; i < bandCount; i++) {
			final short band = i;
			// getCenterFreq returns milliHertz
			final String freq = String.valueOf(mEqualizer.getCenterFreq(band) / 1000) + " Hz";
			final TextView tvBand = new TextView(getSherlockActivity());
			tvBand.setTypeface(typefaceRegular);
			layoutBands.addView(tvBand);

			SeekBar bar = new SeekBar(getSherlockActivity());
			// The bar runs from 0 to max - min; progress 0 is the lowest level in millibels.
			bar.setMax(maxLevel - minLevel);
			short level = mEqualizer.getBandLevel(band);
			// Example: with a range of -1500..1500 the bar max is 3000, and level 0 gives progress
			// 1500 and the label "0 dB", since level / 100 turns millibels into whole decibels.
			bar.setProgress(level - minLevel);
			tvBand.setText(freq + ": " + (level / 100) + " dB");
			// Bars follow the stored on/off flag, so they can't be dragged while the equalizer is
			// off.
			bar.setEnabled(enabled);
			bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Progress is turned back into millibels. This also runs for changes made in
					// code, and the level is stored only by saveBands.
					short newLevel = (short) (minLevel + progress);
					try {
						mEqualizer.setBandLevel(band, newLevel);
					} catch (Exception e) {
						Log.e(tag, "Exception in onProgressChanged", e);
					}
					// The label is updated even when setBandLevel threw.
					tvBand.setText(freq + ": " + (newLevel / 100) + " dB");
				}
			});
			layoutBands.addView(bar);
			bars[i] = bar;
		}

		chbxEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// bars is non-null here because the listener is only attached after the bars are
				// built.
				for (SeekBar bar : bars)
					bar.setEnabled(isChecked);
				try {
					MusicController.getInstance().setEqualizerEnabled(isChecked);
				} catch (Exception ex) {
					Log.e(tag, "Exception in onCheckedChanged", ex);
				}
				// The flag is stored even when switching the live equalizer failed.
				EqualizerHelpers.setEnabled(getSherlockActivity(), isChecked);
				saveBands();
			}
		});
	}

	/**
	 * Stores the levels of the bars. EqualizerHelpers keeps five bands, missing ones are stored
	 * as 0 (flat).
	 */
	private void saveBands() {
		// Null when setup ended early, so the stored setup is kept.
		if (bars == null)
			return;
		// Example: three bars give {l0, l1, l2, 0, 0}, while more than five bars give one entry
		// per bar.
		short[] levels = new short[Math.max(5, bars.length)];
		for (int i = 0; i < bars.length; i++)
			levels[i] = (short) (minLevel + bars[i].getProgress());
		EqualizerHelpers.saveEqualizerSetup(levels, getSherlockActivity());
	}

	@Override
	public void onPause() {
		// Saving on each pause keeps levels that were moved without touching the checkbox.
		saveBands();
		super.onPause();
	}
}
