/*
 * Builds an equalizer screen in code and attaches an Android Equalizer to the audio session that
 * MusicController reports. onActivityCreated makes a vertical layout and installs it as the
 * activity's whole content view. It then adds, for each band the effect reports, a frequency label
 * and a row with a SeekBar between min and max dB labels. Moving a bar sets that band's level at
 * once, and onDestroyView releases the effect.
 */
package com.ixvivio.blackplayer.player.util.deprecated;

import android.graphics.Color;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixvivio.blackplayer.player.MusicController;

@Deprecated
public class OldEqualizerFragment extends SherlockFragment {

	private static final String TAG = "AudioFxDemo";

	//UI Elements
	private LinearLayout mLinearLayout;
	private TextView mStatusTextView;
	
	//Equalizer
	private Equalizer mEqualizer;

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mStatusTextView = new TextView(getSherlockActivity());
		
		//Create Linear Layout
		mLinearLayout = new LinearLayout(getSherlockActivity());
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		mLinearLayout.addView(mStatusTextView);
		mLinearLayout.setBackgroundColor(Color.BLACK);
		
		//Setup UI and Equalizer
		getSherlockActivity().setContentView(mLinearLayout);
		// This must run after mLinearLayout exists, because the band rows are appended to it below
		// the status text.
		setupEqualizerFxAndUI();
        

		mStatusTextView.setText("Playing audio...");
		
	}
	
	
//------------------------------------------------------------------------------------------------- 
//SUPPORT FUNCTIONS - equalizer
//------------------------------------------------------------------------------------------------- 	
	/**
	* Method, which sets up all controllers for on-screen equalizer
	*/
	private void setupEqualizerFxAndUI() {
		
		//Create the Equalizer object (an AudioEffect subclass) and attach it to the player's audio session, with a default priority (0).
		mEqualizer = new Equalizer(0, MusicController.getInstance().getAudioSessionID());
		// The effect has no audible result until it is enabled.
		mEqualizer.setEnabled(true);
		
		TextView eqTextView = new TextView(getSherlockActivity());
		eqTextView.setText("Equalizer:");
		mLinearLayout.addView(eqTextView);
	     
		short bands = mEqualizer.getNumberOfBands();
	
		// Band levels are in millibels, so the labels below divide by 100 to show whole decibels,
		// truncating toward zero.
		final short minEQLevel = mEqualizer.getBandLevelRange()[0];
		final short maxEQLevel = mEqualizer.getBandLevelRange()[1];
		
		for(short i = 0; i < bands; i++) {
	        // Copied into a final local so the listener made in this iteration keeps its own band
	        // index.
	        final short band = i;
	
	        TextView freqTextView = new TextView(getSherlockActivity());
	        freqTextView.setLayoutParams(new ViewGroup.LayoutParams(
	            ViewGroup.LayoutParams.FILL_PARENT,
	            ViewGroup.LayoutParams.WRAP_CONTENT));
	        freqTextView.setGravity(Gravity.CENTER_HORIZONTAL);
	        // getCenterFreq returns milliHertz, so dividing by 1000 gives Hz.
	        freqTextView.setText((mEqualizer.getCenterFreq(band) / 1000) + " Hz");
	        mLinearLayout.addView(freqTextView);
	
	        LinearLayout row = new LinearLayout(getSherlockActivity());
	        row.setOrientation(LinearLayout.HORIZONTAL);
	
	        TextView minDbTextView = new TextView(getSherlockActivity());
	        minDbTextView.setLayoutParams(new ViewGroup.LayoutParams(
	            ViewGroup.LayoutParams.WRAP_CONTENT,
	            ViewGroup.LayoutParams.WRAP_CONTENT));
	        minDbTextView.setText((minEQLevel / 100) + " dB");
	
	        TextView maxDbTextView = new TextView(getSherlockActivity());
	        maxDbTextView.setLayoutParams(new ViewGroup.LayoutParams(
	            ViewGroup.LayoutParams.WRAP_CONTENT,
	            ViewGroup.LayoutParams.WRAP_CONTENT));
	        maxDbTextView.setText((maxEQLevel / 100) + " dB");
	
	        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
	            ViewGroup.LayoutParams.FILL_PARENT,
	            ViewGroup.LayoutParams.WRAP_CONTENT);
	        layoutParams.weight = 1;
	        SeekBar bar = new SeekBar(getSherlockActivity());
	        bar.setLayoutParams(layoutParams);
	        // A SeekBar runs from 0 upward, so levels are shifted by the minimum. With a range of
	        // -1500 to 1500 mB, the bar max is 3000, and a current level of 0 shows as progress
	        // 1500.
	        bar.setMax(maxEQLevel - minEQLevel);
	        // This is set before the listener is attached, so showing the current level does not
	        // write it back to the effect.
	        bar.setProgress(mEqualizer.getBandLevel(band) - minEQLevel);
	
	        bar.setOnSeekBarChangeListener(
	            new SeekBar.OnSeekBarChangeListener() {
	                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	                    // Reverses the shift: progress 2000 with a minimum of -1500 sets the band
	                    // to 500 mB.
	                    mEqualizer.setBandLevel(band, (short) (minEQLevel + progress));
	                }
	
	                public void onStartTrackingTouch(SeekBar seekBar) {}
	
	                public void onStopTrackingTouch(SeekBar seekBar) {}
	            }
	        );
	
	        row.addView(minDbTextView);
	        row.addView(bar);
	        row.addView(maxDbTextView);
	
	        mLinearLayout.addView(row);
		}
	}

	@Override
	public void onDestroyView() {
		// Release frees the effect, and clearing the field makes a second call skip it.
		if (mEqualizer != null) {
			mEqualizer.release();
			mEqualizer = null;
		}
		super.onDestroyView();
	}
}
