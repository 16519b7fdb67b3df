/*
 * Backs a song list with one row per Song, showing title, artist, an optional duration and small
 * album art, and styles the row whose song id matches the controller's current song in bold with
 * white text. Rows are recycled through a ViewHolder kept in the view's tag; the holder remembers
 * its current styling and any pending art request. Album art first consults
 * MusicHelpers.albumIgnoreCache, then the shared low-res memory cache, and on a miss either queues
 * an AlbumFetcher request or loads synchronously when that cache is absent. Every list mutator
 * ends with notifyDataSetChanged so the list view rebinds.
 */
package com.ixvivio.blackplayer.player.listadapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.Song;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.MusicController;
import com.ixvivio.blackplayer.player.util.AlbumFetcher;
import com.ixvivio.blackplayer.player.util.BlackPlayer;
import com.ixvivio.blackplayer.player.util.view.SharedImageResources;
import com.ixvivio.blackplayer.player.util.view.TypefaceResources;

import java.util.ArrayList;
import java.util.List;

public class ZapSongAdapter extends BaseAdapter {
    /**
     * Opaque ARGB colors: gray for the artist and duration text of ordinary rows, white (the next
     * constant) for the playing row.
     */
    private static final int normalColor = 0xff999999;
    private static final int playingColor = 0xffffffff;
    /**
     * When true, each newly inflated row gets explicit LinearLayout params of full width and 57dp
     * height.
     */
    private boolean fixLayoutParams = false;

    public void setFixLayoutParams(boolean fixLayoutParams) {
        this.fixLayoutParams = fixLayoutParams;
    }

    // Members
    private Activity context;
    private List<Song> songList = new ArrayList<Song>();
    private boolean hideDuration;
    private LayoutInflater mInflater;
    private Typeface typeface, playingTypeface;
    private AlbumFetcher albumFetcher;
    private BitmapDrawable defaultArtwork;

    /**
     * With a null context only a log entry is written, and every field set here stays null,
     * including the inflater and fetcher that getView uses.
     */
    public ZapSongAdapter(Activity context) {
        if (context == null) {
            Log.wtf("SimpleSongAdapter", "Context was null");
        } else {
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
            typeface = TypefaceResources.getLight(context);
            playingTypeface = TypefaceResources.getBold(context);
            defaultArtwork = SharedImageResources.getInstance()
                    .getSongSmall(context);
            hideDuration = BlackPlayer.hideDuration(context);
            // The fetcher gets the same default drawable instance that getView compares results
            // against by identity, and no SQL handler.
            this.albumFetcher = new AlbumFetcher(context, defaultArtwork, null);
        }
    }

    @Override
    public int getCount() {
        return songList != null ? songList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // A position past the end yields null instead of an exception.
        return (position < songList.size()) ? songList.get(position) : null;
    }

    public void release() {
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift whenever items are inserted or removed.
        return position;
    }

    public List<Song> getItemList() {
        return songList;
    }

    public void setItems(List<Song> newSongList) {
        // A null list becomes an empty one; a non-null list is held as given, not copied, so it is
        // shared with the caller.
        songList = newSongList != null ? newSongList : new ArrayList<Song>(0);
        notifyDataSetChanged();
    }

    /**
     * Per-row cache of child views, plus the row's outstanding art request and whether the row is
     * currently styled as playing.
     */
    static class ViewHolder {
        TextView tvTitle, tvArtist, tvDuration;
        ImageView imgAlbumArt;
        AlbumFetcher.AlbumRequest request;
        boolean isPlaying;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        final ViewHolder holder;
        if (convertView == null) {
            // Inflating with no parent drops the root layout params from the XML, which is what
            // the fixLayoutParams option replaces.
            vi = mInflater.inflate(R.layout.listitem_song, null);
            if (fixLayoutParams) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        dpToPx(57, context));
                vi.setLayoutParams(params);
            }
            holder = new ViewHolder();

            holder.tvTitle = (TextView) vi.findViewById(R.id.tv_singlesong_title);
            holder.tvArtist = (TextView) vi.findViewById(R.id.tv_singlesong_artist);
            // tvDuration is only looked up when durations are shown and otherwise stays null, so
            // every later use sits behind the same flag.
            if (!hideDuration) {
                holder.tvDuration = (TextView) vi.findViewById(R.id.tv_singlesong_duration);
                holder.tvDuration.setVisibility(View.VISIBLE);
            }

            holder.imgAlbumArt = (ImageView) vi.findViewById(R.id.img_songlist_art);

            holder.tvTitle.setTypeface(typeface);
            holder.tvArtist.setTypeface(typeface);
            if (!hideDuration) {
                holder.tvDuration.setTypeface(typeface);
            }
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }
        Song s = songList.get(position);

        if (s != null) {
            // Styling changes only on a transition: a recycled row already styled as playing keeps
            // its style for the playing song, and a playing-styled row bound to another song is
            // reset to the normal typeface and color.
            if (s.getId() == MusicController.getInstance().getCurrentSongID() && !holder.isPlaying) {
                holder.tvTitle.setTypeface(playingTypeface);
                holder.tvArtist.setTypeface(playingTypeface);
                if (!hideDuration) {
                    holder.tvDuration.setTypeface(playingTypeface);
                    holder.tvDuration.setTextColor(playingColor);
                }
                holder.tvArtist.setTextColor(playingColor);
                holder.isPlaying = true;
            } else if (s.getId() != MusicController.getInstance().getCurrentSongID()
                    && holder.isPlaying) {
                holder.tvTitle.setTypeface(typeface);
                holder.tvArtist.setTypeface(typeface);
                if (!hideDuration) {
                    holder.tvDuration.setTypeface(typeface);
                    holder.tvDuration.setTextColor(normalColor);
                }
                holder.tvArtist.setTextColor(normalColor);
                holder.isPlaying = false;
            }

            holder.tvTitle.setText(s.getTitle());
            holder.tvArtist.setText(s.getArtist());
            if (!hideDuration) {
                holder.tvDuration.setText(msToMinSec(s.getDuration()));
            }

            int albumid = s.getAlbumId();
            if (albumFetcher != null) {
                // Cancelling the request left from the row's previous song stops that request from
                // posting art for the wrong album into this recycled view.
                if (holder.request != null) {
                    holder.request.cancel();
                    holder.request = null;
                }
                // A value of 1 marks an album already found to have no art, so it gets the default
                // image without any lookup.
                if (MusicHelpers.albumIgnoreCache.get(albumid, 0) == 0) {
                    if (MusicHelpers.sLowResArtCache != null) {
                        Drawable d = MusicHelpers.sLowResArtCache.get(albumid);
                        if (d != null) {
                            holder.imgAlbumArt.setImageDrawable(d);
                        } else {
                            holder.request = albumFetcher.fetchAlbumArt(holder.imgAlbumArt, albumid);
                            // The placeholder is set after queuing; the fetcher's result is posted
                            // to the UI thread and so cannot run before this line, and it replaces
                            // the placeholder.
                            holder.imgAlbumArt.setImageDrawable(defaultArtwork);
                        }
                    } else {
                        // Without a memory cache the artwork is loaded synchronously on the
                        // calling thread; getting back the exact default instance marks the album
                        // as having no art so later binds skip the load.
                        Drawable d = MusicHelpers.getLowCachedArtwork(context, albumid,
                                defaultArtwork, null);
                        if (d == defaultArtwork) {
                            MusicHelpers.albumIgnoreCache.put(albumid, 1);
                        }
                        holder.imgAlbumArt.setImageDrawable(d);
                    }
                } else {
                    holder.imgAlbumArt.setImageDrawable(defaultArtwork);
                }
            } else {
                // Same synchronous path as above, used when no fetcher was created.
                if (MusicHelpers.albumIgnoreCache.get(albumid, 0) == 0) {
                    Drawable d = MusicHelpers.getLowCachedArtwork(context, albumid, defaultArtwork,
                            null);
                    if (d == defaultArtwork) {
                        MusicHelpers.albumIgnoreCache.put(albumid, 1);
                    }
                    holder.imgAlbumArt.setImageDrawable(d);
                } else {
                    holder.imgAlbumArt.setImageDrawable(defaultArtwork);
                }
            }

        }
        return vi;
    }

    /**
     * Scales by densityDpi / 160 and truncates, e.g. 57dp at 240 dpi gives 57 * 1.5 = 85.5,
     * returned as 85.
     */
    public static int dpToPx(int dp, Context context) {
        Resources r = context.getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return (int) px;
    }

    /**
     * Formats as minutes:seconds with minutes uncapped, e.g. 125000 ms gives 2 minutes and 5
     * seconds, "2:05"; 3725000 ms gives "62:05".
     */
    public String msToMinSec(int ms) {
        String s;
        if (ms == 0) {
            s = "0:00";
        } else {
            int seconds = (int) (ms / 1000) % 60;
            int minutes = (int) ((ms / 1000) / 60);
            // The ternary adds a leading 0 when seconds are under 10, giving "2:05" rather than
            // "2:5".
            s = "" + minutes + ':' + ((seconds < 10) ? 0 : "") + seconds;
        }
        return s;
    }

    public int getSize() {
        return songList != null ? songList.size() : 0;
    }

    /**
     * Removes the first element equal to s; the finally block notifies even when nothing was
     * removed or remove throws, while a null argument returns false with no notification.
     */
    public boolean removeItem(Song s) {
        boolean removed = false;
        if (s != null) {
            try {
                if (songList != null) {
                    removed = songList.remove(s);
                }
            } finally {
                notifyDataSetChanged();
            }
        }
        return removed;
    }

    public void insert(Song item, int position) {
        try {
            // Any exception, such as an out-of-range position, is swallowed, leaving the list and
            // view unchanged.
            songList.add(position, item);
            notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    public void addSong(Song s) {
        if (songList == null)
            songList = new ArrayList<Song>();
        songList.add(s);
        notifyDataSetChanged();
    }
}
