/*
 * Base for signed calls to the pay center API, built like the authorization request in
 * AuthRequest. execute runs three steps in a fixed order: the subclass's prepareRequest, then
 * fillCommonParams, which writes the shared top-level fields and device details, then sendRequest.
 * sendRequest serializes requestData into req_data, signs, posts and keeps the UTF-8 reply in
 * responseBody. requestParams and requestData are instance fields shared by these steps.
 * parseResponse is left to subclasses and is not called here.
 */
package cn.uc.paysdk.core.auth;

import android.os.Bundle;
import android.text.TextUtils;

import cn.uc.paysdk.common.AppContext;
import cn.uc.paysdk.base.crypto.RSASignature;
import cn.uc.paysdk.base.net.HttpSender;
import cn.uc.paysdk.base.util.RequestParamUtil;
import cn.uc.paysdk.face.commons.SDKError;
import cn.uc.paysdk.lib.protocol.IShareVarsOperater;
import cn.uc.paysdk.stat.PayStatistics;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseApiRequest implements ApiRequest {
    /**
     * Only stored and returned here; nothing in this class puts it into a request.
     */
    private String authToken;

    protected String serviceName;
    /**
     * Stays -1 unless a subclass sets it. fillCommonParams adds bind_id from extras only when it
     * equals 65673.
     */
    protected int bizType = -1;
    protected String apiUrl;
    protected Bundle extras;
    protected String responseBody;

    protected JSONObject requestData = new JSONObject();
    protected HashMap<String, String> requestParams = new HashMap<String, String>();

    /**
     * Same endpoint as AuthRequest; apiUrl is protected, so subclasses can replace it before
     * execute.
     */
    public BaseApiRequest() {
        this.apiUrl = "https://paycenter.example/game/psdk/api.htm";
    }

    protected abstract String parseResponse(String response)
            throws JSONException, SDKError;

    protected abstract void prepareRequest();

    public String getAuthToken() {
        return this.authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public int getBizType() {
        return bizType;
    }

    protected String sendRequest() throws SDKError, NullPointerException,
            ClientProtocolException, JSONException, IOException,
            IllegalStateException {
        // req_data is written at send time, so every field put into requestData by the earlier
        // steps is included and signed.
        String reqStrData = requestData.toString();
        requestParams.put("req_data", reqStrData);

        String paramData = RequestParamUtil.buildParamString(requestParams, null, false);

        String sign = RSASignature.sign(paramData, IShareVarsOperater.getPRIVATE_KEY());
        // sign is put only after the signing source is built, the same order AuthRequest uses.
        requestParams.put("sign", sign);

        byte[] respByte = new HttpSender(IShareVarsOperater.getGlobalContext()).post(apiUrl, requestParams);
        // An empty or null reply is logged under the auth no-network event for every service and
        // gives -257.
        if ((respByte == null) || (respByte.length <= 0)) {
            //网络异常埋点
            PayStatistics.logEvent("init", "init.auth_no_network");
            throw new SDKError("network occur error,please make sure network is connected.", -257);
        }

        responseBody = new String(respByte, "UTF-8");
        return responseBody;
    }

    /**
     * Runs after prepareRequest, so it overwrites any subclass value for service, version,
     * game_id, biz_id or secure_mode. serviceName must be set by then or service is put as null.
     */
    protected void fillCommonParams() {
        requestParams.put("service", serviceName);
        requestParams.put("version", "1.0");
        requestParams.put("game_id", IShareVarsOperater.getGAME_ID());
        requestParams.put("biz_id", IShareVarsOperater.getGAME_BIZ_ID());
        requestParams.put("secure_mode", RequestParamUtil.SECURE_MODE);
        try {
            requestData.put("game_ver", IShareVarsOperater.getAPP_VERSION_CODE());
            requestData.put("game_sdk_ver",IShareVarsOperater.getGAME_SDK_VER());
            requestData.put("pay_sdk_ver", IShareVarsOperater.getSDK_VERSION());
            requestData.put("channel_id", IShareVarsOperater.getCHANNEL_ID());
            requestData.put("operator", IShareVarsOperater.getSIM_OPERATOR());
            requestData.put("user_id", IShareVarsOperater.getUSER_ID());

            // Device identifiers come from AppContext and are skipped when empty. model, os and
            // os_ver are always put, and JSONObject drops a key whose value is null.
            if (!TextUtils.isEmpty(AppContext.phone))
                requestData.put("phone", AppContext.phone);
            if (!TextUtils.isEmpty(AppContext.imsi))
                requestData.put("imsi", AppContext.imsi);
            if (!TextUtils.isEmpty(AppContext.imei))
                requestData.put("imei", AppContext.imei);
            if (!TextUtils.isEmpty(AppContext.mac))
                requestData.put("mac", AppContext.mac);
            requestData.put("model", AppContext.model);
            requestData.put("os", AppContext.os);
            requestData.put("os_ver", AppContext.osVersion);

            if ((bizType == 65673) && (extras != null)) {
                if (extras.containsKey("bind_id"))
                    requestData.put("bind_id", extras.getString("bind_id"));
            }

        } catch (JSONException e) {
            // A JSON error is only printed, so the request still goes out with the fields put
            // before it.
            e.printStackTrace();
        }
    }

    /**
     * Exceptions propagate as thrown; unlike AuthRequest there is no retry and no wrapping into
     * SDKError here.
     */
    @Override
    public String execute()
            throws SDKError, ClientProtocolException, JSONException,
            IOException, IllegalStateException {
        prepareRequest();
        fillCommonParams();
        return sendRequest();
    }
}
