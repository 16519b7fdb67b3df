package com.ixvivio.blackplayer.player.util.pagetransformers;

import android.annotation.TargetApi;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * A {@link ViewPager.PageTransformer} that scales the pages down slightly while swiping
 */
@TargetApi(11)
public class SmallScaleTransformer implements ViewPager.PageTransformer {
  private static final int TRANSLATE_MAGNITUDE = 8;

  public SmallScaleTransformer() {
  }

  /**
   * Only alpha and scale change. Pages more than one width away on either side are hidden with
   * zero alpha.
   */
  public void transformPage(View view, float position) {
    if (position < -1.0f) {  // [-Infinity,-1)
      // This page is off-screen to the left.
      view.setAlpha(0);
    }else if(position<=0){
      view.setAlpha(1);

      // Both axes use the same factor, so the page keeps its aspect ratio. At position -1 it is
      // 0.85 of full size.
      view.setScaleY(1 + 0.15f * position);
      view.setScaleX(1 + 0.15f * position);

    } else if (position <= 1.0f) {  // (0,1]
      // This page is moving out to the right
      view.setAlpha(1);

      view.setScaleY(1 - 0.15f * position);
      view.setScaleX(1 - 0.15f * position);

    } else {  // (1,+Infinity]
      // This page is off-screen to the right.
      view.setAlpha(0);
    }
  }

}
