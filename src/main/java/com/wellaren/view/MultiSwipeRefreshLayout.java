/*
 * Lets the pull-to-refresh gesture start only when none of the listed children is visible and able
 * to scroll further up; with no ids set it never blocks the pull.
 */
package com.wellaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A SwipeRefreshLayout whose pull refreshes only while none of the named children can scroll up.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
  public int[] swipeableChildIds = new int[0];

  public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setSwipeableChildren(int... ids) {
    swipeableChildIds = ids;
  }

  @Override
  public boolean canChildScrollUp() {
    for (int id : swipeableChildIds) {
      View child = findViewById(id);
      // Missing or hidden children are skipped, so only a child on screen can hold the gesture
      // back.
      if (child != null && child.isShown() && child.canScrollVertically(-1)) return true;
    }
    return false;
  }
}
