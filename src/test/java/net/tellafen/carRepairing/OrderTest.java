/*
 * Follows orders through their lists and detail screens against the shared MechanicServer: new
 * orders are accepted, pending ones finished with photos, finished ones shown with paged photos,
 * and evaluations listed by rate. XListView rows are read through the adapter its header/footer
 * adapter wraps, paging is driven by clicking the footer and refresh by synthetic drags. Tests
 * change the server mid-run, by adding an order or stopping and restarting it, to see how lists
 * react; counts asserted follow from the server's data and each test's own changes.
 */
package net.tellafen.carRepairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;

import net.tellafen.carRepairing.activity.CompleteOrderActivity;
import net.tellafen.carRepairing.activity.CompleteOrderDetailActivity;
import net.tellafen.carRepairing.activity.EvaluateActivity;
import net.tellafen.carRepairing.activity.ImageFlipActivity;
import net.tellafen.carRepairing.activity.MainActivity;
import net.tellafen.carRepairing.activity.NewOrderActivity;
import net.tellafen.carRepairing.activity.NewOrderDetailActivity;
import net.tellafen.carRepairing.activity.PreOrderActivity;
import net.tellafen.carRepairing.activity.PreOrderDetailActivity;
import net.tellafen.carRepairing.activity.RepairingDetailActivity;
import net.tellafen.carRepairing.customWidget.refreshView.XListView;

import org.junit.Test;

public class OrderTest extends AppTestBase {

	/** The rows the list's own adapter holds, without the refresh header and load-more footer. */
	private static ListAdapter rows(XListView list) {
		// Null means no data has been set yet, which waitForRows treats as not ready.
		return list.getAdapter() == null ? null : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static void waitForRows(XListView list, int count) {
		waitFor(count + " rows", () -> rows(list) != null && rows(list).getCount() == count);
	}

	private static String rowText(XListView list, int row, int id) {
		// Builds a fresh row view with no recycled view, so the text is what the adapter gives
		// now, whichever rows are on screen.
		return ((TextView) rows(list).getView(row, null, list).findViewById(id)).getText().toString();
	}

	private static void drag(View view, int action, float y) {
		long now = SystemClock.uptimeMillis();
		// Each call is a lone event at x 100 with equal down and event times; a gesture forms only
		// from the list's own state between calls.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100, y, 0));
	}

	@Test
	public void newOrderDetailAndAccept() {
		MainActivity main = signIn();
		waitForText(main, R.id.tv_remind_num, "7");
		click(main, R.id.rl_remind);
		NewOrderActivity list = follow(main, NewOrderActivity.class);
		XListView orders = list.findViewById(R.id.xlv_new_order_list);
		waitForRows(orders, 5);
		assertEquals("京A10001 大众 朗逸  白色", rowText(orders, 0, R.id.tv_car_info));
		// Position 1 is the first data row, because the refresh header takes position 0.
		orders.performItemClick(null, 1, 0);
		NewOrderDetailActivity detail = follow(list, NewOrderDetailActivity.class);
		waitForText(detail, R.id.tv_order_id, "SN1001");
		assertEquals("下单时间2026-12-01 08:00", text(detail, R.id.tv_order_time));
		assertEquals("小王", text(detail, R.id.tv_user));
		assertEquals("刹车异响", text(detail, R.id.tv_error_desc));
		click(detail, R.id.rl_contact);
		Intent dial = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13900000001", dial.getDataString());
		click(detail, R.id.btn_confirm);
		PreOrderDetailActivity accepted = follow(detail, PreOrderDetailActivity.class);
		waitForText(accepted, R.id.tv_order_id, "SN1001");

		// Accepting moves one order from new to pending: the remind count goes from 7 to 6 and the
		// pending count from 2 to 3.
		MainActivity dashboard = start(MainActivity.class, null);
		waitForText(dashboard, R.id.tv_remind_num, "6");
		assertEquals("3", text(dashboard, R.id.tv_list_num));
	}

	@Test
	public void listPagingAppendsRefreshReplacesAndStopsAtLastPage() {
		MainActivity main = signIn();
		click(main, R.id.rl_remind);
		NewOrderActivity list = follow(main, NewOrderActivity.class);
		XListView orders = list.findViewById(R.id.xlv_new_order_list);
		waitForRows(orders, 5);
		// a drag whose ACTION_DOWN went to the footer
		View header = orders.getAdapter().getView(0, null, orders).findViewById(R.id.xlistview_header_content);
		// No ACTION_DOWN reaches the list, so these moves must not count as a pull: the header
		// height stays 0 and no refresh starts.
		drag(orders, MotionEvent.ACTION_MOVE, 300);
		drag(orders, MotionEvent.ACTION_MOVE, 200);
		drag(orders, MotionEvent.ACTION_UP, 200);
		assertEquals(0, header.getLayoutParams().height);

		// The footer is the adapter's last position; this same view is clicked again after later
		// loads.
		View footer = orders.getAdapter().getView(orders.getAdapter().getCount() - 1, null, orders);
		footer.performClick();
		waitForRows(orders, 7);
		assertEquals("SN1006", rowText(orders, 5, R.id.tv_order_id));

		// Pages hold five orders: seven orders gave pages of 5 and 2; with the eighth, the next
		// request is page three, which is empty, so the toast shows and the rows stay 7.
		server.addNewOrder("1008", "雨刮失灵");
		footer.performClick();
		waitForToast("没有数据了");
		assertEquals(7, rows(orders).getCount());

		// A full pull from y 10 to 400 refreshes back to page one, replacing the 7 rows with 5;
		// the footer then loads page two, now three orders, to reach 8 with the new order last.
		drag(orders, MotionEvent.ACTION_DOWN, 10);
		drag(orders, MotionEvent.ACTION_MOVE, 200);
		drag(orders, MotionEvent.ACTION_MOVE, 400);
		drag(orders, MotionEvent.ACTION_UP, 400);
		waitForRows(orders, 5);
		footer.performClick();
		waitForRows(orders, 8);
		assertEquals("雨刮失灵", rowText(orders, 7, R.id.tv_error_desc));
	}

	@Test
	public void waitingListLoadsAFailedPageAgain() throws Exception {
		MainActivity main = signIn();
		// Accepting four orders makes six pending, the two seeded plus four, one past the first
		// page of five, so the footer has a second page to load.
		for (String id : new String[] { "1001", "1002", "1003", "1004" }) {
			NewOrderDetailActivity detail = start(NewOrderDetailActivity.class, new Intent().putExtra("orderId", id));
			waitForText(detail, R.id.tv_order_id, "SN" + id);
			click(detail, R.id.btn_confirm);
			follow(detail, PreOrderDetailActivity.class);
		}
		click(main, R.id.rl_pre_order);
		PreOrderActivity list = follow(main, PreOrderActivity.class);
		XListView orders = list.findViewById(R.id.xlv_order_list);
		waitForRows(orders, 5);
		View footer = orders.getAdapter().getView(orders.getAdapter().getCount() - 1, null, orders);
		// With the server stopped the page request fails; after the restart the same footer click
		// must request the failed page again rather than skip past it, giving 6 rows.
		server.stop();
		footer.performClick();
		waitForToast("网络错误");
		server.start(80, 443);
		footer.performClick();
		waitForRows(orders, 6);
	}

	@Test
	public void finishRepairWithPhotos() throws Exception {
		MainActivity main = signIn();
		click(main, R.id.rl_pre_order);
		PreOrderActivity list = follow(main, PreOrderActivity.class);
		XListView orders = list.findViewById(R.id.xlv_order_list);
		waitForRows(orders, 2);
		orders.performItemClick(null, 1, 0);
		PreOrderDetailActivity detail = follow(list, PreOrderDetailActivity.class);
		waitForText(detail, R.id.tv_order_id, "SN2001");
		waitFor("car image", () -> ((ImageView) detail.findViewById(R.id.iv_image)).getDrawable() instanceof BitmapDrawable);
		click(detail, R.id.btn_complete);
		RepairingDetailActivity repair = follow(detail, RepairingDetailActivity.class);
		type(repair, R.id.et_detail, "更换变速箱油");
		// Two camera photos are attached; the viewer's 1/2 later ties its page count to these
		// uploads.
		for (int i = 0; i < 2; i++) {
			click(repair, R.id.iv_add_image);
			pickByCamera(repair);
		}
		click(repair, R.id.btn_submit);
		CompleteOrderDetailActivity done = follow(repair, CompleteOrderDetailActivity.class);
		waitForText(done, R.id.tv_repairing_desc, "更换变速箱油");
		click(done, R.id.ll_imamge);
		ImageFlipActivity photos = follow(done, ImageFlipActivity.class);
		waitForText(photos, R.id.tv_page_num, "1/2");
	}

	@Test
	public void finishRefusesMissingDetailsLongDetailsAndPhotoCount() throws Exception {
		signIn();
		RepairingDetailActivity repair = start(RepairingDetailActivity.class,
				new Intent().putExtra("orderId", "2001"));
		click(repair, R.id.btn_submit);
		waitForToast("请输入检修详情");
		StringBuilder longText = new StringBuilder();
		// 201 characters, one past the 200 the refusal allows; the checks run in order: empty
		// details, length, then no photos.
		for (int i = 0; i < 201; i++) {
			longText.append('修');
		}
		type(repair, R.id.et_detail, longText.toString());
		click(repair, R.id.btn_submit);
		waitForToast("最多输入两百字");
		type(repair, R.id.et_detail, "修好了");
		click(repair, R.id.btn_submit);
		waitForToast("请上传检修单");
		for (int i = 0; i < 3; i++) {
			click(repair, R.id.iv_add_image);
			pickByCamera(repair);
		}
		click(repair, R.id.iv_add_image);
		waitForToast("最多上传三张");
		// Removing the second image shifts the third up, leaving the third slot without a bitmap.
		click(repair, R.id.iv_2);
		assertNull(((BitmapDrawable) ((ImageView) repair.findViewById(R.id.iv_3)).getDrawable()).getBitmap());
	}

	@Test
	public void finishedOrderShowsDetailsAndPagedPhotos() {
		MainActivity main = signIn();
		click(main, R.id.rl_complete_order);
		CompleteOrderActivity list = follow(main, CompleteOrderActivity.class);
		XListView orders = list.findViewById(R.id.xlv_order_list);
		waitForRows(orders, 1);
		assertEquals("2026-11-21 11:00", rowText(orders, 0, R.id.tv_complete_time));
		orders.performItemClick(null, 1, 0);
		CompleteOrderDetailActivity detail = follow(list, CompleteOrderDetailActivity.class);
		waitForText(detail, R.id.tv_repairing_desc, "更换前刹车片");
		click(detail, R.id.ll_imamge);
		ImageFlipActivity photos = follow(detail, ImageFlipActivity.class);
		waitForText(photos, R.id.tv_page_num, "1/2");
		((ViewPager) photos.findViewById(R.id.vp_pages)).setCurrentItem(1, false);
		waitForText(photos, R.id.tv_page_num, "2/2");
	}

	@Test
	public void evaluationTabsListEachRate() {
		MainActivity main = signIn();
		click(main, R.id.rl_evaluate);
		EvaluateActivity evaluate = follow(main, EvaluateActivity.class);
		waitForText(evaluate, R.id.tv_good_count, "(3)");
		assertEquals("(1)", text(evaluate, R.id.tv_general_count));
		assertEquals("(1)", text(evaluate, R.id.tv_bad_count));
		click(evaluate, R.id.rl_bad);
		// Tapping the bad-rate tab selects page 2 and shows only its indicator.
		assertEquals(2, ((ViewPager) evaluate.findViewById(R.id.vp_display)).getCurrentItem());
		assertEquals(View.VISIBLE, evaluate.findViewById(R.id.tab_3).getVisibility());
		assertEquals(View.GONE, evaluate.findViewById(R.id.tab_1).getVisibility());
		// The fragment is found by the tag FragmentPagerAdapter gives the page at position 2.
		XListView bad = evaluate.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.vp_display + ":2").getView()
				.findViewById(R.id.xlv_evaluate_list);
		waitForRows(bad, 1);
		assertEquals("差评", rowText(bad, 0, R.id.tv_title));
		assertEquals("等得太久", rowText(bad, 0, R.id.tv_content));
	}

	@Test
	public void leavingEvaluationsBeforeTheListsArrive() {
		MainActivity main = signIn();
		long dispatchers = dispatchers();
		// While this thread holds the server's monitor, any server code synchronizing on the same
		// object cannot answer, so the screen can close before its lists arrive.
		synchronized (server) {
			click(main, R.id.rl_evaluate);
			back(follow(main, EvaluateActivity.class));
		}
		// The closed screen's request threads must end, bringing the dispatcher count back to its
		// earlier value, before a reopened screen must still load its counts.
		waitFor("request threads of the closed screen to stop", () -> dispatchers() == dispatchers);
		click(main, R.id.rl_evaluate);
		waitForText(follow(main, EvaluateActivity.class), R.id.tv_good_count, "(3)");
	}

	private static long dispatchers() {
		// Counts live Volley NetworkDispatcher threads across the whole JVM, so dispatchers of
		// every request queue are included.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
	}
}
