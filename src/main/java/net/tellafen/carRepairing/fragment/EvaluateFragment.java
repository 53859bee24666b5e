/*
 * Shows a paged list of evaluations filtered by a rate code, loaded by POST with the stored token.
 * setType should be called before the view is built, because the first request fires from
 * onCreateView. Pull-to-refresh reloads page 1, and load-more moves pageIndex forward. Both set
 * flags that the shared response callback reads to decide whether to replace the list or append to
 * it. Each successful response also passes the bad, general and good counts to the hosting
 * EvaluateActivity.
 */
package net.tellafen.carRepairing.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import net.tellafen.carRepairing.R;
import net.tellafen.carRepairing.activity.EvaluateActivity;
import net.tellafen.carRepairing.adapter.EvaluateAdapter;
import net.tellafen.carRepairing.customWidget.CustomDialog;
import net.tellafen.carRepairing.customWidget.refreshView.XListView;
import net.tellafen.carRepairing.net.Constants;
import net.tellafen.carRepairing.net.impl.ErrListener;
import net.tellafen.carRepairing.net.impl.SucListener;
import net.tellafen.carRepairing.net.request.CustomStringRequest;
import net.tellafen.carRepairing.utils.Loger;
import net.tellafen.carRepairing.utils.PreferenceStorage;
import net.tellafen.carRepairing.utils.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvaluateFragment extends Fragment {

    private View view;
    XListView evalluateList;
    private JSONArray jsonDataArray;
    private EvaluateAdapter evaluateAdapter;
    /**
     * pageIndex is the page to request next. pageCount is 0 until the first successful response
     * sets it.
     */
    private int pageCount, pageIndex = 1;
    /**
     * isPull is set by either list gesture and keeps the progress dialog hidden. isAdd picks
     * appending over replacing in the response handler.
     */
    private boolean isPull,isAdd;
    private int type;
    /**
     * The label passed to EvaluateAdapter. It is set only by setType, and only for codes 10, 20
     * and 30.
     */
    private String rate;
    private RequestQueue queue;
    private PreferenceStorage preferenceStorage;
    private Dialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        preferenceStorage = new PreferenceStorage();
        progressDialog = new CustomDialog.Builder(getActivity()).create(R.layout.dialog_progress);
        queue = Volley.newRequestQueue(getActivity());
        queue.start();
        view = inflater.inflate(R.layout.fragment_evaluate, container, false);
        initView();
        return view;
    }

    @Override
    public void onDestroyView() {
        // The filter returns true for every request, so all pending requests are cancelled and
        // their callbacks will not touch views after the view is destroyed.
        queue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
        queue.stop();
        super.onDestroyView();
    }

    /**
     * Returns this so it can be chained after the constructor. Codes other than 10, 20 or 30 set
     * type but leave rate unchanged.
     */
    public Fragment setType(int type) {
        this.type = type;
        switch (type) {
            case 10:
                rate = "差评";
                break;
            case 20:
                rate = "中评";
                break;
            case 30:
                rate = "好评";
                break;
        }
        return this;
    }

    private void initView() {
        evalluateList = (XListView) view.findViewById(R.id.xlv_evaluate_list);
        evalluateList.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                isPull = true;
                isAdd = false;
                pageIndex = 1;
                getEvaluateList();
            }

            @Override
            public void onLoadMore() {
                // Load-more stops once the last page is reached; with pageCount 3 and pageIndex 3
                // it only shows a toast. Before any successful response pageCount is 0, so
                // load-more always stops here.
                if(pageIndex>=pageCount) {
                    ToastUtil.show(getActivity(),"没有数据了");
                    evalluateList.stopLoadMore();
                }
                else {
                    isPull = true;
                    isAdd = true;
                    pageIndex++;
                    getEvaluateList();
                }
            }
        });
        evalluateList.setPullLoadEnable(true);
        evalluateList.setPullRefreshEnable(true);
        // The first load runs with isPull still false, so it shows the progress dialog.
        getEvaluateList();
    }

    private void getEvaluateList() {
        Map<String, String> head = new HashMap<>();
        head.put("x-token", preferenceStorage.getToken());

        Map<String, String> params = new HashMap<>();
        params.put("rate", String.valueOf(type));
        params.put("pageIndex", String.valueOf(pageIndex));

        // Loads started by a list gesture skip the dialog. The callbacks cancel it anyway, which
        // does nothing if it is not showing.
        if (!isPull)
            progressDialog.show();
        queue.add(new CustomStringRequest(Request.Method.POST, Constants.HOST + Constants.list_evaluate, params, head, new SucListener() {
            @Override
            public void onResponse(String response) {
                super.onResponse(response);
                progressDialog.cancel();
                evalluateList.stopLoadMore();
                evalluateList.stopRefresh();
                try {
                    JSONObject data = new JSONObject(response);
                    if (data.has("result")) {
                        JSONObject result = data.getJSONObject("result");
                        pageCount = result.getInt("pageCount");
                        // Appending needs jsonDataArray and evaluateAdapter from an earlier
                        // replace. isAdd only becomes true through load-more, which requires
                        // pageIndex < pageCount. That in turn needs a pageCount from an earlier
                        // successful response, and that response made the array and adapter.
                        if (isAdd) {
                            JSONArray addData = result.getJSONArray("list");
                            for (int i = 0; i < addData.length(); i++) {
                                jsonDataArray.put(addData.get(i));
                            }
                            evaluateAdapter.notifyDataSetChanged();
                        }
                        else {
                            // A refresh or first load builds a new adapter around the new page
                            // instead of changing the old one.
                            jsonDataArray = result.getJSONArray("list");
                            evaluateAdapter = new EvaluateAdapter(getActivity(), jsonDataArray, rate);
                            evalluateList.setAdapter(evaluateAdapter);
                        }
                        ((EvaluateActivity) (getActivity())).layoutCount(result.getInt("badCount"), result.getInt("generalCount"), result.getInt("goodCount"));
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
                progressDialog.cancel();
                evalluateList.stopLoadMore();
                evalluateList.stopRefresh();
                // A failed load-more goes back a page, so the next one asks for it again.
                if (isAdd) {
                    pageIndex--;
                }
            }
        }));
    }
}
