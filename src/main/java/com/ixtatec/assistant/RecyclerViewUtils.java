/*
 * Static helpers for RecyclerView scrolling and views. hasWrappedItemsScrolled relies on
 * firstCompletelyVisiblePosition, which in turn uses minPosition for staggered grids. The other
 * helpers cover screen size, string formatting and detaching a view.
 */
package com.ixtatec.assistant;

import android.content.Context;
import android.graphics.Point;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class RecyclerViewUtils {
	
	/**
	 * Scroll duration in ms for a distance, capped at 500 ms.
	 * @param dx distance to scroll
	 * @param ndx reference distance
	 * @return the duration, 0 when dx is 0
	 */
	public static int computeScrollDuration(int dx, int ndx) {
        // Example: dx 300 and ndx 600 give (0.5 + 1) * 200 = 300 ms. dx 1200 gives 600, which is
        // capped to 500. Any non-zero dx takes at least 200 ms. A negative dx uses its absolute
        // value.
        final float MILLISECONDS_PER_PX = 200f; // regular speed
        // An ndx of 0 makes the float division infinite, the int cast then yields
        // Integer.MAX_VALUE, and the cap returns 500.
        final int duration = (int) (((float) Math.abs(dx) / ndx + 1) * MILLISECONDS_PER_PX);
        final int MAX_SCROLL_DURATION = 500;
        return dx == 0 ? 0 :  Math.min(duration, MAX_SCROLL_DURATION);
	}

	private static int minPosition(int[] positions) {
        int min = Integer.MAX_VALUE;
        for (int position : positions) {
            int _p;
            // NO_POSITION entries are ignored. Example: [-1, 4, 2] gives 2. An array of only
            // NO_POSITION, or an empty array, gives Integer.MAX_VALUE.
            _p = (position == RecyclerView.NO_POSITION) ? min : position;
            min = _p < min ? _p : min;
        }
        return min;
	}

    public static Point getScreenSize(Context context) {
        // "window" is the system service name for WindowManager.
        WindowManager windowManager = (WindowManager) context.getSystemService("window");
        return new Point(windowManager.getDefaultDisplay().getWidth(), windowManager.getDefaultDisplay().getHeight());
    }

    /**
     * base must hold exactly one integer format specifier to receive total.
     */
    public static String formatString(String base, int total) {
        return String.format(base, total);
    }

    public static void removeFromParent(final View view) {
        if (view != null) {
            final ViewGroup parent = (ViewGroup)view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        }
    }

    public static boolean hasWrappedItemsScrolled(RecyclerView view) {
        boolean result = false;
        final RecyclerView.Adapter adapter = view.getAdapter();
        // Any adapter other than RefreshRecyclerAdapter counts as not scrolled.
        if (adapter instanceof RefreshRecyclerAdapter) {
            int position = firstCompletelyVisiblePosition(view);
            // NO_POSITION and 0 count as not scrolled. A staggered grid with no completely visible
            // item gives Integer.MAX_VALUE, which also counts as not scrolled.
            if (position > 0 && position != Integer.MAX_VALUE) {
                result = true;
            }
        }
        return result;
    }

    
    public static int firstCompletelyVisiblePosition(RecyclerView v) {
        // A layout manager of any other type, including null, throws the RuntimeException below.
        final RecyclerView.LayoutManager manager = v.getLayoutManager();
        int position = RecyclerView.NO_POSITION;
        if (manager instanceof LinearLayoutManager) {
            position = ((LinearLayoutManager)manager).findFirstCompletelyVisibleItemPosition();
        } else if (manager instanceof GridLayoutManager) {
            position = ((LinearLayoutManager)manager).findFirstCompletelyVisibleItemPosition();
        } else if (manager instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager sggm = (StaggeredGridLayoutManager)manager;
            int[] positions = new int[sggm.getSpanCount()];
            sggm.findFirstCompletelyVisibleItemPositions(positions);
            position = minPosition(positions);
        } else {
            throw new RuntimeException("Unsupported LayoutManager used. Valid ones are LinearLayoutManager, GridLayoutManager and StaggeredGridLayoutManager");
        }
        return position;
    }


}
