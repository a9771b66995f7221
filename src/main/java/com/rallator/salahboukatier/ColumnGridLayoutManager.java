package com.rallator.salahboukatier;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that may choose its number of columns at runtime, picking the count whose
 * column width is closest to a reference width.
 *
 * @see GridLayoutManager
 */

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Inner listener class that implements
     * {@link ViewTreeObserver.OnGlobalLayoutListener} to recalculate the span count once the
     * RecyclerView's layout has been completed.
     */
    protected final class SpanRecalcListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanRecalcListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
		public final void onGlobalLayout() {
        	// Removed first so each listener fires once. Every zero-width call to computeSpanCount
        	// registers a new one.
        	final RecyclerView recyclerView = this.recyclerView;
            // removeOnGlobalLayoutListener exists only from API 16; older versions use the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)	{
              recyclerView
                      .getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
              recyclerView
                      .getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            final GridLayoutManager layoutManager = ((GridLayoutManager) this.recyclerView.getLayoutManager());
            layoutManager.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.originalSpanCount));
        }
    }

    /** Current span count. */
    protected int spanCount;

    /** The span count given at construction, from which every computation starts. */
    protected final int originalSpanCount;

    /** Reference to the RecyclerView this ColumnGridLayoutManager is attached to. */
    protected WeakReference<RecyclerView> recyclerViewRef;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.originalSpanCount = spanCount;
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Computes the number of columns the grid should have.
     *
     * <p>If the attached RecyclerView has not been measured yet, the given span count is returned
     * and the calculation is repeated once its layout has completed.</p>
     *
     * @return The number of columns the grid should have.
     */
    protected final int computeSpanCount(int originalSpanCount) {

        // After detach the reference holds null, so the given count is kept.
        final RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null)
            return originalSpanCount;

        // Width is not known yet, wait for View tree to be fully formed.
        if (recyclerView.getWidth() == 0) {
        	ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new SpanRecalcListener(recyclerView));
            return originalSpanCount;
        }

        Context context = recyclerView.getContext();

        // Only large screens adapt the column count; others keep the given one.
        if (!DisplayUtils.isLargeScreen(context)) {
        	return originalSpanCount;
        }

        // Try from originalSpanCount up to originalSpanCount + 8 columns and keep the count whose
        // column width is closest to the reference width; stop as soon as the distance grows.
        final int defaultColumnsMinimumDistance = Integer.MAX_VALUE;
        int bestColumnsMinimumDistance = defaultColumnsMinimumDistance;
        int previousColumnsMinimumDistance = defaultColumnsMinimumDistance;
        int optimalColumns = originalSpanCount;

        final int columnsExtendedMaxCount = 9;
        final int columnsExtendedMinCount = originalSpanCount;

    	// originalSpanCount must be above 0. Example: a reference width of 1200 and
    	// originalSpanCount 3 give an ideal of 400. On a view 2000 wide, 3, 4 and 5 columns are
    	// 266, 100 and 0 away; 6 columns are 67 away, so the loop stops and 5 is returned.
    	int idealColumnWidth = DisplayUtils.getReferenceWidth(context) / originalSpanCount;
        for (int columns = 0; columns < columnsExtendedMaxCount; columns++) {
            final int extendedColumns = columnsExtendedMinCount + columns;
            final int columnWidth = recyclerView.getWidth() / extendedColumns;
            final int columnsMinimumDistance = Math.abs(columnWidth - idealColumnWidth);
            if (columnsMinimumDistance < bestColumnsMinimumDistance) {
                optimalColumns = extendedColumns;
                bestColumnsMinimumDistance = columnsMinimumDistance;
            } else if (columnsMinimumDistance > previousColumnsMinimumDistance) {
            	break;
            }
            previousColumnsMinimumDistance = columnsMinimumDistance;
        }

        return optimalColumns;
    }


    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // Held weakly so this manager does not keep a detached view alive.
        this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        final int spanCount = computeSpanCount(this.originalSpanCount);
        this.setSpanCount(spanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
    	super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        // Keeps the field in step with the superclass; the layout listener and
        // onAttachedToWindow start from originalSpanCount instead.
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
