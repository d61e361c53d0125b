/*
 * Small working replacement for the draggable panel library's DraggableView (the served release
 * lacks getDragView, getSecondView, setSecondView, setListener and the drag callbacks), with only
 * the members the app calls. The first child is the drag view, the second the view below it.
 * Maximized, both show; minimized, the drag view shrinks to half size in the bottom right corner
 * and the second view hides; the minimized view dragged sideways closes to the left or right.
 */
package com.github.pedrovgs;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

public class DraggableView extends RelativeLayout {
  private static final float MIN_SCALE = 0.5f;
  private static final int MAXIMIZED = 0, MINIMIZED = 1, CLOSED_LEFT = 2, CLOSED_RIGHT = 3;

  private int state = MAXIMIZED;
  private float progress; // 0 maximized .. 1 minimized
  private float offsetX; // sideways shift of the minimized drag view
  private View dragView;
  private View secondView;
  private DraggableListener listener;
  private float downX, downY;
  private boolean downOnDragView, dragging;

  public DraggableView(Context context) {
    super(context);
  }

  public DraggableView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DraggableView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    dragView = getChildAt(0);
    secondView = getChildAt(1);
  }

  public View getDragView() {
    return dragView;
  }

  public View getSecondView() {
    return secondView;
  }

  public void setSecondView(View view) {
    if (view != secondView) {
      int index = indexOfChild(secondView);
      removeViewAt(index);
      addView(view, index, secondView.getLayoutParams());
      secondView = view;
    }
  }

  public void setListener(DraggableListener listener) {
    this.listener = listener;
  }

  public boolean isMaximized() {
    return state == MAXIMIZED;
  }

  public boolean isMinimized() {
    return state == MINIMIZED;
  }

  public boolean isClosed() {
    return state == CLOSED_LEFT || state == CLOSED_RIGHT;
  }

  public void maximize() {
    settle(MAXIMIZED, 0);
    listener.onMaximized();
  }

  public void minimize() {
    settle(MINIMIZED, 1);
    listener.onMinimized();
  }

  public void closeToLeft() {
    settle(CLOSED_LEFT, 1);
    listener.onClosedToLeft();
  }

  public void closeToRight() {
    settle(CLOSED_RIGHT, 1);
    listener.onClosedToRight();
  }

  /**
   * Jumps straight to the new state, so isMaximized and the like answer at once; the library's
   * DraggableView slides the view there with an animation instead.
   */
  private void settle(int newState, float newProgress) {
    state = newState;
    progress = newProgress;
    offsetX = 0;
    place();
  }

  /** Puts the drag view and the second view where the state, drag progress and offset say. */
  private void place() {
    float scale = 1 - (1 - MIN_SCALE) * progress;
    dragView.setPivotX(dragView.getWidth());
    dragView.setPivotY(dragView.getHeight());
    dragView.setScaleX(scale);
    dragView.setScaleY(scale);
    dragView.setTranslationY(progress * (getHeight() - dragView.getBottom()));
    dragView.setTranslationX(state == CLOSED_LEFT ? -getWidth() : state == CLOSED_RIGHT ? getWidth() : offsetX);
    dragView.setVisibility(isClosed() ? INVISIBLE : VISIBLE);
    secondView.setAlpha(1 - progress);
    secondView.setVisibility(progress < 1 ? VISIBLE : INVISIBLE);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    place();
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
      downX = ev.getX();
      downY = ev.getY();
      Rect hit = new Rect();
      dragView.getHitRect(hit);
      downOnDragView = !isClosed() && hit.contains((int) downX, (int) downY);
      return false;
    }
    return downOnDragView && ev.getActionMasked() == MotionEvent.ACTION_MOVE && moved(ev);
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        onInterceptTouchEvent(ev);
        return downOnDragView;
      case MotionEvent.ACTION_MOVE:
        if (!dragging && moved(ev)) {
          dragging = true;
          listener.onStartDrag();
        }
        if (dragging) {
          drag(ev.getX() - downX, ev.getY() - downY);
        }
        return true;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        if (dragging) {
          dragging = false;
          listener.onStopDrag();
          release();
        }
        return true;
    }
    return downOnDragView;
  }

  private boolean moved(MotionEvent ev) {
    return Math.hypot(ev.getX() - downX, ev.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
  }

  private void drag(float dx, float dy) {
    if (isMinimized() && Math.abs(dx) > Math.abs(dy)) {
      offsetX = dx;
    } else {
      float range = getHeight() - dragView.getBottom();
      progress = Math.max(0, Math.min(1, (isMinimized() ? 1 : 0) + dy / range));
    }
    place();
  }

  private void release() {
    if (Math.abs(offsetX) > dragView.getWidth() * MIN_SCALE / 2) {
      if (offsetX < 0) {
        closeToLeft();
      } else {
        closeToRight();
      }
    } else if (progress > 0.5f) {
      minimize();
    } else {
      maximize();
    }
  }
}
