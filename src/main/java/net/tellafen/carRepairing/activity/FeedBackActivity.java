/*
 * Lets the user write a problem description, attach up to three photos from the camera or the
 * album, and upload them all in one request. The chosen photo paths live in imagePathArray, and
 * layoutImage copies that list onto three fixed image slots. tempfileName carries the path of the
 * photo being picked across the external camera or album screen and back into onActivityResult.
 * Both fields are saved in instance state so they survive the activity being recreated. onClick is
 * the single entry point: it opens the chooser dialog, submits, or deletes the tapped slot's
 * photo.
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

/**
 * 应用反馈界面
 */
public class FeedBackActivity extends BaseActivity {
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	public static final int REQUEST_ALBUM = 0;// 相册requestCode
	public static final int REQUEST_CAMERA = 1;// 照相requestCode
	/**
	 * Slot i shows imagePathArray.get(i), so the three ids match the limit of three checked in
	 * onClick.
	 */
	private static int[] imageViewIDArr = { R.id.iv_1, R.id.iv_2, R.id.iv_3 };
	private ArrayList<String> imagePathArray;
	private View dailogImageChooser;
	private Dialog dialog;
	/**
	 * Path of the photo being added: set before the camera is launched, or resolved from the album
	 * Uri on return.
	 */
	private String tempfileName;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed_back);
		initView();
		imagePathArray = new ArrayList<String>();
		initView();
		// On recreation both fields are restored and the thumbnails redrawn, because the new views
		// start out empty.
		if (savedInstanceState != null) {
			tempfileName = savedInstanceState.getString("tempfileName");
			imagePathArray = savedInstanceState.getStringArrayList("imagePathArray");
			layoutImage();
		}
	}

	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("tempfileName", tempfileName);
		outState.putStringArrayList("imagePathArray", imagePathArray);
		super.onSaveInstanceState(outState);
	}

	private void initView() {
		setTitle("应用反馈");
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For the camera, data may carry nothing because EXTRA_OUTPUT was set, so the path
		// prepared by startCamera is used as is. For the album, the path is resolved from the
		// returned Uri. If that path cannot be resolved, nothing is added.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_ALBUM) {// 处理从相册获得的图片
				if (data == null)
					return;
				Uri dataUri = data.getData();// 相册图片返回的是Uri
				tempfileName = ImageChooseUtil.getPath(this, dataUri);
			}
			if (tempfileName != null)
				imagePathArray.add(tempfileName);
			layoutImage();
		}
	}

	/**
	 * Slots past the end of the list are cleared, so after a delete the remaining photos shift
	 * left. For example, deleting slot 0 of [a, b] leaves [b]: iv_1 shows b and iv_2 is blanked.
	 */
	private void layoutImage() {
		int len = imageViewIDArr.length;
		for (int i = 0; i < len; i++) {
			ImageView imageView = (ImageView) findViewById(imageViewIDArr[i]);
			if (i < imagePathArray.size())
				imageView.setImageBitmap(ImageUtil.getReduceBitmap(imagePathArray.get(i), 8));
			else
				imageView.setImageBitmap(null);
		}
	}

	// 删除这张图片
	private void deleteImage(View view) {
		// Finds the tapped view's slot index. Tapping an empty slot removes nothing, and an
		// unknown id falls through to a plain redraw.
		int id = view.getId();
		int len = imageViewIDArr.length;
		for (int i = 0; i < len; i++) {
			if (imageViewIDArr[i] == id) {
				if (i < imagePathArray.size())
					imagePathArray.remove(i);
				break;
			}
		}
		layoutImage();
	}

	private void commit() {
		EditText problemDitailET = (EditText) findViewById(R.id.et_detail);
		String problemDitail = problemDitailET.getText().toString();
		// Only the description is required; the photos are optional.
		if (!StringUtil.isNull(problemDitail)) {
			Map<String, String> parm = new HashMap<String, String>();
			parm.put("description", problemDitail);
			parm.put("issueType", "");
			Map<File, String> fileParmMap = new HashMap<File, String>();
			int index = 0;
			// Files are named image1, image2, image3 in list order, so part names follow the slot
			// order.
			for (String imagePath : imagePathArray) {
				index++;
				fileParmMap.put(new File(imagePath), "image" + index);
			}
			Map<String, String> header = new HashMap<String, String>();
			// Requests are authorised by the stored token sent in the x-token header.
			header.put("x-token", preferenceStorage.getToken());
			Loger.i("tag", fileParmMap.entrySet().size() + "------");
			progressDialog.show();
			new UploadUtil().upLoadByHttpUrlRepeat(Constants.HOST + Constants.feedback_insert, null,
					fileParmMap, parm, header, new Handler() {
						@Override
						public void dispatchMessage(Message msg) {
							progressDialog.dismiss();
							String responseStr = msg.getData().getString("result");
							try {
								JSONObject response = new JSONObject(responseStr);
								Loger.i("tag", response + "--");
								switch (msg.what) {
								// On success the body may carry a "result" key, which finishes the
								// screen, or an "error" object, whose message is shown to the
								// user.
								case UploadHttpUrlTask.SUC:
									if (response.has("result")) {
										ToastUtil.show(FeedBackActivity.this, "提交成功");
										finish();
									} else if (response.has("error")) {
										ToastUtil.show(FeedBackActivity.this, response.getJSONObject("error").getString("message"));
									}
									break;
								case UploadHttpUrlTask.FAILURE:
									ToastUtil.show(FeedBackActivity.this, "网络错误");
									break;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
		} else {
			ToastUtil.show(this, "请输入错误详情");
		}
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_add_image:
			if (imagePathArray.size() == 3)
				ToastUtil.show(this, "最多上传三张");
			else {
				// The chooser dialog is built on first use and reused for later taps.
				if (dailogImageChooser == null) {
					dailogImageChooser = LayoutInflater.from(this).inflate(R.layout.dialog_image_choose, null);
					CustomDialog.Builder builder = new CustomDialog.Builder(this);
					dialog = builder.create(dailogImageChooser, new int[] { R.id.btn_camera, R.id.btn_album }, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							// which is compared against the button ids passed to create. The
							// dialog is dismissed whichever button was pressed.
							switch (which) {
							case R.id.btn_camera:
								startCamera(REQUEST_CAMERA);
								break;
							case R.id.btn_album:
								startAlbum(REQUEST_ALBUM);
								break;
							}
							dialogInterface.dismiss();
						}
					});
				}
				dialog.show();
			}
			break;
		case R.id.btn_commit:
			commit();
			break;
		// Every other clicked view, including the three image slots, is treated as a delete
		// request.
		default:
			deleteImage(view);
			break;
		}
	}

	/**
	 * 开始相机程序
	 */
	private void startCamera(int requestCode) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		String fileName = FileCacheUtil.createImageName();
		File file = new File(FileCacheUtil.getImageCachePath(), fileName);
		// The file path is stored before launching, so onActivityResult can add it once the camera
		// has written the image there.
		tempfileName = file.getAbsolutePath();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		startActivityForResult(intent, requestCode);
	}

	/**
	 * 开始相册程序
	 */
	private void startAlbum(int requestCode) {
		// Asks for any openable image through a system chooser titled "选择图片".
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, "选择图片"), requestCode);
	}
}
