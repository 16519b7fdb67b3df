package com.ixvivio.blackplayer.player.util.pagetransformers;

import android.annotation.TargetApi;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * A {@link ViewPager.PageTransformer} that rotates the pages like a cube
 */
@TargetApi(11)
public class CubePageTransformer implements ViewPager.PageTransformer {
  private static final int TRANSLATE_MAGNITUDE = 8;

  public CubePageTransformer() {
  }

  public void transformPage(View view, float position) {
    if (position < -1.0f) {  // [-Infinity,-1)
      // This page is off-screen to the left.
      view.setAlpha(0);
    }else if(position<=0){
      view.setAlpha(1);
      view.setScaleY(1 + 0.08f * position);
      // Both axes reach 1 only at rest. At position -0.5 the page is 0.875 wide and 0.96 tall.
      view.setScaleX(1 + 0.25f * position);

      // Rotation follows position directly: -8 degrees at position -1, 0 at rest, and +8 at
      // position 1 in the branch below.
      view.setRotationY(TRANSLATE_MAGNITUDE * (position));

    } else if (position <= 1.0f) {  // (0,1]
      // This page is moving out to the right
      view.setAlpha(1);
      view.setScaleY(1 - 0.08f * position);
      view.setScaleX(1 - 0.25f * position);

      view.setRotationY(TRANSLATE_MAGNITUDE * (position));

    } else {  // (1,+Infinity]
      // This page is off-screen to the right.
      view.setAlpha(0);
    }
  }

}
