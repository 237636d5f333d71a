// Stand-in for SwipyRefreshLayout (not served): a layout that hands a vertical swipe past its
// child's top or bottom edge on to its listener as a refresh from that edge.
package com.orangegangsters.github.swipyrefreshlayout.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipyRefreshLayout extends FrameLayout {
    public interface OnRefreshListener {
        void onRefresh(SwipyRefreshLayoutDirection direction);
    }

    private OnRefreshListener listener;
    private boolean refreshing;
    private float downY;
    private final int touchSlop;

    public SwipyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnRefreshListener(OnRefreshListener listener) { this.listener = listener; }

    public boolean isRefreshing() { return refreshing; }

    public void setRefreshing(boolean refreshing) { this.refreshing = refreshing; }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) downY = ev.getY();
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && edgeSwipe(ev.getY() - downY) != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            return true;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            SwipyRefreshLayoutDirection direction = edgeSwipe(ev.getY() - downY);
            if (direction != null && !refreshing && listener != null) {
                refreshing = true;
                listener.onRefresh(direction);
            }
        }
        return true;
    }

    /** A pull down with the child at its top refreshes from the top; a pull up at its bottom, from the bottom. */
    private SwipyRefreshLayoutDirection edgeSwipe(float dy) {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        if (dy > touchSlop && (child == null || !child.canScrollVertically(-1))) return SwipyRefreshLayoutDirection.TOP;
        if (dy < -touchSlop && (child == null || !child.canScrollVertically(1))) return SwipyRefreshLayoutDirection.BOTTOM;
        return null;
    }
}
