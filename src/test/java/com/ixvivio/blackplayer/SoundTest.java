/*
 * Starts the app, plays the library's first row and drives the Equalizer page's three tabs. Each
 * check shows that a control reaches the effect objects held by MusicController, the MediaPlayer
 * volumes and the values BlackPlayer stores. Other checks show that the stored values come back
 * when the page is reopened or the activity restarted. The shadows registered in @Config give
 * BassBoost and Virtualizer strength control and give EnvironmentalReverb a single set of values.
 * Before each test, fresh reinstalls the library and releases both players. A test then calls
 * startPlaying, open and page in that order to reach a tab's views. The last two tests call
 * BlackPlayer directly, without an activity.
 */
package com.ixvivio.blackplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.EnvironmentalReverb;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixvivio.blackplayer.music.AbstractMusic;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.MusicController;
import com.ixvivio.blackplayer.player.ZapController;
import com.ixvivio.blackplayer.player.activities.ViewPagerActivity;
import com.ixvivio.blackplayer.player.util.BlackPlayer;
import com.ixvivio.blackplayer.player.util.view.SlidingTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Optional;
import java.util.function.BooleanSupplier;

/** The Equalizer screen (EQUALIZER, SOUND EFFECTS, REVERB) while a song plays. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { SoundTest.StrengthBassBoost.class, SoundTest.StrengthVirtualizer.class, SoundTest.OneReverb.class })
public class SoundTest {

	/**
	 * Robolectric has no BassBoost/Virtualizer shadow: the plain AudioEffect shadow answers 0 to
	 * PARAM_STRENGTH_SUPPORTED, a phone without strength control. These make it a phone with one.
	 */
	@Implements(BassBoost.class)
	public static class StrengthBassBoost extends ShadowAudioEffect {
		/**
		 * Only the strength-supported query gets a fixed answer; an empty Optional leaves every
		 * other parameter to the base shadow.
		 */
		@Override
		protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
			return param.getInt(0) == BassBoost.PARAM_STRENGTH_SUPPORTED
					? Optional.of(ByteBuffer.wrap(new byte[] { 1, 0, 0, 0 })) : Optional.<ByteBuffer>empty();
		}
	}

	// Inherits the override, which compares the parameter with BassBoost's constant.
	@Implements(Virtualizer.class)
	public static class StrengthVirtualizer extends StrengthBassBoost {
	}

	/** The AudioEffect shadow keeps setProperties as a block apart from the single setters; a real reverb has one set of values. */
	@Implements(EnvironmentalReverb.class)
	public static class OneReverb extends ShadowAudioEffect {
		/**
		 * The reverb being shadowed; both methods go through its single setters and getters, so
		 * values set one way read back the other.
		 */
		@RealObject private EnvironmentalReverb r;

		@Implementation
		protected void setProperties(EnvironmentalReverb.Settings s) {
			// Copies each Settings field through its own setter, so the block and the single
			// values cannot drift apart.
			r.setDecayHFRatio(s.decayHFRatio); r.setDecayTime(s.decayTime); r.setDensity(s.density); r.setDiffusion(s.diffusion);
			r.setReflectionsDelay(s.reflectionsDelay); r.setReflectionsLevel(s.reflectionsLevel); r.setReverbDelay(s.reverbDelay);
			r.setReverbLevel(s.reverbLevel); r.setRoomHFLevel(s.roomHFLevel); r.setRoomLevel(s.roomLevel);
		}

		@Implementation
		protected EnvironmentalReverb.Settings getProperties() {
			EnvironmentalReverb.Settings s = new EnvironmentalReverb.Settings();
			// Built anew from the getters on each call, so a later single setter shows up here.
			s.decayHFRatio = r.getDecayHFRatio(); s.decayTime = r.getDecayTime(); s.density = r.getDensity(); s.diffusion = r.getDiffusion();
			s.reflectionsDelay = r.getReflectionsDelay(); s.reflectionsLevel = r.getReflectionsLevel(); s.reverbDelay = r.getReverbDelay();
			s.reverbLevel = r.getReverbLevel(); s.roomHFLevel = r.getRoomHFLevel(); s.roomLevel = r.getRoomLevel();
			return s;
		}
	}

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void reset() throws Exception {
		fresh();
	}

	/** A fresh phone: library loaded, no songs of an earlier test cached, players released. */
	static void fresh() throws Exception {
		// The library is installed before the caches are cleared and the players released.
		Host.install("stubs/media/library.txt");
		MusicHelpers.clearAllCaches(); // songs of the last test's storage
		// Releasing both players keeps one test's player, effects and volumes away from the next.
		MusicController.getInstance().release();
		ZapController.getInstance().release();
	}

	static void idle(BooleanSupplier done) throws InterruptedException {
		// Up to 300 rounds of idling plus 10 ms of sleep; it returns quietly on timeout, so the
		// caller must assert the result itself.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		// One last idle runs whatever the final check left posted.
		ShadowLooper.idleMainLooper();
	}

	static void settle() throws InterruptedException {
		// Five fixed rounds with no condition, for work posted by a click or a page switch.
		for (int i = 0; i < 5; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}

	/** Starts the app and plays all songs from the library's first row. */
	static ViewPagerActivity startPlaying() throws Exception {
		final ViewPagerActivity a = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
		final ListView songs = (ListView) a.findViewById(R.id.list_songs);
		// Waits for the song loader to fill the list with more than one row.
		idle(() -> songs.getAdapter() != null && songs.getAdapter().getCount() > 1);
		// Row 0 is clicked by position with a null view.
		songs.performItemClick(null, 0, 0);
		idle(() -> MusicController.getInstance().isPlaying());
		assertTrue(MusicController.getInstance().isPlaying());
		return a;
	}

	/** Clicks a page's row in the sliding menu. */
	static void open(ViewPagerActivity a, String page) throws Exception {
		if (!click(a.getWindow().getDecorView(), page)) throw new AssertionError("no menu row " + page);
		settle();
	}

	// Walks the tree depth first and, in each ListView with an adapter, looks for an AbstractMusic
	// item of type 5 whose title equals page.
	private static boolean click(View v, String page) {
		if (v instanceof ListView && ((ListView) v).getAdapter() != null) {
			ListAdapter items = ((ListView) v).getAdapter();
			for (int i = 0; i < items.getCount(); i++) {
				Object m = items.getItem(i);
				// Clicks by position, using the position as the id.
				if (m instanceof AbstractMusic && ((AbstractMusic) m).getType() == 5 && page.equals(((AbstractMusic) m).getTitle()))
					return ((ListView) v).performItemClick(null, i, i);
			}
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (click(((ViewGroup) v).getChildAt(i), page)) return true;
		return false;
	}

	static View page(ViewPagerActivity a, int i) throws Exception {
		ViewPager vp = (ViewPager) a.findViewById("VP".hashCode());
		// Jumps without smooth scrolling; settle then runs the posted work.
		vp.setCurrentItem(i, false);
		settle();
		// Reads the fragment back from the adapter at the same index.
		return ((Fragment) ((FragmentStatePagerAdapter) vp.getAdapter()).getItem(i)).getView();
	}

	static ShadowMediaPlayer player(Object controller) {
		// Reads the controller's private field named player by reflection, so renaming that field
		// breaks these tests.
		return Shadow.extract(ReflectionHelpers.<MediaPlayer>getField(controller, "player"));
	}

	@Test
	public void equalizerBandsAndSwitchReachTheEffectAndComeBackAtNextStart() throws Exception {
		ViewPagerActivity a = startPlaying();
		// This phone's bands run from -15 dB to +15 dB (the shadow has no range of its own).
		Equalizer eq = MusicController.getInstance().getEqualizer();
		// Two shorts in native byte order: the minimum, -1500 millibels, then the maximum, 1500.
		eq.setParameter(Equalizer.PARAM_LEVEL_RANGE,
				ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putShort((short) -1500).putShort((short) 1500).array());
		open(a, "Equalizer");
		View v = page(a, 0);
		LinearLayout bands = (LinearLayout) v.findViewById(R.id.layout_equalizer_bands);
		// Child 0 is band 0's label and child 1 its bar.
		assertEquals(10, bands.getChildCount());
		SeekBar bass = (SeekBar) bands.getChildAt(1);
		// The bars stay disabled until the enable box is ticked.
		assertFalse(bass.isEnabled());
		((CheckBox) v.findViewById(R.id.chbx_equalizer_enable)).performClick();
		assertTrue(eq.getEnabled() && bass.isEnabled());
		// Progress 0 stands for the minimum of -1500, so 2100 gives 2100 - 1500 = 600 millibels,
		// the 6 dB shown on the label.
		bass.setProgress(2100);
		assertEquals(600, eq.getBandLevel((short) 0));
		assertEquals("0 Hz: 6 dB", ((TextView) bands.getChildAt(0)).getText().toString());

		open(a, "Library");
		// Releasing the equalizer forces the new activity to build it again from stored settings,
		// so a level of 600 and the enabled state prove they were saved.
		MusicController.getInstance().releaseEqualizer();
		Robolectric.buildActivity(ViewPagerActivity.class).setup();
		idle(() -> MusicController.getInstance().getEqualizer().getEnabled());
		eq = MusicController.getInstance().getEqualizer();
		assertTrue(eq.getEnabled());
		assertEquals(600, eq.getBandLevel((short) 0));
	}

	@Test
	public void soundEffectsReachThePlayerAndAreKept() throws Exception {
		ViewPagerActivity a = startPlaying();
		open(a, "Equalizer");
		View v = page(a, 1);
		((CheckBox) v.findViewById(R.id.chbx_equalizer_enablebassboost)).performClick();
		SeekBar bass = (SeekBar) v.findViewById(R.id.progress_bassboost);
		// Strength runs from 0 to 1000, and the label shows a tenth of it: 650 reads as 65 %.
		bass.setProgress(650);
		BassBoost bb = MusicController.getInstance().getBassBoost();
		assertTrue(bb.getEnabled());
		assertEquals(650, bb.getRoundedStrength());
		assertEquals("65 %", ((TextView) v.findViewById(R.id.tv_soundeffects_bassboost_percent)).getText().toString());
		bass.setProgress(5000); // past the top: the bar stops at the effect's 1000
		assertEquals(1000, bb.getRoundedStrength());

		((CheckBox) v.findViewById(R.id.chbx_soundeffects_virtualizer_enable)).performClick();
		((SeekBar) v.findViewById(R.id.progress_virtualizer)).setProgress(300);
		assertEquals(300, MusicController.getInstance().getVirtualizer().getRoundedStrength());

		((SeekBar) v.findViewById(R.id.seekBar_soundeffect_left)).setProgress(40);
		ShadowMediaPlayer player = player(MusicController.getInstance());
		// Left bar progress 40 becomes volume 0.4; the right side stays at 1.
		assertEquals(0.4f, player.getLeftVolume(), 0.001f);
		assertEquals(1f, player.getRightVolume(), 0.001f);

		((CheckBox) v.findViewById(R.id.chbx_equalizer_enable_loudness)).performClick();
		((SeekBar) v.findViewById(R.id.progress_loudness)).setProgress(1500);
		// The loudness bar's progress goes to the enhancer's target gain unchanged.
		assertEquals(1500f, MusicController.getInstance().getLoudnessEnhancer().getTargetGain(), 0f);

		open(a, "Library");
		// Leaving the page leaves each value stored under its own key.
		assertEquals(0.4f, BlackPlayer.getLeftSoundBalance(context), 0.001f);
		assertEquals(1000, BlackPlayer.getBassBoostStrength(context));
		assertEquals(300, BlackPlayer.getVirtualizerStrength(context));
		assertEquals(1500, BlackPlayer.getLoudnessGain(context));
		// Effects left on stay with the player after the page is gone.
		assertTrue(bb == MusicController.getInstance().getBassBoost() && bb.getEnabled());

		open(a, "Equalizer");
		v = page(a, 1);
		// On reopening, the bars are filled from the stored values.
		assertEquals(1500, ((SeekBar) v.findViewById(R.id.progress_loudness)).getProgress());
		assertEquals(40, ((SeekBar) v.findViewById(R.id.seekBar_soundeffect_left)).getProgress());
	}

	@Test
	public void reverbIsTheThirdPageAndDrivesTheEnvironmentalReverb() throws Exception {
		// Stored before the activity starts; only decayTime and density differ from a fresh
		// Settings.
		EnvironmentalReverb.Settings saved = new EnvironmentalReverb.Settings();
		saved.decayTime = 2500;
		saved.density = 700;
		BlackPlayer.setReverbSettings(context, saved);
		ViewPagerActivity a = startPlaying();
		open(a, "Equalizer");
		assertEquals(Arrays.asList("EQUALIZER", "SOUND EFFECTS", "REVERB"), ((SlidingTextView) a.getSupportActionBar()
				.getCustomView().findViewById(R.id.slidingTextView2)).getPageList());
		View v = page(a, 2);
		SeekBar decay = (SeekBar) v.findViewById(R.id.progress_reverb_decaytime);
		// The reverb bars stay disabled until the enable box is ticked.
		assertFalse(decay.isEnabled());
		((CheckBox) v.findViewById(R.id.chbx_reverb_enable)).performClick();
		EnvironmentalReverb reverb = MusicController.getInstance().getEnvironmentalReverb();
		// One click stores the enabled flag, enables the effect and enables the bars.
		assertTrue(BlackPlayer.isReverbEnabled(context) && reverb.getEnabled() && decay.isEnabled());
		assertEquals(2500, reverb.getProperties().decayTime);
		// The reverb is attached to the player as its aux effect by id.
		assertEquals(reverb.getId(), player(MusicController.getInstance()).getAuxEffect());
		// The bars show the stored settings, each bar's 0 at its property's lowest value.
		assertEquals(2400, decay.getProgress());
		assertEquals("2500 ms", ((TextView) v.findViewById(R.id.tv_reverb_decaytime_percent)).getText().toString());
		String[] bars = { "decayhf", "decaytime", "density", "diffusion", "reflectiondelay", "reflectionlevel", "reverbdelay", "reverblevel", "roomhf", "roomlevel" };
		// Bar i gets 10 * i + 10: decayhf 10, decaytime 20 and so on up to roomlevel 100.
		for (int i = 0; i < bars.length; i++) ((SeekBar) view(v, "progress_reverb_" + bars[i])).setProgress(10 * i + 10);
		// From the progress values: decayhf 10 + 100 = 110, decaytime 20 + 100 = 120 ms, density
		// and diffusion unchanged, reflectionlevel 60 - 9000 = -8940 mB, roomlevel 100 - 9000 =
		// -8900 mB.
		String shown = "110 hz 120 ms 30 o/oo 40 o/oo 50 ms -8940 mB 70 ms -8920 mB -8910 mB -8900 mB";
		assertEquals(shown, texts(v, bars));
		// The effect holds the same values, in the field order of Settings.toString.
		assertEquals("EnvironmentalReverb;roomLevel=-8900;roomHFLevel=-8910;decayTime=120;decayHFRatio=110;reflectionsLevel=-8940;"
				+ "reflectionsDelay=50;reverbLevel=-8920;reverbDelay=70;diffusion=40;density=30", reverb.getProperties().toString());

		open(a, "Library");
		open(a, "Equalizer");
		v = page(a, 2);
		// After leaving and returning, the box and all ten bars come back from storage.
		assertTrue(((CheckBox) v.findViewById(R.id.chbx_reverb_enable)).isChecked());
		assertEquals(shown, texts(v, bars));
		for (int i = 0; i < bars.length; i++) assertEquals(10 * i + 10, ((SeekBar) view(v, "progress_reverb_" + bars[i])).getProgress());
		((CheckBox) v.findViewById(R.id.chbx_reverb_enable)).performClick();
		// Unticking the box disables the same effect object.
		assertFalse(reverb.getEnabled());
	}

	private View view(View page, String id) {
		// Looks ids up by resource name, so the loops can build them from the bars array.
		return page.findViewById(context.getResources().getIdentifier(id, "id", context.getPackageName()));
	}

	private String texts(View page, String[] bars) {
		StringBuilder b = new StringBuilder();
		for (String bar : bars) b.append(' ').append(((TextView) view(page, "tv_reverb_" + bar + "_percent")).getText());
		// Each text is preceded by one space; substring(1) drops the first.
		return b.substring(1);
	}

	@Test
	public void balanceOutsideZeroToOneIsRefusedAndTheKeptOneIsAppliedAtStart() throws Exception {
		// 0 and 1 are accepted and report true; 1.5 and -0.1 report false, and the kept 0 and 1
		// are what the player gets at start.
		assertTrue(BlackPlayer.setLeftSoundBalance(context, 0f));
		assertTrue(BlackPlayer.setRightSoundBalance(context, 1f));
		assertFalse(BlackPlayer.setLeftSoundBalance(context, 1.5f));
		assertFalse(BlackPlayer.setRightSoundBalance(context, -0.1f));
		startPlaying();
		ShadowMediaPlayer player = player(MusicController.getInstance());
		// The left channel is silent, as the kept balance says.
		assertEquals(0f, player.getLeftVolume(), 0f);
		assertEquals(1f, player.getRightVolume(), 0f);
	}

	@Test
	public void savedGainStrengthsAndReverbSettingsReadBackUnderTheirOwnKeys() {
		// Values are written in an order that differs from the read order, so keys that overlapped
		// would show here.
		BlackPlayer.setVirtualizerStrength(context, (short) 300);
		BlackPlayer.setLoudnessGain(context, 1500f);
		BlackPlayer.setBassBoostStrength(context, (short) 1000);
		assertEquals(1500, BlackPlayer.getLoudnessGain(context));
		assertEquals(300, BlackPlayer.getVirtualizerStrength(context));
		assertEquals(1000, BlackPlayer.getBassBoostStrength(context));
		// Resetting the loudness enhancer clears only the gain; the virtualizer strength stays.
		BlackPlayer.resetLoudnessEnhancer(context);
		assertEquals(0, BlackPlayer.getLoudnessGain(context));
		assertEquals(300, BlackPlayer.getVirtualizerStrength(context));

		EnvironmentalReverb.Settings s = new EnvironmentalReverb.Settings();
		s.roomLevel = -1000;
		BlackPlayer.setReverbSettings(context, s);
		assertEquals(-1000, BlackPlayer.getReverbSettings(context).roomLevel);
		// A stored value that cannot be parsed reads back as a default Settings.
		android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("reverb_settings", "not settings").commit();
		assertEquals(new EnvironmentalReverb.Settings().toString(), BlackPlayer.getReverbSettings(context).toString());
	}
}
