/*
 * Base for the app's screens. In onCreate, before super.onCreate, it builds a Volley request
 * queue, the stored preferences and a progress dialog, so subclasses can use them right after
 * calling super. While the screen is in front it listens for three broadcasts, each restricted to
 * senders holding Manifest.permission.JPUSH_MESSAGE: an update-version notice opens a dialog with
 * a link, a new-order notice shows one dialog across the app, and a login-please notice closes the
 * screen. Receivers are registered in onResume and unregistered in onPause or onStop, and onResume
 * also records this activity as MainApplication's current one.
 */
package net.tellafen.carRepairing.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import net.tellafen.carRepairing.MainApplication;
import net.tellafen.carRepairing.Manifest;
import net.tellafen.carRepairing.R;
import net.tellafen.carRepairing.customWidget.CustomDialog;
import net.tellafen.carRepairing.net.Constants;
import net.tellafen.carRepairing.utils.IntentUtils;
import net.tellafen.carRepairing.utils.PreferenceStorage;

public class BaseActivity extends FragmentActivity {

	protected RequestQueue queue;
	protected PreferenceStorage preferenceStorage;
	protected Dialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.preferenceStorage = new PreferenceStorage();
		this.progressDialog = new CustomDialog.Builder(this).create(R.layout.dialog_progress);
		this.queue = Volley.newRequestQueue(this);
		this.queue.start();
		super.onCreate(savedInstanceState);
		
	}

	
	

	private UpdateVersionReceiveBroadCast updateVersionReceiveBroadCast;
	private NewOrderReceiveBroadCast newOrderReceiveBroadCast;
	/**
	 * 获取新订单广播
	 */
	public class NewOrderReceiveBroadCast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			newOrder();
		}

	}

	/**
	 * 获取新版本广播
	 */
	public class UpdateVersionReceiveBroadCast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("url");
			updateVersion(BaseActivity.this, url);
		}
	}
	
	
	public class LoginPleaseBroadcast extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			loginPlease();
		}
		
	}

	private LoginPleaseBroadcast loginPleaseBroadcast;
	@Override
	protected void onStop() {
		super.onStop();
		// The login-please receiver is registered only for logged-in users, so it can be null
		// here; nulling the field stops a later onStop from unregistering it again.
		if (loginPleaseBroadcast != null) {
			unregisterReceiver(loginPleaseBroadcast);
			loginPleaseBroadcast = null;
		}
	}

	private void registerLoginPleaseBroadcast() {
		if (this.loginPleaseBroadcast == null) {
			this.loginPleaseBroadcast = new LoginPleaseBroadcast();
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.ACTION_BROADCASET_LOGIN_PLEASE);
		// The null handler argument makes onReceive run on the main thread, which the dialogs and
		// finish calls need.
		registerReceiver(this.loginPleaseBroadcast, filter, Manifest.permission.JPUSH_MESSAGE, null);
	}
	
	/**
	 * 注册新版本更新广播
	 */
	private void registerUpdateVersionBroadcaset() {
		if (this.updateVersionReceiveBroadCast == null) {
			this.updateVersionReceiveBroadCast = new UpdateVersionReceiveBroadCast();
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.ACTION_BROADCASET_UPDATE_VERSION);
		registerReceiver(this.updateVersionReceiveBroadCast, filter, Manifest.permission.JPUSH_MESSAGE, null);
	}

	/**
	 * 注册获取新订单广播
	 */
	private void registerNewOrderBroadcast() {
		if (this.newOrderReceiveBroadCast == null) {
			this.newOrderReceiveBroadCast = new NewOrderReceiveBroadCast();
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.ACTION_BROADCASET_NEW_ORDER);
		registerReceiver(this.newOrderReceiveBroadCast, filter, Manifest.permission.JPUSH_MESSAGE, null);
	}

	
	
	@Override
	protected void onResume() {
		super.onResume();
		registerUpdateVersionBroadcaset();
		// The order and login receivers are attached only when the preferences say the user is
		// logged in, while the version receiver is attached for everyone.
		if (this.preferenceStorage.isLogin()) {
			registerNewOrderBroadcast();
			registerLoginPleaseBroadcast();
		}
		MainApplication.getInstance().curActivity = this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopping the queue ends its dispatchers when the screen is destroyed, so requests still
		// queued are not processed.
		this.queue.stop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The version receiver is registered on every onResume, so it is unregistered here without
		// a null check; the new-order receiver is nulled so the next onResume builds a fresh
		// instance.
		unregisterReceiver(this.updateVersionReceiveBroadCast);
		if (this.newOrderReceiveBroadCast != null) {
			unregisterReceiver(this.newOrderReceiveBroadCast);
			this.newOrderReceiveBroadCast = null;
		}
	}

	
	

	/**
	 * 返回键
	 */
	public void onBack(View view) {
		finish();
	}

	protected void setTitle(String title) {
		((TextView) findViewById(R.id.tv_title)).setText(title);
	}





	/**
	 * The update button opens url through IntentUtils.openExplore and then closes the dialog;
	 * cancel only closes it. The context is the activity itself, passed from the receiver.
	 */
	private void updateVersion(final Context context, final String url) {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_update, null);
		Dialog dialog = new CustomDialog.Builder(this).create(view, new int[] {R.id.btn_update, R.id.btn_cancel }, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case R.id.btn_cancel:
							dialog.cancel();
							break;
						case R.id.btn_update:
							IntentUtils.openExplore(context, url);
							dialog.cancel();
							break;
						}
					}
				});
		dialog.show();
	}

	/**
	 * 通知新订单
	 */
	private void newOrder() {
		// hasNewOrderNotify lives on the application singleton, so while one new-order dialog is
		// open on any screen, further broadcasts are ignored. The flag is cleared by the confirm
		// button or by cancelling the dialog.
		if (MainApplication.getInstance().hasNewOrderNotify) {
			return;
		}else {
			MainApplication.getInstance().hasNewOrderNotify = true;
		}
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_new_order, null);
		Dialog dialog = new CustomDialog.Builder(this).create(view, new int[]{R.id.btn_confirm}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case R.id.btn_confirm:
						Intent intent = new Intent(BaseActivity.this, NewOrderActivity.class);
						startActivity(intent);
						dialog.cancel();
						// The dialog.cancel call above also fires the cancel listener below, which
						// clears the same flag, so either path leaves it false.
						MainApplication.getInstance().hasNewOrderNotify = false;
						break;
				}
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				MainApplication.getInstance().hasNewOrderNotify = false;
			}
		});
		dialog.show();
	}
	
	

	/**
	 * A login-please broadcast only closes the current screen.
	 */
	private void loginPlease() {
		finish();
	}
}
