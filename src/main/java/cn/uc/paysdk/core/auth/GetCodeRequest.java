/*
 * Gateway request for the code-get service that sends the trade id, the current user id and, when
 * known, the device IMEI, and always asks for RSA_ALGORITHM as its secure mode.
 */
package cn.uc.paysdk.core.auth;

import android.text.TextUtils;

import cn.uc.paysdk.common.AppContext;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCodeRequest implements Gateway.GatewayRequest {
    public static final String SERVICE = "cn.uc.paysdk.code.get";

    private final String tradeId;

    public GetCodeRequest(String tradeId) {
        this.tradeId = tradeId;
    }

    @Override
    public String getService() {
        return SERVICE;
    }

    @Override
    public void fillParams(JSONObject obj) throws JSONException {
        obj.put("trade_id", tradeId);
        obj.put("user_id", AppContext.userId);

        // When no IMEI is available the field is left out entirely instead of being sent blank.
        if (!TextUtils.isEmpty(AppContext.imei)) {
            obj.put("imei", AppContext.imei);
        }
    }

    @Override
    public String getSecureMode() {
        return Gateway.RSA_ALGORITHM;
    }
}
