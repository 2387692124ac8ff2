/*
 * Stacks children like a FrameLayout but draws them in an order set by a per-child integer
 * priority, with ties broken by the order in which children were added. Priorities and insertion
 * tokens live on the container's own LayoutParams subclass. setPriority and the add and remove
 * callbacks only mark the cached order dirty, and the order is rebuilt lazily at the next draw or
 * touch dispatch. getChildDrawingOrder then maps each drawing position to a child index from that
 * cache, so lower priorities are drawn first and higher ones end up on top.
 */
package com.ixdaria.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

public class PriorityContainerLayout extends FrameLayout {

    /**
     * Child indices sorted back to front: entry i is the child drawn at drawing position i. It is
     * null when there are fewer than two children.
     */
    private int[] cachedDrawingOrder;
    /**
     * Scratch array for the merge step, reallocated together with cachedDrawingOrder so both
     * always match the child count.
     */
    private int[] tempSortBuffer;
    /**
     * Source of insertion tokens. It starts at 1 so stamped children never carry the -1 default of
     * fresh LayoutParams.
     */
    private long localInsertionCounter = 1;

    /**
     * Starts true so the first draw or touch builds the order.
     */
    private boolean drawingOrderDirty = true;

    public PriorityContainerLayout(Context context) {
        super(context);
        init();
    }

    public PriorityContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Without this flag the framework never calls getChildDrawingOrder, and the priority order
        // would be ignored.
        setChildrenDrawingOrderEnabled(true);
    }

    /**
     * Set the priority for a child view. Higher priority views are drawn on top.
     * @param value Priority value (higher = front, lower = back)
     * @param child The child view
     */
    public void setPriority(int value, View child) {
        // Views that are not direct children of this container are ignored silently.
        if (child.getParent() == this) {
            // Elevation is set on every call, even when the stored priority is unchanged.
            ViewCompat.setElevation(child, value);

            final LayoutParams lp = ensurePriorityLayoutParams(child);
            // Only a real change marks the order dirty, so repeated calls with the same value
            // cause no extra invalidate.
            if (lp.priority != value) {
                lp.priority = value;
                markDrawingOrderDirty();
            }
        }
    }

    public int getPriority(View child) {
        // Returns 0 for views of other parents and for children whose params carry no priority,
        // matching the default the comparator uses.
        if (child.getParent() != this) {
            return 0;
        }
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (lp instanceof LayoutParams) {
            return ((LayoutParams) lp).priority;
        }
        return 0;
    }

    @Override
    public void onViewAdded(android.view.View child) {
        super.onViewAdded(child);

        final LayoutParams lp = ensurePriorityLayoutParams(child);
        // Each added child gets the next token, so among equal priorities the earlier-added child
        // sorts first and is drawn behind. Example: A then B added with priority 0 get tokens 1
        // and 2, so B draws over A.
        lp.insertionToken = localInsertionCounter++;
        // If the increment wrapped past Long.MAX_VALUE, the counter restarts at 1 so tokens stay
        // positive.
        if (localInsertionCounter < 0) {
            localInsertionCounter = 1;
        }
        markDrawingOrderDirty();
    }

    @Override
    public void onViewRemoved(android.view.View child) {
        super.onViewRemoved(child);
        // Removal shifts child indices, so the cached index mapping is stale and must be rebuilt.
        markDrawingOrderDirty();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touch dispatch also consults the custom drawing order to pick which child receives an
        // event. The order is refreshed here too, so the topmost drawn child is first in line for
        // touches.
        if (drawingOrderDirty) {
            rebuildDrawingOrder();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (drawingOrderDirty) {
            rebuildDrawingOrder();
        }
        super.dispatchDraw(canvas);
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int drawingIndex) {
        // Falls back to identity order when the cache is missing or sized for a different child
        // count, such as between an add and the next rebuild.
        if (childCount <= 1 || cachedDrawingOrder == null || cachedDrawingOrder.length != childCount) {
            return drawingIndex;
        }
        return cachedDrawingOrder[drawingIndex];
    }

    private void markDrawingOrderDirty() {
        drawingOrderDirty = true;
        // Invalidating schedules a redraw, and that redraw is where the rebuild actually happens.
        invalidate();
    }

    private void rebuildDrawingOrder() {
        // The flag is cleared first; every path below leaves the cache consistent with the current
        // children.
        drawingOrderDirty = false;

        final int count = getChildCount();
        // With zero or one child no ordering is needed, and a null cache makes
        // getChildDrawingOrder use identity order.
        if (count <= 1) {
            cachedDrawingOrder = null;
            return;
        }

        if (cachedDrawingOrder == null || cachedDrawingOrder.length != count) {
            cachedDrawingOrder = new int[count];
            tempSortBuffer = new int[count];
        }

        // Sorting always starts from the identity permutation, so the result depends only on
        // current priorities and tokens, not on the previous order.
        for (int i = 0; i < count; i++) {
            cachedDrawingOrder[i] = i;
        }

        mergeSort(cachedDrawingOrder, tempSortBuffer, 0, count);
    }

    /**
     * Sorts source[start, end) in ascending comparator order. Ties take the left element (<= 0),
     * so the sort is stable and children that compare equal keep their index order.
     */
    private void mergeSort(final int[] source, final int[] temp, final int start, final int end) {
        final int span = end - start;
        if (span <= 1) {
            return;
        }

        // Example: start 0 and end 5 split into [0,2) and [2,5).
        final int middle = start + (span / 2);
        mergeSort(source, temp, start, middle);
        mergeSort(source, temp, middle, end);

        int left = start;
        int right = middle;
        int target = start;

        while (left < middle && right < end) {
            if (compareChildIndices(source[left], source[right]) <= 0) {
                temp[target++] = source[left++];
            } else {
                temp[target++] = source[right++];
            }
        }

        while (left < middle) {
            temp[target++] = source[left++];
        }
        while (right < end) {
            temp[target++] = source[right++];
        }

        // Copies the merged run back so the caller and the next merge level read sorted data from
        // source.
        System.arraycopy(temp, start, source, start, span);
    }

    private int compareChildIndices(final int leftIndex, final int rightIndex) {
        final View leftView = getChildAt(leftIndex);
        final View rightView = getChildAt(rightIndex);
        final ViewGroup.LayoutParams leftLp = leftView.getLayoutParams();
        final ViewGroup.LayoutParams rightLp = rightView.getLayoutParams();

        // Children without priority params count as priority 0.
        final int leftPriority = leftLp instanceof LayoutParams ? ((LayoutParams) leftLp).priority : 0;
        final int rightPriority = rightLp instanceof LayoutParams ? ((LayoutParams) rightLp).priority : 0;

        if (leftPriority != rightPriority) {
            return Integer.compare(leftPriority, rightPriority);
        }

        // Children without priority params get the largest token, so they sort after stamped
        // children of equal priority and are drawn over them.
        final long leftToken = leftLp instanceof LayoutParams ? ((LayoutParams) leftLp).insertionToken : Long.MAX_VALUE;
        final long rightToken = rightLp instanceof LayoutParams ? ((LayoutParams) rightLp).insertionToken : Long.MAX_VALUE;
        return Long.compare(leftToken, rightToken);
    }

    private LayoutParams ensurePriorityLayoutParams(View child) {
        // If the child already has priority params, they are returned as is. Otherwise its params
        // are copied into a new priority instance, keeping margins and gravity where the source
        // type has them. The copy is installed on the child so later writes to priority or token
        // stick.
        final ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (lp instanceof LayoutParams) {
            return (LayoutParams) lp;
        }

        final LayoutParams result;
        if (lp instanceof FrameLayout.LayoutParams) {
            result = new LayoutParams((FrameLayout.LayoutParams) lp);
        } else if (lp instanceof ViewGroup.MarginLayoutParams) {
            result = new LayoutParams((ViewGroup.MarginLayoutParams) lp);
        } else {
            result = new LayoutParams(lp);
        }
        child.setLayoutParams(result);
        return result;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Because only the subclass is accepted, the framework runs any other params through
        // generateLayoutParams(ViewGroup.LayoutParams) when a child is added.
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // The most specific type is checked first so FrameLayout gravity and margins survive the
        // conversion.
        if (p instanceof FrameLayout.LayoutParams) {
            return new LayoutParams((FrameLayout.LayoutParams) p);
        } else if (p instanceof ViewGroup.MarginLayoutParams) {
            return new LayoutParams((ViewGroup.MarginLayoutParams) p);
        }
        return new LayoutParams(p);
    }

    public static class LayoutParams extends FrameLayout.LayoutParams {
        /**
         * Higher values draw later and therefore on top; the default is 0.
         */
        private int priority = 0;
        /**
         * Stamped by onViewAdded; -1 means the params were never stamped by a container.
         */
        long insertionToken = -1;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(android.content.Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(FrameLayout.LayoutParams source) {
            super(source);
        }

        public int getPriority() {
            return priority;
        }
    }
}
