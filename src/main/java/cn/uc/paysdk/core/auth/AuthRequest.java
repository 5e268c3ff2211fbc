/*
 * Sends a signed authorization request to the pay center and reports the outcome to callers as an
 * int. authorize goes through authorizeWithRetry, which makes at most two calls to
 * requestAuthorization. Each call puts the shared request fields and a JSON req_data string into
 * one map, signs it with the private key from IShareVarsOperater, posts it, and passes the UTF-8
 * reply to AuthResponse.parse. Encoding, transport, JSON and null-pointer failures are logged to
 * PayStatistics and rethrown as SDKError with codes -256, -257 or -258. An empty reply also gives
 * -257.
 */
package cn.uc.paysdk.core.auth;

import android.os.SystemClock;

import cn.uc.paysdk.base.crypto.RSASignature;
import cn.uc.paysdk.base.net.HttpSender;
import cn.uc.paysdk.base.util.RequestParamUtil;
import cn.uc.paysdk.face.commons.SDKError;
import cn.uc.paysdk.lib.logger.Logs;
import cn.uc.paysdk.lib.protocol.IShareVarsOperater;
import cn.uc.paysdk.stat.PayStatistics;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthRequest {

    /**
     * requestAuthorization posts here, and its opening debug message repeats this URL as literal
     * text, so changing one leaves the other out of step.
     */
    private static final String AUTH_URL = "https://paycenter.example/game/psdk/api.htm";
    private static final String AUTH_SERVICE = "cn.uc.paysdk.pay.auth";
    private static final String TAG = "Auth";

    // returns 1 on success, 4107 when the server reports that code, 0 on any other failure
    public static int authorize() {
        try {
            authorizeWithRetry();
            Logs.action(TAG, TAG, "rs=Succ");
            return 1;
        } catch (Exception error) {
            // An SDKError with code 4107 is returned as that code and skips both failure logs.
            // Anything else gives 0, including an SDKError with another code such as -257.
            if ((error instanceof SDKError)
                    && (4107 == ((SDKError) error).getCode())) {
                return 4107;
            }
            Logs.e(TAG, 6000, "授权失败：" + error.toString());
            Logs.action(TAG, TAG, "rs=Fail&desc=Authorize Fail For:" + error.toString());
            return 0;
        }
    }

    public static void requestAuthorization() throws SDKError {
        Logs.d(TAG, "开始调用授权接口 https://paycenter.example/game/psdk/api.htm....");
        long start = SystemClock.elapsedRealtime();
        try {
            // These top-level fields, then req_data and finally sign, make up the parameters that
            // are posted.
            HashMap params = new HashMap();
            params.put("service", AUTH_SERVICE);
            params.put("version", "1.0");
            params.put("game_id", IShareVarsOperater.getGAME_ID());
            params.put("biz_id", IShareVarsOperater.getGAME_BIZ_ID());
            params.put("secure_mode", RequestParamUtil.SECURE_MODE);

            // Game and device details travel as one JSON string under req_data, so the signature
            // covers them as a single value.
            JSONObject reqObject = new JSONObject();
            reqObject.put("game_ver", IShareVarsOperater.getAPP_VERSION_CODE());
            reqObject.put("game_sdk_ver",IShareVarsOperater.getGAME_SDK_VER());
            reqObject.put("pay_sdk_ver", IShareVarsOperater.getSDK_VERSION());
            reqObject.put("channel_id", IShareVarsOperater.getCHANNEL_ID());
            reqObject.put("operator", IShareVarsOperater.getSIM_OPERATOR());
            reqObject.put("phone", IShareVarsOperater.getPHONE_NUMBER());
            reqObject.put("imsi", IShareVarsOperater.getPHONE_IMSI());
            reqObject.put("imei", IShareVarsOperater.getEQUIPMENT_IMEI());
            reqObject.put("user_id", IShareVarsOperater.getUSER_ID());
            params.put("req_data", reqObject.toString());

            // The signing source is built before sign is put, so the signature never covers
            // itself. BaseApiRequest.sendRequest keeps the same order.
            String src = RequestParamUtil.buildParamString(params, null, false);
            String sign = RSASignature.sign(src, IShareVarsOperater.getPRIVATE_KEY());
            params.put("sign", sign);

            // post returns the raw body. A null or zero-length result counts as no network and
            // gets -257, the same code as the transport exceptions below.
            byte[] body = new HttpSender(IShareVarsOperater.getGlobalContext()).post(AUTH_URL, params);
            if ((body == null) || (body.length <= 0)) {
                //网络异常埋点
                PayStatistics.logEvent("init", "init.auth_no_network");
                throw new SDKError("network occur error,please make sure network is connected.", -257);
            }

            String response = new String(body, "UTF-8");
            // Besides throwing on a rejected or unverifiable reply, parse stores contact and
            // channel data and caches the result in AuthCache.authResponse.
            AuthResponse.parse(response);

            // Duration is recorded only for a pass that got this far; every failure leaves
            // earlier.
            long logtime = SystemClock.elapsedRealtime() - start;
            PayStatistics.recordDuration("auth", logtime);
            Logs.d(TAG, "授权完毕.");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new SDKError("Auth proccess fail reason:unsupport encoding.", -256);
        } catch (ClientProtocolException e) {
            //网络异常埋点
            PayStatistics.logEvent("init", "init.auth_no_network");
            e.printStackTrace();
            throw new SDKError("Auth proccess fail reason:Network occur error.", -257);
        } catch (IOException e) {
            //网络异常埋点
            PayStatistics.logEvent("init", "init.auth_no_network");
            e.printStackTrace();
            throw new SDKError("Auth proccess fail reason:Network read data occur error.", -257);
        } catch (JSONException e) {
            PayStatistics.logEvent("init", "init.auth_parse_error");
            e.printStackTrace();
            throw new SDKError("Auth proccess fail reason:Json Object is error.", -258);
        } catch (NullPointerException e) {
            //校验数据异常埋点
            PayStatistics.logEvent("init", "init.auth_verify_data_error");
            e.printStackTrace();
            throw new SDKError(e.getMessage(), -258);
        }
    }

    /**
     * The first failure of any kind, even an SDKError from the server, is dropped after a debug
     * log and the same request is sent again. So authorize sends at most two requests and sees
     * only the second attempt's error.
     */
    private static void authorizeWithRetry() throws SDKError {
        try {
            requestAuthorization();
            return;
        } catch (Exception error) {
            //first exception
            Logs.d(TAG, "发生错误重试授权......");
        }
        //retry once, any exception now propagates
        requestAuthorization();
    }
}
