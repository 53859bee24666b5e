/*
 * Collects a repair-detail text and up to three photos for an order, then uploads them. Photos
 * come from the camera or an album picker, chosen in a dialog. onActivityResult appends the
 * resulting path to imagePathArray, and layoutImage redraws the three thumbnail slots; tapping a
 * slot removes its photo. tempfileName and imagePathArray are saved and restored when the activity
 * is recreated. Submitting validates the text and photos and posts them with the stored token; a
 * reply holding "result" opens CompleteOrderDetailActivity for the same order and closes this
 * screen.
 */
package net.tellafen.carRepairing.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tellafen.carRepairing.R;
import net.tellafen.carRepairing.customWidget.CustomDialog;
import net.tellafen.carRepairing.net.Constants;
import net.tellafen.carRepairing.net.UploadUtil;
import net.tellafen.carRepairing.net.task.UploadHttpUrlTask;
import net.tellafen.carRepairing.utils.FileCacheUtil;
import net.tellafen.carRepairing.utils.ImageChooseUtil;
import net.tellafen.carRepairing.utils.ImageUtil;
import net.tellafen.carRepairing.utils.Loger;
import net.tellafen.carRepairing.utils.StringUtil;
import net.tellafen.carRepairing.utils.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RepairingDetailActivity extends BaseActivity {
	/**
	 * 相册请求响应
	 */
	public static final int REQUEST_ALBUM = 0x0000;
	/**
	 * 相机请求响应
	 */
	public static final int REQUEST_CAMERA = 0x0001;
	/**
	 * Thumbnail slots in display order: the view at index i shows the path at index i of
	 * imagePathArray.
	 */
	private static int[] imageViewIDArr = new int[] { R.id.iv_1, R.id.iv_2,
			R.id.iv_3 };
	/**
	 * Picked image paths in the order they were added; onClick stops adding once it holds three,
	 * which matches the slot count.
	 */
	private ArrayList<String> imagePathArray;
	private Dialog dialog;
	private View dailogImageChooser;
	/**
	 * Path of the image being picked. It is set before the camera starts, so it must survive
	 * recreation while the camera app is in front.
	 */
	private String tempfileName;
	/**
	 * Taken from the "orderId" intent extra; used in the upload URL and passed on to the next
	 * screen.
	 */
	private String orderId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_repairing_detail);
		imagePathArray = new ArrayList<String>();
		initView();
		// Restoring after initView replaces the empty list created above with the saved one.
		if (savedInstanceState != null) {
			tempfileName = savedInstanceState.getString("tempfileName");
			imagePathArray = savedInstanceState
					.getStringArrayList("imagePathArray");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("tempfileName", tempfileName);
		outState.putStringArrayList("imagePathArray", imagePathArray);
		super.onSaveInstanceState(outState);
	}

	private void initView() {
		setTitle("车辆检修详情");
		orderId = getIntent().getStringExtra("orderId");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick returns early here, so the list and the thumbnails stay unchanged.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_ALBUM:
				if (data == null)
					return;
				tempfileName = ImageChooseUtil.getPath(this, data.getData());
				break;
			// The camera writes to the file chosen in startCamera, so tempfileName already holds
			// its path and the returned intent is not read.
			case REQUEST_CAMERA:
				break;
			default:
				break;
			}
			// A null path adds nothing, but the slots are still redrawn.
			if (tempfileName != null)
				imagePathArray.add(tempfileName);
			layoutImage();
		}
	}

	/**
	 * 对界面上的图片重新布局，主要显示提交到服务器的图片
	 */
	private void layoutImage() {
		// Example: with two paths, iv_1 and iv_2 show reduced bitmaps and iv_3 is cleared to null.
		int len = imageViewIDArr.length;
		ImageView imageView;
		for (int i = 0; i < len; i++) {
			imageView = (ImageView) findViewById(imageViewIDArr[i]);
			if (i < imagePathArray.size())
				imageView.setImageBitmap(ImageUtil.getReduceBitmap(
						imagePathArray.get(i), 8));
			else
				imageView.setImageBitmap(null);
		}
	}

	/**
	 * 删除图片
	 */
	private void deleteImage(View view) {
		// Maps the tapped view to its slot index and removes that path. Example: with three
		// photos, tapping iv_2 removes index 1 and the old third photo moves into iv_2. Tapping an
		// empty slot, or a view not in the array, removes nothing.
		int id = view.getId();
		for (int i = 0, len = imageViewIDArr.length; i < len; i++) {
			if (imageViewIDArr[i] == id) {
				if (i < imagePathArray.size()) {
					imagePathArray.remove(i);
				}
				break;
			}
		}
		layoutImage();
	}
	
	
	/**
	 * 提交
	 * @param orderId
	 */
	private void commit(String orderId) {
		// Checks run in order, and only the first failure shows a toast: an empty text, then more
		// than 200 characters as counted by StringUtil.getCharacterNum, then no photos.
		String detail = ((EditText) findViewById(R.id.et_detail)).getText().toString();
		if (StringUtil.isNull(detail)) {
			ToastUtil.show(this, "请输入检修详情");
		}else if (StringUtil.getCharacterNum(detail)>200) {
			ToastUtil.show(this, "最多输入两百字");
		}else if (imagePathArray.size()==0) {
			ToastUtil.show(this, "请上传检修单");
		}else {
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("finishDetails", detail);
			// Each photo is sent under the form field "images". Because the File is the key, equal
			// paths collapse into a single entry.
			Map<File, String> filesMap = new HashMap<File, String>();
			for (String imagePath : imagePathArray) {
				filesMap.put(new File(imagePath), "images");
			}
			Map<String, String> head = new HashMap<String, String>();
			head.put("x-token", preferenceStorage.getToken());
			
			Loger.i("tag", filesMap.entrySet().size()+"------");
			
			// The dialog is dismissed when the handler receives any message, success or failure.
			progressDialog.show();
			new UploadUtil().upLoadByHttpUrlRepeat(Constants.HOST + Constants.order_finish + "/"+orderId, null, filesMap, paramsMap, head, new Handler(){
				@Override
				public void dispatchMessage(Message msg) {
					progressDialog.dismiss();
					try {
						// The reply is parsed before the switch on msg.what. A JSONException is
						// only printed, so no toast appears in that case.
						JSONObject result = new JSONObject(msg.getData().getString("result"));
						Loger.i("tag", result+"--");
						switch (msg.what) {
						case UploadHttpUrlTask.SUC:
							// A success reply with neither a "result" nor an "error" key does
							// nothing and leaves this screen open.
							if (result.has("result")) {
								Intent intent = new Intent(RepairingDetailActivity.this, CompleteOrderDetailActivity.class);
								intent.putExtra("orderId", orderId);
								startActivity(intent);
								finish();
							}else if (result.has("error")) {
								ToastUtil.show(RepairingDetailActivity.this, result.getJSONObject("error").getString("message"));
							}
							break;
						case UploadHttpUrlTask.FAILURE:
							ToastUtil.show(RepairingDetailActivity.this, "网络错误");
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				};
			});
		}
	}

	/**
	 * Any view other than the add button and the submit button is treated as a thumbnail slot and
	 * sent to deleteImage.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_add_image:
			if (this.imagePathArray.size() == 3) {
				ToastUtil.show(this, "最多上传三张");
				break;
			}
			// The chooser dialog is built on first use and reused after that.
			if (dailogImageChooser == null) {
				dailogImageChooser = LayoutInflater.from(this).inflate(
						R.layout.dialog_image_choose, null);
				CustomDialog.Builder builder = new CustomDialog.Builder(this);
				dialog = builder.create(dailogImageChooser, new int[] {
						R.id.btn_camera, R.id.btn_album },
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// which is compared with the button IDs given to create, and the
								// dialog closes after either choice.
								switch (which) {
								case R.id.btn_camera:
									startCamera(REQUEST_CAMERA);
									break;
								case R.id.btn_album:
									startAlbum(REQUEST_ALBUM);
									break;
								default:
									break;
								}
								dialog.dismiss();
							}
						});
			}
			dialog.show();
			break;
		case R.id.btn_submit:
			commit(this.orderId);
			break;
		default:
			deleteImage(v);
			break;
		}

	}

	/**
	 * 启动相机
	 */
	private void startCamera(int requestCode) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The output path is recorded before launching, so onActivityResult can add it on
		// RESULT_OK.
		String fileName = FileCacheUtil.createImageName();
		File file = new File(FileCacheUtil.getImageCachePath(), fileName);
		// 保存图片的路径
		tempfileName = file.getAbsolutePath();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		startActivityForResult(intent, requestCode);
	}

	/**
	 * 启动相册
	 */
	private void startAlbum(int requestCode) {
		// Opens a chooser that lists apps able to return an openable image.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, "选择图片"), requestCode);
	}
}
