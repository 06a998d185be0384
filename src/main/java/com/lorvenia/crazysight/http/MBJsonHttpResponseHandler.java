/*
 * Wraps the async HTTP client's JSON callbacks so that screens override simple hooks while
 * analytics are recorded for each request. A caller sets the request name and params, then calls
 * recordReqBegin before sending. The client later calls onSuccess or onFailure, then onFinish.
 * onSuccess uses JSONUtil.isSuccess to pick the success or failure hook, onFailure maps the status
 * code to the error or exception hook, and onFinish logs the end and runs the finish hook. The
 * static in-flight list keeps the handler reachable between begin and finish.
 */
package com.lorvenia.crazysight.http;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.lorvenia.crazysight.util.JSONUtil;
import com.lorvenia.crazysight.util.MB;
import com.lorvenia.crazysight.util.ProfileConstant;
import com.lorvenia.crazysight.util.ViewUtils;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MBJsonHttpResponseHandler extends JsonHttpResponseHandler {

    /**
     * Used for analytics events, the profile lookup in onFailure and the timeout message.
     */
    private Context context;

    private static final String TIME_OUT_ERROR = "socket time out";
    private static final String RESOLVE_HOST_ERROR = "can't resolve host";

    // The HTTP client hands answers back through a weak reference, so a handler is held here from
    // its request until it finishes, or a garbage collection in between loses the answer.
    private static final List<MBJsonHttpResponseHandler> IN_FLIGHT =
            Collections.synchronizedList(new ArrayList<MBJsonHttpResponseHandler>());

    private MBJsonHttpResponseHandler() {

    }

    public MBJsonHttpResponseHandler(Context context) {
        this();
        this.context = context;
    }

    protected void onMBRequestSuccess(JSONObject response) {
    }

    /**
     * The default failure hook logs the reply and sends it as an analytics event keyed by httpReq,
     * so an override that skips super loses both.
     */
    protected void onMBRequestFailure(JSONObject response) {
        MB.debug(response.toString());
        MobclickAgent.onEvent(context, httpReq, response.toString());
    }

    protected void onMBRequestError() {
        MB.error("network error");
    }

    protected void onMBRequestException() {

    }

    protected void onMBRequestFinish() {

    }

    @Override
    public void onSuccess(JSONObject response) {
        // A parsed reply can still be an app-level failure, which JSONUtil.isSuccess decides. A
        // failure also records an HTTP failure event before the hook runs.
        if (JSONUtil.isSuccess(response)) {
            onMBRequestSuccess(response);
        } else {
            MB.onHttpEventFailure(context, httpReq);
            onMBRequestFailure(response);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString,
                          Throwable throwable) {
        MB.d("loge", "status code: " + String.valueOf(statusCode));
        ProfileConstant profile = ProfileConstant.getInstance(context);
        String netName = String.format("%s", profile.getNetworkType());
        // Status 0 is treated as no network. For example, a 408 logs a timeout event, prints
        // httpReq and params run together, shows a retry message and then calls onMBRequestError.
        if (statusCode == 0) {
            MB.print("MBError", "没有网络");
            onMBRequestError();
        } else if (statusCode == 406) {
            MB.onHttpEventHostError(context, netName);
            MB.print("MBError", "无法解析host");
            MobclickAgent.onEvent(context, "ip_host_error");
            onMBRequestError();
        } else if (statusCode == 408) {
            MB.onHTTPEventTimeoutError(context, netName);
            MobclickAgent.onEvent(context, "timeout_api", httpReq);

            MB.print("MBError", "访问超时" + httpReq
                    + params);
            ViewUtils.showRequestError(context, "网络连接超时,请重试");
            onMBRequestError();
        } else if (statusCode == 500) {
            MB.onHTTPEventOtherError(context, netName);
            onMBRequestException();
        } else {
            MB.onHTTPEventOtherError(context, netName);
            MB.print("MBError", "其他网络错误" + netName);
            onMBRequestError();
        }
    }

    @Override
    public void onFinish() {
        // Removing the handler here pairs with the add in recordReqBegin. Without it, the static
        // list would keep every handler and its Context.
        IN_FLIGHT.remove(this);
        MB.onHttpEventEnd(context, httpReq);
        onMBRequestFinish();
    }

    /**
     * Null until setHttpReq is called. Set it before recordReqBegin, because the begin, end,
     * failure and timeout events all pass it.
     */
    private String httpReq;    // http请求名称
    private String params;     // api 请求参数

    public void setHttpReq(String httpType) {
        this.httpReq = httpType;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public void recordReqBegin() {
        IN_FLIGHT.add(this);
        MB.onHttpEventBegin(context, httpReq);
    }

}
