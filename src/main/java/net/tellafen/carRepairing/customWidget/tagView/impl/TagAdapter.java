/*
 * Turns the application-wide tag list into views for a tag container, with one extra cell after
 * the tags. In normal mode that cell opens a dialog to add a tag; the typed name is checked and
 * then passed to the registered listener. In compressed mode only the first maxNum tags are shown,
 * and the cell opens TagActivity instead. getCount and getView agree on the layout: positions
 * below getCount()-1 map directly to indexes of the tag array, and the last position is the extra
 * cell.
 */
package net.tellafen.carRepairing.customWidget.tagView.impl;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.tellafen.carRepairing.MainApplication;
import net.tellafen.carRepairing.R;
import net.tellafen.carRepairing.activity.TagActivity;
import net.tellafen.carRepairing.customWidget.CustomDialog;
import net.tellafen.carRepairing.customWidget.tagView.TagAdapterInterface;
import net.tellafen.carRepairing.utils.StringUtil;
import net.tellafen.carRepairing.utils.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagAdapter implements TagAdapterInterface {
	private LayoutInflater layoutInflater;
	private JSONArray tagArr;
	/**
	 * When true, the list is cut to maxNum tags and the last cell becomes the link to TagActivity
	 * instead of the add-tag cell.
	 */
	private boolean isCompress;
	private int maxNum;
	private Context context;
	private OnAddTagListenter onAddTagListenter;

	public TagAdapter(Context context) {
		layoutInflater = LayoutInflater.from(context);
		this.context = context;
		try {
			// The array is read once, here, from the shared tagRsult object under the key "list".
			// Later changes to that object are not picked up unless a new adapter is built.
			tagArr = MainApplication.getInstance().tagRsult.getJSONArray("list");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setCompress(boolean isCompress, int maxNum) {
		this.isCompress = isCompress;
		this.maxNum = maxNum;
	}

	public void setOnAddTagListener(OnAddTagListenter onAddTagListener) {
		this.onAddTagListenter = onAddTagListener;
	}

	@Override
	public int getCount() {
		// The +1 reserves the extra last cell. For example, 12 tags compressed to a maxNum of 5
		// gives 6 cells, with position 5 as the link. Uncompressed, the same 12 tags give 13
		// cells, with position 12 as the add-tag cell.
		return isCompress ? min(tagArr.length(), maxNum) + 1
				: tagArr.length() + 1;
	}

	private int min(int m, int n) {
		return m <= n ? m : n;
	}

	@Override
	public View getView(int position) {
		View view = null;
		// The compressed check comes first, so in compressed mode the add-tag cell is never
		// returned.
		if (isCompress && position == getCount() - 1) {
			view = new TextView(context);
			view.setBackgroundResource(R.drawable.selector_common);
			int padding = (int) context.getResources().getDimension(
					R.dimen.common_padding);
			view.setPadding(padding, padding, padding, padding);
			((TextView) view).setText("更多");
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(TagAdapter.this.context,TagActivity.class);
					TagAdapter.this.context.startActivity(intent);
				}
			});
		} else if (position == getCount() - 1) {
			// Only reached when not compressed; the last position becomes the add-tag cell, and
			// tapping it opens the input dialog.
			view = layoutInflater.inflate(R.layout.tag_edit, null);
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final View dialogView = layoutInflater.inflate(
							R.layout.tag_add, null);
					Dialog dialog = new CustomDialog.Builder(context)
							.create(dialogView,
									new int[] { R.id.btn_cancel,
											R.id.btn_confirm },
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											switch (which) {
											// Both button ids are handed to CustomDialog.Builder
											// above, and the listener receives the clicked id as
											// which.
											case R.id.btn_confirm:
												String tagName = ((EditText) dialogView
														.findViewById(R.id.et_tag_name))
														.getText().toString();
												// The name is trimmed before both checks, so
												// surrounding spaces are not counted by the
												// ten-character check.
												tagName = tagName.trim();
												if (StringUtil.isNull(tagName))
													ToastUtil.show(context,
															"请输入标签名");
												else if (StringUtil
														.getCharacterNum(tagName) > 10)
													ToastUtil.show(context,
															"标签长度不能超过十个字");
												else {
													// The dialog closes only after a name passes both
													// checks. Invalid input shows a toast and leaves the
													// dialog open for another try. A missing listener
													// just drops the name.
													if (onAddTagListenter!=null) {
														onAddTagListenter.onAdd(tagName);
													}
													dialog.dismiss();
												}
												break;
											case R.id.btn_cancel:
												dialog.dismiss();
												break;
											}
										}
									});
					dialog.show();
				}
			});
		} else {
			try {
				// Here position is below getCount()-1, so it indexes the tag array directly. Each
				// item needs "labelName" and "supportCount".
				JSONObject tagItem = tagArr.getJSONObject(position);
				view = layoutInflater.inflate(R.layout.tag_item, null);
				TextView tagText = (TextView) view.findViewById(R.id.tv_tag);
				TextView numText = (TextView) view.findViewById(R.id.tv_num);
				tagText.setText(tagItem.getString("labelName"));
				numText.setText(tagItem.getString("supportCount"));

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return view;
	}

	public interface OnAddTagListenter {
		void onAdd(String tagName);
	}
}
