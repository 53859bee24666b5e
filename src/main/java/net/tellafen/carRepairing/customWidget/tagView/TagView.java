/*
 * Flow layout that places children left to right and wraps them onto a new row when the width runs
 * out, with an 8 dp gap between tags and between rows. setAdapter replaces all children with the
 * adapter's views. onMeasure runs the same wrapping to size the group, and onLayout repeats it
 * with the measured child sizes to place each one.
 */
package net.tellafen.carRepairing.customWidget.tagView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 把标签按行排列，一行放不下时换行
 */
public class TagView extends ViewGroup {

	private int gap;

	public TagView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 8 dp becomes 24 px at density 3.0.
		gap = (int) (8 * getResources().getDisplayMetrics().density);
	}

	public void setAdapter(TagAdapterInterface adapter) {
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			addView(adapter.getView(i), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		// With an UNSPECIFIED width there is no limit to wrap against, so every tag stays on one
		// row.
		boolean bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
		int x = 0, y = 0, rowHeight = 0, width = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			// With x > 0, a tag wider than the row starts its own row instead of leaving an empty
			// one. Example: maxWidth 300, gap 8, widths 120 each: after two tags x = 256, and 256
			// + 120 > 300 wraps the third.
			if (bounded && x > 0 && x + child.getMeasuredWidth() > maxWidth) {
				x = 0;
				y += rowHeight + gap;
				rowHeight = 0;
			}
			x += child.getMeasuredWidth() + gap;
			// Subtracting the gap keeps the trailing gap out of the measured width.
			width = Math.max(width, x - gap);
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
		setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(y + rowHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The right edge is measured from the group's own left, so maxWidth here is the right
		// limit that x, which starts at the left padding, is checked against.
		int maxWidth = r - l - getPaddingRight();
		int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			// This is the same wrap test as onMeasure, shifted by the left padding, so the rows
			// here match the measured rows.
			if (x > getPaddingLeft() && x + w > maxWidth) {
				x = getPaddingLeft();
				y += rowHeight + gap;
				rowHeight = 0;
			}
			child.layout(x, y, x + w, y + h);
			x += w + gap;
			rowHeight = Math.max(rowHeight, h);
		}
	}
}
