/*
 * Lets a RecyclerView grid on tablets choose its column count so that each item's width stays
 * close to the screen width divided by the base span count. On attach it keeps a weak reference to
 * the RecyclerView and recomputes the span count; if the view has no width yet, a one-shot
 * global-layout listener recomputes after layout. The overridden setSpanCount records every value,
 * so each computation starts from the last count applied.
 */
package com.prinemex.bdube;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak so that this manager does not keep a detached RecyclerView alive; empty until attach
     * and again after detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Last count given to setSpanCount and the start of the next search; the search only tries
     * counts from here upward.
     */
    protected int spanCount;

    /**
     * Removes itself on its first callback, so it recomputes exactly once after the layout that
     * gives the view a width.
     */
    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeGlobalOnLayoutListener is the only name available before Jelly Bean.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            ((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(computeColumnCount(spanCount));
        }
    }

    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
    }

    // Tries up to nine column counts from spanCount and keeps the one whose item width
    // comes closest to the preferred item width; stops early once the difference grows.
    protected final int computeColumnCount(final int spanCount) {

        final RecyclerView recyclerView = recyclerViewRef.get();
        int resultSpanCount = spanCount;

        if (recyclerView != null) {
            final int recyclerViewWidthPixels = recyclerView.getWidth();

            // A width of 0 means the view has not been laid out, so the count is kept and the
            // listener retries later; phones always keep spanCount.
            if (recyclerViewWidthPixels != 0) {
                final Context context = recyclerView.getContext();

                if (DisplayUtils.isTablet(context)) {
                    // Example: screen 2000 px and spanCount 4 give 500 px; in a 1000 px view, 4
                    // columns differ by 250 and 5 columns by 300, so the search stops at 4.
                    final int desiredItemWidthPixels = DisplayUtils.getScreenWidthPixels(context) / spanCount;
                    int optimalSpanCount = spanCount;
                    int minDiffItemWidthPixels = Integer.MAX_VALUE;
                    int lastDiffItemWidthPixels = Integer.MAX_VALUE;

                    for (int i = 0; i < 9; i++) {
                        final int thisSpanCount = spanCount + i;
                        // Integer division, so item widths round down.
                        final int thisDiffItemPixels = Math.abs(recyclerViewWidthPixels / thisSpanCount - desiredItemWidthPixels);

                        if (thisDiffItemPixels < minDiffItemWidthPixels) {
                            minDiffItemWidthPixels = thisDiffItemPixels;
                            optimalSpanCount = thisSpanCount;
                        }
                        else if (thisDiffItemPixels > lastDiffItemWidthPixels)
                            break;

                        lastDiffItemWidthPixels = thisDiffItemPixels;
                    }

                    resultSpanCount = optimalSpanCount;
                }
            }
            else
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
        }

        return resultSpanCount;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        // Set before computeColumnCount, which returns the count unchanged when the reference is
        // empty.
        recyclerViewRef = new WeakReference<>(recyclerView);

        setSpanCount(computeColumnCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView recyclerView, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);

        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        // Recording the value here covers both outside calls and this class's own recomputed
        // counts.
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }
}
