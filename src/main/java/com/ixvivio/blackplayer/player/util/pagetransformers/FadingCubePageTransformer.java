package com.ixvivio.blackplayer.player.util.pagetransformers;

import android.annotation.TargetApi;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * A {@link ViewPager.PageTransformer} that rotates the pages like a cube
 */
@TargetApi(11)
public class FadingCubePageTransformer implements ViewPager.PageTransformer {
  private static final int TRANSLATE_MAGNITUDE = 8;

  public FadingCubePageTransformer() {
  }

  public void transformPage(View view, float position) {
    if (position < -1.0f) {  // [-Infinity,-1)
      // This page is off-screen to the left.
      view.setAlpha(0);
    }else if(position<=0){
      // Alpha falls from 1 at rest to 0 at position -1. This meets the zero alpha set once the
      // page is fully off-screen.
      view.setAlpha(1 + position);
      view.setTranslationX(0);
      view.setRotationY(TRANSLATE_MAGNITUDE * (position));

      view.setScaleX(1 + 0.5f * position);

      view.setScaleY(1 + 0.08f * position);
      // At position -1 the page ends 0.75 wide and 0.92 tall, matching the right branch at
      // position 1.
      view.setScaleX(1 + 0.25f * position);

    } else if (position <= 1.0f) {  // (0,1]
      // This page is moving out to the right
      view.setScaleY(1 - 0.08f * position);
      view.setScaleX(1 - 0.25f * position);
      // Fades out symmetrically with the left branch, reaching 0 at position 1.
      view.setAlpha( 1 - position);

      view.setRotationY(TRANSLATE_MAGNITUDE * (position));

    } else {  // (1,+Infinity]
      // This page is off-screen to the right.
      view.setAlpha(0);
    }
  }

}
