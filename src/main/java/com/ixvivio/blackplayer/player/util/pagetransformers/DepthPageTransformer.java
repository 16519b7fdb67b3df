package com.ixvivio.blackplayer.player.util.pagetransformers;

import android.annotation.TargetApi;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * A {@link ViewPager.PageTransformer} that stacks the pages like cards: the page on the left
 * slides away normally, the page on the right stays in place below it, shrinking and fading.
 */
@TargetApi(11)
public class DepthPageTransformer implements ViewPager.PageTransformer {
  private static final float MIN_SCALE = 0.75f;

  public DepthPageTransformer() {
  }

  public void transformPage(View view, float position) {
    if (position < -1.0f) {  // [-Infinity,-1)
      // This page is off-screen to the left.
      view.setAlpha(0);
    } else if (position <= 0) {  // [-1,0]
      // The page on top slides out with the default movement.
      view.setAlpha(1);
      view.setTranslationX(0);
      view.setScaleX(1);
      view.setScaleY(1);
    } else if (position <= 1.0f) {  // (0,1]
      // The card below: the slide is undone so it stays in place, and it grows from 0.75 to
      // full size while fading in.
      view.setAlpha(1 - position);
      view.setTranslationX(view.getWidth() * -position);
      float scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - position);
      view.setScaleX(scale);
      view.setScaleY(scale);
    } else {  // (1,+Infinity]
      // This page is off-screen to the right.
      view.setAlpha(0);
    }
  }

}
