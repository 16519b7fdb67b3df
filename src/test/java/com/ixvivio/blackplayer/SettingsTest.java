/*
 * Opens the settings screen and the About page from the main activity's sliding menu and checks
 * what each setting changes in the app. Look settings are also checked: page-scroll effects, text
 * animations, typefaces, immersive mode and the fallback for unknown stored values. Every test
 * starts from setUp, which installs the stub media library and resets shared state that outlives a
 * single test: the MusicController singleton, the static BlackPlayer.isImmersive flag and the
 * typeface cache. The helpers chain in order: start builds the main activity, tapMenu taps a menu
 * row, and next builds whatever activity that tap started. Within settings, tap calls a
 * preference's click listener and confirm presses the positive button of the latest dialog.
 */
package com.ixvivio.blackplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvivio.blackplayer.music.AbstractMusic;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.MusicController;
import com.ixvivio.blackplayer.player.activities.AboutActivity;
import com.ixvivio.blackplayer.player.activities.NewArtistActivity;
import com.ixvivio.blackplayer.player.activities.SettingsActivity;
import com.ixvivio.blackplayer.player.activities.ViewPagerActivity;
import com.ixvivio.blackplayer.player.util.BlackPlayer;
import com.ixvivio.blackplayer.player.util.pagetransformers.CubePageTransformer;
import com.ixvivio.blackplayer.player.util.pagetransformers.DepthPageTransformer;
import com.ixvivio.blackplayer.player.util.pagetransformers.FadingCubePageTransformer;
import com.ixvivio.blackplayer.player.util.pagetransformers.MorphPageTransformer;
import com.ixvivio.blackplayer.player.util.pagetransformers.SammyPageAdapter;
import com.ixvivio.blackplayer.player.util.pagetransformers.SmallScaleTransformer;
import com.ixvivio.blackplayer.player.util.pagetransformers.SpinPageTransformer;
import com.ixvivio.blackplayer.player.util.pagetransformers.TabletPageTransformer;
import com.ixvivio.blackplayer.player.util.pagetransformers.ZoomOutPageTransformer;
import com.ixvivio.blackplayer.player.util.sql.AlbumArtworkSQLHandler;
import com.ixvivio.blackplayer.player.util.sql.ToplistSQLHandler;
import com.ixvivio.blackplayer.player.util.theme.ClassicTheme;
import com.ixvivio.blackplayer.player.util.theme.FuturisticTheme;
import com.ixvivio.blackplayer.player.util.theme.StockTheme;
import com.ixvivio.blackplayer.player.util.view.TypefaceResources;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


/** The settings screen, the About page and the look settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The application context, which every BlackPlayer setting reader is given.
	 */
	private Context c;
	/**
	 * The default preferences that SettingsActivity writes to and that BlackPlayer reads from.
	 */
	private SharedPreferences sp;

	@Before
	public void setUp() throws Exception {
		Host.install("stubs/media/library.txt");
		c = RuntimeEnvironment.getApplication();
		sp = PreferenceManager.getDefaultSharedPreferences(c);
		// The MusicController is a singleton, so playback and queue left by an earlier test would
		// leak into this one without these two calls.
		MusicController.getInstance().stopMusic();
		MusicController.getInstance().clearPlayQueue();
		BlackPlayer.isImmersive = false;
		TypefaceResources.release();
	}

	/**
	 * Ten rounds of a 20 ms sleep and a main-looper idle, about 200 ms in all, let work posted
	 * with a delay or from other threads reach the main thread.
	 */
	private static void idle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	private static ViewPagerActivity start() throws Exception {
		ViewPagerActivity main = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
		idle();
		return main;
	}

	/** Taps the sliding menu row with this title. */
	private static void tapMenu(ViewPagerActivity main, String title) throws Exception {
		// The sliding menu's rows live in the list with id android.R.id.list; each row is an
		// AbstractMusic, so it is matched by getTitle.
		ListView lv = (ListView) main.findViewById(android.R.id.list);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (title.equals(((AbstractMusic) lv.getAdapter().getItem(i)).getTitle())) {
				// The row position also serves as its id.
				lv.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		// A title with no matching row fails the test here.
		throw new AssertionError("no menu row " + title);
	}

	private static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
		// Each call takes one intent from the shadow's queue of started activities, so calls must
		// follow the order in which activities were started.
		android.content.Intent in = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), in.getComponent().getClassName());
		// The activity is built from the same intent, so its extras reach it.
		T a = Robolectric.buildActivity(type, in).setup().get();
		idle();
		return a;
	}

	private static SettingsActivity openSettings() throws Exception {
		ViewPagerActivity main = start();
		tapMenu(main, "Settings");
		return next(main, SettingsActivity.class);
	}

	@SuppressWarnings("deprecation")
	private static void tap(SettingsActivity s, String key) throws Exception {
		Preference p = s.findPreference(key);
		// The listener is called directly without any view click, so the preference must have an
		// OnPreferenceClickListener or this throws.
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		idle();
	}

	private static void confirm() throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	@SuppressWarnings("deprecation")
	public void settingsFromMenuChangeWhatTheAppDoesNext() throws Exception {
		SettingsActivity s = openSettings();
		ListPreference onSelect = (ListPreference) s.findPreference("player_behavior_on_select");
		// setValue both stores the value and updates the summary, and playOnClick reads that
		// stored value.
		onSelect.setValue(BlackPlayer.CLICK_BEHAVIOR_PLAY);
		assertEquals(BlackPlayer.CLICK_BEHAVIOR_PLAY, onSelect.getSummary());
		assertTrue(BlackPlayer.playOnClick(c));

		tap(s, "controller_theme");
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 1 of the theme chooser is Futuristic; choosing it must update the summary and close
		// the dialog.
		d.getListView().performItemClick(null, 1, 1);
		idle();
		assertEquals("Futuristic", s.findPreference("controller_theme").getSummary());
		assertFalse(d.isShowing());

		// lastPage makes the next main activity open on the Now Playing page, and the song played
		// below makes the mini player show its controls too.
		sp.edit().putString("lastPage", "Now Playing").commit();
		Cursor cur = c.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA }, null, null, null);
		cur.moveToFirst();
		// Plays the first media row, identified by its _ID and DATA path.
		MusicHelpers.playSong(cur.getInt(0), cur.getString(1), c);
		cur.close();
		ViewPagerActivity main = start();
		ImageButton next = (ImageButton) main.findViewById(R.id.btn_music_next);
		// assertSame requires both next buttons to hold the very drawable instance that the
		// Futuristic theme returns.
		assertSame(FuturisticTheme.getTheme().getNextDrawable(c), next.getDrawable());
		ImageButton miniNext = (ImageButton) main.findViewById(R.id.btn_miniplayer_next);
		assertSame(FuturisticTheme.getTheme().getNextDrawable(c), miniNext.getDrawable());
	}

	/** Opening the settings stores the XML defaults: they must agree with the code's own defaults. */
	@Test
	@SuppressWarnings("deprecation")
	public void xmlDefaultsAgreeWithCode() throws Exception {
		// Every setting read goes through the code's defaults while the preferences are still
		// empty.
		String before = describe();
		SettingsActivity s = openSettings();
		// Opening the settings writes the XML defaults, so reading all settings again must give
		// the same string.
		assertEquals(before, describe());
		for (String key : sp.getAll().keySet()) {
			Preference p = s.findPreference(key);
			if (p instanceof ListPreference) {
				ListPreference l = (ListPreference) p;
				// Each stored list value must be one of that list's offered values.
				assertTrue(key, l.findIndexOfValue(l.getValue()) >= 0);
			}
		}
		assertFalse("the menu key chooser needs menu_binding unset", sp.contains("menu_binding"));
	}

	private String describe() {
		// The pieces are joined only to compare two snapshots for equality, so keys without a
		// BlackPlayer reader are read with the defaults given here.
		return BlackPlayer.playOnClick(c) + " " + BlackPlayer.hideDuration(c) + " " + BlackPlayer.showArtistsAsGrid(c)
				+ " " + BlackPlayer.getAlbumScaleType(c) + " " + BlackPlayer.showArtistAmount(c) + " "
				+ BlackPlayer.showBookmarkpage(c) + " " + BlackPlayer.extremeLockscreenQuality(c) + " "
				+ BlackPlayer.isGaplessEnabled(c) + " " + BlackPlayer.getThemeString(c) + " "
				+ BlackPlayer.showSearchButtonActionbar(c) + BlackPlayer.showSearchButtonSlidingMenu(c) + " "
				+ BlackPlayer.isImmersive(c) + " " + BlackPlayer.bluetoothAVRCP(c) + " "
				+ BlackPlayer.resumeAfterPhoneCall(c) + " " + BlackPlayer.trackMusic(c) + " "
				+ BlackPlayer.fancyAnimations(c) + " " + BlackPlayer.hideNowPlayingActionbar(c) + " "
				+ BlackPlayer.hasEnabledMetadata(c) + " " + BlackPlayer.onlyMetadataWhenOnWifi(c) + " "
				+ sp.getString("scroll_effect", BlackPlayer.SCROLLEFFECT_DEFAULT) + " "
				+ sp.getString("text_animation", BlackPlayer.TEXT_ANIM_DEFAULT) + " "
				+ sp.getString("repeat_mode", "Repeat All") + " " + sp.getString("mostplayed_number", "5") + " "
				+ sp.getString("main_typeface", "Roboto Light/Regular") + " "
				+ sp.getString("albumlist_type", BlackPlayer.ALBUMLIST_TYPE_DEFAULT) + " "
				+ sp.getBoolean("enable_equalizer", BlackPlayer.EQUALIZER_DEFAULT) + " "
				+ sp.getBoolean("zap_preview", false) + sp.getBoolean("slidingmenu_playlist", false)
				+ sp.getBoolean("chbx_showfavorites", true) + sp.getBoolean("slidingmenu_mostplayed", true)
				+ sp.getBoolean("library_backonsearch", false);
	}

	@Test
	public void clearCachesThumbnailsAndHistory() throws Exception {
		SettingsActivity s = openSettings();
		// Looking up song 1 fills songSparseCache, so clearing it below has something to empty.
		MusicHelpers.getSongForID(1, c);
		assertTrue(MusicHelpers.songSparseCache.size() > 0);
		tap(s, "clear_cache");
		assertEquals(0, MusicHelpers.songSparseCache.size());
		assertEquals("Caches cleared.", ShadowToast.getTextOfLatestToast());

		AlbumArtworkSQLHandler art = new AlbumArtworkSQLHandler(c);
		assertTrue(art.saveSmallImage(7, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
		tap(s, "clear_albumcache");
		// The tap only opens a confirmation dialog; the saved artwork stays until confirm.
		assertEquals(1, art.getAlbumArtworkCount());
		confirm();
		assertEquals(0, art.getAlbumArtworkCount());
		assertNull(art.getSmallBitmap(7));
		art.close();

		ToplistSQLHandler top = new ToplistSQLHandler(c);
		// One played track gives a history count of 1 to clear.
		top.addPlayedTrack(1);
		assertEquals(1, top.getTrackPlayedCount());
		tap(s, "clear_track_history");
		confirm();
		assertEquals(0, top.getTrackPlayedCount());
		top.close();
		assertEquals("History cleared", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void changelogAndAbout() throws Exception {
		SettingsActivity s = openSettings();
		tap(s, "view_changelog");
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		WebView wv = (WebView) shadowOf(d).getView();
		// The changelog dialog's content is a WebView loading the bundled asset, and the asset
		// itself must exist.
		assertEquals("file:///android_asset/Changelog.html", shadowOf(wv).getLastLoadedUrl());
		assertNotNull(c.getAssets().open("Changelog.html"));

		tap(s, "about_preference");
		AboutActivity about = next(s, AboutActivity.class);
		assertEquals("BlackPlayer", ((TextView) about.findViewById(R.id.tv_about_title)).getText().toString());
		// A " (debug)" suffix is removed, so the check holds in debug builds as well.
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.tv_about_version)).getText().toString().replace(" (debug)", ""));
	}

	@Test
	public void aboutPageFromMenuLogo() throws Exception {
		ViewPagerActivity main = start();
		tapMenu(main, "BlackPlayer");
		// The About title is found inside the main activity itself, so this menu row switches
		// content there instead of starting another activity.
		TextView title = (TextView) main.findViewById(R.id.tv_about_title);
		assertEquals("BlackPlayer", title.getText().toString());
	}

	private static Object transformer(ViewPager vp) {
		// Reads the ViewPager's private transformer field, which is null when no transformer is
		// set.
		return ReflectionHelpers.getField(vp, "mPageTransformer");
	}

	@Test
	public void scrollEffectsSetPageTransformers() throws Exception {
		// Each effect name is paired with the transformer class it must install; "None" installs
		// none, and "Wobble" is not an offered value and must also install none.
		Object[][] effects = { { "Cube-ish", CubePageTransformer.class }, { "Fading Cube", FadingCubePageTransformer.class },
				{ "Cards", DepthPageTransformer.class }, { "Spin", SpinPageTransformer.class },
				{ "Zoom-Out", ZoomOutPageTransformer.class }, { "Tablet", TabletPageTransformer.class },
				{ "Small scale", SmallScaleTransformer.class }, { "Morph", MorphPageTransformer.class },
				{ "Sammy style", SammyPageAdapter.class }, { "None", null }, { "Wobble", null } };
		String[] offered = c.getResources().getStringArray(R.array.pref_scroll_effect);
		// Every row but "Wobble" is an offered value, hence the length minus one.
		assertEquals(effects.length - 1, offered.length);
		org.robolectric.android.controller.ActivityController<ViewPagerActivity> ctl = Robolectric.buildActivity(ViewPagerActivity.class).setup();
		ViewPager vp = (ViewPager) ReflectionHelpers.getField(ctl.get(), "vp");
		// With nothing stored, the pager starts with the Cube transformer.
		assertTrue(transformer(vp) instanceof CubePageTransformer);
		for (Object[] e : effects) {
			sp.edit().putString("scroll_effect", (String) e[0]).commit();
			// The new effect is read when the activity pauses and resumes.
			ctl.pause().resume();
			Object t = transformer(vp);
			assertEquals((String) e[0], e[1], t == null ? null : t.getClass());
			// Flipping between pages 0 and 1 scrolls the pager, so each transformer is actually
			// applied.
			vp.setCurrentItem(1 - vp.getCurrentItem(), false); // a swipe to the next page
		}
		// after Sammy style, None shows the pages untransformed
		for (int i = 0; i < vp.getChildCount(); i++) {
			View page = vp.getChildAt(i);
			// After "Sammy style", the later "None" must leave every page with alpha and scale 1
			// and no translation or rotation.
			assertEquals("[1.0, 1.0, 1.0, 0.0, 0.0, 0.0]", Arrays.toString(new float[] { page.getAlpha(), page.getScaleX(), page.getScaleY(),
					page.getTranslationX(), page.getTranslationY(), page.getRotationY() }));
		}

		sp.edit().putString("scroll_effect", "Spin").commit();
		MusicHelpers.showArtistDetailsActivity("Nora Quay", ctl.get());
		NewArtistActivity artist = next(ctl.get(), NewArtistActivity.class);
		// The artist screen's pager follows the same stored effect as the main one.
		assertTrue(transformer((ViewPager) ReflectionHelpers.getField(artist, "vp")) instanceof SpinPageTransformer);
	}

	/** Gapless follows the box of the screen open now: a closed screen stops listening. */
	@Test
	@SuppressWarnings("deprecation")
	public void gaplessFollowsTheBoxOnEachVisit() throws Exception {
		for (boolean on : new boolean[] { true, false, true, false }) {
			// A new settings activity is built on each pass, alternating on, off, on, off.
			org.robolectric.android.controller.ActivityController<SettingsActivity> ctl = Robolectric.buildActivity(SettingsActivity.class).setup();
			((CheckBoxPreference) ctl.get().findPreference("gapless_playback")).setChecked(on);
			// Checking the box must change the MusicController's gapless field at once.
			assertEquals(on, ReflectionHelpers.getField(MusicController.getInstance(), "gapless"));
			ctl.pause().stop().destroy();
			// After destroy, the activity must no longer be a key in the preferences' listener
			// map.
			assertFalse(((java.util.Map<?, ?>) ReflectionHelpers.getField(sp, "mListeners")).containsKey(ctl.get()));
		}
	}

	private static float startX(Animation a) {
		// The animation is given a 100 by 10 size, so a slide across the full width starts at 100
		// or -100 pixels.
		a.initialize(100, 10, 100, 10);
		a.setStartTime(0);
		Transformation t = new Transformation();
		// The transformation at time 0 is the start state, and its matrix gives the start X
		// offset.
		a.getTransformation(0, t);
		float[] v = new float[9];
		t.getMatrix().getValues(v);
		return v[Matrix.MTRANS_X];
	}

	@Test
	public void textAnimationsAndTypefaces() throws Exception {
		// Slide Left starts 100 px right, Slide Right starts 100 px left, Fade does not move, and
		// Bounce starts 100 px right.
		String[][] anims = { { "Slide Left", "100.0" }, { "Slide Right", "-100.0" }, { "Fade", "0.0" }, { "Bounce", "100.0" } };
		for (String[] a : anims) {
			sp.edit().putString("text_animation", a[0]).commit();
			assertEquals(a[0], a[1], String.valueOf(startX(BlackPlayer.getTextAnimation(c))));
		}

		for (String font : c.getResources().getStringArray(R.array.pref_typeface)) {
			sp.edit().putString("main_typeface", font).commit();
			// release clears the cached typefaces, so each font is loaded anew.
			TypefaceResources.release();
			assertNotNull(font, TypefaceResources.getLight(c));
			assertNotNull(font, TypefaceResources.getBold(c));
			assertNotNull(font, TypefaceResources.getRegular(c));
		}
		sp.edit().putString("main_typeface", "Comic").commit();
		TypefaceResources.release();
		// An unknown typeface name must still give a typeface.
		assertNotNull(TypefaceResources.getRegular(c));
	}

	@Test
	@SuppressWarnings("deprecation")
	public void immersiveModeFromSettings() throws Exception {
		SettingsActivity s = openSettings();
		((CheckBoxPreference) s.findPreference("immersive_mode")).setChecked(true);
		// The checkbox sets the static flag immediately, without a restart.
		assertTrue(BlackPlayer.isImmersive);
		ViewPagerActivity main = start();
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// The sticky immersive flag is applied when the window gains focus, so it is checked only
		// after this call.
		main.onWindowFocusChanged(true);
		assertTrue((main.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
	}

	/** Stored values the code does not know fall to its defaults. */
	@Test
	public void unknownValuesFallToDefaults() throws Exception {
		sp.edit().putString("controller_theme", "Neon").putString("album_art_scaletype", "Stretch")
				.putString("artistlist_type", "Cloud").putString("player_behavior_on_select", "Shuffle")
				.putString("phonecall_behavior", "Hang up").commit();
		// Each unknown value gives the default: the Classic theme, CENTER_CROP, a list instead of
		// a grid, no play on select and no resume after a call.
		assertSame(ClassicTheme.getTheme(), BlackPlayer.getCurrentTheme(c));
		assertEquals(ImageView.ScaleType.CENTER_CROP, BlackPlayer.getAlbumScaleType(c));
		assertFalse(BlackPlayer.showArtistsAsGrid(c));
		assertFalse(BlackPlayer.playOnClick(c));
		assertFalse(BlackPlayer.resumeAfterPhoneCall(c));

		// Known values are honoured, so the results above come from falling back and are not fixed
		// answers.
		sp.edit().putString("controller_theme", "Stock").putString("album_art_scaletype", "Fit Center").commit();
		assertSame(StockTheme.getTheme(), BlackPlayer.getCurrentTheme(c));
		assertEquals(ImageView.ScaleType.FIT_CENTER, BlackPlayer.getAlbumScaleType(c));
	}
}
