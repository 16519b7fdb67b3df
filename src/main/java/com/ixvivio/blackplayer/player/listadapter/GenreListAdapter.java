/*
 * Lists genres as rows with a title and a GenreDrawable artwork view whose images come from a
 * GenreFetcher. getView cancels any earlier fetch held by the row's ViewHolder, then starts a new
 * fetch for the genre id at that position and keeps it in the holder. The adapter starts empty and
 * is filled through setItems.
 */
package com.ixvivio.blackplayer.player.listadapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.Genre;
import com.ixvivio.blackplayer.player.activities.BaseActivity;
import com.ixvivio.blackplayer.player.util.GenreFetcher;
import com.ixvivio.blackplayer.player.util.view.GenreDrawable;
import com.ixvivio.blackplayer.player.util.view.SharedImageResources;
import com.ixvivio.blackplayer.player.util.view.TypefaceResources;

public class GenreListAdapter extends BaseAdapter {
	private static final String tag = "GenreListAdapter";
	private Context context;
	private Typeface typeface;
	private LayoutInflater mInflater;
	private Genre[] genreArray;
	private GenreFetcher genreFetcher;
	private boolean isTablet;
	private BitmapDrawable defaultArtwork;

    public GenreListAdapter(Activity a) {
    	this.context = a;
		this.typeface = TypefaceResources.getLight(context);
		genreArray = new Genre[0];
		mInflater = LayoutInflater.from(context);
		defaultArtwork = SharedImageResources.getInstance().getGenreDefault(a);
		// The tablet flag is read from BaseActivity once, at construction, and applied to each
		// artwork view when its row is inflated.
		isTablet = BaseActivity.isTablet;
		genreFetcher = new GenreFetcher(a, this.defaultArtwork, null);
	}
    
    public void release() {
    }
    
	@Override
    public int getCount() {
		return genreArray != null ? genreArray.length : 0;
    }
     
    @Override
    public Object getItem(int position) {
		return position < genreArray.length ? genreArray[position] : null;
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }

	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;
        
        if(convertView == null){
        	vi = mInflater.inflate(R.layout.listitem_newgenre, null);
            holder = new ViewHolder();
            holder.tvTitle = (TextView) vi.findViewById(R.id.tv_newgenre_title);
            holder.imgAlbumArt = (GenreDrawable) vi.findViewById(R.id.img_newgenre_art);
            
            holder.tvTitle.setTypeface(typeface);
            holder.imgAlbumArt.setTablet(isTablet);
            vi.setTag(holder);
        }
        else holder=(ViewHolder)vi.getTag();
        
        // The old request stays in the holder after it is cancelled, but the assignment below
        // replaces it right away.
        if(holder.genreRequest != null)
    		holder.genreRequest.cancel();
        
        
		holder.tvTitle.setText(genreArray[position].getTitle());
		// A fetch is requested on every bind, cache hit or not, so this adapter keeps no cache of
		// its own and relies on GenreFetcher for that.
		holder.genreRequest = genreFetcher.getGenreDrawable(holder.imgAlbumArt, genreArray[position].getId());
        
        return vi;
    }
    
    static class ViewHolder {
	    TextView tvTitle;
	    GenreDrawable imgAlbumArt;
	    GenreFetcher.ImageFetcher genreRequest;
    }

	public void setItems(Genre[] genreResult) {
		// A null result becomes an empty array, so getView and getItem never see a null
		// genreArray.
		this.genreArray = genreResult != null ? genreResult : new Genre[0];
		this.notifyDataSetChanged();
	}
}
