package com.ixvivio.blackplayer.player.util.pagetransformers;

import android.annotation.TargetApi;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * A {@link ViewPager.PageTransformer} that zooms the pages out while swiping: the pages shrink
 * down to 0.85, move closer together and fade to half alpha.
 */
@TargetApi(11)
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
  private static final float MIN_SCALE = 0.85f;
  private static final float MIN_ALPHA = 0.5f;

  public ZoomOutPageTransformer() {
  }

  public void transformPage(View view, float position) {
    if (position < -1.0f || position > 1.0f) {
      // This page is off-screen.
      view.setAlpha(0);
    } else {  // [-1,1]
      float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
      // The space freed by the scaling on each side; the pages are pulled into it so the gap
      // between them stays small.
      float horizontalMargin = view.getWidth() * (1 - scale) / 2;
      float verticalMargin = view.getHeight() * (1 - scale) / 2;
      if (position < 0) {
        view.setTranslationX(horizontalMargin - verticalMargin / 2);
      } else {
        view.setTranslationX(-horizontalMargin + verticalMargin / 2);
      }
      view.setScaleX(scale);
      view.setScaleY(scale);
      // Alpha follows the scale: full at 1, MIN_ALPHA at MIN_SCALE.
      view.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
    }
  }

}
