/*
 * Drives a technician registration form: it collects text fields, a start year and repaired car
 * models picked from two popup lists, and up to three photos, then sends them in one upload call.
 * Photos come from the camera or a content picker; the chosen path goes into tempfileName and
 * imageType routes it to one of three path fields, all of which are kept in the saved-state
 * bundle. The year and car popups are built on first use. popPrepare runs before each popup shows
 * and popRecover runs on dismiss, restoring scroll position and keyboard mode. A successful SMS
 * request starts a 60-second countdown on the code button.
 */
package net.tellafen.carRepairing.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import net.tellafen.carRepairing.R;
import net.tellafen.carRepairing.adapter.MajorCarAdapter;
import net.tellafen.carRepairing.adapter.WorkYearAdapter;
import net.tellafen.carRepairing.customWidget.CustomDialog;
import net.tellafen.carRepairing.net.Constants;
import net.tellafen.carRepairing.net.UploadUtil;
import net.tellafen.carRepairing.net.impl.ErrListener;
import net.tellafen.carRepairing.net.impl.SucListener;
import net.tellafen.carRepairing.net.request.CustomStringRequest;
import net.tellafen.carRepairing.net.task.UploadHttpUrlTask;
import net.tellafen.carRepairing.utils.FileCacheUtil;
import net.tellafen.carRepairing.utils.ImageChooseUtil;
import net.tellafen.carRepairing.utils.ImageUtil;
import net.tellafen.carRepairing.utils.Loger;
import net.tellafen.carRepairing.utils.StringUtil;
import net.tellafen.carRepairing.utils.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Paired by index with paramNameArry, so both arrays must keep the same length and order;
     * commit lets only the last entry (referral code) stay empty.
     */
    private final int[] textIDArr = new int[]{R.id.et_phone_num, R.id.et_verification_code, R.id.et_real_name, R.id.et_work_year, R.id.et_major_car
            , R.id.et_company, R.id.et_company_phone, R.id.et_location, R.id.et_referral_code};
    private final String[] paramNameArry = new String[]{"mobile", "checkCode", "name", "workingYears", "repairModel"
            , "companyName", "companyPhone", "companyAddress", "referrerCode"};
    /**
     * Reduction factor passed to ImageUtil.getReduceBitmap for the three preview images.
     */
    private static final int IMAGE_SCALE = 4;

    /**
     * File paths of the chosen photos, null until picked; commit requires the first two, and the
     * certificate is optional.
     */
    private String idcardImage;
    private String idcardImageWithUser;
    private String professionalCertificate;

    private Dialog dialog;
    private View dailogImageChooser;
    private PopupWindow workYearPopupWindow;
    private PopupWindow majorCarPopuoWindow;
    private MajorCarAdapter majorCarAdapter;

    private ScrollView scrollView;
    /**
     * Scroll offset saved by popPrepare so popRecover can return the form to where it was.
     */
    private int scrollY;
    /**
     * Seconds left before the verification button can be pressed again; layoutVerificationCode
     * counts it down to 0.
     */
    private int verificationCodeCount;

    /**
     * Path of the photo being picked, set before the camera starts or from the album result, then
     * copied into a path field chosen by imageType.
     */
    private String tempfileName;
    /**
     * Target of the next photo: 0 is the ID card, 1 the ID card with the user, 2 the professional
     * certificate.
     */
    private int imageType;

    private ArrayList<String> majorCarArr;

    public final static int REQUEST_ALBUM = 0x00;
    public final static int REQUEST_CAMERA = 0x01;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initView();
        // The camera or picker can run while this activity is recreated, so the pending path,
        // target and chosen values come back here and the previews are redrawn.
        if (savedInstanceState != null) {
            tempfileName = savedInstanceState.getString("tempfileName");
            imageType = savedInstanceState.getInt("imageType");
            idcardImageWithUser = savedInstanceState.getString("idcardImageWithUser");
            idcardImage = savedInstanceState.getString("idcardImage");
            professionalCertificate = savedInstanceState.getString("professionalCertificate");
            majorCarArr = savedInstanceState.getStringArrayList("majorCarArr");
            layoutImage();
        }
    }

    private void initView() {
        setTitle("技师注册");
        // Created empty here and replaced by the saved list when state is restored.
        majorCarArr = new ArrayList<>();
        findViewById(R.id.et_work_year).setOnClickListener(this);
        scrollView = (ScrollView) findViewById(R.id.sv_scroll);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("tempfileName", tempfileName);
        outState.putString("idcardImage", idcardImage);
        outState.putString("idcardImageWithUser", idcardImageWithUser);
        outState.putString("professionalCertificate", professionalCertificate);
        outState.putInt("imageType", imageType);
        outState.putStringArrayList("majorCarArr", majorCarArr);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or camera leaves every path unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_ALBUM:
                    if (data == null) {//如果没有选择照片就退出
                        return;
                    }
                    // Converts the picked content URI to a file path, then falls into the shared
                    // branch; camera results skip this, because startCamera already set
                    // tempfileName.
                    tempfileName = ImageChooseUtil.getPath(this, data.getData());
                    // falls through
                default:
                    // An imageType outside 0 to 2 assigns nothing, but the previews are still
                    // redrawn.
                    switch (imageType) {
                        case 0:
                            idcardImage = tempfileName;
                            break;
                        case 1:
                            idcardImageWithUser = tempfileName;
                            break;
                        case 2:
                            professionalCertificate = tempfileName;
                            break;
                    }
                    layoutImage();
                    break;
            }
        }
    }

    private void layoutImage() {
        // Each slot shows a reduced bitmap of its file when set, otherwise a placeholder; the
        // certificate slot is cleared instead.
        if (idcardImage != null) {
            ((ImageView) findViewById(R.id.iv_idcard)).setImageBitmap(ImageUtil.getReduceBitmap(idcardImage, IMAGE_SCALE));
        } else {
            ((ImageView) findViewById(R.id.iv_idcard)).setImageResource(R.drawable.ic_id_card);
        }
        if (idcardImageWithUser != null) {
            ((ImageView) findViewById(R.id.iv_idcard_width_user)).
                    setImageBitmap(ImageUtil.getReduceBitmap(idcardImageWithUser, IMAGE_SCALE));
        } else {
            ((ImageView) findViewById(R.id.iv_idcard_width_user)).setImageResource(R.drawable.ic_id_card_with_user);
        }
        if (professionalCertificate != null) {
            ((ImageView) findViewById(R.id.iv_professional_certificate)).
                    setImageBitmap(ImageUtil.getReduceBitmap(professionalCertificate, IMAGE_SCALE));
        } else {
            ((ImageView) findViewById(R.id.iv_professional_certificate)).setImageBitmap(null);
        }
    }

    private void initWorkYear() {
        View workYear = LayoutInflater.from(this).inflate(R.layout.inflater_pop_work_year, null);
        final ListView workYearList = (ListView) workYear.findViewById(R.id.lv_work_year);
        // One past the current year, so the loop below lists 1960 through the current year
        // inclusive.
        int curYear = Calendar.getInstance().get(Calendar.YEAR) + 1;
        ArrayList<String> yearList = new ArrayList<>();
        for (int i = 1960; i < curYear; i++) {
            yearList.add(i + "年");
        }
        workYearList.setAdapter(new WorkYearAdapter(this, yearList));
        workYearPopupWindow = new PopupWindow(workYear, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A non-null background plus outside touch lets a tap outside the popup dismiss it.
        workYearPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        workYearPopupWindow.setTouchable(true);
        workYearPopupWindow.setOutsideTouchable(true);
        workYearPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popRecover();
            }
        });
        workYearList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                TextView textView = (TextView) findViewById(R.id.et_work_year);
                // Position maps back to a year by adding 1960, e.g. position 0 gives 1960; only
                // the number is written, without the suffix shown in the list.
                textView.setText(String.valueOf(i + 1960));
                workYearPopupWindow.dismiss();
            }
        });
    }

    private void iniMajorCar() {
        View majorCar = LayoutInflater.from(this).inflate(R.layout.inflater_pop_major_car, null);
        // Starts the async car model request that fills this view's list and wires its confirm
        // button once the response arrives.
        getCarModel(majorCar);
        majorCarPopuoWindow = new PopupWindow(majorCar, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        majorCarPopuoWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        majorCarPopuoWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        majorCarPopuoWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        majorCarPopuoWindow.setTouchable(true);
        majorCarPopuoWindow.setOutsideTouchable(true);
        majorCarPopuoWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popRecover();
            }
        });
    }

    /**
     * Joins the chosen models with commas, e.g. ["A","B"] gives "A,B"; an empty list gives "".
     */
    private String packageMajorCar() {
        int len = majorCarArr.size();
        String marjorCar = "";
        for (int i = 0; i < len; i++) {
            marjorCar += majorCarArr.get(i);
            if (i < len - 1) {
                marjorCar += ",";
            }
        }
        return marjorCar;
    }

    private void getCarModel(final View majorCar) {
        final Map<String, String> head = new HashMap<>();
        // This request sends the stored token header and no body parameters, unlike the SMS
        // request.
        head.put("x-token", preferenceStorage.getToken());
        Map<String, String> params = new HashMap<>();
        progressDialog.show();
        queue.add(new CustomStringRequest(Request.Method.POST, Constants.HOST + Constants.list_car_model
                , params, head, new SucListener() {
            @Override
            public void onResponse(String s) {
                super.onResponse(s);
                progressDialog.cancel();
                try {
                    JSONObject data = new JSONObject(s);
                    // A response without "result" leaves the list empty and the confirm button
                    // without a listener.
                    if (data.has("result")) {
                        final JSONArray carList = data.getJSONObject("result").getJSONArray("list");
                        ListView majorCarList = (ListView) majorCar.findViewById(R.id.lv_major_work);
                        majorCarList.setAdapter(majorCarAdapter = new MajorCarAdapter(RegisterActivity.this, carList));
                        majorCar.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Rebuilds the selection from scratch on each confirm: every
                                // checked index is taken from the server list, then any non-empty
                                // custom text is added at the end.
                                int len = majorCarAdapter.checkArray.length;
                                majorCarArr.clear();
                                for (int i = 0; i < len; i++) {
                                    if (majorCarAdapter.checkArray[i]) {
                                        try {
                                            majorCarArr.add(carList.getString(i));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                if (majorCarAdapter.customCar != null) {
                                    String customCar = majorCarAdapter.customCar.getText().toString();
                                    if (customCar != null && !"".equals(customCar)) {
                                        majorCarArr.add(customCar);
                                    }
                                }
                                TextView textView = (TextView) findViewById(R.id.et_major_car);
                                textView.setText(packageMajorCar());
                                majorCarPopuoWindow.dismiss();
                            }
                        });
                        majorCarList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                // Positions at or past the server list length are not toggled.
                                if (i < carList.length()) {
                                    majorCarAdapter.check(i);
                                }
                            }
                        });
                    }
                    Loger.i("tag", s.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }, new ErrListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                super.onErrorResponse(volleyError);
                // The progress dialog is closed on failure too, so the screen is not left blocked.
                progressDialog.cancel();
            }
        }));
    }

    private void popRecover() {
        // Undoes popPrepare: resize-free panning and a hidden keyboard come back, and the form
        // scrolls to its saved position.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        scrollView.scrollTo(0, scrollY);
    }

    private void popWorkYear(View view) {
        if (workYearPopupWindow == null) {
            initWorkYear();
        }
        // Shown below the tapped field; popPrepare must run first so scrollY is captured before
        // the form moves.
        workYearPopupWindow.showAsDropDown(view);
    }

    private void popMajorWork(View view) {
        if (majorCarPopuoWindow == null) {
            iniMajorCar();
        }
        majorCarPopuoWindow.showAsDropDown(view);
    }

    private void popPrepare(View view) {
        // Keeps the current offset, stops the keyboard from resizing the window while the popup is
        // open, and scrolls so the field's parent sits at the top.
        scrollY = scrollView.getScrollY();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        scrollView.scrollTo(0, ((View) view.getParent()).getTop());
    }

    private void chooseImage() {
        // The chooser dialog is built once and reused; the clicked button's view id arrives as the
        // which argument.
        if (dailogImageChooser == null) {
            dailogImageChooser = LayoutInflater.from(this).inflate(R.layout.dialog_image_choose, null);
            CustomDialog.Builder builder = new CustomDialog.Builder(this);
            dialog = builder.create(dailogImageChooser, new int[]{R.id.btn_camera, R.id.btn_album}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    switch (i) {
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

    private void commit() {
        TextView textView;
        String str;
        HashMap<String, String> paramsMap = new HashMap<>();
        int len = textIDArr.length;
        // Reads each field in order; an empty field other than the last stops the submit with a
        // prompt, and the rest are sent trimmed.
        for (int i = 0; i < len; i++) {
            textView = (TextView) findViewById(textIDArr[i]);
            str = textView.getText().toString();
            if ((str == null || "".equals(str)) && i < len - 1) {
                ToastUtil.show(this, "请填写完所有资料再提交");
                return;
            }
            paramsMap.put(paramNameArry[i], str.trim());
        }
        String expectCar = ((EditText) findViewById(R.id.et_expect_car)).getText().toString();
        if (!StringUtil.isNull(expectCar)) {
            paramsMap.put("speciallyRepair", expectCar);
        }

        if (idcardImage != null && idcardImageWithUser != null) {
            // Keyed by File, so two slots holding the same path merge into one entry; a size below
            // 2 means the same photo was chosen for both ID slots.
            Map<File, String> filesMap = new HashMap<>();
            filesMap.put(new File(idcardImage), "identityImage");
            filesMap.put(new File(idcardImageWithUser), "identityImage");
            if (filesMap.entrySet().size() < 2) {
                ToastUtil.show(this, "请不要上传相同照片");
            } else {
                if (professionalCertificate != null) {
                    filesMap.put(new File(professionalCertificate), "vocationalCertificate");
                    // Below 3 means the certificate path equals one of the ID photo paths.
                    if (filesMap.entrySet().size() < 3) {
                        ToastUtil.show(this, "请不要上传相同照片");
                        return;
                    }
                }
                progressDialog.show();
                UploadUtil uploadUtil = new UploadUtil();
                uploadUtil.upLoadByHttpUrlRepeat(Constants.HOST + Constants.regist, null, filesMap, paramsMap, null, new Handler() {
                    @Override
                    public void dispatchMessage(Message msg) {
                        progressDialog.dismiss();
                        try {
                            JSONObject result = new JSONObject(msg.getData().getString("result"));
                            Loger.i("tag", result + "--");
                            switch (msg.what) {
                                case UploadHttpUrlTask.SUC:
                                    // A "result" key means the registration went through, so the
                                    // complete screen opens and this form is closed; an "error"
                                    // key shows the server's message.
                                    if (result.has("result")) {
                                        Intent intent = new Intent(RegisterActivity.this, RegisterCompleteActivity.class);
                                        startActivity(intent);
                                        finish();
                                    } else if (result.has("error")) {
                                        ToastUtil.show(RegisterActivity.this, result.getJSONObject("error").getString("message"));
                                    }
                                    break;
                                case UploadHttpUrlTask.FAILURE:
                                    ToastUtil.show(RegisterActivity.this, "网络错误");
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else {
            ToastUtil.show(this, "请填写完所有资料再提交");
        }
    }

    private void getVerificationCode() {
        EditText phoneNum = (EditText) findViewById(R.id.et_phone_num);
        String phoneNumStr = phoneNum.getText().toString();
        // Only a fully empty number is rejected here; the format is not checked.
        if ("".equals(phoneNumStr)) {
            ToastUtil.show(this, "请输入手机号");
        } else {
            Map<String, String> head = new HashMap<>();
            Map<String, String> params = new HashMap<>();
            params.put("mobile", phoneNumStr);
            progressDialog.show();
            queue.add(new CustomStringRequest(Request.Method.POST, Constants.HOST + Constants.sms, params
                    , head, new SucListener() {
                @Override
                public void onResponse(String s) {
                    super.onResponse(s);
                    progressDialog.cancel();
                    try {
                        JSONObject data = new JSONObject(s);
                        if (data.has("result")) {
                            ToastUtil.show(RegisterActivity.this, "获取成功，请注意查收");
                            // Starts the countdown only when the server answers with "result".
                            verificationCodeCount = 60;
                            layoutVerificationCode();
                        }
                        Loger.i("tag", s.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new ErrListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    super.onErrorResponse(volleyError);
                    progressDialog.cancel();
                }
            }));
        }
    }

    private void layoutVerificationCode() {
        Button verficationCodeBtton = (Button) findViewById(R.id.btn_verification_code);
        // Shows the count and reposts itself every 1000 ms; the count is decremented after
        // scheduling, so 60 appears first and the button comes back roughly 60 seconds later, when
        // the count reaches 0.
        if (verificationCodeCount > 0) {
            verficationCodeBtton.setText(String.valueOf(verificationCodeCount));
            verficationCodeBtton.setClickable(false);
            verficationCodeBtton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    layoutVerificationCode();
                }
            }, 1000);
            verificationCodeCount--;
        } else {
            verficationCodeBtton.setClickable(true);
            verficationCodeBtton.setText("获取验证码");
        }
    }

    @Override
    public void onClick(View view) {
        Loger.i("tag", "click--");
        switch (view.getId()) {
            case R.id.btn_commit:
                commit();
                break;
            case R.id.btn_verification_code:
                getVerificationCode();
                break;
            case R.id.et_work_year:
                Loger.i("tag", "click--");
                popPrepare(view);
                popWorkYear(view);
                break;
            case R.id.et_major_car:
                popPrepare(view);
                popMajorWork(view);
                break;
            case R.id.rl_id_card:
                // The dialog works asynchronously, so setting imageType right after showing it
                // still happens before any photo result comes back.
                chooseImage();
                imageType = 0;
                break;
            case R.id.rl_id_card_with_user:
                chooseImage();
                imageType = 1;
                break;
            case R.id.rl_professional_certificate:
                chooseImage();
                imageType = 2;
                break;
        }
    }

    private void startCamera(int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The path is stored before launching, because the camera writes to EXTRA_OUTPUT and
        // onActivityResult reads tempfileName, not the returned intent.
        String fileName = FileCacheUtil.createImageName();
        File file = new File(FileCacheUtil.getImageCachePath(), fileName);
        tempfileName = file.getAbsolutePath();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        startActivityForResult(intent, requestCode);
    }

    private void startAlbum(int requestCode) {
        // Asks for any openable image and wraps the request in a chooser; the returned URI is
        // resolved to a path in onActivityResult.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "选择图片"), requestCode);
    }
}
