/*
 * Stand-in for the draggable panel library's listener (the served release lacks onStartDrag and
 * onStopDrag): the six calls DraggableView makes.
 */
package com.github.pedrovgs;

public interface DraggableListener {
  void onMaximized();

  void onMinimized();

  void onClosedToLeft();

  void onClosedToRight();

  void onStartDrag();

  void onStopDrag();
}
