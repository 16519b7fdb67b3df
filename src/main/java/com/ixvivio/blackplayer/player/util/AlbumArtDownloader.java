/*
 * Fetches album art from the last.fm web service for an Album and shows it in an ImageView.
 * getAlbumArt queues an AlbumDownloadRequest on ArtistMetadataFetcher.threadPool. Each request
 * looks up the album's info, picks an image URL by screen density, downloads and decodes it, and
 * stores it through MusicHelpers.setAlbumArt. On success it posts an ImageSetter to the Handler
 * made in the constructor, so the constructor must run on a thread with a looper. Lookups that
 * fail for good mark the album in MusicHelpers.albumIgnoreCache. Each request that does a lookup
 * then holds its worker thread until at least 200ms have passed.
 */
package com.ixvivio.blackplayer.player.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.ixvivio.blackplayer.music.Album;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;

import fm.last.api.WSError;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class AlbumArtDownloader {
    public static final int REQUEST_CODE_COVER = 4252;
    private Context context;
    private Handler handler;
    /**
     * Stays 0 when the context is null, which selects the third image when three or more are
     * offered.
     */
    private int dpi;

    private static final String tag = "AlbumArtDownloader";

    public AlbumArtDownloader(Context context) {
        this.context = context;

        if (context != null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            this.dpi = metrics.densityDpi;
        }

        // The no-argument Handler binds to the constructing thread's looper, and every ImageSetter
        // runs there.
        this.handler = new Handler();
    }

    public AlbumDownloadRequest getAlbumArt(ImageView album, Album a) {
        AlbumDownloadRequest request;
        // Missing album, empty title or no target returns null with nothing queued; otherwise the
        // returned request can be cancelled.
        if (a == null || a.getTitle() == null || a.getTitle().length() == 0 || album == null)
            request = null;
        else {
            request = new AlbumDownloadRequest(album, a);
            ArtistMetadataFetcher.threadPool.execute(request);
        }
        return request;
    }

    public class AlbumDownloadRequest implements Runnable {
        private Album album;
        private ImageView target;
        /**
         * Checked once before the lookup; cancel after that point does not stop the download, the
         * store or the posted image.
         */
        private boolean shouldRun = true;
        public AlbumDownloadRequest(ImageView target, Album album) {
            this.album = album;
            this.target = target;
        }

        public void cancel() {
            shouldRun = false;
        }

        @Override
        public void run() {
            // Without a connection the request does nothing at all, not even the throttling pause.
            if (BlackPlayer.hasInternet(context)) {
                fm.last.api.Album albumInfo = null;
                long timeMillis = System.currentTimeMillis();
                if (shouldRun) {
                    try {
                        String albumArtist = album.getArtist();
                        if (albumArtist == null)
                            albumArtist = "";
                        // An "<unknown>" artist is marked as having no art, and the request
                        // returns before any lookup or pause.
                        if (albumArtist.equals("<unknown>")) {
                            MusicHelpers.albumIgnoreCache.put(album.getId(), 1);
                            return;
                        }
                        // On IOException albumInfo stays null and only logs, while WSError also
                        // marks the album ignored; in both cases downloadAlbumArt(null) returns
                        // null.
                        albumInfo = AndroidLastFmServerFactory.getSecureServer().getAlbumInfo(albumArtist,
                                album.getTitle());
                    } catch (IOException e) {
                        Log.e(tag, "Error in AlbumArtDownloader", e);
                        Log.e(tag, "Artist: " + album.getArtist());
                        Log.e(tag, "Album: " + album.getTitle());
                    } catch (WSError e2) {
                        MusicHelpers.albumIgnoreCache.put(album.getId(), 1);
                        Log.e(tag, "Error in AlbumArtDownloader", e2);
                        Log.e(tag, "Artist: " + album.getArtist());
                        Log.e(tag, "Album: " + album.getTitle());
                    }

                    Bitmap bitmap = downloadAlbumArt(albumInfo);
                    Log.e(tag, "Got album bitmap");
                    // The bitmap is passed even when null, and only a true result posts the image
                    // to the view.
                    boolean success = MusicHelpers.setAlbumArt(bitmap, this.album, context);
                    if (success) {
                        Log.e(tag, "Album art set successfully!");
                        handler.post(new ImageSetter(target,
                                new BitmapDrawable(context.getResources(), bitmap)));
                    } else
                        Log.e(tag, "Failed to set Bitmap to Album");

                    long lastRequestTime = System.currentTimeMillis() - timeMillis;
                    // Throttle: a request that took 80ms sleeps 120ms; one that took 250ms does
                    // not sleep. An interrupt just ends the pause early.
                    if (200L - lastRequestTime <= 0) {
                        // request already took at least 200ms
                        Log.d(tag, "Sleeping for 0ms.");
                    } else {
                        try {
                            Log.d(tag, "Sleeping for " + (200L - lastRequestTime));
                            Thread.sleep(200L - lastRequestTime);
                        } catch (InterruptedException ex) {

                        }
                    }
                }
            }
        }

        /**
         * Downloads the album art image referenced by a Last FM album
         *
         * @param album
         *            Last FM Album
         * @return Bitmap of the downloaded album art
         */
        private Bitmap downloadAlbumArt(fm.last.api.Album album) {
            if (album != null) {
                URL url = null;
                try {
                    Log.e(tag, "Got LastFM Album!");
                    // With three or more images, density under 160 dpi picks index 2 and otherwise
                    // the last one, so five images at 320 dpi give index 4; two images give index
                    // 1, one gives index 0, and none give null.
                    if (album.getImages().length > 0) {
                        if (album.getImages().length >= 3) {
                            if (dpi < 160) {
                                url = new URL(album.getImages()[2].getUrl());
                            } else {
                                url = new URL(album.getImages()[album.getImages().length - 1].getUrl());
                            }
                        } else if (album.getImages().length >= 2) {
                            url = new URL(album.getImages()[1].getUrl());
                        } else if (album.getImages().length == 1) {
                            url = new URL(album.getImages()[0].getUrl());
                        }

                        if (url != null) {
                            URLConnection connection = url.openConnection();
                            InputStream in = connection.getInputStream();
                            // decodeAndClose decodes the stream and closes it.
                            return MusicHelpers.decodeAndClose(in, null);
                        }
                    }
                } catch (MalformedURLException e) {
                    // A malformed URL marks the album as having no art, while an IOException below
                    // only logs and leaves the album unmarked.
                    MusicHelpers.albumIgnoreCache.put(this.album.getId(), 1);
                    Log.e(tag, "Error in AlbumArtDownloader", e);
                    Log.e(tag, "URL: " + url);
                    Log.e(tag, "Artist: " + this.album.getArtist());
                    Log.e(tag, "Album: " + this.album.getTitle());
                } catch (IOException e) {
                    Log.e(tag, "Error in AlbumArtDownloader", e);
                    Log.e(tag, "URL: " + url);
                    Log.e(tag, "Artist: " + this.album.getArtist());
                    Log.e(tag, "Album: " + this.album.getTitle());
                }
            }
            return null;
        }
    }

    public class ImageSetter implements Runnable {
        ImageView target;
        Drawable albumArt;

        public ImageSetter(ImageView target, Drawable albumArt) {
            this.target = target;
            this.albumArt = albumArt;
        }

        @Override
        public void run() {
            if (target != null) {
                // Besides the image, the view is also made visible, in case it was hidden.
                target.setImageDrawable(albumArt);
                target.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Listener for a finished download of an album art bitmap.
     */
    public interface OnFinishedAlbumArtListener {
        public void gotBitmap(Bitmap bitmap, Album a);
    }
}
