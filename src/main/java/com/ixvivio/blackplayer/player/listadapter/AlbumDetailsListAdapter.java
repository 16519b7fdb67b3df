/*
 * Shows one album as a list: a header row with title and cover art, a "Play all tracks" row, then
 * the album's songs numbered from 1 with artist and duration. A background task loads the song
 * list, typefaces, duration setting and artwork, then swaps them in on the UI thread and refreshes
 * the list; until then the list is empty. Positions 0 and 1 hold the same placeholder song, so
 * real tracks start at position 2. The song the music controller reports as current is drawn in
 * the playing typeface with white artist text, tracked per holder so typefaces change only when
 * that state flips.
 */
package com.ixvivio.blackplayer.player.listadapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.Album;
import com.ixvivio.blackplayer.music.Song;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.MusicController;
import com.ixvivio.blackplayer.player.util.BlackPlayer;
import com.ixvivio.blackplayer.player.util.FastBitmapDrawable;
import com.ixvivio.blackplayer.player.util.view.SharedImageResources;
import com.ixvivio.blackplayer.player.util.view.TypefaceResources;

import java.util.ArrayList;
import java.util.List;

public class AlbumDetailsListAdapter extends BaseAdapter {
	private Context context;
	private Album a;
	private List<Song> songList;
	private LayoutInflater mInflater;

	private ProgressBar progress;
	private Bitmap albumArt;
	private BitmapDrawable albumDrawable;
	private ListView lv;
	
	private Typeface typeface;
	private Typeface boldTypeface;
	private Typeface playingtypeface;

	private AsyncTask<Void, Void, Void> loader;
	private boolean hideDuration;

	public AlbumDetailsListAdapter(Context context, Album a, ProgressBar progress, ListView lv) {
		this.context = context;
		this.lv = lv;
		this.a = a;
		this.mInflater = LayoutInflater.from(context);		
		// The list stays empty until the loader finishes, so getCount is 0 and no rows are built
		// before the data arrives.
		this.songList = new ArrayList<Song>(0);
		this.progress = progress;
		playingtypeface = TypefaceResources.getBold(context);
		AlbumDetailsLoader loader = new AlbumDetailsLoader();
		// The task is started from the constructor and reads the album, context and views held
		// above.
		this.loader = loader.execute((Void)null);
	}

	@Override
	public int getCount() {
		return songList != null ? songList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return songList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public List<Song> getItemList(){
		return songList;
	}
	
	/** Cancels the loader and drops the view references. */
	public void release(){
		// cancel(false) does not interrupt doInBackground, but a cancelled AsyncTask skips
		// onPostExecute, so the released list and progress bar are not touched afterwards.
		if(loader != null)
			loader.cancel(false);
		progress = null;
		lv = null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// The header is inflated afresh on every call and tagged null, so it is never reused as a
		// song row. The null-tag check below forces song rows to inflate their own layout.
		if (position == 0) {
			if (mInflater != null) {
				vi = mInflater.inflate(R.layout.listitem_albumheader, null);
				vi.setTag(null);
				TextView tvAlbumTitle = (TextView) vi.findViewById(R.id.tv_albumlistitemdetails_title);

				tvAlbumTitle.setTypeface(TypefaceResources.getLight(context));
				tvAlbumTitle.setText(a.getTitle());

				ImageView imgAlbumArt = (ImageView) vi.findViewById(R.id.img_albumlistitemdetails_bigalbumart);
				// A decoded bitmap takes precedence over a drawable. Both are null until the
				// loader finishes, leaving the layout's own image.
				if(albumArt != null){					
					imgAlbumArt.setImageBitmap(albumArt);
				} else if(albumDrawable != null){
					imgAlbumArt.setImageDrawable(albumDrawable);
				}
				imgAlbumArt.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
		} else {
			ViewHolder holder;
			if (convertView == null || vi.getTag() == null){
				vi = mInflater.inflate(R.layout.listitem_albumsong, null);
				holder = new ViewHolder();
				holder.tvTitle = (TextView) vi.findViewById(R.id.tv_singlesong_title);
				holder.tvArtist = (TextView) vi.findViewById(R.id.tv_singlesong_artist);
				// Both branches find the duration view; when durations are hidden the view is gone
				// and never gets a typeface or text.
				if(!hideDuration){
					holder.tvDuration = (TextView) vi.findViewById(R.id.tv_singlesong_duration);
				} else {
					holder.tvDuration = (TextView) vi.findViewById(R.id.tv_singlesong_duration);
					holder.tvDuration.setVisibility(View.GONE);
				}
				holder.tvTitle.setTypeface(boldTypeface);
				holder.tvArtist.setTypeface(typeface);
				if(!hideDuration)
					holder.tvDuration.setTypeface(typeface);
				
				vi.setTag(holder);
			} else {
				holder = (ViewHolder) vi.getTag();
			}
			if (songList != null) {
				Song s = songList.get(position);
				if (s != null) {
					// Position 2 is the first track and is shown as "1. ", since positions 0 and 1
					// are the header and the play-all row.
					if (position > 1) {
						holder.tvTitle.setText((position - 1) + ". " + s.getTitle());
						// The isPlaying checks make the highlight change only on a transition, so
						// a row that stays current, or stays not current, keeps its typefaces
						// untouched.
						if (s.getId() == MusicController.getInstance().getCurrentSongID() && !holder.isPlaying) {
							// Highlight this song
							if (playingtypeface != null){
								holder.tvTitle.setTypeface(playingtypeface);
								holder.tvArtist.setTypeface(playingtypeface);	
								if(!hideDuration)
									holder.tvDuration.setTypeface(playingtypeface);
							}
							holder.tvArtist.setTextColor(whiteColor);
							holder.isPlaying = true;
						} else if (s.getId() != MusicController.getInstance().getCurrentSongID() && holder.isPlaying) {
							if (typeface != null){
								holder.tvTitle.setTypeface(boldTypeface);
								holder.tvArtist.setTypeface(typeface);
								if(!hideDuration)
									holder.tvDuration.setTypeface(typeface);
							}
							holder.tvArtist.setTextColor(greyColor);
							holder.isPlaying = false;
						}
					} else {
						// The play-all row is never highlighted; a recycled holder that was
						// highlighted is reset to the normal look first.
						if (holder.isPlaying) {
							holder.tvTitle.setTypeface(boldTypeface);
							holder.tvArtist.setTypeface(typeface);
							holder.tvArtist.setTextColor(greyColor);
						}
						holder.tvTitle.setText(s.getTitle());
						holder.isPlaying = false;
					}
					holder.tvArtist.setText(s.getArtist());
					// The play-all row has no length, so its duration is cleared rather than
					// formatted.
					if(position == 1){
						if(!hideDuration)
							holder.tvDuration.setText("");
					} else {
						if(!hideDuration)
							holder.tvDuration.setText(msToMinSec(s.getDuration()));
					}
				}
			}
		}
		return vi;
	}

	class AlbumDetailsLoader extends AsyncTask<Void, Void, Void> {		
		private List<Song> tempList;
		private Bitmap albumArt;
		private BitmapDrawable albumDrawable;
		@Override
		protected Void doInBackground(Void... params) {
			
			if(context != null)
			{
				tempList = MusicHelpers.getAlbumSongs(a, context);								
				Song playAllSong = new Song();
				playAllSong.setData("");
				playAllSong.setId(-1);
				playAllSong.setTitle("Play all tracks");
				playAllSong.setArtist("Randomized");
				// The same placeholder is inserted at index 0 and 1, so song indexes line up with
				// list positions: header at 0 and play-all row at 1.
				tempList.add(0, playAllSong);
				tempList.add(1, playAllSong);
				// These adapter fields are written from the background thread. getView reads them
				// only for song rows, which exist only after onPostExecute swaps in the loaded
				// list.
				typeface = TypefaceResources.getLight(context);
				boldTypeface = TypefaceResources.getLight(context);
				
				hideDuration = BlackPlayer.hideDuration(context);
				
				// If the task was cancelled, no artwork is loaded.
				if(!isCancelled()){
					// Albums in the ignore cache get the shared grid placeholder instead of a
					// lookup.
					if(MusicHelpers.albumIgnoreCache.get(a.getId(), 0) == 0){
					// On phones, a hit in the high-resolution cache is wrapped in a new drawable
					// over the cached bitmap. Tablets and cache misses decode the artwork instead.
					if(MusicHelpers.sHighResArtCache != null && !BlackPlayer.isTablet(context)){
						FastBitmapDrawable fb = MusicHelpers.sHighResArtCache.get(a.getId());
						if (fb != null) {
							albumDrawable = new BitmapDrawable(context.getResources(), fb.getBitmap());
						} else {
							albumArt = MusicHelpers.getArtwork(context, a.getId(), false);
						}
					} else {
						albumArt = MusicHelpers.getArtwork(context, a.getId(), false);
					}
					} else {
						albumDrawable = SharedImageResources.getInstance().getAlbumGrid(context);
					}
				}
			}
			return null;
		
		}

		@Override
		protected void onPostExecute(Void result) {		
			// A null list, as when context was null, becomes an empty one so getCount returns 0.
			if(tempList == null) 
				tempList = new ArrayList<Song>();
			if(lv != null)
				lv.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fragment_start));
			songList = tempList;
			
			if(progress != null)
				progress.setVisibility(View.GONE);
			
			// Artwork is copied to the adapter just before notifyDataSetChanged, so the rebuilt
			// header shows it.
			AlbumDetailsListAdapter.this.albumArt = albumArt;
			AlbumDetailsListAdapter.this.albumDrawable = albumDrawable;
			
			AlbumDetailsListAdapter.this.notifyDataSetChanged();
			super.onPostExecute(result);
		}
	}

	static class ViewHolder {
		TextView tvTitle;
		TextView tvArtist;
		TextView tvDuration;
		/**
		 * Whether this row currently carries the now-playing highlight.
		 */
		boolean isPlaying;
	}
	private static final int whiteColor = 0xffffffff;
	private static final int greyColor = 0xff999999;
	
	@Deprecated
	public Bitmap scaleToFullHeight(Bitmap originalImage) {
		// Example: a 400x200 image on a 1080-pixel-wide screen gives ratio 2.0, a 1080x2160 canvas
		// and scale 2.7. The scaled height is 540, so yTranslation is (2160-540)/2 = 810 and the
		// image sits vertically centred at full width.
		double aspectRatio = (double) originalImage.getWidth()
				/ originalImage.getHeight();

		int width = context.getResources().getDisplayMetrics().widthPixels;
		int height = (int) ((context.getResources().getDisplayMetrics().widthPixels) * aspectRatio);
		Bitmap background = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		float originalWidth = originalImage.getWidth(), originalHeight = originalImage
				.getHeight();

		Canvas canvas = new Canvas(background);

		float scale = width / originalWidth;

		float xTranslation = 0.0f, yTranslation = (height - originalHeight
				* scale) / 2.0f;

		Matrix transformation = new Matrix();
		transformation.postTranslate(xTranslation, yTranslation);
		// preScale places the scale before the translation, so pixels are scaled first and then
		// shifted.
		transformation.preScale(scale, scale);

		Paint paint = new Paint();
		paint.setFilterBitmap(true);

		canvas.drawBitmap(originalImage, transformation, paint);

		return background;
	}
	
	public String msToMinSec(int ms) {
		// Example: 185000 ms gives s = 185 % 60 = 5 and m = 3, written as "3:05"; seconds under 10
		// get a leading zero. Minutes are not capped, so 3725000 ms gives "62:05".
		if (ms == 0) {
			return "0:00";
		} else {
			int s = (ms / 1000) % 60;
			int m = (ms / 1000) / 60;
			StringBuilder sb = new StringBuilder();
			sb.append(m);
			sb.append(':');
			if (s < 10)
				sb.append(0);
			sb.append(s);
			return sb.toString();
		}
	}
	
	public int getSize(){
		// The count includes the two placeholder entries as well as the tracks.
		return songList != null ? songList.size() : 0;
	}
}
