/*
 * Measures a view's box relative to its root view and scrolls React scroll views to given offsets,
 * converting between pixels and density-independent units. d measures the root and the target with
 * a, which uses c to map a view-local rectangle into the coordinates of the topmost View ancestor
 * by walking up the parents. Subtracting the root's position gives the target's offset. e converts
 * offsets to pixels and scrolls a horizontal or vertical scroll view, using b to find the inner
 * ReactScrollView of a ReactSwipeRefreshLayout. The class keeps no state.
 */
package com.swmansion.reanimated;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;

import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.RootViewUtil;
import com.facebook.react.views.scroll.ReactHorizontalScrollView;
import com.facebook.react.views.scroll.ReactScrollView;
import com.facebook.react.views.swiperefresh.ReactSwipeRefreshLayout;

public class NativeMethodsHelper {

  /**
   * Writes left, top, width and height in pixels into the first four slots of outputBuffer. Width
   * and height are taken after transforms, so a view scaled 2x reports twice its layout width.
   */
  private static void a(View view, int[] outputBuffer) {
    RectF tmpBounds = new RectF();
    tmpBounds.set(0, 0, view.getWidth(), view.getHeight());
    c(view, tmpBounds);
    outputBuffer[0] = Math.round(tmpBounds.left);
    outputBuffer[1] = Math.round(tmpBounds.top);
    outputBuffer[2] = Math.round(tmpBounds.right - tmpBounds.left);
    outputBuffer[3] = Math.round(tmpBounds.bottom - tmpBounds.top);
  }

  /**
   * Returns six values. Entries 0 and 1 are zero, and entries 2 to 5 are the view's left, top,
   * width and height relative to the view from RootViewUtil.getRootView, each passed through
   * PixelUtil.toDIPFromPixel.
   */
  public static float[] d(View view) {
    View rootView = (View) RootViewUtil.getRootView(view);
    if (rootView == null || view == null) {
      // the first entry marks a view that could not be measured
      float[] result = new float[6];
      result[0] = -1234567;
      return result;
    }

    int[] bounds = new int[4];
    // Only the root's position is kept. For example, a root at (0, 50) and a view at (10, 80) give
    // a relative left of 10 and top of 30.
    a(rootView, bounds);
    int blockLeft = bounds[0];
    int blockTop = bounds[1];

    a(view, bounds);
    bounds[0] -= blockLeft;
    bounds[1] -= blockTop;

    float[] result = new float[6];
    result[1] = 0;
    result[0] = 0;
    for(int i = 2; i < 6; i++) {
      // Slots 0 to 3 of bounds land in result slots 2 to 5.
      result[i] = PixelUtil.toDIPFromPixel(bounds[i - 2]);
    }

    return result;
  }

  private static void c(View root, RectF rect) {
    // The view's own matrix is applied before adding its left and top, because getMatrix acts in
    // the view's local coordinates.
    Matrix matrix = root.getMatrix();
    if (!matrix.isIdentity()) {
      matrix.mapRect(rect);
    }
    rect.offset(root.getLeft(), root.getTop());
    ViewParent parent = root.getParent();
    // The walk stops at the first parent that is not a View, so coordinates end up relative to the
    // topmost View in the chain.
    while (parent instanceof View) {
      View parentView = (View) parent;
      // A parent's scroll shifts its content back. For example, a child 100px down in a parent
      // scrolled by 40px sits at 60px.
      rect.offset(-parentView.getScrollX(), -parentView.getScrollY());
      matrix = parentView.getMatrix();
      if (!matrix.isIdentity()) {
        matrix.mapRect(rect);
      }
      rect.offset(parentView.getLeft(), parentView.getTop());
      parent = parentView.getParent();
    }
  }

  /**
   * Offsets pass through PixelUtil.toPixelFromDIP and are rounded to ints. Views other than the handled scroll types
   * are logged and ignored.
   */
  public static void e(View view, double x, double y, boolean animated) {
    // For example, x = 10 at a density of 2 becomes 20 pixels.
    int offsetX = Math.round(PixelUtil.toPixelFromDIP(x));
    int offsetY = Math.round(PixelUtil.toPixelFromDIP(y));

    boolean isHorizontal;
    if (view instanceof ReactHorizontalScrollView) {
      isHorizontal = true;
    } else {
      // a refresh container is scrolled through its inner scroll view
      if (view instanceof ReactSwipeRefreshLayout) {
        // When b finds no ReactScrollView child it returns null, the instanceof check below fails,
        // and the warning path returns.
        view = b((ReactSwipeRefreshLayout) view);
      }
      if (!(view instanceof ReactScrollView)) {
        Log.w("REANIMATED", "NativeMethodsHelper: Unhandled scroll view type - allowed only {ReactScrollView, ReactHorizontalScrollView}");
        return;
      }
      isHorizontal = false;
    }

    if (animated) {
      if (isHorizontal) {
        ((ReactHorizontalScrollView) view).smoothScrollTo(offsetX, offsetY);
      } else {
        ((ReactScrollView) view).smoothScrollTo(offsetX, offsetY);
      }
    } else {
      if (isHorizontal) {
        ((ReactHorizontalScrollView) view).scrollTo(offsetX, offsetY);
      } else {
        ((ReactScrollView) view).scrollTo(offsetX, offsetY);
      }
    }
  }

  /**
   * Returns the first direct child that is a ReactScrollView, or null when there is none.
   */
  private static ReactScrollView b(ReactSwipeRefreshLayout _EXSwipeRefreshLayout) {
    ReactScrollView _EXInternalScrollView = null;
    for (int i = 0; i < _EXSwipeRefreshLayout.getChildCount(); i++ ) {
      if (_EXSwipeRefreshLayout.getChildAt(i) instanceof ReactScrollView) {
        _EXInternalScrollView = (ReactScrollView) _EXSwipeRefreshLayout.getChildAt(i);
        break;
      }
    }
    return _EXInternalScrollView;
  }
}
