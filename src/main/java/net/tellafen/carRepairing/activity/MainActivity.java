/*
 * Home screen for a logged-in mechanic. Each time it resumes, it sends three token-authenticated
 * POST requests through the shared Volley queue: dashboard counts, mechanic profile and tag list.
 * It fills the screen and the left menu fragment from each response's "result" object. The "接单"
 * label toggles order taking by sending a pause or continue request, chosen from the isListening
 * flag the dashboard last set. Avatar changes go through a chooser dialog that launches the camera
 * or an image picker, and onActivityResult hands the chosen file path to the left menu fragment
 * for upload.
 */
package net.tellafen.carRepairing.activity;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.tellafen.carRepairing.MainApplication;
import net.tellafen.carRepairing.R;
import net.tellafen.carRepairing.customWidget.CustomDialog;
import net.tellafen.carRepairing.customWidget.EdgeSlidingPanelayout;
import net.tellafen.carRepairing.customWidget.tagView.TagView;
import net.tellafen.carRepairing.customWidget.tagView.impl.TagAdapter;
import net.tellafen.carRepairing.fragment.LeftMenuFragment;
import net.tellafen.carRepairing.net.Constants;
import net.tellafen.carRepairing.net.impl.CircleImageLoadingListener;
import net.tellafen.carRepairing.net.impl.ErrListener;
import net.tellafen.carRepairing.net.impl.SucListener;
import net.tellafen.carRepairing.net.request.CustomStringRequest;
import net.tellafen.carRepairing.utils.FileCacheUtil;
import net.tellafen.carRepairing.utils.ImageChooseUtil;
import net.tellafen.carRepairing.utils.Loger;
import net.tellafen.carRepairing.utils.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; only the
	 * album code has its own branch there.
	 */
	public final static int REQUEST_ALBUM = 0;
	public final static int REQUEST_CAMERA = 1;
	private EdgeSlidingPanelayout slidingPanelayout;
	private View menu;
	private LeftMenuFragment leftMenuFragment;
	/**
	 * Mirrors the server's accepting status. It is set only through setListeningStatus, from the
	 * dashboard response or a successful pause or continue request, and listen() reads it to pick
	 * which request to send.
	 */
	private boolean isListening;
	/**
	 * The inflated chooser layout and the dialog built around it are created once, on the first
	 * uploadHead call, and reused after that.
	 */
	private View dailogImageChooser;
	private Dialog dialog;
	/**
	 * Absolute path of the image to upload. startCamera sets it before launching the camera, and
	 * the album branch of onActivityResult overwrites it with the picked file's path.
	 */
	private String tempfileName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initView();
		MainApplication app = MainApplication.getInstance();
		app.checkVersion();
		app.pushInit();
		// Restores the camera output path when the activity was recreated while the camera was in
		// front; without it, onActivityResult would have no path to upload after the camera
		// returns.
		if (savedInstanceState != null) {
			tempfileName = savedInstanceState.getString("tempfileName");
		}
	}

	private void initView() {
		leftMenuFragment = (LeftMenuFragment) getSupportFragmentManager()
				.findFragmentById(R.id.left_fragment);
		menu = findViewById(R.id.iv_menu);
		slidingPanelayout = (EdgeSlidingPanelayout) findViewById(R.id.slidingpanellayout);
		slidingPanelayout
				.setPanelSlideListener(new SlidingPaneLayout.PanelSlideListener() {

					// View.setRotation exists only from API 11, hence the annotation.
					@TargetApi(11)
					public void onPanelSlide(View panel, float slideOffset) {
						// Turns the menu icon as the pane opens: slideOffset runs from 0 (closed)
						// to 1 (open), so a half-open pane (0.5) gives 45 degrees and a fully open
						// one gives 90.
						menu.setRotation(slideOffset * 90);
					}

					public void onPanelOpened(View panel) {
						// 滑出菜单
					}

					public void onPanelClosed(View panel) {
						// 關閉菜單
					}
				});

	}

	/**
	 * Called after each successful tag-list response, so every response gives the tag view a new
	 * adapter.
	 */
	private void initTag() {
		TagView tagView = (TagView) findViewById(R.id.tag);
		TagAdapter adapter = new TagAdapter(this);
		adapter.setCompress(true, 5);
		tagView.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Without a login no request is sent, and the screen keeps whatever it showed before.
		if (!preferenceStorage.isLogin()) {
			return;
		}
		// The three requests are queued independently and may complete in any order; each updates
		// only its own views, and only dashbaord shows the progress dialog.
		dashbaord();
		mechanicDetail();
		getTagList();

	}

	private void layoutMechanic(JSONObject result) {
		TextView name = (TextView) findViewById(R.id.tv_name);
		TextView level = (TextView) findViewById(R.id.tv_level);
		TextView goodRate = (TextView) findViewById(R.id.tv_good_rate);
		TextView speciality = (TextView) findViewById(R.id.tv_speciality);
		TextView campany = (TextView) findViewById(R.id.tv_company);
		ImageView header = (ImageView) findViewById(R.id.iv_header);
		// Each getString throws JSONException if its key is missing, which skips the remaining
		// fields and the avatar; for example, a missing "grade" leaves the level and company texts
		// and the avatar unchanged.
		try {
			name.setText(result.getString("name"));
			goodRate.setText(result.getString("goodRate"));
			speciality.setText("从业" + result.getString("workingYearsNumber")
					+ "年,主修" + result.getString("repairModel"));
			level.setText(result.getString("grade"));
			campany.setText("所属门店: " + result.getString("repairShopName"));
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage(Constants.IMAGE_HOST
					+ result.getString("avatar") + "-" + Constants.THUMBNAIL_SIZE, header,
					new CircleImageLoadingListener());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Sits outside the try, so the left menu still receives the result when a field above was
		// missing.
		leftMenuFragment.layoutMechanic(result);
	}

	public void mechanicDetail() {
		Map<String, String> head = new HashMap<String, String>();
		// Every request in this class sends the stored token in the x-token header with an empty
		// form body; the endpoint alone selects the action.
		head.put("x-token", preferenceStorage.getToken());
		Map<String, String> data = new HashMap<String, String>();
		queue.add(new CustomStringRequest(CustomStringRequest.Method.POST,
				Constants.HOST + Constants.mechanic_detail, data, head,
				new SucListener() {
					public void onResponse(String arg0) {
						super.onResponse(arg0);
						try {
							Loger.i("tag", arg0.toString());
							JSONObject obj = new JSONObject(arg0);
							// A response without "result" leaves the profile views as they were.
							if (obj.has("result")) {
								JSONObject result = obj.getJSONObject("result");
								layoutMechanic(result);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new ErrListener() {
					public void onErrorResponse(VolleyError arg0) {
						super.onErrorResponse(arg0);
						progressDialog.cancel();
					}
				}));
	}

	private void layoutDashbord(JSONObject result) {

		View redRemind = findViewById(R.id.red_remind);
		TextView tvRemindNum = (TextView) findViewById(R.id.tv_remind_num);
		TextView tvListNum = (TextView) findViewById(R.id.tv_list_num);
		TextView tvListCompleteNum = (TextView) findViewById(R.id.tv_list_complete_num);
		View redComment = findViewById(R.id.red_comment);
		TextView tvCommentNum = (TextView) findViewById(R.id.tv_comment_num);
		try {
			// Fields are read in order inside one try, and a missing or mistyped key stops there.
			// For example, a missing "finishOrderCount" also leaves the comment views, the total
			// order count and the listening status untouched.
			int newOrderNum = result.getInt("newOrderCount");
			tvRemindNum.setText(String.valueOf(newOrderNum));
			// INVISIBLE rather than GONE, so the hidden dot keeps its space in the layout.
			redRemind.setVisibility(result.getBoolean("newOrderDot") ? View.VISIBLE
					: View.INVISIBLE);
			tvListNum.setText(result.getString("waitingOrderCount"));
			tvListCompleteNum.setText(result.getString("finishOrderCount"));
			redComment
					.setVisibility(result.getBoolean("newEvaluationDot") ? View.VISIBLE
							: View.INVISIBLE);
			tvCommentNum.setText(result.getString("totalEvaluationCount"));
			leftMenuFragment.layoutTotalOrder(result
					.getString("totalOrderCount"));
			// Syncs isListening with the server each time the dashboard loads, so the next
			// listen() toggles from the server's state.
			setListeningStatus(result.getBoolean("acceptingStatus"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void dashbaord() {

		Map<String, String> head = new HashMap<String, String>();
		head.put("x-token", preferenceStorage.getToken());
		Map<String, String> data = new HashMap<String, String>();
		// Shown here and dismissed on both success and error, so the dialog covers exactly the
		// dashboard load.
		progressDialog.show();
		queue.add(new CustomStringRequest(CustomStringRequest.Method.POST,
				Constants.HOST + Constants.dashboard, data, head,
				new SucListener() {
					public void onResponse(String arg0) {
						super.onResponse(arg0);
						progressDialog.dismiss();
						try {
							JSONObject obj = new JSONObject(arg0);
							if (obj.has("result")) {
								JSONObject result = obj.getJSONObject("result");
								layoutDashbord(result);
							}
							Loger.i("tag", arg0.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new ErrListener() {
					public void onErrorResponse(VolleyError arg0) {
						super.onErrorResponse(arg0);
						progressDialog.dismiss();
					}
				}));

	}

	public void getTagList() {

		Map<String, String> head = new HashMap<String, String>();
		head.put("x-token", preferenceStorage.getToken());
		Map<String, String> data = new HashMap<String, String>();
		queue.add(new CustomStringRequest(CustomStringRequest.Method.POST,
				Constants.HOST + Constants.list_label, data, head,
				new SucListener() {
					public void onResponse(String arg0) {
						super.onResponse(arg0);
						try {
							JSONObject obj = new JSONObject(arg0);
							if (obj.has("result")) {
								MainApplication app = MainApplication
										.getInstance();
								// Stores the tag result on the shared application instance before
								// initTag builds the adapter.
								app.tagRsult = obj.getJSONObject("result");
								initTag();
							}
							Loger.i("tag", arg0.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new ErrListener() {
					public void onErrorResponse(VolleyError arg0) {
						super.onErrorResponse(arg0);
						progressDialog.cancel();
					}
				}));
	}

	/**
	 * The one place that updates isListening and the label together, which keeps the two in step.
	 */
	private void setListeningStatus(boolean listeningStatus) {
		isListening = listeningStatus;
		((TextView) findViewById(R.id.tv_listening)).setText(listeningStatus ? "接单中" : "已暂停接单");
	}

	private void listeningPause() {

		Map<String, String> head = new HashMap<String, String>();
		head.put("x-token", preferenceStorage.getToken());
		Map<String, String> data = new HashMap<String, String>();
		progressDialog.show();
		queue.add(new CustomStringRequest(CustomStringRequest.Method.POST,
				Constants.HOST + Constants.listening_pause, data, head,
				new SucListener() {
					public void onResponse(String arg0) {
						super.onResponse(arg0);
						progressDialog.cancel();
						try {
							JSONObject obj = new JSONObject(arg0);
							// Only a response with "result" counts as success; otherwise the flag
							// and label stay as they were and the response is only logged.
							if (obj.has("result")) {
								ToastUtil.show(MainActivity.this, "暂停接单");
								setListeningStatus(false);
							}
							Loger.i("tag", arg0.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new ErrListener() {
					public void onErrorResponse(VolleyError arg0) {
						super.onErrorResponse(arg0);
						progressDialog.cancel();
					}
				}));
	}

	private void listenlingContinue() {

		Map<String, String> head = new HashMap<String, String>();
		head.put("x-token", preferenceStorage.getToken());
		Map<String, String> data = new HashMap<String, String>();
		progressDialog.show();
		queue.add(new CustomStringRequest(CustomStringRequest.Method.POST,
				Constants.HOST + Constants.listening_continue, data,
				head, new SucListener() {
					public void onResponse(String arg0) {
						super.onResponse(arg0);
						progressDialog.cancel();
						try {
							JSONObject obj = new JSONObject(arg0);
							if (obj.has("result")) {
								ToastUtil.show(MainActivity.this, "开始接单");
								setListeningStatus(true);
							}
							Loger.i("tag", arg0.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new ErrListener() {
					public void onErrorResponse(VolleyError arg0) {
						super.onErrorResponse(arg0);
						progressDialog.cancel();
					}
				}));

	}

	/**
	 * Sends the request for the opposite of the current state: while listening it pauses,
	 * otherwise it continues. The flag flips only when that request succeeds.
	 */
	private void listen() {
		if (isListening) {
			listeningPause();
		} else {
			listenlingContinue();
		}
	}

	/**
	 * Handles clicks for the listed view ids; any other id does nothing.
	 */
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.iv_menu:
			slidingPanelayout.openPane();
			break;
		case R.id.tv_listening:
			listen();
			break;
		case R.id.rl_remind:
			intent = new Intent(this, NewOrderActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_pre_order:
			intent = new Intent(this, PreOrderActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_complete_order:
			intent = new Intent(this, CompleteOrderActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_evaluate:
			intent = new Intent(this, EvaluateActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_edit_tag:
			intent = new Intent(this, TagActivity.class);
			startActivity(intent);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed pick leaves tempfileName unchanged and uploads nothing.
		if (resultCode != RESULT_OK) {
			return;
		}
		// Only the album needs a branch. The camera writes to the file whose path startCamera
		// already stored, so REQUEST_CAMERA goes straight to the upload below.
		switch (requestCode) {
		case REQUEST_ALBUM:
			if (data == null) {
				return;
			}
			Uri selectedImage = data.getData();
			tempfileName = ImageChooseUtil.getPath(this, selectedImage);
		}
		// Null when getPath cannot resolve the picked image, or when no path was ever set; nothing
		// is uploaded then.
		if (tempfileName != null) {
			leftMenuFragment.uploadHead(tempfileName);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Persists the pending camera path so onCreate can restore it.
		outState.putString("tempfileName", tempfileName);
		super.onSaveInstanceState(outState);
	}

	private void startCamera(int requestCode) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// 下面这句指定调用相机拍照后的照片存储的路径
		String fileName = FileCacheUtil.createImageName();
		File file = new File(FileCacheUtil.getImageCachePath(), fileName);
		// The path is recorded before launching because the camera writes to the EXTRA_OUTPUT
		// file, and this class takes the path from here rather than from the result intent.
		tempfileName = file.getAbsolutePath();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		startActivityForResult(intent, requestCode);
	}

	private void startAlbum(int requestCode) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, "选择图片"),
				requestCode);
	}

	public void uploadHead() {
		if (dailogImageChooser == null) {
			dailogImageChooser = LayoutInflater.from(MainActivity.this)
					.inflate(R.layout.dialog_image_choose, null);
			CustomDialog.Builder builder = new CustomDialog.Builder(
					MainActivity.this);
			// The switch below treats which as one of the two button ids passed here; any other
			// value only dismisses the dialog.
			dialog = builder.create(dailogImageChooser, new int[] {
					R.id.btn_camera, R.id.btn_album }, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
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
						// Here dialog is the listener's parameter, which shadows the field; it is
						// dismissed after either choice.
						dialog.dismiss();
					}
				});
		}
		dialog.show();
	}
}
