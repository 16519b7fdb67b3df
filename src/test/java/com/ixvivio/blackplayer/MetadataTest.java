/*
 * Robolectric tests that drive the player's real activities against stub media libraries and local
 * Last.fm images, then check where fetched metadata ends up: in the artist image SQL store, in the
 * media content resolver, in toasts and in the drawables of visible list rows. Each test first
 * calls start(), which waits for leftover background work, clears the shared caches, releases the
 * player, installs a library and builds the main activity. The helpers find an adapter's list
 * under a view tree, open long-click menus and dialogs, and read row images. Fetches run on worker
 * threads and post results to the main looper, so waitFor polls while it pumps that looper.
 */
package com.ixvivio.blackplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import com.ixvivio.blackplayer.music.AbstractMusic;
import com.ixvivio.blackplayer.music.Song;
import com.ixvivio.blackplayer.player.listadapter.AlbumListAdapter;
import com.ixvivio.blackplayer.player.listadapter.FMTrackListAdapter;
import com.ixvivio.blackplayer.player.listadapter.GenreListAdapter;
import com.ixvivio.blackplayer.player.listadapter.SongsListAdapter;
import com.ixvivio.blackplayer.player.util.FastBitmapDrawable;
import android.app.Dialog;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.CheckBox;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import com.ixvivio.blackplayer.music.Album;
import com.ixvivio.blackplayer.player.activities.AlbumArtPickerActivity;
import com.ixvivio.blackplayer.player.listadapter.AlbumGridListAdapter;
import com.ixvivio.blackplayer.player.listadapter.ArtistGridListAdapter;
import com.ixvivio.blackplayer.player.listadapter.FMAlbumListAdapter;
import com.ixvivio.blackplayer.player.util.view.SharedImageResources;
import org.robolectric.shadows.ShadowActivity;
import android.widget.TextView;

import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.ZapController;
import com.ixvivio.blackplayer.player.activities.NewArtistActivity;
import com.ixvivio.blackplayer.player.activities.ViewPagerActivity;
import com.ixvivio.blackplayer.player.util.ArtistImage;
import com.ixvivio.blackplayer.player.util.ArtistMetadataFetcher;
import com.ixvivio.blackplayer.player.util.sql.ArtistImageSQLHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/** Metadata jobs: artist data, album art, tag editing, Last.fm top tracks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MetadataTest {
	/**
	 * Most tests use LIB; the metadata page test and the missing-catalogue test use LIB2, which
	 * holds albums for which no art is found.
	 */
	static final String LIB = "stubs/media/library.txt", LIB2 = "src/test/resources/library2.txt";
	/**
	 * url() resolves against this directory, so expected image URLs are absolute file URIs on the
	 * machine running the tests.
	 */
	static final File IMAGES = new File("stubs/lastfm/images");

	/**
	 * The steps run in order: drain the executors, clear the caches, install the library, then
	 * build the activity. If caches were cleared first, a late task from an earlier test could
	 * refill them with data from the wrong library.
	 */
	static ViewPagerActivity start(String library) throws Exception {
		// Fetches and loaders an earlier test left running would refill the shared caches after they are cleared
		for (Object p : new Object[] { MusicHelpers.extraWorkers, AsyncTask.THREAD_POOL_EXECUTOR })
			for (ThreadPoolExecutor w = (ThreadPoolExecutor) p; w.getActiveCount() > 0 || !w.getQueue().isEmpty();) Thread.sleep(20);
		// Waits on get() for a no-op task on the artist fetcher's pool, so that pool has at least
		// reached the tasks queued ahead of it before the caches are cleared.
		ArtistMetadataFetcher.threadPool.submit(() -> {}).get();
		MusicHelpers.clearAllCaches();
		ZapController.getInstance().release(); // songs of an earlier test's library
		// The library goes in before the activity is built, so the activity's first load reads
		// this test's songs.
		Host.install(library);
		ViewPagerActivity a = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
		// Runs whatever the activity posted during setup, such as loader results, before the test
		// looks at any view.
		ShadowLooper.idleMainLooper();
		return a;
	}

	/**
	 * Polls up to 600 times, 50 ms apart, so about 30 seconds. Each round idles the main looper so
	 * that results posted from worker threads reach the views. The final assertTrue checks the
	 * condition again, so a timeout fails the test instead of passing silently.
	 */
	static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 600 && !done.call(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.call());
	}

	/**
	 * A null page keeps the current section, which is how the artist activity's pager is reached,
	 * since it is not a ViewPagerActivity. The pager is looked up by the id "VP".hashCode(), and
	 * setCurrentItem without smooth scrolling switches tabs with no animation to wait for.
	 */
	static ViewPager page(Activity a, String page, int tab) {
		if (page != null) ((ViewPagerActivity) a).switchContent(page);
		ViewPager vp = (ViewPager) a.findViewById("VP".hashCode());
		vp.setCurrentItem(tab, false);
		ShadowLooper.idleMainLooper();
		return vp;
	}

	/** The first list or grid under root whose adapter is of the given class. */
	static AbsListView list(View root, Class<? extends ListAdapter> type) {
		// Searches depth first and returns the first match, so when two lists share an adapter
		// class the earlier child wins.
		if (root instanceof AbsListView && type.isInstance(unwrap((AbsListView) root))) return (AbsListView) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				AbsListView l = list(((ViewGroup) root).getChildAt(i), type);
				if (l != null) return l;
			}
		return null;
	}

	/**
	 * Lists with header or footer views wrap their adapter, and unwrapping lets class checks and
	 * getItem reach the app's own adapter.
	 */
	static ListAdapter unwrap(AbsListView l) {
		ListAdapter ad = l.getAdapter();
		return ad instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) ad).getWrappedAdapter() : ad;
	}

	/** The adapter position of the item with that title, or -1. */
	static int find(AbsListView l, String title) {
		ListAdapter ad = unwrap(l);
		for (int i = 0; i < ad.getCount(); i++) {
			Object o = ad.getItem(i);
			if (o instanceof AbstractMusic && title.equals(((AbstractMusic) o).getTitle())) return i;
		}
		return -1;
	}

	static void longClick(AbsListView l, String title) {
		// Calls the listener directly with no row view and id 0, so the row does not need to be
		// laid out or touched.
		l.getOnItemLongClickListener().onItemLongClick(l, null, find(l, title), 0);
		ShadowLooper.idleMainLooper();
	}

	/** Clicks an entry of the latest list dialog (a popup menu). */
	static void menu(int item) {
		// The index counts entries of the latest AlertDialog, so menu(4) picks the fifth entry of
		// whichever popup opened last.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		ShadowLooper.idleMainLooper();
	}

	static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	static Drawable art(AbsListView l, int pos, int id) {
		// getChildAt counts only visible rows, so the adapter position is shifted by the first
		// visible one. For example, position 5 with row 3 first visible is child 2; a row scrolled
		// out of view gives null and this throws.
		return ((ImageView) l.getChildAt(pos - l.getFirstVisiblePosition()).findViewById(id)).getDrawable();
	}

	static void click(AbsListView l, int pos) {
		// Passes the position as both position and id, and uses the same visible-row shift as
		// art().
		l.performItemClick(l.getChildAt(pos - l.getFirstVisiblePosition()), pos, pos);
		ShadowLooper.idleMainLooper();
	}

	static String url(String image) {
		// For example, "artist-nora-quay-mega.png" becomes a file: URI under stubs/lastfm/images,
		// the form the store is expected to hold as the high-res URL.
		return new File(IMAGES, image).getAbsoluteFile().toURI().toString();
	}

	@Test
	public void artistImagesAndBio() throws Exception {
		ViewPagerActivity a = start(LIB);
		// Showing the Artists tab (index 1) is what starts the artist fetches waited on below.
		ViewPager vp = page(a, "Library", 1);
		final ArtistImageSQLHandler sql = new ArtistImageSQLHandler(a);
		waitFor(() -> sql.getArtistImage("Nora Quay") != null && sql.getArtistImage("Unlisted Duo") != null);
		ArtistImage img = sql.getArtistImage("Nora Quay");
		assertTrue(new File(img.getLocalURL()).isFile());
		assertEquals(url("artist-nora-quay-mega.png"), img.getHighResUrl());
		// An artist with no catalogue image still gets a row, marked "NO IMAGE", rather than being
		// left absent.
		assertEquals("NO IMAGE", sql.getArtistImage("Unlisted Duo").getLocalURL());

		final AbsListView grid = list(vp, ArtistGridListAdapter.class);
		// at 160 dpi the Artists tab shows the third size (large, 64 px)
		waitFor(() -> art(grid, 1, R.id.img_artistgrid_art) instanceof BitmapDrawable
				&& ((BitmapDrawable) art(grid, 1, R.id.img_artistgrid_art)).getBitmap().getWidth() == 64);
		click(grid, 1);
		// Robolectric only records started intents, so the artist activity is built by hand from
		// the captured intent.
		Intent in = shadowOf(a).getNextStartedActivity();
		NewArtistActivity artist = Robolectric.buildActivity(NewArtistActivity.class, in).setup().get();
		final TextView bio = (TextView) page(artist, null, 1).findViewById(R.id.tv_artistbio_bio);
		waitFor(() -> bio.getText().toString().startsWith("Nora Quay is a folk singer"));
	}

	@Test
	public void albumArtFromMenuAndPicker() throws Exception {
		final ViewPagerActivity a = start(LIB);
		final AbsListView grid = list(page(a, "Library", 2), AlbumGridListAdapter.class);
		// The placeholder is shared, so comparing row drawables to it by identity shows whether
		// real art has replaced it.
		final Drawable none = SharedImageResources.getInstance().getAlbumGrid(a);
		// Auto download from the album's menu: written through the albumart URI
		longClick(grid, "Tidewater");
		menu(4);
		waitFor(() -> "New Album art downloaded and set.".equals(ShadowToast.getTextOfLatestToast()));
		final Album tidewater = (Album) unwrap(grid).getItem(find(grid, "Tidewater"));
		// Reads the art back through getArtwork to confirm it was stored, not just shown.
		assertEquals(256, MusicHelpers.getArtwork(a, tidewater.getId(), false).getWidth());

		// Manual pick: the picker searches the catalogue; the grid shows the picked art at once
		final int night = find(grid, "Night Ferry");
		longClick(grid, "Night Ferry");
		menu(5);
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(4252, pick.requestCode);
		final AlbumArtPickerActivity picker = Robolectric.buildActivity(AlbumArtPickerActivity.class, pick.intent).setup().get();
		waitFor(() -> list(picker.getWindow().getDecorView(), FMAlbumListAdapter.class) != null);
		AbsListView found = list(picker.getWindow().getDecorView(), FMAlbumListAdapter.class);
		assertEquals(1, found.getCount());
		click(found, 0);
		ok();
		waitFor(() -> picker.isFinishing());
		// Results are not delivered automatically, so the picker's result code goes back to the
		// main activity by hand, with no data intent.
		shadowOf(a).receiveResult(pick.intent, shadowOf(picker).getResultCode(), null);
		ShadowLooper.idleMainLooper();
		waitFor(() -> art(grid, night, R.id.img_albumgrid_art) != none);
	}

	@Test
	public void metadataPageAndAlbumArtTab() throws Exception {
		// LIB2 has one album with findable art and artists with and without images, which is what
		// the counts in the toasts reflect.
		final ViewPagerActivity a = start(LIB2);
		ViewPager vp = page(a, "Metadata", 0);
		vp.findViewById(R.id.btn_metadata_download_albumart).performClick();
		waitFor(() -> "1 new Album art found".equals(ShadowToast.getTextOfLatestToast()));
		vp.findViewById(R.id.btn_metadata_download_artists).performClick();
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("new Artist metadata downloaded."));
		final ArtistImageSQLHandler sql = new ArtistImageSQLHandler(a);
		File ada = new File(sql.getArtistImage("Ada Fenwick").getLocalURL());
		assertTrue(ada.isFile());
		assertEquals("NO IMAGE", sql.getArtistImage("Marlow Street").getLocalURL());
		vp.findViewById(R.id.btn_metadata_delete_artists).performClick();
		// Deleting asks for confirmation first, and it must clear both the rows and the downloaded
		// image files.
		ok();
		assertEquals(0, sql.getArtistImageCount());
		assertTrue(!ada.exists());

		final AbsListView albums = list(page(a, "Metadata", 1), AlbumListAdapter.class);
		// On the Metadata page's album tab, an album with stored art gets a FastBitmapDrawable,
		// while Dockyard, which has none, keeps another drawable.
		waitFor(() -> art(albums, find(albums, "Localhost Nights"), R.id.img_songlist_art) instanceof FastBitmapDrawable);
		assertTrue(!(art(albums, find(albums, "Dockyard"), R.id.img_songlist_art) instanceof FastBitmapDrawable));
	}

	@Test
	public void tagEditing() throws Exception {
		ViewPagerActivity a = start(LIB);
		AbsListView songs = list(page(a, "Library", 0), SongsListAdapter.class);
		// The tag editor is opened only after the artist array cache has been filled.
		waitFor(() -> MusicHelpers.artistArrayCache != null && MusicHelpers.artistArrayCache.get() != null);
		longClick(songs, "Harbour Lights");
		menu(7);
		// The editor is a DialogFragment added under the tag "dialog", and its Dialog holds the
		// fields.
		Dialog d = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
		((EditText) d.findViewById(R.id.editText_tagedit_title)).setText("Harbour Lights (Live)");
		((EditText) d.findViewById(R.id.editText_tagedit_artist)).setText("Quay Singers");
		((EditText) d.findViewById(R.id.editText_tagedit_album)).setText("Parlour Tunes");
		((EditText) d.findViewById(R.id.editText_tagedit_tracknum)).setText("3");
		ok();
		Cursor c = a.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { "artist", "album", "track", "album_id" }, "title = ?", new String[] { "Harbour Lights (Live)" }, null);
		assertTrue(c.moveToFirst());
		// album_id must equal the id of the album now titled Parlour Tunes, so the edit moves the
		// song into that album and does not just relabel it.
		assertEquals("Quay Singers|Parlour Tunes|3|" + MusicHelpers.getAlbumForTitle("Parlour Tunes", a).getId(),
				c.getString(0) + "|" + c.getString(1) + "|" + c.getInt(2) + "|" + c.getInt(3));
		c.close();
		// The list is looked up again because the edit reloads the Songs tab.
		songs = list(page(a, "Library", 0), SongsListAdapter.class);
		assertEquals("Quay Singers", ((Song) unwrap(songs).getItem(find(songs, "Harbour Lights (Live)"))).getArtist());
		AbsListView artists = list(page(a, null, 1), ArtistGridListAdapter.class);
		waitFor(() -> find(artists, "Quay Singers") >= 0);

		// Renaming a genre reuses the tag dialog's title field for the new genre name.
		AbsListView genres = list(page(a, null, 3), GenreListAdapter.class);
		longClick(genres, "Folk");
		menu(4);
		d = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
		((EditText) d.findViewById(R.id.editText_tagedit_title)).setText("Sea Shanties");
		ok();
		c = a.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, null, "name = ?", new String[] { "Sea Shanties" }, null);
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void topTracksPage() throws Exception {
		ViewPagerActivity a = start(LIB);
		ViewPager vp = page(a, "Zap", 1);
		vp.findViewById(R.id.btn_fmtoptracks_loadtracks).performClick();
		final AbsListView top = list(vp, FMTrackListAdapter.class);
		// Waits for all 11 rows and for the first two rows to hold different drawable objects,
		// meaning per-track art has replaced any shared image.
		waitFor(() -> top.getCount() == 11 && art(top, 0, R.id.img_songlist_art) != art(top, 1, R.id.img_songlist_art));
		View row = top.getChildAt(0);
		// Each row shows rank, title and artist; for example the top row reads 1, Harbour Lights,
		// Nora Quay.
		assertEquals("1 Harbour Lights Nora Quay", text(row, R.id.tv_singlesong_position) + " "
				+ text(row, R.id.tv_singlesong_title) + " " + text(row, R.id.tv_singlesong_artist));
		waitFor(() -> art(top, 0, R.id.img_songlist_art) instanceof BitmapDrawable);
		// at mdpi the medium image (32 px) of the track's album
		assertEquals(32, ((BitmapDrawable) art(top, 0, R.id.img_songlist_art)).getBitmap().getWidth());
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void noArtistFetchWhenMetadataOffOrNoWifi() throws Exception {
		// Metadata is switched off before start() so the activity reads the setting from its first
		// launch.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("enable_metadata", false).commit();
		final ViewPagerActivity a = start(LIB);
		final ArtistImageSQLHandler sql = new ArtistImageSQLHandler(a);
		page(a, "Library", 1);
		// An absence cannot be polled for, so a fixed one-second wait gives any wrongly started
		// fetch time to write a row.
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper();
		assertEquals(0, sql.getArtistImageCount());

		ViewPager vp = page(a, "Metadata", 0);
		((CheckBox) vp.findViewById(R.id.chbx_metadata_enable_metadata)).setChecked(true);
		((CheckBox) vp.findViewById(R.id.chbx_metadata_enable_onlywifi)).setChecked(true);
		page(a, "Library", 1);
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper();
		assertEquals(0, sql.getArtistImageCount());

		// Reports a connected Wi-Fi network; revisiting the Artists tab then starts the fetch.
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		page(a, "Library", 1);
		waitFor(() -> sql.getArtistImage("Nora Quay") != null);
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void imageSizesOnHighDensity() throws Exception {
		ViewPagerActivity a = start(LIB);
		final ArtistImageSQLHandler sql = new ArtistImageSQLHandler(a);
		waitFor(() -> sql.getArtistImage("Nora Quay") != null);
		assertEquals(url("artist-nora-quay-mega.png"), sql.getArtistImage("Nora Quay").getHighResUrl());
		final AbsListView grid = list(page(a, "Library", 1), ArtistGridListAdapter.class);
		waitFor(() -> art(grid, find(grid, "Nora Quay"), R.id.img_artistgrid_art) instanceof BitmapDrawable);
		// above 160 dpi the largest image (mega, 256 px) is shown
		assertEquals(256, ((BitmapDrawable) art(grid, find(grid, "Nora Quay"), R.id.img_artistgrid_art)).getBitmap().getWidth());

		ViewPager vp = page(a, "Zap", 1);
		vp.findViewById(R.id.btn_fmtoptracks_loadtracks).performClick();
		final AbsListView top = list(vp, FMTrackListAdapter.class);
		waitFor(() -> top.getCount() > 0 && art(top, 0, R.id.img_songlist_art) instanceof BitmapDrawable);
		assertEquals(64, ((BitmapDrawable) art(top, 0, R.id.img_songlist_art)).getBitmap().getWidth());
	}

	@Test
	public void albumsTheCatalogueLacks() throws Exception {
		// LIB2 holds Dockyard and Brass Hour, which the stub catalogue cannot match.
		ViewPagerActivity a = start(LIB2);
		final AbsListView grid = list(page(a, "Library", 2), AlbumGridListAdapter.class);
		waitFor(() -> find(grid, "Dockyard") >= 0);
		longClick(grid, "Dockyard");
		// The automatic download fails and reports it in a toast.
		menu(4);
		waitFor(() -> "Failed to get new Album art.".equals(ShadowToast.getTextOfLatestToast()));
		longClick(grid, "Brass Hour");
		menu(5);
		final AlbumArtPickerActivity picker = Robolectric.buildActivity(AlbumArtPickerActivity.class,
				shadowOf(a).getNextStartedActivityForResult().intent).setup().get();
		final TextView info = (TextView) picker.findViewById(R.id.tv_activity_albumArt_infotext);
		// The picker's search returns nothing and it says so in its info text, naming the album.
		waitFor(() -> "No results found for Brass Hour".equals(info.getText().toString()));
	}
}
