package com.ixvivio.blackplayer.player.util.pagetransformers;

import android.annotation.TargetApi;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * A {@link ViewPager.PageTransformer} that rotates the pages like a cube
 */
@TargetApi(11)
public class SammyPageAdapter implements ViewPager.PageTransformer {
  private static final int TRANSLATE_MAGNITUDE = 15;

  public SammyPageAdapter() {
  }

  public void transformPage(View view, float position) {
    if (position < -1.0f) {  // [-Infinity,-1)
      // This page is off-screen to the left.
      view.setAlpha(0);
    }else if(position<=0){
      view.setAlpha(1);
      view.setTranslationX(0.0f);
      // The minus sign reverses the turn, so -15 * -1 gives +15 degrees at the left edge.
      view.setRotationY(-TRANSLATE_MAGNITUDE * (position));
      view.setScaleX(1);

      int height = view.getHeight();
      // The page drops as it leaves. With height 1000 at position -1 the offset is 1 + 120 = 121
      // pixels, and the right branch gives the same at position 1.
      view.setTranslationY (1 - height*0.12f*position);
      // Height falls to 0.85 at either edge, while width stays at 1.
      view.setScaleY(1 + 0.15f * position);
    } else if (position <= 1.0f) {  // (0,1]
      // This page is moving out to the right
      view.setAlpha( 1 );
      view.setTranslationX(0.0f);
      view.setRotationY(-TRANSLATE_MAGNITUDE * (position));
      view.setScaleY(1 - 0.15f * position);

      int height = view.getHeight();
      view.setTranslationY (1 + height*0.12f*position);
      view.setScaleX(1);
      view.setRotationY(-TRANSLATE_MAGNITUDE * (position));

    } else {  // (1,+Infinity]
      // This page is off-screen to the right.
      view.setAlpha(0);
    }
  }

}
