/*
 * Drives the signed-in dashboard and the screens it opens against the shared MechanicServer. Each
 * test signs in, works views by id, and waits through waitFor, since the app's requests answer on
 * other threads. Effects are checked on the server through its accessors (registration id, avatar,
 * images, feedbacks), and server settings such as the minimum version are changed between calls to
 * make the app react. Dialogs are found through ShadowDialog and notifications through the
 * shadowed NotificationManager.
 */
package net.tellafen.carRepairing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import net.tellafen.carRepairing.activity.FeedBackActivity;
import net.tellafen.carRepairing.activity.MainActivity;
import net.tellafen.carRepairing.activity.NewOrderActivity;
import net.tellafen.carRepairing.activity.TagActivity;
import net.tellafen.carRepairing.customWidget.tagView.TagView;
import net.tellafen.carRepairing.net.Constants;
import net.tellafen.carRepairing.utils.PreferenceStorage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class DashboardTest extends AppTestBase {

	/**
	 * ShadowDialog keeps every dialog ever shown, so only those still showing and holding the
	 * update button are counted; dismissed prompts and other dialogs are left out.
	 */
	private static int shownUpdateDialogs() {
		int n = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog.findViewById(R.id.btn_update) != null) {
				n++;
			}
		}
		return n;
	}

	/** Lets the app's requests answer for a while, where nothing visible is to be waited for. */
	private static void settle() {
		// The condition turns true only with time, so this is a fixed half-second wait whose loop
		// still idles the main looper and delivers responses; it is used where the expectation is
		// that nothing appears.
		long end = System.currentTimeMillis() + 500;
		waitFor("settling", () -> System.currentTimeMillis() > end);
	}

	@Test
	public void dashboardShowsDetailsCountsTagsAndRegistersPush() {
		MainActivity main = signIn();
		// The assertions after this wait read once, so they rely on the details having arrived
		// together with or before this count of 7.
		waitForText(main, R.id.tv_remind_num, "7");
		assertEquals("60%", text(main, R.id.tv_good_rate));
		// The expected text is built from the current year, so the expected years of practice grow
		// along with the app's own count.
		assertEquals("从业" + (Calendar.getInstance().get(Calendar.YEAR) - 2008) + "年,主修大众,丰田", text(main, R.id.tv_speciality));
		assertEquals("所属门店: 城南汽修店", text(main, R.id.tv_company));
		assertEquals(View.VISIBLE, main.findViewById(R.id.red_remind).getVisibility());
		assertEquals("2", text(main, R.id.tv_list_num));
		assertEquals("1", text(main, R.id.tv_list_complete_num));
		assertEquals("5", text(main, R.id.tv_comment_num));
		assertEquals("3单", text(main, R.id.tv_total_order));
		assertEquals("张师傅", text(main, R.id.tv_name_left));
		waitFor("round avatar", () -> ((ImageView) main.findViewById(R.id.iv_header)).getDrawable() instanceof BitmapDrawable);

		TagView tags = main.findViewById(R.id.tag);
		// Six children are expected, and clicking the sixth opens TagActivity.
		waitFor("tags", () -> tags.getChildCount() == 6);
		assertEquals("技术好", ((TextView) tags.getChildAt(0).findViewById(R.id.tv_tag)).getText().toString());
		tags.getChildAt(5).performClick();
		follow(main, TagActivity.class);

		Application app = RuntimeEnvironment.getApplication();
		// Registration ends asynchronously: the server must hold this device's JPush id for the
		// mobile, and the push-initialised flag in PreferenceStorage must be set.
		waitFor("push-init", () -> JPushInterface.getRegistrationID(app).equals(server.registrationId(MOBILE)));
		waitFor("push-init kept", () -> new PreferenceStorage().hasInitPush());
	}

	/**
	 * clear() comes before the check because a second checkVersion without it shows no new prompt,
	 * as the test below proves.
	 */
	private static void checkVersion(String minVersion) {
		server.setMinVersion(minVersion);
		MainApplication.getInstance().clear();
		MainApplication.getInstance().checkVersion();
	}

	@Test
	public void versionCheckShowsUpdateOnlyForNewerMinimum() {
		MainActivity main = signIn();
		for (String notNewer : new String[] { "1.0.1", "1.0.2", "0.9.9" }) {
			checkVersion(notNewer);
			settle();
			assertEquals(notNewer, 0, shownUpdateDialogs());
		}
		for (String newer : new String[] { "1.0.2.1", "1.1" }) {
			checkVersion(newer);
			waitFor(newer, () -> shownUpdateDialogs() == 1);
			// Cancel must dismiss the prompt; one left showing would keep the next waitFor for
			// exactly one dialog from matching.
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
			assertEquals(0, shownUpdateDialogs());
		}
		checkVersion("2.0");
		waitFor("2.0", () -> shownUpdateDialogs() == 1);
		// A repeat check without clear(), after which the count must stay at one.
		MainApplication.getInstance().checkVersion();
		settle();
		assertEquals("checked once", 1, shownUpdateDialogs());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_update).performClick();
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://service.example/download/mechanic.apk", browser.getDataString());
		assertEquals(0, shownUpdateDialogs());
	}

	@Test
	public void acceptingOrdersToggles() {
		MainActivity main = signIn();
		waitForText(main, R.id.tv_listening, "接单中");
		click(main, R.id.tv_listening);
		waitForToast("暂停接单");
		assertEquals("已暂停接单", text(main, R.id.tv_listening));
		// A fresh MainActivity that shows the paused label proves the state outlives the screen
		// that set it.
		MainActivity restarted = start(MainActivity.class, null);
		waitForText(restarted, R.id.tv_listening, "已暂停接单");
		click(restarted, R.id.tv_listening);
		waitForToast("开始接单");
		assertEquals("接单中", text(restarted, R.id.tv_listening));
	}

	@Test
	public void addTagRefusesEmptyAndLongNames() {
		MainActivity main = signIn();
		waitFor("tags", () -> ((TagView) main.findViewById(R.id.tag)).getChildCount() == 6);
		click(main, R.id.btn_edit_tag);
		TagActivity tagActivity = follow(main, TagActivity.class);
		TagView tags = tagActivity.findViewById(R.id.tag);
		// Here the list holds one child more than the dashboard's six; tv_num on the first shows
		// its count, and the child at index 6 opens the add dialog.
		assertEquals(7, tags.getChildCount());
		assertEquals("12", ((TextView) tags.getChildAt(0).findViewById(R.id.tv_num)).getText().toString());
		tags.getChildAt(6).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btn_confirm).performClick();
		waitForToast("请输入标签名");
		((EditText) dialog.findViewById(R.id.et_tag_name)).setText("一二三四五六七八九十一");
		dialog.findViewById(R.id.btn_confirm).performClick();
		waitForToast("标签长度不能超过十个字");
		((EditText) dialog.findViewById(R.id.et_tag_name)).setText("手艺好");
		dialog.findViewById(R.id.btn_confirm).performClick();
		// The valid tag takes index 6, so it is inserted ahead of the child that opens the dialog.
		waitFor("new tag", () -> tags.getChildCount() == 8);
		assertEquals("手艺好", ((TextView) tags.getChildAt(6).findViewById(R.id.tv_tag)).getText().toString());
	}

	@Test
	public void avatarUploadFromAlbumReloadsDetails() throws Exception {
		MainActivity main = signIn();
		// The upload must change the avatar key, store the picked file's exact bytes under the new
		// key, and make the dashboard load that key's thumbnail URL into the image loader's memory
		// cache.
		String before = server.avatar(MOBILE);
		click(main, R.id.iv_header_left);
		File picked = photo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "avatar.png"));
		pickFromAlbum(main, Uri.fromFile(picked));
		waitForToast("提交成功");
		String after = server.avatar(MOBILE);
		assertNotEquals(before, after);
		assertArrayEquals(Files.readAllBytes(picked.toPath()), server.image(after));
		String shown = Constants.IMAGE_HOST + after + "-" + Constants.THUMBNAIL_SIZE;
		waitFor("new avatar shown", () -> !MemoryCacheUtils
				.findCachedBitmapsForImageUri(shown, ImageLoader.getInstance().getMemoryCache()).isEmpty());
	}

	@Test
	public void feedbackWithImages() throws Exception {
		MainActivity main = signIn();
		click(main, R.id.rl_feed_back);
		FeedBackActivity feedback = follow(main, FeedBackActivity.class);
		click(feedback, R.id.btn_commit);
		waitForToast("请输入错误详情");
		type(feedback, R.id.et_detail, "列表打不开");
		for (int i = 0; i < 3; i++) {
			click(feedback, R.id.iv_add_image);
			pickByCamera(feedback);
		}
		click(feedback, R.id.iv_add_image);
		waitForToast("最多上传三张");
		// Removing the first image shifts the others up, clearing the third slot while the second
		// keeps a bitmap, so two images are sent, as the server's images field of 2 confirms.
		click(feedback, R.id.iv_1);
		assertNull(((BitmapDrawable) ((ImageView) feedback.findViewById(R.id.iv_3)).getDrawable()).getBitmap());
		assertNotNull(((BitmapDrawable) ((ImageView) feedback.findViewById(R.id.iv_2)).getDrawable()).getBitmap());
		click(feedback, R.id.btn_commit);
		waitForToast("提交成功");
		assertTrue(feedback.isFinishing());
		assertEquals("列表打不开", server.feedbacks().get(0).get("description"));
		assertEquals("2", server.feedbacks().get(0).get("images"));
	}

	@Test
	public void newOrderPushNotifiesAndOpensList() {
		MainActivity main = signIn();
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Mimics a JPush custom message addressed to this package; two are sent before waiting, so
		// the single notification with id 0 must count both.
		Intent message = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory(app.getPackageName())
				.setPackage(app.getPackageName()).putExtra(JPushInterface.EXTRA_MESSAGE, "new order");
		app.sendBroadcast(message);
		app.sendBroadcast(message);
		waitFor("notification", () -> shadowOf(notifications).getNotification(0) != null
				&& "您有2个新订单".equals(shadowOf(shadowOf(notifications).getNotification(0)).getContentText()));
		// Confirming the dialog opens NewOrderActivity, which must cancel the notification and
		// restart the count, so the next message reads one instead of three.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.btn_confirm).performClick();
		follow(main, NewOrderActivity.class);
		assertNull(shadowOf(notifications).getNotification(0));
		app.sendBroadcast(message);
		waitFor("count restarted", () -> shadowOf(notifications).getNotification(0) != null
				&& "您有1个新订单".equals(shadowOf(shadowOf(notifications).getNotification(0)).getContentText()));
	}
}
