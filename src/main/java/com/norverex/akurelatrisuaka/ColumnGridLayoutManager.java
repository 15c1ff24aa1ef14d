/*
 * Keeps a grid's span count close to a target column width that is derived from the count given at
 * construction. Attaching stores the RecyclerView weakly and recalculates the span count at once;
 * if the view has no width yet, a one-shot global layout listener repeats the calculation after
 * the first layout. Each setSpanCount call also records the count in columnCount, which seeds the
 * next calculation. The search runs only when DisplayUtils reports that the count depends on
 * orientation; otherwise the current count is kept.
 */
package com.norverex.akurelatrisuaka;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Column grid layout manager dynamically changes the span count to
 * approximate as best as possible a target column width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference lets the view be collected after use; it holds null while detached, and
     * calculateSpanCount then keeps the count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
    protected int columnCount;
    /** The count given at construction; the target column width is based on it. */
    protected final int initialColumnCount;

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
        initialColumnCount = columnCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = new WeakReference<>(view);
        this.setSpanCount(calculateSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Cleared so that later calculations fall back to the stored count.
        recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        columnCount = spanCount;
    }

    protected final int calculateSpanCount(int columnCount) {
        RecyclerView view = recyclerView.get();
        if (view == null) {
            // View is detached
            return columnCount;
        }
        if (view.getWidth() == 0) {
            // view is not shown on screen yet
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(view));
            return columnCount;
        }

        Context context = view.getContext();
        boolean countBasedOnOrientation =
                DisplayUtils.isCountBasedOnOrientation(context);
        if (countBasedOnOrientation) {
            int screenWidth = view.getWidth();
            // initialColumnCount must be at least 1 here.
            int targetColumnWidth = DisplayUtils.getTargetWidth(context) / initialColumnCount;
            int bestSpan = columnCount;
            int delta = Integer.MAX_VALUE;
            int previousDelta = delta;
            // Try span counts from 1, stopping once the column width moves away from the target
            for (int span = 1; span < columnCount + 9; span++) {
                int columnWidth = screenWidth / span;
                int realDelta = Math.abs(columnWidth - targetColumnWidth);
                if (realDelta < delta) {
                    delta = realDelta;
                    bestSpan = span;
                } else if (realDelta > previousDelta) {
                    return bestSpan;
                }
                previousDelta = realDelta;
            }

            return bestSpan;
        } else {
            return columnCount;
        }
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener is removed first so it runs only once; before Jelly Bean only the older
            // method name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
            // The outer manager's view and columnCount are read, and the result is applied to
            // whichever layout manager the view holds now.
            manager.setSpanCount(calculateSpanCount(columnCount));
        }
    }

}
