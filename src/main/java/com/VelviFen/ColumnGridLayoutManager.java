package com.VelviFen;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

// grid layout manager that adapts its span count to the width of the RecyclerView

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference, so a detached RecyclerView is not kept alive. It is cleared in
     * onDetachedFromWindow.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Calculates the span count whose column width is closest to the target column width
     *
     * @param spanCount The desired span count
     * @return Optimal span count
     */
    protected final int calculateSpanCount(int spanCount) {
        RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null) {
            return spanCount;
        }

        // A width of 0 means no layout pass yet; the listener repeats the calculation once layout
        // is done.
        if (recyclerView.getWidth() == 0) { // not laid out yet
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new GlobalLayoutListener(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();

        if (!ThemeUtils.isLandscape(context)) { // not landscape orientation?
            recyclerView.getWidth();
            return spanCount; // keep number of portrait columns as it is
        }

        // landscape mode:
        int recyclerViewWidth = recyclerView.getWidth();
        // spanCount must be at least 1. For example, a reference width of 1080 with span 2 gives a
        // target column width of 540.
        int minimumColumnWidth = ThemeUtils.getReferenceWidth(context) / spanCount;

        // try up to 9 span counts starting at spanCount; stop as soon as the difference grows again
        int iterations = 9;
        int newSpanCount = spanCount;
        int bestColumnWidthDifference = Integer.MAX_VALUE;
        int previousColumnWidthDifference = Integer.MAX_VALUE;

        // With a width of 1920, s=2,3,4,5 give column widths 960,640,480,384 and differences
        // 420,100,60,156. The difference rises at s=5, so 4 is returned.
        for (int i = 0; i < iterations; i++) {
            int s = spanCount + i;
            int newColumnWidth = recyclerViewWidth / s;
            int columnWidthDifference = Math.abs(newColumnWidth - minimumColumnWidth);

            if (columnWidthDifference < bestColumnWidthDifference) {
                newSpanCount = s;
                bestColumnWidthDifference = columnWidthDifference;
            } else if (columnWidthDifference > previousColumnWidthDifference) {
                return newSpanCount;
            }
            previousColumnWidthDifference = columnWidthDifference;
        }
        return newSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerView = new WeakReference<>(recyclerView);
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The field keeps the desired span count set by callers, so later calculations start from
        // it.
        this.spanCount = spanCount;
    }


    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            RecyclerView source = recyclerView;
            // removeOnGlobalLayoutListener exists only from API 16; older versions use the
            // deprecated name.
            if (Build.VERSION.SDK_INT < 16) {
                //noinspection deprecation
                source.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                // The listener removes itself before changing the span count, so it runs once and
                // the layout triggered by setSpanCount does not call it again.
                source.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(
                    calculateSpanCount(spanCount));
        }
    }
}
