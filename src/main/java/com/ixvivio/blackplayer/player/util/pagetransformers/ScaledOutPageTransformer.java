package com.ixvivio.blackplayer.player.util.pagetransformers;

import android.annotation.TargetApi;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * A {@link ViewPager.PageTransformer} that rotates the pages like a cube
 */
@TargetApi(11)
public class ScaledOutPageTransformer implements ViewPager.PageTransformer {
  private static final int TRANSLATE_MAGNITUDE = 12;
  private static final float SCALE_FACTOR_X = 0.8f;
  private static final float SCALE_FACTOR_Y = 0.8f;

  public ScaledOutPageTransformer() {
  }

  public void transformPage(View view, float position) {
    // Pages outside [-1,1] are not touched and keep whatever properties they were last given.
    if (position < -1.0f) {  // [-Infinity,-1)
      // This page is off-screen to the left.

    }else if(position<=0){
      view.setAlpha(1);
      view.setTranslationX(0.0f);
      view.setRotationY(TRANSLATE_MAGNITUDE * (position));

      // The resting page is 0.8 of full size, not 1. At position -1 it shrinks to 0.68 tall and
      // 0.53 wide.
      view.setScaleY(0.8f + 0.12f * position);
      view.setScaleX(0.8f + 0.27f * position);
      // The slide is width * 0.2 * 1.5 * position, opposite in sign to position. A 1000-pixel page
      // at -1 moves +300 pixels.
      view.setTranslationX(-(view.getWidth() * (1 - SCALE_FACTOR_X) *(position*1.5f)));
    } else if (position <= 1.0f) {  // (0,1]
      // This page is moving out to the right
      view.setAlpha(1);

      view.setScaleY(0.8f - 0.12f * position);
      view.setScaleX(0.8f - 0.27f * position);

      view.setTranslationX(-(view.getWidth() * (1 - SCALE_FACTOR_X) *(position*1.5f)));
      view.setRotationY(TRANSLATE_MAGNITUDE * (position));

    } else {  // (1,+Infinity]
      // This page is off-screen to the right.

    }
  }

}
