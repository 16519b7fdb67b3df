/*
 * Binds ten seek bars to the properties of the EnvironmentalReverb effect owned by
 * MusicController, each with a text that shows the current value. On creation the stored settings
 * are pushed into the effect. If reverb is enabled, the bars are bound and initialised through
 * loadGUISettings. The checkbox writes the enabled preference and switches the effect on or off,
 * showing a toast and resetting the stored reverb when the device gives no effect. onPause saves
 * the effect's live properties back to the preference store, and onDestroy releases the effect
 * unless reverb is enabled.
 */
package com.ixvivio.blackplayer.player.fragments;

import android.graphics.Typeface;
import android.media.audiofx.EnvironmentalReverb;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.player.MusicController;
import com.ixvivio.blackplayer.player.util.BlackPlayer;
import com.ixvivio.blackplayer.player.util.view.TypefaceResources;

public class ReverbFragment extends SherlockFragment{
	private static final String tag = "ReverbFragment";
	
	/**
	 * Each text shows the value of the bar in the matching pbXxx field, in the units that
	 * loadGUISettings supplies.
	 */
	private TextView tvDecayHFreqPercent, tvDecayTimePercent, tvDensityPercent, tvDiffusionPercent, tvReflectionDelayPercent,
			tvReflectionLevelPercent, tvReverbDelayPercent, tvReverbLevelPercent, tvRoomHLFreqPercent, tvRoomLevelPercent;
	private SeekBar pbDecayHFreq, pbDecayTime, pbDensity, pbDiffusion, pbReflectionDelay, pbReflectionLevel, pbReverbDelay,
			pbReverbLevel, pbRoomhf, pbRoomLevel;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		container.setBackgroundDrawable(null);
		return inflater.inflate(R.layout.fragment_reverb, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The same regular typeface is applied to every title, every value text and the checkbox.
		Typeface tfRegular = TypefaceResources.getRegular(getSherlockActivity());
		
		View v = getView();
		
		TextView tvDecayHFreqTitle = (TextView) v.findViewById(R.id.tv_reverb_decayhf_title);
		tvDecayHFreqPercent = (TextView) v.findViewById(R.id.tv_reverb_decayhf_percent);
		pbDecayHFreq = (SeekBar) v.findViewById(R.id.progress_reverb_decayhf);
		tvDecayHFreqTitle.setTypeface(tfRegular);
		tvDecayHFreqPercent.setTypeface(tfRegular);
		
		TextView tvDecayTimeTitle = (TextView) v.findViewById(R.id.tv_reverb_decaytime_title);
		tvDecayTimePercent = (TextView) v.findViewById(R.id.tv_reverb_decaytime_percent);
		pbDecayTime = (SeekBar) v.findViewById(R.id.progress_reverb_decaytime);
		tvDecayTimeTitle.setTypeface(tfRegular);
		tvDecayTimePercent.setTypeface(tfRegular);
		
		TextView tvDensityTitle = (TextView) v.findViewById(R.id.tv_reverb_density_title);
		tvDensityPercent = (TextView) v.findViewById(R.id.tv_reverb_density_percent);
		pbDensity = (SeekBar) v.findViewById(R.id.progress_reverb_density);
		tvDensityTitle.setTypeface(tfRegular);
		tvDensityPercent.setTypeface(tfRegular);
		
		TextView tvDiffusionTitle = (TextView) v.findViewById(R.id.tv_reverb_diffusion_title);
		tvDiffusionPercent = (TextView) v.findViewById(R.id.tv_reverb_diffusion_percent);
		pbDiffusion = (SeekBar) v.findViewById(R.id.progress_reverb_diffusion);
		tvDiffusionTitle.setTypeface(tfRegular);
		tvDiffusionPercent.setTypeface(tfRegular);
		
		TextView tvReflectionDelayTitle = (TextView) v.findViewById(R.id.tv_reverb_reflectiondelay_title);
		tvReflectionDelayPercent = (TextView) v.findViewById(R.id.tv_reverb_reflectiondelay_percent);
		pbReflectionDelay = (SeekBar) v.findViewById(R.id.progress_reverb_reflectiondelay);
		tvReflectionDelayTitle.setTypeface(tfRegular);
		tvReflectionDelayPercent.setTypeface(tfRegular);
		
		TextView tvReflectionLevelTitle = (TextView) v.findViewById(R.id.tv_reverb_reflectionlevel_title);
		tvReflectionLevelPercent = (TextView) v.findViewById(R.id.tv_reverb_reflectionlevel_percent);
		pbReflectionLevel = (SeekBar) v.findViewById(R.id.progress_reverb_reflectionlevel);
		tvReflectionLevelTitle.setTypeface(tfRegular);
		tvReflectionLevelPercent.setTypeface(tfRegular);
		
		TextView tvReverbDelayTitle = (TextView) v.findViewById(R.id.tv_reverb_reverbdelay_title);
		tvReverbDelayPercent = (TextView) v.findViewById(R.id.tv_reverb_reverbdelay_percent);
		pbReverbDelay = (SeekBar) v.findViewById(R.id.progress_reverb_reverbdelay);
		tvReverbDelayTitle.setTypeface(tfRegular);
		tvReverbDelayPercent.setTypeface(tfRegular);
		
		TextView tvReverbLevelTitle = (TextView) v.findViewById(R.id.tv_reverb_reverblevel_title);
		tvReverbLevelPercent = (TextView) v.findViewById(R.id.tv_reverb_reverblevel_percent);
		pbReverbLevel = (SeekBar) v.findViewById(R.id.progress_reverb_reverblevel);
		tvReverbLevelTitle.setTypeface(tfRegular);
		tvReverbLevelPercent.setTypeface(tfRegular);
		
		TextView tvRoomHLFreqTitle = (TextView) v.findViewById(R.id.tv_reverb_roomhf_title);
		tvRoomHLFreqPercent = (TextView) v.findViewById(R.id.tv_reverb_roomhf_percent);
		pbRoomhf = (SeekBar) v.findViewById(R.id.progress_reverb_roomhf);
		tvRoomHLFreqTitle.setTypeface(tfRegular);
		tvRoomHLFreqPercent.setTypeface(tfRegular);
		
		TextView tvRoomLevelTitle = (TextView) v.findViewById(R.id.tv_reverb_roomlevel_title);
		tvRoomLevelPercent = (TextView) v.findViewById(R.id.tv_reverb_roomlevel_percent);
		pbRoomLevel = (SeekBar) v.findViewById(R.id.progress_reverb_roomlevel);
		tvRoomLevelTitle.setTypeface(tfRegular);
		tvRoomLevelPercent.setTypeface(tfRegular);
		
		// The preference is read once here. The bars get their values and listeners from
		// loadGUISettings: below when reverb is enabled, else when the box is checked.
		final boolean isEnabled = BlackPlayer.isReverbEnabled(getSherlockActivity());
		// A null effect is treated as reverb being unsupported on this device, as the checkbox
		// handler shows.
		final EnvironmentalReverb reverb = MusicController.getInstance().getEnvironmentalReverb();
		if(reverb != null) {
			// Any failure while applying the stored settings is only logged, and the checkbox and
			// bars are still set up below.
			try {
				EnvironmentalReverb.Settings setting = BlackPlayer.getReverbSettings(getSherlockActivity());
				// The stored settings are applied to the shared effect, and the bars show them.
				reverb.setProperties(setting);
				
				if(isEnabled) {
					reverb.setEnabled(true);
					loadGUISettings(setting);
				}
				
			} catch(Exception e) { Log.e(tag, "Error decayHF", e); }
		}
		
		final CheckBox chbxEnable = (CheckBox) getView().findViewById(R.id.chbx_reverb_enable);
		chbxEnable.setTypeface(tfRegular);
		
		// The box is checked only when reverb is enabled and an effect exists. The bars below
		// follow the preference alone.
		chbxEnable.setChecked(isEnabled && reverb != null);
		
		pbDecayHFreq.setEnabled(isEnabled);
		pbDecayTime.setEnabled(isEnabled);
		pbDensity.setEnabled(isEnabled);
		pbDiffusion.setEnabled(isEnabled);
		pbReflectionDelay.setEnabled(isEnabled);
		pbReflectionLevel.setEnabled(isEnabled);
		pbReverbDelay.setEnabled(isEnabled);
		pbReverbLevel.setEnabled(isEnabled);
		pbRoomhf.setEnabled(isEnabled);
		pbRoomLevel.setEnabled(isEnabled);
		
		// The listener is attached after setChecked, so setting the initial state does not run
		// this handler.
		chbxEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The preference is stored before the effect is checked. When the effect is
				// missing, resetReverb below then resets the stored reverb.
				BlackPlayer.setReverbEnabled(getSherlockActivity(), isChecked);
				// Fetched again on every toggle rather than reusing the instance captured in
				// onActivityCreated.
				EnvironmentalReverb reverb = MusicController.getInstance().getEnvironmentalReverb();
				
				pbDecayHFreq.setEnabled(isChecked);
				pbDecayTime.setEnabled(isChecked);
				pbDensity.setEnabled(isChecked);
				pbDiffusion.setEnabled(isChecked);
				pbReflectionDelay.setEnabled(isChecked);
				pbReflectionLevel.setEnabled(isChecked);
				pbReverbDelay.setEnabled(isChecked);
				pbReverbLevel.setEnabled(isChecked);
				pbRoomhf.setEnabled(isChecked);
				pbRoomLevel.setEnabled(isChecked);
				
				// Unchecking disables the bars and switches the effect off.
				if(!(reverb == null) && isChecked) {
					// Checking the box reloads the stored settings, applies them, and rebinds
					// every bar, so the bars work even if reverb was off when the screen opened.
					EnvironmentalReverb.Settings setting = BlackPlayer.getReverbSettings(getSherlockActivity());
					reverb.setProperties(setting);
					reverb.setEnabled(true);
					loadGUISettings(setting);
				} else if(reverb == null) {
					
					Toast.makeText(getSherlockActivity(), "Reverb is not supported by your device", Toast.LENGTH_SHORT).show();
					// This overrides the bar states set just above, so every bar ends up disabled
					// when there is no effect.
					BlackPlayer.resetReverb(getSherlockActivity());
					pbDecayHFreq.setEnabled(false);
					pbDecayTime.setEnabled(false);
					pbDensity.setEnabled(false);
					pbDiffusion.setEnabled(false);
					pbReflectionDelay.setEnabled(false);
					pbReflectionLevel.setEnabled(false);
					pbReverbDelay.setEnabled(false);
					pbReverbLevel.setEnabled(false);
					pbRoomhf.setEnabled(false);
					pbRoomLevel.setEnabled(false);
				} else {
					// The bars keep their positions, so checking again restores the same stored
					// values.
					reverb.setEnabled(false);
				}
			}
		});
		
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Each PropertyBar sets its text and progress and then becomes the bar's listener, replacing
	 * any earlier one. Calling this again from the checkbox therefore rebinds the bars rather than
	 * stacking listeners.
	 */
	private void loadGUISettings(EnvironmentalReverb.Settings setting) {
		// Decay HF ratio and decay time are offset by 100: progress 0 sets 100. Density and
		// diffusion take the progress directly, in per mille (0 to 1000).
		new PropertyBar(pbDecayHFreq, tvDecayHFreqPercent, setting.decayHFRatio, 100, " hz") {
			void set(EnvironmentalReverb reverb, int value) { reverb.setDecayHFRatio((short) value); }
		};
		new PropertyBar(pbDecayTime, tvDecayTimePercent, setting.decayTime, 100, " ms") {
			void set(EnvironmentalReverb reverb, int value) { reverb.setDecayTime(value); }
		};
		new PropertyBar(pbDensity, tvDensityPercent, setting.density, 0, " o/oo") {
			void set(EnvironmentalReverb reverb, int value) { reverb.setDensity((short) value); }
		};
		new PropertyBar(pbDiffusion, tvDiffusionPercent, setting.diffusion, 0, " o/oo") {
			void set(EnvironmentalReverb reverb, int value) { reverb.setDiffusion((short) value); }
		};
		new PropertyBar(pbReflectionDelay, tvReflectionDelayPercent, setting.reflectionsDelay, 0, " ms") {
			void set(EnvironmentalReverb reverb, int value) { reverb.setReflectionsDelay(value); }
		};
		// A stored level of -2000 mB gives progress 7000; moving the bar to 8000 sets 8000 - 9000
		// = -1000 mB.
		new PropertyBar(pbReflectionLevel, tvReflectionLevelPercent, setting.reflectionsLevel, -9000, " mB") {
			void set(EnvironmentalReverb reverb, int value) { reverb.setReflectionsLevel((short) value); }
		};
		new PropertyBar(pbReverbDelay, tvReverbDelayPercent, setting.reverbDelay, 0, " ms") {
			void set(EnvironmentalReverb reverb, int value) { reverb.setReverbDelay(value); }
		};
		new PropertyBar(pbReverbLevel, tvReverbLevelPercent, setting.reverbLevel, -9000, " mB") {
			void set(EnvironmentalReverb reverb, int value) { reverb.setReverbLevel((short) value); }
		};
		new PropertyBar(pbRoomhf, tvRoomHLFreqPercent, setting.roomHFLevel, -9000, " mB") {
			void set(EnvironmentalReverb reverb, int value) { reverb.setRoomHFLevel((short) value); }
		};
		new PropertyBar(pbRoomLevel, tvRoomLevelPercent, setting.roomLevel, -9000, " mB") {
			void set(EnvironmentalReverb reverb, int value) { reverb.setRoomLevel((short) value); }
		};
	}
	
	/** A bar that shows one reverb property (progress + offset, with its unit) and sets it as the bar moves. */
	private abstract class PropertyBar implements SeekBar.OnSeekBarChangeListener {
		/**
		 * Each bar's text, offset and unit are fixed at construction. The live effect is fetched
		 * on each change.
		 */
		private final TextView text;
		private final int offset;
		private final String unit;
		
		/**
		 * value is the property's real value, not the bar position; the bar gets value minus
		 * offset. For example, a decay time of 1490 with offset 100 gives progress 1390.
		 */
		PropertyBar(SeekBar bar, TextView text, int value, int offset, String unit) {
			this.text = text;
			this.offset = offset;
			this.unit = unit;
			text.setText(value + unit);
			// setProgress runs before this object becomes the listener, so the initial value is
			// not written back to the effect by this bar.
			bar.setProgress(value - offset);
			bar.setOnSeekBarChangeListener(this);
		}
		
		/**
		 * value already has the offset added and is passed to exactly one setter on the effect.
		 */
		abstract void set(EnvironmentalReverb reverb, int value);
		
		/**
		 * Changes are applied continuously from onProgressChanged, so nothing is needed when a
		 * drag starts or ends.
		 */
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			try {
				// The effect is looked up again on every change: the controller can release it
				// (see onDestroy), so a captured instance could be stale.
				EnvironmentalReverb reverb = MusicController.getInstance().getEnvironmentalReverb();
				// With no effect, neither the property nor the text changes.
				if(reverb != null) {
					set(reverb, progress + offset);
					// The text is updated only after the setter returns; if the setter throws, the
					// text keeps its old value.
					text.setText((progress + offset) + unit);
				}
			} catch(Exception e) {
				Log.e(tag, "Error when Seeking", e);
			}
		}
	}
	
	@Override
	public void onPause() {
		// The effect's live properties, including changes made with the bars, become the stored
		// settings that the next onActivityCreated applies. Failures are ignored.
		try { 
			EnvironmentalReverb reverb = MusicController.getInstance().getEnvironmentalReverb();
			if(reverb != null) {
				EnvironmentalReverb.Settings setting = reverb.getProperties();
				BlackPlayer.setReverbSettings(getSherlockActivity(), setting);
			}
		} catch(Exception e) {}
		
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		// The effect is released only when reverb is disabled, so an enabled reverb stays in place
		// after this screen is destroyed.
		try { if(!BlackPlayer.isReverbEnabled(getSherlockActivity())) MusicController.getInstance().releaseEnvironmentalReverb(); }
		catch(Exception e) { }
		
		super.onDestroy();
	}
	
	
}
