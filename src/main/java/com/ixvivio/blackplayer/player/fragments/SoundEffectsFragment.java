/*
 * Lets the user switch on and tune the player's audio effects with a checkbox and a seek bar for
 * each: bass boost, virtualizer, left/right balance and, on API 19 and later, a loudness enhancer.
 * The effect objects come from the MusicController singleton and are cached in fields. On/off
 * flags, strengths, gains and balance are read from and written to BlackPlayer's stored settings.
 * onActivityCreated wires every control once the view exists, onPause stores the balance bars, and
 * onDestroy saves the current strengths and releases each effect whose stored flag is off. Each
 * control is set to its stored value before its listener is attached, so restoring the screen
 * never pushes values back into the effects.
 */
package com.ixvivio.blackplayer.player.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Typeface;
import android.media.audiofx.BassBoost;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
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

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class SoundEffectsFragment extends SherlockFragment {
	
	/**
	 * Effect instances fetched from MusicController. Each stays null until its effect is enabled,
	 * either at startup or through its checkbox. The seek bar listeners and onDestroy check it for
	 * null before every use.
	 */
	private BassBoost bassBoost;
	private Virtualizer mVirtualizer;
	private PresetReverb mPresetReverb;
	/**
	 * Balance bars are kept as fields so that each bar's listener can read the other bar's
	 * position and onPause can save both. They stay null until setupSoundBalance runs.
	 */
	private SeekBar sbLeftVolume;
	private SeekBar sbRightVolume;
	private LoudnessEnhancer mLoudnessEnhancer;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Removes the container's background drawable. The layout is inflated with attachToRoot
		// false because the fragment manager adds the returned view to the container itself.
		container.setBackgroundDrawable(null);
		return inflater.inflate(R.layout.fragment_soundeffects, container, false);
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Typeface typefaceBold = TypefaceResources.getBold(getSherlockActivity());
		Typeface typefaceRegular = TypefaceResources.getRegular(getSherlockActivity());
		
		final TextView tvBass = (TextView) getView().findViewById(R.id.tv_equalizer_bassboost);
		final TextView tvBassPercent = (TextView) getView().findViewById(R.id.tv_soundeffects_bassboost_percent);
		final CheckBox chbxEnableBassBoost = (CheckBox) getView().findViewById(R.id.chbx_equalizer_enablebassboost);
		tvBass.setTypeface(typefaceBold);
		chbxEnableBassBoost.setTypeface(typefaceRegular);
		
		final SeekBar barBassBoost = (SeekBar) getView().findViewById(R.id.progress_bassboost);
		
		boolean enableBassBoost = BlackPlayer.isBassBoostEnabled(getSherlockActivity());
		// Strength uses the BassBoost scale of 0 to 1000, and the label shows it as a percent. For
		// example, 650 gives (650/1000)*100 = 65 %, and the int cast truncates any fraction.
		short strength = BlackPlayer.getBassBoostStrength(getSherlockActivity());
		barBassBoost.setProgress(strength);	
		if (strength == 0) {
			tvBassPercent.setText("0 %");
		} else {
			tvBassPercent.setText(String.valueOf((int)(((float)strength/1000.0f)*100.0f)) + " %");
		}
		barBassBoost.setEnabled(enableBassBoost);
		chbxEnableBassBoost.setChecked(enableBassBoost);
		
		// Enabling fetches the effect if it is not cached, applies the stored strength and stores
		// the flag. Disabling first saves the live strength, so the next enable restores it.
		chbxEnableBassBoost.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				try {
					barBassBoost.setEnabled(isChecked);
					if (isChecked) {
						if (bassBoost == null)
							bassBoost = MusicController.getInstance().getBassBoost();
						
						if (bassBoost != null) {
							
							if (bassBoost.getStrengthSupported()) {
								bassBoost.setStrength(BlackPlayer.getBassBoostStrength(getSherlockActivity()));
							}  else {
								// Clearing the local flag makes the shared code below turn the
								// effect off and store the flag as off.
								isChecked = false;
								barBassBoost.setEnabled(isChecked);
								Crouton.showText(getSherlockActivity(), "BassBoost is not supported by your device", Style.ALERT);
							}
						} else {
							Toast.makeText(getSherlockActivity(), "Failed to start BassBoost, incompatible device", 0).show();
							// Unticking the box runs this listener again synchronously with false,
							// which disables the bar and stores the flag as off. The return stops
							// this outer call before it reaches code that needs a non-null effect.
							buttonView.setChecked(false);
							barBassBoost.setEnabled(isChecked);
							BlackPlayer.setBassBoostEnabled(getSherlockActivity(), false);
							return;
						}
					}
					if (bassBoost != null) {
						// The strength is saved only while the effect is running. This way,
						// unticking an effect that never started does not overwrite the stored
						// value with its idle reading.
						if (!isChecked) {
							if (bassBoost.getEnabled())
								BlackPlayer.setBassBoostStrength(getSherlockActivity(), bassBoost.getRoundedStrength());
						}
						bassBoost.setEnabled(isChecked);
					}
					BlackPlayer.setBassBoostEnabled(getSherlockActivity(), isChecked);
				} catch (Exception ex) {
					Log.e("SoundEffectsFragment", "Exception in onCheckedChanged", ex);
				}
			}
		});
		
		// Startup path. When the saved flag is on, it fetches the effect, applies the stored
		// strength and enables it, so playback matches the restored checkbox and bar.
		if (enableBassBoost) {
			try {
				bassBoost = MusicController.getInstance().getBassBoost();
				if (bassBoost != null) {
					if (bassBoost.getStrengthSupported()) {
						bassBoost.setStrength(BlackPlayer.getBassBoostStrength(getSherlockActivity()));
						bassBoost.setEnabled(enableBassBoost);
					} else
						Crouton.showText(getSherlockActivity(), "BassBoost is not supported by your device", Style.ALERT);
				}
			} catch (Exception e) {
				Log.e("SoundEffectsFragment", "Exception when initializing the BassBoost", e);
			}
		}
		
		barBassBoost.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				try {
					// If no effect has been fetched yet, moving the bar only changes the label.
					// The progress is cast to short, which holds the whole 0 to 1000 range.
					if (bassBoost != null)
						bassBoost.setStrength((short)progress);
				} catch (UnsupportedOperationException e) {
					// An unsupported strength turns the feature off everywhere. Unticking the box
					// also runs the checkbox listener with false, and resetBassBoost then clears
					// the stored settings.
					Toast.makeText(getSherlockActivity(), "BassBoost not supported by device", 0).show();
					barBassBoost.setEnabled(false);
					chbxEnableBassBoost.setChecked(false);
					BlackPlayer.resetBassBoost(getSherlockActivity());
				}
				
				if (progress == 0)
					tvBassPercent.setText("0 %");
				else
					tvBassPercent.setText(String.valueOf((int)(((float)progress/1000.0f)*100.0f)) + " %");
			}
		});
		
		
		
		// Virtualizer
		final TextView tvVirtualizer = (TextView) getView().findViewById(R.id.tv_soundeffects_virtualizer_header);
		final TextView tvVirtualizerPercent = (TextView) getView().findViewById(R.id.tv_soundeffects_virtualizer_precent);
		final CheckBox chbxVirtualizerEnable = (CheckBox) getView().findViewById(R.id.chbx_soundeffects_virtualizer_enable);
		tvVirtualizer.setTypeface(typefaceBold);
		chbxVirtualizerEnable.setTypeface(typefaceRegular);
		
		final SeekBar barVirtualizer = (SeekBar) getView().findViewById(R.id.progress_virtualizer);
		
		// The virtualizer uses the same 0 to 1000 strength scale and percent label as bass boost.
		// For example, 300 shows as 30 %.
		boolean enableVirtualizer = BlackPlayer.isVirtualizerEnabled(getSherlockActivity());
		strength = BlackPlayer.getVirtualizerStrength(getSherlockActivity());
		barVirtualizer.setProgress(strength);	
		if (strength == 0) {
			tvVirtualizerPercent.setText("0 %");
		} else {
			tvVirtualizerPercent.setText(String.valueOf((int)(((float)strength/1000.0f)*100.0f)) + " %");
		}
		barVirtualizer.setEnabled(enableVirtualizer);
		chbxVirtualizerEnable.setChecked(enableVirtualizer);
		
		chbxVirtualizerEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				try {
					barVirtualizer.setEnabled(isChecked);
					if (isChecked) {
						if (mVirtualizer == null)
							mVirtualizer = MusicController.getInstance().getVirtualizer();
						
						if (mVirtualizer != null) {
							if (mVirtualizer.getStrengthSupported()) {
								mVirtualizer.setStrength(BlackPlayer.getVirtualizerStrength(getSherlockActivity()));
							} else {
								isChecked = false;
								barVirtualizer.setEnabled(isChecked);
								Crouton.showText(getSherlockActivity(), "Virtualizer is not supported by your device", Style.ALERT);
							}
						} else {
							Toast.makeText(getSherlockActivity(), "Failed to start Virtualizer, incompatible device", 0).show();
							buttonView.setChecked(false);
							barVirtualizer.setEnabled(isChecked);
							BlackPlayer.setVirtualizerEnabled(getSherlockActivity(), false);
							return;
						}
					} 
					if (mVirtualizer != null) {
						// Unlike bass boost, the live strength is saved on every toggle while the
						// effect exists, including when it is being enabled.
						BlackPlayer.setVirtualizerStrength(getSherlockActivity(), mVirtualizer.getRoundedStrength());
						mVirtualizer.setEnabled(isChecked);
					}
					BlackPlayer.setVirtualizerEnabled(getSherlockActivity(), isChecked);
				} catch (Exception ex) {
					Log.e("SoundEffectsFragment", "Exception in onCheckedChanged", ex);
				}
			}
		});
		
		if (enableVirtualizer) {
			try {
				mVirtualizer = MusicController.getInstance().getVirtualizer();
				if (mVirtualizer != null) {
					if (mVirtualizer.getStrengthSupported()) {
						mVirtualizer.setStrength(BlackPlayer.getVirtualizerStrength(getSherlockActivity()));
						mVirtualizer.setEnabled(enableVirtualizer);
					} else {
						Crouton.showText(getSherlockActivity(), "Virtualizer is not supported by your device", Style.ALERT);
					}
				}
			} catch (Exception e) {
				Log.e("SoundEffectsFragment", "Exception when initializing the Virtualizer", e);
			}
		}
		
		barVirtualizer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				try {
					if (mVirtualizer != null)
						mVirtualizer.setStrength((short)progress);
					
					// The label update is inside the try block, so a failing setStrength leaves
					// the previous percent on screen.
					if (progress == 0) {
						tvVirtualizerPercent.setText("0 %");
					} else {
						tvVirtualizerPercent.setText(new StringBuilder(String.valueOf(((int)(((float)progress/1000.0f)*100.0f)))).append(" %").toString());
					}
				} catch (UnsupportedOperationException e) {
					Toast.makeText(getSherlockActivity(), "Virtualizer not supported by device", 0).show();
					barVirtualizer.setEnabled(false);
					chbxVirtualizerEnable.setChecked(false);
					BlackPlayer.resetVirtualizer(getSherlockActivity());
				}
				
				
			}
		});
		
		setupSoundBalance();
		
		// LoudnessEnhancer exists only from API 19. Older devices hide its whole section instead
		// of setting it up.
		if (BlackPlayer.isKitKat) {
			setupLoudnessEnhancer();
		} else {
			getView().findViewById(R.id.layout_loudness).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Balance values are stored as fractions, and the bars work in whole percent. For example, a
	 * stored 0.75 becomes progress and label 75 after Math.round.
	 */
	private void setupSoundBalance() {
		Typeface typefaceBold = TypefaceResources.getBold(getSherlockActivity());
		Typeface typefaceRegular = TypefaceResources.getRegular(getSherlockActivity());
		
		float volume_left = BlackPlayer.getLeftSoundBalance(getSherlockActivity());
		float volume_right = BlackPlayer.getRightSoundBalance(getSherlockActivity());
				
		
		TextView tvHeader = (TextView) getView().findViewById(R.id.tv_soundeffect_soundbalace_header);
		tvHeader.setTypeface(typefaceBold);
		
		final TextView tvPercentLeft = (TextView) getView().findViewById(R.id.tv_soundeffect_left_percent);
		final TextView tvPercentRight = (TextView) getView().findViewById(R.id.tv_soundeffect_right_percent);
		tvPercentLeft.setTypeface(typefaceRegular);
		tvPercentRight.setTypeface(typefaceRegular);
		
		tvPercentLeft.setText(new StringBuilder(String.valueOf(Math.round(volume_left * 100))).append(" %").toString());
		tvPercentRight.setText(new StringBuilder(String.valueOf(Math.round(volume_right * 100))).append(" %").toString());
		
		TextView tvHeaderLeft = (TextView) getView().findViewById(R.id.tv_soundeffect_left_header);
		TextView tvHeaderRight = (TextView) getView().findViewById(R.id.tv_soundeffect_right_header);
		tvHeaderLeft.setTypeface(typefaceBold);
		tvHeaderRight.setTypeface(typefaceBold);
		
		sbLeftVolume = (SeekBar) getView().findViewById(R.id.seekBar_soundeffect_left);
		sbRightVolume = (SeekBar) getView().findViewById(R.id.seekBar_soundeffect_right);
		
		sbLeftVolume.setProgress(Math.round(volume_left * 100));
		sbRightVolume.setProgress(Math.round(volume_right * 100));
		
		sbLeftVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				tvPercentLeft.setText(new StringBuilder(String.valueOf(progress)).append(" %").toString());
				
				// Converts the percent back to a fraction and sends both channels, because
				// setMaxVolumes takes the pair. For example, left at 40 with right at 100 gives
				// (0.4, 1.0).
				float vol_left = (float)(progress*0.01f);
				float vol_right = (float)(sbRightVolume.getProgress()*0.01f);
				
				MusicController.getInstance().setMaxVolumes(vol_left, vol_right);
			}
		});
		sbRightVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				tvPercentRight.setText(new StringBuilder(String.valueOf(progress)).append(" %").toString());
				
				// This mirrors the left listener: the moved bar supplies one channel, and the
				// other bar's current position supplies the other.
				float vol_right = (float)(progress*0.01f);
				float vol_left = (float)(sbLeftVolume.getProgress()*0.01f);
				
				MusicController.getInstance().setMaxVolumes(vol_left, vol_right);
			}
		});
		
	}
	
	
	@Override
	public void onPause() {
		// The null check covers a pause before setupSoundBalance has run. The saved values use the
		// inverse of the setup conversion, so 75 is stored as 0.75.
		if (sbRightVolume != null && sbLeftVolume != null) {
			float vol_right = (float)(sbRightVolume.getProgress()*0.01f);
			float vol_left = (float)(sbLeftVolume.getProgress()*0.01f);
			
			BlackPlayer.setRightSoundBalance(getSherlockActivity(), vol_right);
			BlackPlayer.setLeftSoundBalance(getSherlockActivity(), vol_left);
			
		}
		super.onPause();
	}
	
	
	
	/**
	 * The seek bar works directly in gain units. The bar runs from 0 to 10000, and its progress is
	 * passed unchanged as the target gain with an mDB label, so progress 2500 sets a gain of 2500.
	 */
	@TargetApi(19)
	private void setupLoudnessEnhancer() {
		final Typeface typefaceBold = TypefaceResources.getBold(getSherlockActivity());
		Typeface typefaceRegular = TypefaceResources.getRegular(getSherlockActivity());
		
		TextView tvLoudnessHeader = (TextView) getView().findViewById(R.id.tv_soundeffects_loudness_header);
		TextView tvWarning = (TextView) getView().findViewById(R.id.tv_soundeffect_loudness_warning);
		final TextView tvLoudnessPercent = (TextView) getView().findViewById(R.id.tv_soundeffect_loudness_percent);
		// A missing percent label means the inflated layout lacks the loudness views. Returning
		// here avoids dereferencing the other lookups below.
		if (tvLoudnessPercent == null) {
			Log.e("SoundEffectsFragment", "ERROR! Wrong Layout in SoundEffects!!");
			return;
		}
		tvWarning.setTypeface(typefaceRegular);
		final CheckBox chbxEnableLoudness = (CheckBox) getView().findViewById(R.id.chbx_equalizer_enable_loudness);
		tvLoudnessHeader.setTypeface(typefaceBold);
		chbxEnableLoudness.setTypeface(typefaceRegular);
		
		
		final SeekBar barLoudness = (SeekBar) getView().findViewById(R.id.progress_loudness);
		
		boolean enableLoudness = BlackPlayer.isLoudnessEnabled(getSherlockActivity());
		int gain = BlackPlayer.getLoudnessGain(getSherlockActivity());
		// The maximum is set before the stored gain is applied, so a gain above the layout's
		// default maximum is not clipped by setProgress.
		barLoudness.setMax(10000);
		barLoudness.setProgress(gain);
		tvLoudnessPercent.setText(new StringBuilder(String.valueOf(gain)).append(" mDB").toString());
		barLoudness.setEnabled(enableLoudness);
		
		chbxEnableLoudness.setChecked(enableLoudness);
		// Uses the same toggle scheme as bass boost: fetch the enhancer if it is not cached and
		// apply the stored gain. On disabling, the live target gain is saved only if the enhancer
		// is running.
		chbxEnableLoudness.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				try {
					barLoudness.setEnabled(isChecked);
					if (isChecked) {
						if (mLoudnessEnhancer == null)
							mLoudnessEnhancer = MusicController.getInstance().getLoudnessEnhancer();
						
						if (mLoudnessEnhancer != null) {
							mLoudnessEnhancer.setTargetGain(BlackPlayer.getLoudnessGain(getSherlockActivity()));
						} else {
							Toast.makeText(getSherlockActivity(), "Failed to start Virtualizer, incompatible device", 0).show();
							// As with the other effects, unticking runs this listener again with
							// false before the return ends the outer call.
							buttonView.setChecked(false);
							barLoudness.setEnabled(isChecked);
							BlackPlayer.setLoudnessEnabled(getSherlockActivity(), false);
							return;
						}
					}
					if (mLoudnessEnhancer != null) {
						if (!isChecked) {
							if (mLoudnessEnhancer.getEnabled())
								BlackPlayer.setLoudnessGain(getSherlockActivity(), mLoudnessEnhancer.getTargetGain());
						}
						mLoudnessEnhancer.setEnabled(isChecked);
					}
					BlackPlayer.setLoudnessEnabled(getSherlockActivity(), isChecked);
				} catch (Exception ex) {
					Log.e("SoundEffectsFragment", "Exception in onCheckedChanged", ex);
				}
			}
		});
		
		// Startup path. When the saved flag is on, it applies the stored target gain to the
		// fetched enhancer. A null enhancer or any exception shows an alert instead.
		if (enableLoudness) {
			try {
				mLoudnessEnhancer = MusicController.getInstance().getLoudnessEnhancer();
				if (mLoudnessEnhancer != null) {
					mLoudnessEnhancer.setTargetGain(BlackPlayer.getLoudnessGain(getSherlockActivity()));
				} else {
					Crouton.showText(getSherlockActivity(), "LoudnessEnhancer is not supported by your device", Style.ALERT);
				}
			} catch (Exception ex) {
				Log.e("SoundEffectsFragment", "Exception when initializing the Virtualizer", ex);
				Crouton.showText(getSherlockActivity(), "LoudnessEnhancer is not supported by your device", Style.ALERT);
			}
		}
		
		barLoudness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The enhancer is null until it is enabled, so in that case only the label follows
				// the bar.
				if (mLoudnessEnhancer != null) {
					mLoudnessEnhancer.setTargetGain(progress);
				}
				tvLoudnessPercent.setText(new StringBuilder(String.valueOf(progress)).append(" mDB").toString());
			}
		});
		
	}
	
	/**
	 * Saves the live strengths and gain, then asks MusicController to release each effect whose
	 * stored flag is off. Effects that are still enabled are not released, so they keep shaping
	 * playback after the screen closes. SuppressLint covers the LoudnessEnhancer calls, which run
	 * only when isKitKat holds.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onDestroy() {
		// Each save is wrapped separately, so a failure reading one effect does not skip saving or
		// releasing the others.
		if (bassBoost != null) {
			try {
				BlackPlayer.setBassBoostStrength(getSherlockActivity(), bassBoost.getRoundedStrength());
			} catch (Exception ex) {
				Log.e("SoundEffectsFragment", "Error onDestroy", ex);
			}
		}
		if (mVirtualizer != null) {
			try {
				BlackPlayer.setVirtualizerStrength(getSherlockActivity(), mVirtualizer.getRoundedStrength());
			} catch (Exception ex) {
				Log.e("SoundEffectsFragment", "Error onDestroy", ex);
			}
		}
		if (!BlackPlayer.isBassBoostEnabled(getSherlockActivity())) {
			MusicController.getInstance().releaseBassBoost();
		}
		if (!BlackPlayer.isVirtualizerEnabled(getSherlockActivity())) {
			MusicController.getInstance().releaseVirtualizer();
		}
		// The reverb is released according to its own stored flag, even though this fragment never
		// fetches or shows it.
		if (!BlackPlayer.isReverbEnabled(getSherlockActivity())) {
			MusicController.getInstance().releasePresetReverb();
		}
		if (BlackPlayer.isKitKat) {
			if (mLoudnessEnhancer != null) {
				try {
					BlackPlayer.setLoudnessGain(getSherlockActivity(), mLoudnessEnhancer.getTargetGain());
				} catch (Exception ex) {
					Log.e("SoundEffectsFragment", "Error onDestroy", ex);
				}
				
			}
			if (!BlackPlayer.isLoudnessEnabled(getSherlockActivity()))
				MusicController.getInstance().releaseLoudnessEnhancer();
			
		}
		
		super.onDestroy();
	}
	
	
	
	private final static String tag = "SoundEffectsFragment";
}
