package com.ixvivio.blackplayer;

import android.content.Context;
import android.database.Cursor;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.MediaStore;

import com.ixvivio.blackplayer.host.MediaLibrary;
import com.ixvivio.blackplayer.host.MediaLibraryProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * The phone's parts that Robolectric lacks, for the start command and tests: registers the media
 * provider stand-in for authority "media", scans a catalogue into it (music files under external
 * storage) and tells Robolectric's MediaPlayer the duration of each song's file. The phone's Wi-Fi
 * is on loopback, so that the sync server's discovery broadcast goes to 127.255.255.255.
 */
public final class Host {

	private Host() {
	}

	static void install(String catalogue) throws Exception {
		Robolectric.setupContentProvider(MediaLibraryProvider.class, MediaLibraryProvider.AUTHORITY);
		Context context = RuntimeEnvironment.getApplication();
		MediaLibrary.load(context, new File(catalogue), Environment.getExternalStorageDirectory());
		Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION }, null, null, null);
		while (c.moveToNext()) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(c.getString(0)),
					new ShadowMediaPlayer.MediaInfo(c.getInt(1), 0));
		}
		c.close();
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f;
		dhcp.netmask = 0x000000ff;
		org.robolectric.Shadows.shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
	}
}
