package com.ixdaria.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Places children left to right and wraps to a new line when the next child plus itemSpacingPx
 * would exceed the available width. Each line is as tall as its tallest child, and children are
 * centered vertically within it.
 */
public class FlowLayout extends ViewGroup {
	private int itemSpacingPx = 0;
	private int lineSpacingPx = 0;

	public FlowLayout(Context context) {
		super(context);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setItemSpacingPx(int pixels) {
		itemSpacingPx = pixels;
		requestLayout();
	}

	public void setLineSpacingPx(int pixels) {
		lineSpacingPx = pixels;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Available width limits from the parent
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		// Without a width limit everything stays on one line and nothing wraps.
		int maxLineWidth = Integer.MAX_VALUE; // For UNSPECIFIED (e.g., inside HorizontalScrollView)

		if (widthMode != MeasureSpec.UNSPECIFIED) {
			// AT_MOST and EXACTLY both mean “use up to `widthSize` minus my padding”
			maxLineWidth = Math.max(1, widthSize - getPaddingLeft() - getPaddingRight());
		}

		// Pass this limit to children via MeasureSpec to let them wrap naturally
		final boolean limitedChildWidth = (maxLineWidth != Integer.MAX_VALUE);
		final int childMeasuredWidthSpec = limitedChildWidth
				? MeasureSpec.makeMeasureSpec(maxLineWidth, MeasureSpec.AT_MOST)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		// Heights are unconstrained, so children report their natural height.
		final int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

		// First pass: give children their chance to declare their desired size
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;

			// If a child wants MATCH_PARENT and we know our limit, clamp it.
			LayoutParams lp = child.getLayoutParams();
			// A MATCH_PARENT child gets exactly the full line width, so it ends up on a line of
			// its own.
			if (lp != null && lp.width == LayoutParams.MATCH_PARENT && limitedChildWidth) {
				child.measure(MeasureSpec.makeMeasureSpec(maxLineWidth, MeasureSpec.EXACTLY), childHeightSpec);
			} else {
				child.measure(childMeasuredWidthSpec, childHeightSpec);
			}
		}

		// Second pass: compute our own size, wrapping lines by the same width limit
		int lineWidth = 0, lineHeight = 0, maxLineWidthUsed = 0, totalHeight = 0, lineStart = 1;

		// lineStart == 1 means the current line is empty. The first child on a line is always
		// placed there, even if it is wider than the limit.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;

			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();

			// Decide whether we need to wrap *before* adding this child to the current line.
			int totalLineWidth = childWidth + (lineStart == 1 ? 0 : itemSpacingPx);
			if (lineStart == 1 || lineWidth + totalLineWidth <= maxLineWidth) {
				// Fits on the current line
				lineWidth += totalLineWidth;
				lineHeight = Math.max(lineHeight, childHeight);
				lineStart = 0;
			} else {
				// Start a new line
				// Track where to place the new line
				totalHeight += lineHeight + lineSpacingPx;
				// Each finished line adds its height plus lineSpacingPx. For example, lines of 40
				// and 30 with 8px spacing total 78.
				maxLineWidthUsed = Math.max(maxLineWidthUsed, lineWidth);

				// Start the next line with this child (no leading spacing)
				lineWidth = childWidth;
				lineHeight = childHeight;
				lineStart = 0;
			}
		}

		// Close the last line
		if (lineStart == 0) {
			totalHeight += lineHeight;
			maxLineWidthUsed = Math.max(maxLineWidthUsed, lineWidth);
		}

		int finalWidth = maxLineWidthUsed + getPaddingLeft() + getPaddingRight();
		setMeasuredDimension(resolveSize(finalWidth, widthMeasureSpec),
				             resolveSize(totalHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int lineWidthLimit = Math.max(1, (r - l) - getPaddingLeft() - getPaddingRight());
		final List<View> currentLine = new ArrayList<>();

		int runningLineWidth = 0;
		int y = getPaddingTop();

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;

			int childWidth = child.getMeasuredWidth();

			// Decide whether to wrap to a new line
			int spacing = currentLine.isEmpty() ? 0 : itemSpacingPx;
			int requiredWidth = runningLineWidth + spacing + childWidth;
			// Uses the same wrap rule as onMeasure, but with the actual laid-out width. A line
			// that is still empty never wraps.
			if (!currentLine.isEmpty() && requiredWidth > lineWidthLimit) {
				// Flush the current line at the current y
				y += layoutLine(currentLine, y) + lineSpacingPx;

				// Start a new line
				currentLine.clear();
				runningLineWidth = 0;
				spacing = 0;
			}

			// Add to the current line
			runningLineWidth += spacing + childWidth;
			currentLine.add(child);
		}

		// Layout the final line
		if (!currentLine.isEmpty()) {
			layoutLine(currentLine, y);
		}
	}

	// Lays out a single line left → right and returns its height
	private int layoutLine(List<View> line, int y) {
		int lineHeight = 0;

		for (View view : line) {
			lineHeight = Math.max(lineHeight, view.getMeasuredHeight());
		}

		int x = getPaddingLeft();
		for (View v : line) {
			// Centers the child in the line; for example, a 30px child in a 40px line gets a top
			// offset of 5.
			int top = y + (lineHeight - v.getMeasuredHeight()) / 2;
			v.layout(x, top, x + v.getMeasuredWidth(), top + v.getMeasuredHeight());
			x += v.getMeasuredWidth() + itemSpacingPx;
		}
		return lineHeight;
	}
}
