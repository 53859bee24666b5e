/*
 * ListView with a pull-to-refresh header kept at position 0 and an optional load-more footer.
 * While the list is at the top, dragging down grows the header content by the finger distance
 * divided by 1.8. Releasing at or above refreshHeight (60 dp) calls onRefresh and holds the header
 * open until stopRefresh; a shorter pull collapses it. A tap on the footer calls onLoadMore until
 * stopLoadMore. The refreshing and loading flags stop repeat callbacks while a request is running.
 */
package net.tellafen.carRepairing.customWidget.refreshView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.tellafen.carRepairing.R;

/**
 * 带下拉刷新头部和加载更多尾部的ListView，头部占据位置0
 */
public class XListView extends ListView {

	/**
	 * Damping ratio: a 90 px finger move grows the header by 50 px.
	 */
	private static final float OFFSET_RADIO = 1.8f;
	private static final int REFRESH_HEIGHT_DP = 60;

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener listener;
	private View headerContent, footerView, footerProgress;
	private TextView headerHint, headerTime, footerHint;
	/**
	 * pullLoadEnable starts false, so the footer is only attached once setPullLoadEnable(true) is
	 * called.
	 */
	private boolean pullRefreshEnable = true, pullLoadEnable, refreshing, loading;
	/**
	 * -1 means no position has been recorded; the first move after a reset then counts as a zero
	 * delta.
	 */
	private float lastY = -1;
	private int refreshHeight;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		View header = inflater.inflate(R.layout.xlistview_header, this, false);
		headerContent = header.findViewById(R.id.xlistview_header_content);
		headerHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		headerTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		// The header starts collapsed, and it is added as non-selectable so it never fires item
		// clicks.
		setHeaderHeight(0);
		addHeaderView(header, null, false);
		footerView = inflater.inflate(R.layout.xlistview_footer, this, false);
		footerProgress = footerView.findViewById(R.id.xlistview_footer_progressbar);
		footerHint = (TextView) footerView.findViewById(R.id.xlistview_footer_hint_textview);
		footerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// For example, at density 3.0 the refresh threshold is 180 px.
		refreshHeight = (int) (REFRESH_HEIGHT_DP * getResources().getDisplayMetrics().density);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnable = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		// Comparing with the current flag means the footer is added or removed only once; repeated
		// calls with the same value do nothing.
		if (enable && !pullLoadEnable) {
			addFooterView(footerView, null, false);
		} else if (!enable && pullLoadEnable) {
			removeFooterView(footerView);
		}
		pullLoadEnable = enable;
	}

	/**
	 * The time label changes only if a refresh was running; the hint reset and the collapse happen
	 * every time.
	 */
	public void stopRefresh() {
		if (refreshing) {
			refreshing = false;
			headerTime.setText(new SimpleDateFormat("HH:mm:ss").format(new Date()));
		}
		headerHint.setText(R.string.xlistview_header_hint_normal);
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		loading = false;
		footerProgress.setVisibility(View.GONE);
		footerHint.setText(R.string.xlistview_footer_hint_normal);
	}

	private void startLoadMore() {
		// Taps while a load is running, or before a listener is set, are ignored.
		if (loading || listener == null) {
			return;
		}
		loading = true;
		footerProgress.setVisibility(View.VISIBLE);
		// The footer shows the header's loading string.
		footerHint.setText(R.string.xlistview_header_hint_loading);
		listener.onLoadMore();
	}

	private void setHeaderHeight(int height) {
		// Negative heights from upward drags are clamped to 0.
		headerContent.getLayoutParams().height = Math.max(height, 0);
		headerContent.requestLayout();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = lastY == -1 ? 0 : ev.getRawY() - lastY;
			lastY = ev.getRawY();
			int visible = headerContent.getLayoutParams().height;
			// The header takes the move only when pulling is enabled, no refresh is running, the
			// header row is first visible, and the header is already open or the finger moves
			// down. Returning true keeps the list from scrolling at the same time.
			if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0 && (visible > 0 || deltaY > 0)) {
				// Example: header at 0 and a 36 px downward move gives 20 px; the int cast drops
				// fractions.
				visible += (int) (deltaY / OFFSET_RADIO);
				setHeaderHeight(visible);
				headerHint.setText(visible >= refreshHeight ? R.string.xlistview_header_hint_ready
						: R.string.xlistview_header_hint_normal);
				return true;
			}
			break;
		// Any other action, including UP, CANCEL and extra-pointer events, ends the pull and
		// clears lastY.
		default:
			lastY = -1;
			// Without a listener, a full pull only collapses the header.
			if (!refreshing && headerContent.getLayoutParams().height >= refreshHeight && listener != null) {
				refreshing = true;
				headerHint.setText(R.string.xlistview_header_hint_loading);
				// The header snaps to exactly refreshHeight while the refresh runs.
				setHeaderHeight(refreshHeight);
				listener.onRefresh();
			} else if (!refreshing) {
				setHeaderHeight(0);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
