package com.ixvivio.blackplayer.player.util.pagetransformers;

import android.annotation.TargetApi;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * A {@link ViewPager.PageTransformer} that spins the pages around their vertical axis
 */
@TargetApi(11)
public class SpinPageTransformer implements ViewPager.PageTransformer {
  private static float MIN_SCALE = 0.75f;

  public void transformPage(View view, float position) {
    int pageWidth = view.getWidth();

    if (position < -1) { // [-Infinity,-1)
      // This page is way off-screen to the left.
      view.setAlpha(0);

    } else if (position <= 0) { // [-1,0]
      if(position>-0.5){
        // Cancels the pager's scroll offset so the page turns in place. At -0.5 a 1000-pixel page
        // is shifted +500 pixels.
        view.setTranslationX(pageWidth * -position);
        view.setAlpha(1);
        // Reaches -90 degrees at -0.5, edge-on to the viewer, which is where the page switches to
        // hidden.
        view.setRotationY(180 * position);
      }else{
        // Past half-way the page is hidden and unrotated, so at most one page shows at a time. At
        // exactly ±0.5 neither shows.
        view.setAlpha(0);
        view.setRotationY(0);
        view.setTranslationX(pageWidth * position);
      }

    } else if (position <= 1) { // (0,1]
      if(position<0.5){
        view.setAlpha(1);
        view.setRotationY(180 * position);
        view.setTranslationX(pageWidth * -position);
      }else{
        view.setAlpha(0);
        view.setRotationY(0);
        view.setTranslationX(pageWidth * position);
      }

    } else { // (1,+Infinity]
      // This page is way off-screen to the right.
      view.setAlpha(0);

    }
  }

}
