/*
 * Drives the side menu. It wires four clickable views, fills in the mechanic profile and order
 * total when the host passes data in, and handles logout and avatar upload. Both network actions
 * share one progress dialog that is shown before the request and dismissed in each callback.
 * Logout goes through a confirmation dialog and then a Volley POST on this fragment's own queue.
 * The avatar goes through UploadUtil and comes back as Handler messages. Several paths cast the
 * host to MainActivity, so the fragment expects to live there.
 */
package net.tellafen.carRepairing.fragment;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.tellafen.carRepairing.MainApplication;
import net.tellafen.carRepairing.R;
import net.tellafen.carRepairing.activity.AlterPasswordActivity;
import net.tellafen.carRepairing.activity.FeedBackActivity;
import net.tellafen.carRepairing.activity.LoginActivity;
import net.tellafen.carRepairing.activity.MainActivity;
import net.tellafen.carRepairing.customWidget.CustomDialog;
import net.tellafen.carRepairing.net.Constants;
import net.tellafen.carRepairing.net.UploadUtil;
import net.tellafen.carRepairing.net.impl.CircleImageLoadingListener;
import net.tellafen.carRepairing.net.impl.ErrListener;
import net.tellafen.carRepairing.net.impl.SucListener;
import net.tellafen.carRepairing.net.request.CustomStringRequest;
import net.tellafen.carRepairing.net.task.UploadHttpUrlTask;
import net.tellafen.carRepairing.utils.Loger;
import net.tellafen.carRepairing.utils.PreferenceStorage;
import net.tellafen.carRepairing.utils.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LeftMenuFragment extends Fragment implements View.OnClickListener {

    private View view;
    private RequestQueue queue;
    private Dialog progressDialog;
    private PreferenceStorage preferenceStorage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        preferenceStorage = new PreferenceStorage();
        queue = Volley.newRequestQueue(getActivity());
        queue.start();
        progressDialog = new CustomDialog.Builder(getActivity()).create(R.layout.dialog_progress);
        view = inflater.inflate(R.layout.fragment_left_menu, container, false);
        initView();
        return view;
    }

    @Override
    public void onDestroyView() {
        queue.stop();
        super.onDestroyView();
    }

    private void initView() {
        view.findViewById(R.id.rl_feed_back).setOnClickListener(this);
        view.findViewById(R.id.rl_alter_password).setOnClickListener(this);
        view.findViewById(R.id.btn_logout).setOnClickListener(this);
        // Tapping the avatar hands off to MainActivity.uploadHead instead of uploading from here.
        view.findViewById(R.id.iv_header_left).setOnClickListener(this);
    }

    /**
     * Called from outside with the mechanic's result object. The fields are set in order, so a
     * missing key throws and skips every later field, including the avatar image.
     */
    public void layoutMechanic(JSONObject result) {
        ImageView header = (ImageView) view.findViewById(R.id.iv_header_left);
        TextView name = (TextView) view.findViewById(R.id.tv_name_left);
        TextView level = (TextView) view.findViewById(R.id.tv_level_left);
        TextView speciality = (TextView) view.findViewById(R.id.tv_speciality_left);
        TextView goodRate = (TextView) view.findViewById(R.id.tv_good_rate_left);
        try {
            name.setText(result.getString("name"));
            goodRate.setText(result.getString("goodRate"));
            speciality.setText("从业" + result.getString("workingYearsNumber") + "年,主修" + result.getString("repairModel"));
            level.setText(result.getString("grade"));
            ImageLoader imageLoader = ImageLoader.getInstance();
            // The image URL is IMAGE_HOST, then the avatar value, a hyphen and THUMBNAIL_SIZE; an
            // avatar of "a1" gives IMAGE_HOST + "a1-" + THUMBNAIL_SIZE.
            imageLoader.displayImage(Constants.IMAGE_HOST + result.getString("avatar") + "-" + Constants.THUMBNAIL_SIZE, header, new CircleImageLoadingListener());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the given number followed by the order unit suffix.
     */
    public void layoutTotalOrder(String totalOrderNum) {
        TextView totalOrder = (TextView) view.findViewById(R.id.tv_total_order);
        totalOrder.setText(totalOrderNum + "单");
    }

    private void logout() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_logout, null);
        Dialog dialog = new CustomDialog.Builder(getActivity()).create(view, new int[]{R.id.btn_cancel, R.id.btn_confirm}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // The dialog closes right after the request is queued and does not wait for
                    // the server. The progress dialog covers the wait.
                    case R.id.btn_confirm:
                        logoutService();
                        dialog.dismiss();
                        break;
                    case R.id.btn_cancel:
                        dialog.dismiss();
                        break;
                }
            }
        });
        dialog.show();
    }

    private void logoutService() {
        Map<String, String> head = new HashMap<String, String>();
        // This local copy hides the field and is the instance the response callback captures and
        // clears.
        PreferenceStorage preferenceStorage = new PreferenceStorage();
        head.put("x-token", preferenceStorage.getToken());

        Map<String, String> params = new HashMap<String, String>();
        // Sends the push registration ID from JPushInterface along with the token.
        params.put("registrationId", JPushInterface.getRegistrationID(getActivity()));
        progressDialog.show();
        queue.add(new CustomStringRequest(Request.Method.POST, Constants.HOST + Constants.logout, params, head, new SucListener() {
            @Override
            public void onResponse(String response) {
                super.onResponse(response);
                progressDialog.dismiss();
                try {
                    JSONObject data = new JSONObject(response);
                    // Only a response that has "result" signs out. Any other response is just
                    // logged, and the user stays on this screen.
                    if (data.has("result")) {
                        preferenceStorage.clear();
                        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                        // Cancels the notification posted with id 0 before leaving.
                        notificationManager.cancel(0);
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        // isLogout tells LoginActivity it was reached by signing out. Finishing
                        // the host removes it from the back stack.
                        intent.putExtra("isLogout", true);
                        startActivity(intent);
                        getActivity().finish();
                    }
                    Loger.i("tag", response.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new ErrListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                progressDialog.dismiss();
            }
        }));
    }

    /**
     * Uploads one file under the form field "avatar", with no extra form parameters and the token
     * header.
     */
    public void uploadHead(String imagePah) {
        Map<String, String> head = new HashMap<String, String>();
        head.put("x-token", preferenceStorage.getToken());

        Map<String, File> files = new HashMap<String, File>();
        files.put("avatar", new File(imagePah));
        progressDialog.show();
        new UploadUtil().upLoadByHttpUrl(Constants.HOST + Constants.upload_avatar, files, new HashMap<String, String>(), head, new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                progressDialog.dismiss();
                try {
                    // The "result" string is parsed before the switch, so both the SUC and FAILURE
                    // branches rely on it being JSON text.
                    JSONObject result = new JSONObject(msg.getData().getString("result"));
                    switch (msg.what) {
                        case UploadHttpUrlTask.SUC:
                            // A SUC message can still carry a server error. Only a body with
                            // "result" counts as success, and then mechanicDetail is called on the
                            // host. Otherwise the server's error message is shown.
                            if (result.has("result")) {
                                ToastUtil.show(getActivity(), "提交成功");
                                ((MainActivity) getActivity()).mechanicDetail();
                            } else {
                                if (result.has("error")) {
                                    JSONObject error = result.getJSONObject("error");
                                    // Uses the application context for this toast instead of the
                                    // activity.
                                    Toast.makeText(MainApplication.getInstance(), error.getString("message"), Toast.LENGTH_SHORT).show();
                                }
                            }
                            break;
                        case UploadHttpUrlTask.FAILURE:
                            ToastUtil.show(getActivity(), "网络错误");
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Clicks are dispatched by view id. Only the four ids wired in initView reach here.
        switch (v.getId()) {
            case R.id.iv_header_left:
                ((MainActivity) getActivity()).uploadHead();
                break;
            case R.id.rl_feed_back:
                Intent intent = new Intent(getActivity(), FeedBackActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_alter_password:
                startActivity(new Intent(getActivity(), AlterPasswordActivity.class));
                break;
            case R.id.btn_logout:
                logout();
                break;
        }
    }
}
