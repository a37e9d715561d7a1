/*
 * Replaces LinearSnapHelper's fling target so a fast horizontal fling snaps to the first or last
 * visible item instead of a distance-based position. Only velocityX is considered, so vertical
 * flings always stay on the current snap view.
 */
package com.mivaria.playrabbits.Comman;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SnapHelperOneByOne extends LinearSnapHelper {

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {

        // Layout managers that cannot report a scroll direction get no fling target.
        if (!(layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider)) {
            return RecyclerView.NO_POSITION;
        }

        final View currentView = findSnapView(layoutManager);

        if(currentView == null){
            return RecyclerView.NO_POSITION;
        }

        // Assumes a LinearLayoutManager; any other ScrollVectorProvider throws ClassCastException
        // here.
        final LinearLayoutManager myLayoutManager = (LinearLayoutManager) layoutManager;
        final int firstVisibleIndex = myLayoutManager.findFirstVisibleItemPosition();
        final int lastVisibleIndex = myLayoutManager.findLastVisibleItemPosition();

        final int currentIndex = layoutManager.getPosition(currentView);

        int targetIndex = currentIndex;

        // For example, velocityX 500 targets the last visible item, -500 the first, and anything
        // from -400 to 400 keeps the current one.
        if(velocityX > 400){
            targetIndex = lastVisibleIndex;
        }
        else if(velocityX < -400){
            targetIndex = firstVisibleIndex;
        }

        // The visible-position lookups return NO_POSITION when no item is visible.
        if(targetIndex == RecyclerView.NO_POSITION){
            return RecyclerView.NO_POSITION;
        }

        return targetIndex;
    }
}
