package com.ixvivio.blackplayer.player.util.pagetransformers;

import android.annotation.TargetApi;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * A {@link ViewPager.PageTransformer} that rotates the pages like a cube
 */
@TargetApi(11)
public class MorphPageTransformer implements ViewPager.PageTransformer {
  /**
   * The value is negative, so rotation runs against the sign of position: +10 degrees at -1 and
   * -10 at 1.
   */
  private static final int TRANSLATE_MAGNITUDE = -10 ;

  public MorphPageTransformer() {
  }

  public void transformPage(View view, float position) {
    if (position < -1.0f) {  // [-Infinity,-1)
      // This page is off-screen to the left.
      view.setAlpha(0);
    }else if(position<=0){
      view.setAlpha(1+position);
      view.setRotationY(TRANSLATE_MAGNITUDE * (position));
      // Shifts the page by 40% of its own width in the direction of position. For a 1000-pixel
      // page at -0.5 that is -200 pixels.
      view.setTranslationX((float)((view.getWidth()*position)*0.4));
      // Width grows rather than shrinks as the page leaves, reaching 1.5 at both -1 and 1.
      view.setScaleX(1-0.5f*position);
    } else if (position <= 1.0f) {  // (0,1]
      // This page is moving out to the right
      view.setScaleX(1+0.5f*position);

      view.setAlpha( 1 - position);
      view.setTranslationX((float)((view.getWidth()*position)*0.4));
      view.setRotationY(TRANSLATE_MAGNITUDE * (position));

    } else {  // (1,+Infinity]
      // This page is off-screen to the right.
      view.setAlpha(0);
    }
  }

}
