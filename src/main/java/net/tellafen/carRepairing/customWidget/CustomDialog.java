/*
 * Dialog themed with R.style.Dialog. Its Builder keeps only a context and makes a new dialog on
 * each create call. One create uses a layout id; the other uses a view and makes each listed child
 * report clicks to a DialogInterface.OnClickListener, passing the child's id as the "which"
 * argument.
 */
package net.tellafen.carRepairing.customWidget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import net.tellafen.carRepairing.R;

public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context, R.style.Dialog);
	}

	public static class Builder {
		private Context context;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * 以布局创建对话框
		 */
		public CustomDialog create(int layoutId) {
			CustomDialog dialog = new CustomDialog(context);
			dialog.setContentView(layoutId);
			return dialog;
		}

		/**
		 * 以视图创建对话框，点击ids中的控件时以该控件的id回调listener
		 */
		public CustomDialog create(View view, int[] ids, final DialogInterface.OnClickListener listener) {
			final CustomDialog dialog = new CustomDialog(context);
			dialog.setContentView(view);
			// Every id must exist inside view, otherwise findViewById returns null and the
			// setOnClickListener call throws. These clicks do not dismiss the dialog; the listener
			// has to do that.
			for (final int id : ids) {
				view.findViewById(id).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onClick(dialog, id);
					}
				});
			}
			return dialog;
		}
	}
}
