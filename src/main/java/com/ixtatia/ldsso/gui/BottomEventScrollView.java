/*
 * Notifies every registered Listener on each scroll change while the bottom of its last child is
 * at or above the bottom of the visible area, so listeners can be called many times while the view
 * stays at the end.
 */
package com.ixtatia.ldsso.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;

public final class BottomEventScrollView extends ScrollView {

  public interface Listener {
    void onBottomReached();
  }

  public BottomEventScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);

  }

  private final ArrayList<Listener> listeners = new ArrayList<>();

  private final void notifyListeners() {
    for (Listener listener : listeners) {
      listener.onBottomReached();
    }
  }

  public final void addOnBottomListener(Listener listener) {
    listeners.add(listener);
  }

  public final void removeOnBottomListener(Listener listener) {
    listeners.remove(listener);
  }

  @Override protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    // Needs at least one child; with none, getChildAt(-1) returns null.
    View view = getChildAt(getChildCount() - 1);
    // For example, a child bottom of 2000 with height 800 and scrollY 1200 gives diff 0, which
    // counts as the bottom.
    int diff = (view.getBottom() - (getHeight() + getScrollY()));

    if (diff <= 0) {
      notifyListeners();
    }

    super.onScrollChanged(l, t, oldl, oldt);
  }
}
