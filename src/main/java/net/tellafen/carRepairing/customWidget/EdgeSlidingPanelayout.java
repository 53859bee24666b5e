/*
 * Limits when the sliding pane intercepts touches: a press that starts more than 30 dp from the
 * left edge while the pane is closed is left to the child views.
 */
package net.tellafen.carRepairing.customWidget;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 只有从左边缘开始的滑动才能拉出菜单
 */
public class EdgeSlidingPanelayout extends SlidingPaneLayout {

	private static final int EDGE_DP = 30;

	public EdgeSlidingPanelayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && !isOpen()
				&& ev.getX() > EDGE_DP * getResources().getDisplayMetrics().density) {
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
