/*
 * Stacks two full-size FrameLayouts, the menu layer behind and the content layer above, and moves
 * them only through translationX driven by openFraction. slideTo sets or animates that fraction,
 * and every change goes through applyOpenFraction. applyOpenFraction also runs after each layout,
 * so a new size, mode or offset takes effect. Drawing adds a fade over the menu and a shadow at
 * the content's edge, and touch handling turns any tap on the shifted content into a close.
 */
package com.garrivik.widget.slidingmenu;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A content view lying over a menu. showMenu() slides the content aside to uncover the menu,
 * showContent() slides it back; a touch on the uncovered content while the menu shows also closes
 * it. The menu is on the right in mode 1, on the left in mode 0. The menu opens only through
 * showMenu(): there is no swipe to open it.
 */
public class SlidingMenu extends FrameLayout {
	private static final int ANIMATION_MILLIS = 250;

	private FrameLayout behindView;
	private FrameLayout aboveView;
	private int mode = 0;
	private int behindOffset = 0;
	private int shadowWidth = 0;
	private Drawable shadowDrawable;
	private boolean fadeEnabled = false;
	private float fadeDegree = 0f;
	private float behindScrollScale = 0f;
	/** 0 when the content covers the menu, 1 when the menu is fully out. */
	private float openFraction = 0f;
	private ValueAnimator animator;

	public SlidingMenu(Context context) {
		super(context);
		behindView = new FrameLayout(context);
		aboveView = new FrameLayout(context);
		addView(behindView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(aboveView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setWillNotDraw(false);
	}

	void setContent(View view, LayoutParams params) {
		aboveView.removeAllViews();
		aboveView.addView(view, params);
	}

	void setMenu(View view, LayoutParams params) {
		behindView.removeAllViews();
		behindView.addView(view, params);
	}

	/**
	 * 0 puts the menu on the left, 1 on the right.
	 */
	public void setMode(int mode) {
		this.mode = mode;
		// The call is requestLayout rather than invalidate because mode and offset decide the menu
		// layer's bounds, which only onLayout and onMeasure set.
		requestLayout();
	}

	/**
	 * How much of the content stays in view while the menu shows; the menu is this much narrower
	 * than the view.
	 */
	public void setBehindOffset(int behindOffset) {
		this.behindOffset = behindOffset;
		requestLayout();
	}

	public void setShadowWidth(int shadowWidth) {
		this.shadowWidth = shadowWidth;
		invalidate();
	}

	/**
	 * The shadow drawn along the content's edge next to the menu.
	 */
	public void setShadowDrawable(int resId) {
		this.shadowDrawable = getResources().getDrawable(resId);
		invalidate();
	}

	public void setFadeEnabled(boolean fadeEnabled) {
		this.fadeEnabled = fadeEnabled;
		invalidate();
	}

	/**
	 * How dark the covered menu is drawn, from 0 (not at all) to 1 (black).
	 */
	public void setFadeDegree(float fadeDegree) {
		this.fadeDegree = fadeDegree;
		invalidate();
	}

	/**
	 * How far the menu moves along with the content, as a share of the content's travel.
	 */
	public void setBehindScrollScale(float behindScrollScale) {
		this.behindScrollScale = behindScrollScale;
		// Applied at once because the menu layer's translation depends on this scale even while
		// the menu is closed.
		applyOpenFraction();
	}

	/**
	 * The menu never opens by swiping, so every touch mode acts alike and nothing is kept.
	 */
	public void setTouchModeAbove(int touchModeAbove) {
	}

	public boolean isMenuShowing() {
		// True only at exactly 1. During any slide, toggle() therefore calls showMenu(), which
		// heads for 1 from the current fraction.
		return openFraction == 1f;
	}

	public void showMenu() {
		showMenu(true);
	}

	public void showMenu(boolean animate) {
		slideTo(1f, animate);
	}

	public void showContent() {
		slideTo(0f, true);
	}

	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}

	private int getMenuWidth() {
		// Clamped at 0, so an offset wider than the view gives a zero-width menu instead of a
		// negative width. For example, width 720 and offset 200 give 520; before the first
		// measure, the width is 0.
		return Math.max(0, getMeasuredWidth() - behindOffset);
	}

	private void slideTo(float target, boolean animate) {
		if (animator != null) {
			// Cancelling first stops a running slide from writing openFraction after the new
			// target is set.
			animator.cancel();
		}
		if (!animate) {
			openFraction = target;
			applyOpenFraction();
			return;
		}
		// Starts from the current fraction, so an interrupted slide continues from where it was
		// instead of jumping to 0 or 1. Each slide lasts 250 ms whatever its distance.
		animator = ValueAnimator.ofFloat(openFraction, target);
		animator.setDuration(ANIMATION_MILLIS);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				openFraction = (Float) animation.getAnimatedValue();
				applyOpenFraction();
			}
		});
		animator.start();
	}

	private void applyOpenFraction() {
		// Mode 1 moves the content left (negative X) to uncover a right-hand menu; any other mode
		// moves it right.
		int sign = mode == 1 ? -1 : 1;
		int menuWidth = getMenuWidth();
		aboveView.setTranslationX(sign * openFraction * menuWidth);
		// Example with menuWidth 520, mode 0 and scale 0.25: closed, the content is at 0 and the
		// menu at -130; half open, the content is at 260 and the menu at -65; fully open, the
		// content is at 520 and the menu at 0.
		behindView.setTranslationX(-sign * (1f - openFraction) * menuWidth * behindScrollScale);
		// Hidden only when fully closed, so the covered menu is not drawn.
		behindView.setVisibility(openFraction > 0f ? VISIBLE : INVISIBLE);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Re-measures the menu layer at exactly the menu width, overriding the full-width measure
		// FrameLayout gave it, so the menu's children fit the part the content uncovers.
		behindView.measure(MeasureSpec.makeMeasureSpec(getMenuWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		int height = bottom - top;
		int menuWidth = getMenuWidth();
		if (mode == 1) {
			// A right-hand menu ends at the right edge. For example, width 720 and menu 520 place
			// it at 200 to 720.
			behindView.layout(width - menuWidth, 0, width, height);
		} else {
			behindView.layout(0, 0, menuWidth, height);
		}
		aboveView.layout(0, 0, width, height);
		// Translations are re-applied because menuWidth may have changed with the new size, mode
		// or offset.
		applyOpenFraction();
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean more = super.drawChild(canvas, child, drawingTime);
		if (child == behindView && fadeEnabled && openFraction < 1f) {
			// Drawn right after the menu layer and before the content, so the content paints over
			// it and only the uncovered menu looks dimmed. For example, fadeDegree 0.6 gives alpha
			// 153 at fraction 0 and 76 at 0.5.
			int alpha = (int) (fadeDegree * (1f - openFraction) * 255);
			canvas.drawARGB(alpha, 0, 0, 0);
		}
		if (child == aboveView && shadowDrawable != null && openFraction > 0f) {
			// Finds the content's moved edge next to the menu: its translated left edge in mode 0,
			// its translated right edge in mode 1. For example, in mode 0 at translation 260, the
			// shadow spans from 260 minus shadowWidth to 260, over the menu.
			int edge = (int) aboveView.getTranslationX() + (mode == 1 ? aboveView.getWidth() : 0);
			if (mode == 1) {
				shadowDrawable.setBounds(edge, 0, edge + shadowWidth, getHeight());
			} else {
				shadowDrawable.setBounds(edge - shadowWidth, 0, edge, getHeight());
			}
			shadowDrawable.draw(canvas);
		}
		return more;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Only a DOWN that lands on the shifted content is claimed, which keeps the content's own
		// views from getting it; taps on the uncovered menu go to the menu's views.
		if (openFraction > 0f && ev.getAction() == MotionEvent.ACTION_DOWN) {
			float x = ev.getX();
			float left = aboveView.getTranslationX();
			if (x >= left && x < left + aboveView.getWidth()) {
				return true;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (openFraction > 0f) {
			// The whole gesture is consumed while the menu shows, and only its UP closes the menu.
			// A tap on menu space that no menu view takes also ends up here and closes it.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				showContent();
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
