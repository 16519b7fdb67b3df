/*
 * Plain artist metadata holder whose equality and hash depend only on the title, so two instances
 * with equal titles, or both null, compare equal.
 */
package com.ixvivio.blackplayer.player.util.deprecated.lastfm;

public class ArtistMeta extends AbstractMeta {

	public String title;
	public String bio;
	public String imageUrl;
	
	@Override
	public String toString(){
		return "ArtistMeta={ Title: "+title+" bio: "+bio+" imageUrl: "+imageUrl+" }";
	}
	@Override
	public boolean equals(Object obj){
		
		if(obj instanceof ArtistMeta) {
	           
	          final ArtistMeta m = (ArtistMeta) obj;
	          
	          // Bio and imageUrl are ignored here, which keeps this consistent with hashCode.
	          return this.title == null ? m.title == null : this.title.equals(m.title);
	    }
	    else {
	         return false;
	    }
	}

	@Override
	public int hashCode(){
		return title == null ? 0 : title.hashCode();
	}
}
