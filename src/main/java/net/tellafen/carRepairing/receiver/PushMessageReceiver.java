/*
 * Handles an incoming push broadcast. Each message raises the stored new-order count, posts
 * notification 0 whose tap opens NewOrderActivity and whose text carries the count, then sends the
 * ACTION_BROADCASET_NEW_ORDER broadcast. Only receivers holding the app's own permission get that
 * broadcast.
 */
package net.tellafen.carRepairing.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.tellafen.carRepairing.Manifest;
import net.tellafen.carRepairing.R;
import net.tellafen.carRepairing.activity.NewOrderActivity;
import net.tellafen.carRepairing.net.Constants;
import net.tellafen.carRepairing.utils.PreferenceStorage;

/**
 * 接收推送的自定义消息：计数、发出通知0并广播新订单
 */
public class PushMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The count is persisted, so it keeps rising across messages until it is cleared.
		int num = new PreferenceStorage().addNotifyNum();
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				new Intent(context, NewOrderActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText("您有" + num + "个新订单")
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, notification);
		// The permission argument limits which receivers get the new-order broadcast.
		context.sendBroadcast(new Intent(Constants.ACTION_BROADCASET_NEW_ORDER), Manifest.permission.JPUSH_MESSAGE);
	}
}
