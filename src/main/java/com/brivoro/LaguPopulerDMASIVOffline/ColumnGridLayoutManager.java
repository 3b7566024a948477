/*
 * Grid layout manager that can raise its column count to suit the RecyclerView's real width.
 * setSpanCount stores the requested count in spanCount, while the computed count is applied
 * through super.setSpanCount, so it never overwrites the request. The count is recomputed when the
 * view is attached; if the view has no width yet, a one-time global-layout listener recomputes it
 * after layout.
 */
package com.brivoro.LaguPopulerDMASIVOffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    /**
     * Weak, so the manager does not keep the view alive; reset to empty in onDetachedFromWindow.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first so that it runs only once; the older method
                // name is used before Jelly Bean.
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.calculateSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int calculateSpanCount(int requestedCount) {
        RecyclerView recyclerView = this.recyclerRef.get();
        if (recyclerView == null) {
            return requestedCount;
        }
        // A width of zero means layout has not happened yet, so the requested count is used until
        // the listener tries again.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            return requestedCount;
        }
        Context context = recyclerView.getContext();
        // Only adaptive screens change the count; on other screens the requested count is used.
        if (ScreenUtils.isAdaptive(context)) {
            int width = recyclerView.getWidth();
            int targetWidth = ScreenUtils.getBaseWidth(context) / requestedCount;
            int bestDiff = Integer.MAX_VALUE;
            int bestCount = requestedCount;
            int previousDiff = Integer.MAX_VALUE;
            // Try up to 8 extra columns and keep the count whose column width is closest to the target
            for (int offset = 0; offset < 9; offset++) {
                // With width 1080, requested 2 and a base width of 720, the target is 360: 2
                // columns give 540 (diff 180), 3 give 360 (diff 0, best), and 4 give 270 (diff 90,
                // more than the previous 0), so 3 is returned. The strict less-than keeps the
                // smaller count on ties.
                int diff = Math.abs((width / (requestedCount + offset)) - targetWidth);
                if (diff < bestDiff) {
                    bestCount = requestedCount + offset;
                    bestDiff = diff;
                } else if (diff > previousDiff) {
                    return bestCount;
                }
                previousDiff = diff;
            }
            return bestCount;
        }
        return requestedCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerRef = new WeakReference<>(recyclerView);
        // Recomputes from the stored request, not from the span the grid currently uses.
        super.setSpanCount(calculateSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
