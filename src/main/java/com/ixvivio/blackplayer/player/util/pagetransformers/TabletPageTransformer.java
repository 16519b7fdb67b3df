package com.ixvivio.blackplayer.player.util.pagetransformers;

import android.annotation.TargetApi;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * A {@link ViewPager.PageTransformer} that rotates the pages like a cube
 */
@TargetApi(11)
public class TabletPageTransformer implements ViewPager.PageTransformer {
  private static final int TRANSLATE_MAGNITUDE = 8;

  public TabletPageTransformer() {
  }

  public void transformPage(View view, float position) {
    if (position < -1.0f) {  // [-Infinity,-1)
      // This page is off-screen to the left.
      view.setAlpha(0);
    }else if(position<=0){
      view.setAlpha(1);


      view.setTranslationX(0.0f);
      // Negated, so at position -1 the page turns +8 degrees and at 1 it turns -8.
      view.setRotationY(-TRANSLATE_MAGNITUDE * (position));
      // Only height is scaled, reaching 0.92 at either edge. Width is never set here.
      view.setScaleY(1 + 0.08f * position);
    } else if (position <= 1.0f) {  // (0,1]
      // This page is moving out to the right
      view.setAlpha( 1 );
      view.setScaleY(1 - 0.08f * position);
      view.setRotationY(-TRANSLATE_MAGNITUDE * (position));

    } else {  // (1,+Infinity]
      // This page is off-screen to the right.
      view.setAlpha(0);
    }
  }

}
