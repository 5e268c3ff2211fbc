package cn.uc.paysdk.core.auth;

import android.text.TextUtils;

import cn.uc.paysdk.common.AppContext;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyCodeRequest implements Gateway.GatewayRequest {
    public static final String SERVICE = "cn.uc.paysdk.code.verify";

    private final String tradeId;
    private final String code;

    public VerifyCodeRequest(String tradeId, String code) {
        this.tradeId = tradeId;
        this.code = code;
    }

    @Override
    public String getService() {
        return SERVICE;
    }

    @Override
    public void fillParams(JSONObject obj) throws JSONException {
        obj.put("trade_id", tradeId);
        obj.put("code", code);
        obj.put("user_id", AppContext.userId);

        if (!TextUtils.isEmpty(AppContext.imei)) {
            obj.put("imei", AppContext.imei);
        }
    }

    @Override
    public String getSecureMode() {
        return Gateway.RSA_ALGORITHM;
    }
}
