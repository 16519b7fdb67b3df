/*
 * Stand-in for the Last.fm Java client (fm.last.api), which no registry serves and whose web
 * service cannot be reached here. This LastFmServer answers the project's four look-ups from a
 * local catalogue file instead (its format is described at the top of stubs/lastfm/catalogue.txt).
 * Image and page addresses are file: URLs resolved against the catalogue's folder.
 */
package fm.last.api;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class LastFmServer {
	private final File catalogue;

	public LastFmServer(File catalogue) {
		this.catalogue = catalogue;
	}

	/** The catalogue's artist of that name (case ignored); mbid, lang and username are unused. */
	public Artist getArtistInfo(String artist, String mbid, String lang, String username) throws IOException {
		List<String[]> records = read();
		String[] f = findArtist(records, artist);
		if (f == null)
			throw new WSError("artist.getInfo", "no artist \"" + artist + "\" in the catalogue");
		return toArtist(f);
	}

	/** The catalogue's album of that title and artist (case ignored); an empty artist matches any. */
	public Album getAlbumInfo(String artist, String album) throws IOException {
		for (String[] f : read()) {
			if (f[0].equals("album") && f[2].equalsIgnoreCase(album.trim())
					&& (artist == null || artist.trim().length() == 0 || f[1].equalsIgnoreCase(artist.trim())))
				return toAlbum(f);
		}
		throw new WSError("album.getInfo", "no album \"" + album + "\" by \"" + artist + "\" in the catalogue");
	}

	/** The albums whose title contains the query, case ignored, in catalogue order. */
	public Album[] searchForAlbum(String query) throws IOException {
		String q = query.trim().toLowerCase(Locale.ENGLISH);
		List<Album> found = new ArrayList<Album>();
		for (String[] f : read()) {
			if (f[0].equals("album") && f[2].toLowerCase(Locale.ENGLISH).contains(q))
				found.add(toAlbum(f));
		}
		return found.toArray(new Album[found.size()]);
	}

	/** All tracks of the catalogue, most played first. */
	public Track[] getTopTracks() throws IOException {
		final List<String[]> records = read();
		List<String[]> tracks = new ArrayList<String[]>();
		for (String[] f : records) {
			if (f[0].equals("track"))
				tracks.add(f);
		}
		Collections.sort(tracks, new Comparator<String[]>() {
			@Override
			public int compare(String[] a, String[] b) {
				long pa = Long.parseLong(a[4]), pb = Long.parseLong(b[4]);
				return pa > pb ? -1 : (pa < pb ? 1 : 0);
			}
		});
		Track[] result = new Track[tracks.size()];
		for (int i = 0; i < result.length; i++) {
			String[] f = tracks.get(i);
			String[] artistRecord = findArtist(records, f[1]);
			Artist artist = artistRecord != null ? toArtist(artistRecord)
					: new Artist(f[1], page("artist", f[1]), new ImageUrl[0], null);
			ImageUrl[] images = new ImageUrl[0];
			for (String[] a : records) {
				if (a[0].equals("album") && a[1].equalsIgnoreCase(f[1]) && a[2].equalsIgnoreCase(f[2]))
					images = images(a[3]);
			}
			result[i] = new Track(f[3], artist, page("track", f[1] + "/" + f[3]), images);
		}
		return result;
	}

	private static String[] findArtist(List<String[]> records, String name) {
		for (String[] f : records) {
			if (f[0].equals("artist") && f[1].equalsIgnoreCase(name.trim()))
				return f;
		}
		return null;
	}

	private Artist toArtist(String[] f) {
		return new Artist(f[1], page("artist", f[1]), images(f[2]), new Bio(f[3]));
	}

	private Album toAlbum(String[] f) {
		return new Album(f[2], f[1], page("album", f[1] + "/" + f[2]), images(f[3]));
	}

	/** The item's page: the catalogue file itself, with the item named in the fragment. */
	private String page(String kind, String name) {
		try {
			return catalogue.getAbsoluteFile().toURI() + "#" + kind + "/" + URLEncoder.encode(name, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Parses "size=path size=path ..."; each path is relative to the catalogue's folder. */
	private ImageUrl[] images(String field) {
		List<ImageUrl> list = new ArrayList<ImageUrl>();
		File dir = catalogue.getAbsoluteFile().getParentFile();
		for (String pair : field.trim().split("\\s+")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				list.add(new ImageUrl(new File(dir, pair.substring(eq + 1)).toURI().toString(), pair.substring(0, eq)));
		}
		return list.toArray(new ImageUrl[list.size()]);
	}

	/** Every record of the catalogue, split at tabs; a malformed line makes the catalogue unreadable. */
	private List<String[]> read() throws IOException {
		List<String[]> records = new ArrayList<String[]>();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(catalogue), "UTF-8"));
		try {
			String line;
			int n = 0;
			while ((line = in.readLine()) != null) {
				n++;
				if (line.trim().length() == 0 || line.startsWith("#"))
					continue;
				String[] f = line.split("\t");
				int fields = f[0].equals("track") ? 5 : (f[0].equals("artist") || f[0].equals("album") ? 4 : -1);
				if (f.length != fields || (fields == 5 && !f[4].trim().matches("\\d+")))
					throw new IOException(catalogue + ":" + n + ": malformed record");
				if (fields == 5)
					f[4] = f[4].trim();
				records.add(f);
			}
		} finally {
			in.close();
		}
		return records;
	}
}
