/*
 * Shows a dialog that edits the tags of one song, artist, album or genre, passed in the fragment
 * arguments under "Music", and writes the changes to the Android MediaStore through a
 * ContentResolver. onCreate snapshots the title and artist. onCreateDialog fills the fields,
 * snapshots a song's album and track number, and hides the fields that do not apply to the type.
 * The OK handler copies the edited text into the object, calls the matching update method, and
 * puts the snapshot values back if the update reports failure or throws. Song and album successes
 * also clear the song and artist caches in MusicHelpers.
 */
package com.ixvivio.blackplayer.player.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.bugsense.trace.BugSenseHandler;
import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.AbstractMusic;
import com.ixvivio.blackplayer.music.Album;
import com.ixvivio.blackplayer.music.Artist;
import com.ixvivio.blackplayer.music.Genre;
import com.ixvivio.blackplayer.music.Song;
import com.ixvivio.blackplayer.music.helpers.ArtistHelpers;
import com.ixvivio.blackplayer.music.helpers.GenreHelpers;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.util.view.TypefaceResources;

/**
 * TagEditor. Dialog for editing the tags of a track, artist, album or genre.
 */

public class TagEditActivity extends SherlockDialogFragment {

    /**
     * The edit fields are assigned only in onCreateDialog and read by the OK handler, so the
     * handler depends on the dialog view having been built first.
     */
    private EditText editTextTitle;
    private EditText editTextArtist;
    private EditText editTextTrackNumber;
    private EditText editTextAlbum;
    /**
     * Object being edited; the OK handler changes it in place before any database write and relies
     * on the original fields to undo that.
     */
    private AbstractMusic music;

    /**
     * Snapshots serve two purposes: restoring the object after a failed update, and letting
     * updateSong and updateAlbum decide which columns actually changed.
     */
    private String originalTitle;
    private String originalArtist;
    /**
     * originalAlbum and originalTrackNum are filled only for a Song, in onCreateDialog; for other
     * types they stay null and 0.
     */
    private String originalAlbum;
    private int originalTrackNum;

    private static final String tag = "TagEditActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The cast throws if the argument is not an AbstractMusic; the snapshot is taken before
        // any edit, so a later rollback returns to the state at creation.
        music = (AbstractMusic) getArguments().getSerializable("Music");
        if (music != null) {
            originalTitle = music.getTitle();
            originalArtist = music.getArtist();
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getSherlockActivity());

        // set title
        if (music instanceof Song)
            alertDialogBuilder.setTitle("Edit Track");
        else if (music instanceof Artist)
            alertDialogBuilder.setTitle("Edit Artist");
        else if (music instanceof Genre)
            alertDialogBuilder.setTitle("Edit Genre");
        else if (music instanceof Album)
            alertDialogBuilder.setTitle("Edit Album");
        else
            alertDialogBuilder.setTitle("Edit Music");

        // The OK handler writes the title into the object for every type first, then each branch
        // either confirms the change or rolls the title back.
        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    music.setTitle(editTextTitle.getText().toString());
                    if (music instanceof Song) {
                        music.setArtist(editTextArtist.getText().toString());
                        ((Song) music).setAlbum(editTextAlbum.getText().toString());
                        // Any parse failure, e.g. an empty field or "7a", leaves the track number
                        // unchanged, so updateSong sees it equal to originalTrackNum and omits the
                        // TRACK column.
                        try {
                            ((Song) music).setTrackNum(
                                    Integer.parseInt(editTextTrackNumber.getText().toString()));
                        } catch (Exception e) {
                            // Invalid track number, keep the current one
                        }

                        // Caches are cleared only after a successful write, so lists reload with
                        // the new tags; on failure the object gets all four snapshot values back.
                        if (updateSong((Song) music)) {
                            MusicHelpers.clearSongCache();
                            MusicHelpers.clearArtistCache();
                            Toast.makeText(getSherlockActivity(), "Successfully updated Track", Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            music.setTitle(originalTitle);
                            music.setArtist(originalArtist);
                            ((Song) music).setAlbum(originalAlbum);
                            ((Song) music).setTrackNum(originalTrackNum);
                            Toast.makeText(getSherlockActivity(), "Failed to update Track", Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else if (music instanceof Genre) { // Update Genre
                        // Genre and artist successes clear no MusicHelpers cache.
                        if (updateGenre((Genre) music)) {
                            Toast.makeText(getSherlockActivity(), "Successfully updated Genre", Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            music.setTitle(originalTitle);
                            Toast.makeText(getSherlockActivity(), "Failed to update Genre", Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else if (music instanceof Artist) { // Update Artist
                        if (updateArtist((Artist) music)) {
                            Toast.makeText(getSherlockActivity(), "Successfully updated Artist", Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            music.setTitle(originalTitle);
                            Toast.makeText(getSherlockActivity(), "Failed to update Artist", Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else if (music instanceof Album) { // Update Album
                        // The album branch passes the artist field text along, since that field
                        // stays visible for albums; updateAlbum writes it only when it differs
                        // from originalArtist.
                        if (updateAlbum((Album) music, editTextArtist.getText().toString())) {
                            MusicHelpers.clearSongCache();
                            MusicHelpers.clearArtistCache();
                            Toast.makeText(getSherlockActivity(), "Successfully updated Album", Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            music.setTitle(originalTitle);
                            Toast.makeText(getSherlockActivity(), "Failed to update Album", Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                } catch (Exception e) {
                    // Any exception from the branches is reported and logged and the object
                    // restored, but no toast is shown; the dialog is still dismissed because the
                    // dismiss follows the catch.
                    BugSenseHandler.sendException(e);
                    Log.e(tag, "Errro in TagEditActivity", e);
                    music.setTitle(originalTitle);
                    if (music instanceof Song) {
                        music.setArtist(originalArtist);
                        ((Song) music).setAlbum(originalAlbum);
                        ((Song) music).setTrackNum(originalTrackNum);
                    }
                }
                dialog.dismiss();
            }
        });

        alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        // Inflated with a null root because AlertDialog supplies the container through setView.
        @SuppressWarnings("deprecation")
        View view = LayoutInflater.from(getSherlockActivity()).inflate(R.layout.fragment_tageditor, null, false);

        TextView tvTitle = (TextView) view.findViewById(R.id.tv_tagedit_title);
        Typeface typefaceReg = TypefaceResources.getRegular(getSherlockActivity());
        Typeface typefaceBold = TypefaceResources.getBold(getSherlockActivity());
        tvTitle.setTypeface(typefaceBold);
        TextView tvArtist = (TextView) view.findViewById(R.id.tv_tagedit_artist);
        tvArtist.setTypeface(typefaceBold);
        TextView tvAlbum = (TextView) view.findViewById(R.id.tv_tagedit_album);
        tvAlbum.setTypeface(typefaceBold);
        TextView tvTrackNumber = (TextView) view.findViewById(R.id.tv_tagedit_tracknum);
        tvTrackNumber.setTypeface(typefaceBold);

        editTextTitle = (EditText) view.findViewById(R.id.editText_tagedit_title);
        editTextTitle.setTypeface(typefaceReg);
        // Title and artist fields start with the object's current values; album and track number
        // are filled below only for a Song.
        editTextTitle.setText(music.getTitle());
        editTextArtist = (EditText) view.findViewById(R.id.editText_tagedit_artist);
        editTextArtist.setTypeface(typefaceReg);
        editTextArtist.setText(music.getArtist());
        editTextAlbum = (EditText) view.findViewById(R.id.editText_tagedit_album);
        editTextAlbum.setTypeface(typefaceReg);
        editTextTrackNumber = (EditText) view.findViewById(R.id.editText_tagedit_tracknum);
        editTextTrackNumber.setTypeface(typefaceReg);

        TextView tvInfo = (TextView) view.findViewById(R.id.tv_tagedit_info);
        // Visibility follows the type: an album keeps title and artist, while an artist or genre
        // keeps only the title. A genre sets no info text.
        if (this.music instanceof Album) {
            tvAlbum.setVisibility(View.GONE);
            editTextAlbum.setVisibility(View.GONE);
            tvTrackNumber.setVisibility(View.GONE);
            editTextTrackNumber.setVisibility(View.GONE);
            tvInfo.setText("NOTE! Album Cover art might get lost when changing title. \n If you change the artist the new artist will be the same for the whole album, dont change if the Album has mixed Artists. \n Albums with the same name will be merged.");
        } else if (this.music instanceof Artist) {
            editTextArtist.setVisibility(View.GONE);
            tvArtist.setVisibility(View.GONE);
            tvAlbum.setVisibility(View.GONE);
            editTextAlbum.setVisibility(View.GONE);
            tvTrackNumber.setVisibility(View.GONE);
            editTextTrackNumber.setVisibility(View.GONE);
            tvInfo.setText("Artist image will be lost when changing title. \n A new one will be downloaded instead that matches the new title.");
        } else if (this.music instanceof Genre) {
            editTextArtist.setVisibility(View.GONE);
            tvArtist.setVisibility(View.GONE);
            tvAlbum.setVisibility(View.GONE);
            editTextAlbum.setVisibility(View.GONE);
            tvTrackNumber.setVisibility(View.GONE);
            editTextTrackNumber.setVisibility(View.GONE);
        } else if (this.music instanceof Song) {
            // Captured here rather than in onCreate; the OK handler's rollback for songs uses
            // these values.
            originalAlbum = ((Song) this.music).getAlbum();
            originalTrackNum = ((Song) this.music).getTrackNum();
            editTextAlbum.setText(originalAlbum);
            editTextTrackNumber.setText(String.valueOf(originalTrackNum));
            tvInfo.setText("Artist/Album with the same title will be merged or new will be created if none exist.");
        }

        alertDialogBuilder.setView(view);
        Dialog d = alertDialogBuilder.create();

        return d;
    }

    /**
     * Renames an artist by writing the new name into the ARTIST column of every media row whose
     * ARTIST_ID matches the artist's id. It then looks up the artist by the new title to learn the
     * id the provider now reports, and stores that id in the object. Example: renaming id 12 to
     * "X", with "X" found as id 40, leaves artist.getId() at 40 and returns true. Returns false
     * for null, for zero rows updated, or when the lookup finds nothing.
     */
    public boolean updateArtist(Artist artist) {
        boolean result = false;

        if (artist != null) {
            ContentResolver resolver = getSherlockActivity().getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.ARTIST, artist.getTitle());
            String[] selectionArgs = {
                String.valueOf(artist.getId())
            };

            if (resolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.Audio.Media.ARTIST_ID
                    + " =?", selectionArgs) > 0) {

                Artist newArtist = ArtistHelpers.getArtistForTitle(artist.getTitle(), getSherlockActivity());
                if (newArtist == null) {
                    Log.e(tag, "Errro no new artist found.");
                } else {
                    Log.d(tag, "Found new Artist");
                    artist.setId(newArtist.getId());
                    result = true;
                }
            } else {
                Log.e(tag, "No artist updated.");
            }
        }
        return result;
    }

    /**
     * Renames an album by rewriting the ALBUM column of all its media rows, adding ARTIST and,
     * when found, ARTIST_ID if the artist text changed. The same values go to each grouped album's
     * rows, whose update counts are not checked. Returns true only when the main update changed
     * rows and an album with the new title is found afterwards.
     */
    public boolean updateAlbum(Album album, String artistTitle) {
        boolean result = false;
        if (album != null) {
            ContentResolver resolver = getSherlockActivity().getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.ALBUM, album.getTitle());

            // Comparing with originalArtist, not the album's own artist, means an unchanged artist
            // field adds no artist columns.
            if (artistTitle != null && !artistTitle.equals(originalArtist)) {
                Log.e(tag, "Setting Album artist to: " + artistTitle);
                values.put(MediaStore.Audio.Media.ARTIST, artistTitle);
                Artist art = ArtistHelpers.getArtistForTitle(artistTitle, getSherlockActivity());
                if (art != null)
                    values.put(MediaStore.Audio.Media.ARTIST_ID, art.getId());
            }

            String[] selectionArgs = {
                String.valueOf(album.getId())
            };

            // Get current art before removing album
            Bitmap art = null;
            // A nonzero entry in albumIgnoreCache for this id, with 0 as the default, skips the
            // artwork lookup.
            if (MusicHelpers.albumIgnoreCache.get(album.getId(), 0) == 0) { // Skip albums known to have no art
                art = MusicHelpers.getArtworkNoDefault(getSherlockActivity(), album.getId());
            }

            if (resolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                    MediaStore.Audio.Media.ALBUM_ID + " =?",
                    selectionArgs) > 0) {
                // Update all grouped albums as well
                if (album.getGroupedAlbums() != null) {
                    for (Album groupedAlbum : album.getGroupedAlbums()) {
                        String[] sel = {
                            String.valueOf(groupedAlbum.getId())
                        };
                        resolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.Audio.Media.ALBUM_ID
                                + " =?", sel);
                    }
                }

                // Fix current album
                Album newAlbum = MusicHelpers.getAlbumForTitle(album.getTitle(), getSherlockActivity());
                // Takes over the grouping and id of the album the rows now belong to. The art is
                // written back after setId, so it lands on the new album id.
                if (newAlbum != null) {
                    album.setGroupedAlbum(newAlbum.getGroupedAlbums());
                    album.setId(newAlbum.getId());
                    // Restore the album art
                    if (art != null) {
                        MusicHelpers.setAlbumArt(art, album, getSherlockActivity());
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Renames a genre by writing the "name" column of the genre row whose _ID matches; true when
     * at least one row changed.
     */
    public boolean updateGenre(Genre genre) {
        boolean result = false;

        if (genre != null) {
            ContentResolver resolver = getSherlockActivity().getContentResolver();
            ContentValues values = new ContentValues();
            values.put("name", genre.getTitle());

            String[] selectionArgs = {
                String.valueOf(genre.getId())
            };

            if (resolver.update(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, values, MediaStore.Audio.Genres._ID
                    + " =?", selectionArgs) > 0) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Starts at true but returns false for a null song, a null or empty title, or zero rows
     * updated.
     */
    public boolean updateSong(Song song) {
        boolean result = true;
        if (song != null && song.getTitle() != null && song.getTitle().length() != 0) {
            ContentResolver resolver = getSherlockActivity().getContentResolver();

            ContentValues values = new ContentValues();
            // TITLE is always written; artist, album and track number are added only when they
            // differ from the snapshots.
            values.put(MediaStore.Audio.Media.TITLE, song.getTitle());

            // If no artist with the new name exists, only the ARTIST text is written and ARTIST_ID
            // keeps its old value. The album block below follows the same rule.
            if (song.getArtist() != null && !song.getArtist().equals(originalArtist)) {
                Artist art = ArtistHelpers.getArtistForTitle(song.getArtist(), getSherlockActivity());
                if (art != null)
                    values.put(MediaStore.Audio.Media.ARTIST_ID, art.getId());
                values.put(MediaStore.Audio.Media.ARTIST, song.getArtist());
            }
            if (song.getAlbum() != null && !song.getAlbum().equals(originalAlbum)) {
                Album alb = MusicHelpers.getAlbumForTitle(song.getAlbum(), getSherlockActivity());
                if (alb != null)
                    values.put(MediaStore.Audio.Media.ALBUM_ID, alb.getId());
                values.put(MediaStore.Audio.Media.ALBUM, song.getAlbum());
            }

            // Example: originalTrackNum 3 and the field set to 5 adds TRACK=5; an unparsable field
            // keeps 3 and adds nothing.
            if (song.getTrackNum() != originalTrackNum) {
                values.put(MediaStore.Audio.Media.TRACK, song.getTrackNum());
            }

            String where = MediaStore.Audio.Media._ID + " =?";
            String[] selectionArgs = {
                String.valueOf(song.getId())
            };

            if (resolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, where, selectionArgs) > 0) {
                // Only the cached song's title is refreshed here; the other changed fields rely on
                // the caller clearing the caches.
                Song cached = MusicHelpers.songSparseCache.get(song.getId());
                if (cached != null)
                    cached.setTitle(song.getTitle());
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Looks up the genre by name and returns whether one was found; nothing is written to the song
     * or the store.
     */
    public boolean setSongGenre(Song song, String genreTitle) {
        Genre g = GenreHelpers.getGenreForName(genreTitle, getSherlockActivity());
        if (g != null) {
            return true;
        }
        return false;
    }
}
