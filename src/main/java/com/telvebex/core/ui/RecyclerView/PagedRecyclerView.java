package com.telvebex.core.ui.RecyclerView;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A horizontal grid that scrolls a whole page (one view width) at a time. A fling moves one page in
 * its direction; a drag that stops between pages settles on the nearest page.
 */
public class PagedRecyclerView extends RecyclerView {

    private int totalPage = 1;
    private int currentPage = 0;

    public PagedRecyclerView(Context context) {
        super(context);
    }

    public PagedRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PagedRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Lays the items out in rows, filling each column top to bottom and scrolling sideways. */
    public void setHorizontalGridLayout(Context context, int rows) {
        setLayoutManager(new GridLayoutManager(context, rows, GridLayoutManager.HORIZONTAL, false));
    }

    /** Sets the page count for itemCount items, rows x columns to a page; at least one page. */
    public void setHorizontalGridTotalPage(int itemCount, int rows, int columns) {
        int perPage = Math.max(1, rows * columns);
        totalPage = Math.max(1, (itemCount + perPage - 1) / perPage);
        if (currentPage >= totalPage) {
            currentPage = totalPage - 1;
            scrollToPage(currentPage);
        }
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        if (getWidth() == 0 || velocityX == 0) {
            return super.fling(velocityX, velocityY);
        }
        int page = pageAtOffset();
        scrollToPage(velocityX > 0 ? page + 1 : page);
        return true;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE && getWidth() > 0) {
            int offset = computeHorizontalScrollOffset();
            int page = Math.round(offset / (float) getWidth());
            int maxOffset = Math.max(0, computeHorizontalScrollRange() - computeHorizontalScrollExtent());
            if (offset != Math.min(page * getWidth(), maxOffset)) {
                scrollToPage(page);
            } else {
                currentPage = page;
            }
        }
    }

    // The page whose left edge is at or before the current scroll offset.
    private int pageAtOffset() {
        return computeHorizontalScrollOffset() / getWidth();
    }

    private void scrollToPage(int page) {
        if (getWidth() == 0) {
            return;
        }
        currentPage = Math.max(0, Math.min(page, totalPage - 1));
        // A short last page can't scroll fully into place; it stops at the end of the range.
        int maxOffset = Math.max(0, computeHorizontalScrollRange() - computeHorizontalScrollExtent());
        int dx = Math.min(currentPage * getWidth(), maxOffset) - computeHorizontalScrollOffset();
        if (dx != 0) {
            smoothScrollBy(dx, 0);
        }
    }
}
