package com.ixvivio.blackplayer.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Stand-in for the phone's media scan: fills MediaLibraryProvider (registered for authority
 * "media") from a catalogue file, one song a line, tab-separated:
 * title, artist, album, genre, track, duration (ms), file path, date added (unix seconds).
 * Lines starting with '#' and blank lines are skipped. A relative file path is taken under the
 * music root; a file that does not exist yet is created with a few placeholder bytes, so that
 * code that opens or sends the song's file finds it.
 */
public final class MediaLibrary {

	private MediaLibrary() {
	}

	/** Scans the catalogue into the media provider; returns the number of songs added. */
	public static int load(Context context, File catalogue, File musicRoot) throws IOException {
		ContentResolver resolver = context.getContentResolver();
		Map<String, Long> genres = new HashMap<String, Long>();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(catalogue), "UTF-8"));
		int count = 0;
		try {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().length() == 0 || line.startsWith("#")) {
					continue;
				}
				String[] f = line.split("\t", -1);
				if (f.length < 8) {
					throw new IOException("Catalogue line needs 8 tab-separated fields: " + line);
				}
				File file = new File(f[6]);
				if (!file.isAbsolute()) {
					file = new File(musicRoot, f[6]);
				}
				if (!file.exists()) {
					file.getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream(file);
					out.write(("placeholder audio: " + f[0] + "\n").getBytes("UTF-8"));
					out.close();
				}
				ContentValues song = new ContentValues();
				song.put(MediaStore.Audio.Media.TITLE, f[0]);
				song.put(MediaStore.Audio.Media.ARTIST, f[1]);
				song.put(MediaStore.Audio.Media.ALBUM, f[2]);
				song.put(MediaStore.Audio.Media.TRACK, Integer.parseInt(f[4].trim()));
				song.put(MediaStore.Audio.Media.DURATION, Long.parseLong(f[5].trim()));
				song.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
				song.put(MediaStore.Audio.Media.DATE_ADDED, Long.parseLong(f[7].trim()));
				song.put(MediaStore.Audio.Media.IS_MUSIC, 1);
				Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
				if (f[3].length() > 0) {
					ContentValues member = new ContentValues();
					member.put(MediaStore.Audio.Genres.Members.AUDIO_ID, ContentUris.parseId(uri));
					resolver.insert(MediaStore.Audio.Genres.Members.getContentUri("external", genre(resolver, genres, f[3])),
							member);
				}
				count++;
			}
		} finally {
			in.close();
		}
		return count;
	}

	private static long genre(ContentResolver resolver, Map<String, Long> genres, String name) {
		Long id = genres.get(name);
		if (id == null) {
			Cursor c = resolver.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Audio.Genres._ID }, MediaStore.Audio.Genres.NAME + " = ?",
					new String[] { name }, null);
			if (c.moveToFirst()) {
				id = c.getLong(0);
			}
			c.close();
			if (id == null) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Audio.Genres.NAME, name);
				id = ContentUris.parseId(resolver.insert(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, values));
			}
			genres.put(name, id);
		}
		return id;
	}
}
