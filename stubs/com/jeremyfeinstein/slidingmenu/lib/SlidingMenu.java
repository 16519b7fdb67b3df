/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu), which no registry
 * serves. A small working replacement written from this project's calls: a layout that holds a
 * menu ("behind") view under the content ("above") view. Showing the menu moves the content right
 * by the layout's width minus the behind offset and uncovers the menu; showing the content moves
 * it back and hides the menu. A horizontal swipe opens or closes the menu where the touch mode
 * allows it, and a tap on the uncovered content closes it; the content does not follow the finger.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends ViewGroup {
	/** A swipe from the left edge (MARGIN_DP wide) opens the menu. */
	public static final int TOUCHMODE_MARGIN = 0;
	/** A swipe anywhere on the content opens the menu. */
	public static final int TOUCHMODE_FULLSCREEN = 1;
	/** Only code opens the menu. */
	public static final int TOUCHMODE_NONE = 2;

	private static final int ANIMATION_MS = 250;
	private static final int MARGIN_DP = 48;

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private View mContent;
	private boolean mSlidingEnabled = true;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private int mBehindOffset;
	private int mShadowWidth;
	private Drawable mShadow;
	private float mFadeDegree;
	private float mBehindScrollScale;
	/** How far the menu is open: 0 shows the content, 1 shows the menu. */
	private float mOpen;
	private boolean mMenuShowing;
	private ValueAnimator mAnimator;
	private final Paint mFadePaint = new Paint();
	private final int mTouchSlop;
	private final int mMargin;
	private float mDownX, mDownY;
	private boolean mTracking;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		mBehind.setVisibility(View.INVISIBLE);
		addView(mBehind);
		addView(mAbove);
		mFadePaint.setColor(Color.BLACK);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mMargin = (int) (MARGIN_DP * context.getResources().getDisplayMetrics().density);
	}

	public void setContent(View v, ViewGroup.LayoutParams params) {
		mAbove.removeAllViews();
		mAbove.addView(v, params);
		mContent = v;
	}

	public View getContent() {
		return mContent;
	}

	public void setMenu(View v, ViewGroup.LayoutParams params) {
		mBehind.removeAllViews();
		mBehind.addView(v, params);
	}

	public void setSlidingEnabled(boolean enabled) {
		mSlidingEnabled = enabled;
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		requestLayout();
	}

	public void setBehindOffsetRes(int resId) {
		setBehindOffset(getResources().getDimensionPixelSize(resId));
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		mShadow = getResources().getDrawable(resId);
		invalidate();
	}

	/** Darkness laid over the menu while it is only partly open: 0 none, 1 black when closed. */
	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	/** How far the menu moves with the content while it opens: 0 stays put, 1 moves as far. */
	public void setBehindScrollScale(float scale) {
		mBehindScrollScale = scale;
		positionChildren();
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void toggle() {
		toggle(true);
	}

	public void toggle(boolean animate) {
		if (!mSlidingEnabled)
			return;
		if (mMenuShowing)
			showContent(animate);
		else
			showMenu(animate);
	}

	public void showMenu() {
		showMenu(true);
	}

	public void showMenu(boolean animate) {
		if (!mSlidingEnabled)
			return;
		mMenuShowing = true;
		moveTo(1f, animate);
	}

	public void showContent() {
		showContent(true);
	}

	public void showContent(boolean animate) {
		mMenuShowing = false;
		moveTo(0f, animate);
	}

	private void moveTo(float target, boolean animate) {
		if (mAnimator != null)
			mAnimator.cancel();
		mAnimator = null;
		if (!animate || getWidth() == 0 || mOpen == target) {
			setOpen(target);
			return;
		}
		mAnimator = ValueAnimator.ofFloat(mOpen, target);
		mAnimator.setDuration((long) (ANIMATION_MS * Math.abs(target - mOpen)));
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setOpen((Float) animation.getAnimatedValue());
			}
		});
		mAnimator.start();
	}

	private void setOpen(float open) {
		mOpen = open;
		mBehind.setVisibility(open > 0f ? View.VISIBLE : View.INVISIBLE);
		// A pending layout places the frames itself: laying them out here would skip measuring
		// the views just added to them.
		if (!isLayoutRequested())
			positionChildren();
		invalidate();
	}

	private int behindWidth() {
		return Math.max(0, getWidth() - mBehindOffset);
	}

	private int contentLeft() {
		return (int) (mOpen * behindWidth());
	}

	private void positionChildren() {
		int w = getWidth(), h = getHeight();
		int left = contentLeft();
		mAbove.layout(left, 0, left + w, h);
		int behindLeft = (int) ((mOpen - 1f) * behindWidth() * mBehindScrollScale);
		mBehind.layout(behindLeft, 0, behindLeft + behindWidth(), h);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = getDefaultSize(0, widthMeasureSpec);
		int h = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(w, h);
		int hSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
		mAbove.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), hSpec);
		mBehind.measure(MeasureSpec.makeMeasureSpec(Math.max(0, w - mBehindOffset), MeasureSpec.EXACTLY), hSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		positionChildren();
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean result = super.drawChild(canvas, child, drawingTime);
		int left = contentLeft();
		if (child == mBehind && left > 0) {
			if (mFadeDegree > 0f && mOpen < 1f) {
				mFadePaint.setAlpha((int) (255 * mFadeDegree * (1f - mOpen)));
				canvas.drawRect(0, 0, left, getHeight(), mFadePaint);
			}
			if (mShadow != null && mShadowWidth > 0) {
				mShadow.setBounds(left - mShadowWidth, 0, left, getHeight());
				mShadow.draw(canvas);
			}
		}
		return result;
	}

	private boolean canOpenFrom(float x) {
		switch (mTouchModeAbove) {
		case TOUCHMODE_FULLSCREEN:
			return true;
		case TOUCHMODE_MARGIN:
			return x < mMargin;
		default:
			return false;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mSlidingEnabled)
			return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			// While the menu shows, touches on the uncovered content belong to the menu layout.
			mTracking = mMenuShowing ? mDownX >= contentLeft() : canOpenFrom(mDownX);
			return mTracking && mMenuShowing;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			return mTracking && !mMenuShowing && dx > mTouchSlop
					&& Math.abs(dx) > Math.abs(ev.getY() - mDownY);
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mSlidingEnabled || !mTracking)
			return false;
		if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			mTracking = false;
			float dx = ev.getX() - mDownX;
			if (mMenuShowing && dx <= mTouchSlop)
				showContent(true);
			else if (!mMenuShowing && dx > mTouchSlop)
				showMenu(true);
		} else if (ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			mTracking = false;
		}
		return true;
	}
}
