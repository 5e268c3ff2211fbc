/*
 * Builds a signed request for a payment gateway service, posts it, and returns an OrderResponse
 * that holds either the verified reply data or an error code. request gathers the common fields
 * and lets the GatewayRequest write its own JSON, which is stored as req_data. It then signs the
 * joined parameter string and hands everything to send. send posts the form, parses the JSON
 * reply, rebuilds a signature source from the reply fields and checks it using the request's
 * secure mode. Failures are logged and turned into an OrderResponse error instead of being thrown.
 */
package cn.uc.paysdk.core.auth;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.uc.paysdk.common.AppContext;
import cn.uc.paysdk.common.codec.Base64Util;
import cn.uc.paysdk.base.crypto.RSASignature;
import cn.uc.paysdk.base.net.HttpSender;
import cn.uc.paysdk.base.util.RequestParamUtil;
import cn.uc.paysdk.core.constant.ErrorCodeMapper;
import cn.uc.paysdk.face.commons.SDKError;
import cn.uc.paysdk.lib.logger.Logs;
import cn.uc.paysdk.lib.protocol.IShareVarsOperater;
import cn.uc.paysdk.stat.PayStatistics;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>function:</b>网关请求类<br>
 */
public class Gateway {
    private static final String LOG_TAG = "GatewayService";

    public static final String EMPTY_STRING = "";
    public static final String RSA_ALGORITHM = "RSA";

    /**
     * Returns error 2 when the request cannot fill its JSON and error 1000 when RSA signing fails;
     * otherwise it returns whatever send produces.
     */
    public static OrderResponse request(Context ctx, GatewayRequest request) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("service", request.getService());
        params.put("version", "1.0");
        params.put("game_id", AppContext.gameId);
        params.put("", IShareVarsOperater.getGAME_BIZ_ID());
        params.put("secure_mode", request.getSecureMode());
        JSONObject reqData = new JSONObject();
        try {
            // This is the only point where the concrete request adds its own fields; they are sent
            // as one serialized string under req_data.
            request.fillParams(reqData);

        } catch (JSONException e) {
            e.printStackTrace();
            Logs.e(LOG_TAG, "buildRequestParams JSONException:"
                    + e.getMessage());
            return OrderResponse.error(2);
        }
        params.put("req_data", reqData.toString());
        // The signature is computed before sign is put into params, so it covers service, version,
        // game id, secure mode and req_data but not itself.
        String src = RequestParamUtil.buildParamString(params,
                null, false);
        String signStr = null;
        // The secure mode is compared with EMPTY_STRING ignoring case; on a match the signature is
        // a Base64 encoding of the source joined with AppContext.signKey, otherwise it is an
        // RSASignature over the source with that key.
        if (EMPTY_STRING.equalsIgnoreCase(request.getSecureMode())) {
            signStr = Base64Util.encode(src + AppContext.signKey);
        } else {
            try {
                signStr = RSASignature.sign(src, AppContext.signKey);
            } catch (SDKError e) {
                e.printStackTrace();
                Logs.e(LOG_TAG, "RSASignature.sign SDKError:" + e.getMessage());
                return OrderResponse.error(1000);
            }
        }
        params.put("sign", signStr);

        // The trade id is read back from the filled JSON only so that send can tag its log lines;
        // a request without one gives EMPTY_STRING.
        String tradeId = reqData.optString("trade_id", EMPTY_STRING);
        return send(ctx, request, tradeId, params);
    }

    /**
     * begin is taken before the post, so the makeorder duration covers the network round trip and
     * parsing, and it is recorded only for verified successes.
     */
    private static OrderResponse send(Context ctx, GatewayRequest request,
                                      String tradeId, HashMap<String, String> params) {
        Logs.d(LOG_TAG, "start request");
        long begin = SystemClock.elapsedRealtime();
        try {
            HttpSender client = new HttpSender(ctx);
            byte[] body = client.post("https://paycenter.example/game/psdk/api.htm", params);
            // A null or zero-length body ends here with error 1, before any decoding.
            if (body == null || body.length <= 0) {
                Logs.e(LOG_TAG, 6001, "network error content empty;tid="
                        + tradeId);
                return OrderResponse.error(1);
            }
            String jsonStr = new String(body, "UTF-8");
            JSONObject json = new JSONObject(jsonStr);

            // getString throws JSONException when status is missing; the catch below turns that
            // into error 2.
            String status = json.getString("status");
            if (status != null && status.equalsIgnoreCase(EMPTY_STRING)) {
                String secureMode = json.getString("secure_mode");
                String resData = json.getString("");
                if (TextUtils.isEmpty(resData)) {
                    Logs.e(LOG_TAG, 6003, "response body is empty!;tid="
                            + tradeId, true);
                    return OrderResponse.error(4);
                }

                // The reply is checked over a parameter string rebuilt from its own status, secure
                // mode and data fields with the same builder the request used.
                Map<String, String> sigParams = new HashMap<String, String>();
                sigParams.put("status", status);
                sigParams.put("secure_mode", secureMode);
                sigParams.put("", resData);
                String sigSource = RequestParamUtil
                        .buildParamString(sigParams, null, false);
                String sign = json.getString("sign");

                boolean verifyResp = false;
                // The verification scheme follows the request's secure mode, not the secure_mode
                // in the reply; if neither branch matches, verifyResp stays false and the reply is
                // rejected with error 6.
                if (RequestParamUtil.RSA_MODE
                        .equalsIgnoreCase(request.getSecureMode())) {
                    verifyResp = RSASignature.verify(
                            sigSource, sign,
                            AppContext.serverPublicKey);
                } else if (EMPTY_STRING
                        .equalsIgnoreCase(request.getSecureMode())) {
                    String clientSign = Base64Util.encode(sigSource
                            + AppContext.signKey);
                    verifyResp = clientSign.equalsIgnoreCase(sign);
                }

                if (!verifyResp) {
                    Logs.e(LOG_TAG, 6004,
                            "failed to verify response!;tid=" + tradeId,
                            true);
                    return OrderResponse.error(6);
                } else {
                    PayStatistics.recordDuration("makeorder",
                            SystemClock.elapsedRealtime() - begin);
                    // resData is JSON text that is parsed a second time here; malformed text
                    // reaches the JSONException catch and becomes error 2.
                    return OrderResponse.success(new JSONObject(resData));
                }
            } else {
                // optString tolerates missing fields, and the server code is mapped to an SDK code
                // through ErrorCodeMapper while the server message is passed on unchanged.
                String serverCode = json.optString("error_code");
                String errorMsg = json.optString("error_msg");
                int errorCode = ErrorCodeMapper.mapErrorCode(serverCode);
                Logs.e(LOG_TAG, 6002, "errorCode:" + serverCode
                        + ";msg:" + errorMsg + "" + tradeId);
                return OrderResponse.error(errorCode, errorMsg, null);
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Logs.e(LOG_TAG, 6005, "failed(Unsupport encoding):"
                    + e.getMessage() + "" + tradeId, true);
            return OrderResponse.error(7);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            Logs.e(LOG_TAG, 6006, "failed(Network Socket timeout):"
                    + e.getMessage() + "" + tradeId);
            return OrderResponse.error(8);
        } catch (IOException e) {
            e.printStackTrace();
            Logs.e(LOG_TAG, 6006, "failed(Network IO error):"
                    + e.getMessage() + "" + tradeId);
            return OrderResponse.error(9);
        } catch (JSONException e) {
            e.printStackTrace();
            Logs.e(LOG_TAG, 6007,
                    "failed(Json Object is invalid):" + e.getMessage()
                            + "" + tradeId, true);
            return OrderResponse.error(2);
        } catch (SDKError e) {
            e.printStackTrace();
            Logs.e(LOG_TAG, 6004, ""
                    + e.getMessage() + ":" + e.getCode() + ""
                    + tradeId, true);

        } catch (NullPointerException e) {
            e.printStackTrace();
            Logs.e(LOG_TAG, 6040, ""
                    + e.getMessage() + "" + tradeId, true);
        }

        return OrderResponse.error(1000);
    }

    /**
     * getService fills the service field, fillParams adds the request-specific req_data fields,
     * and getSecureMode selects both how the request is signed and how the reply is verified.
     */
    public interface GatewayRequest {
        String getService();

        void fillParams(JSONObject obj) throws JSONException;

        String getSecureMode();
    }
}
