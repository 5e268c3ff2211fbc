package cn.uc.paysdk.core.auth;

import cn.uc.paysdk.common.AppContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the pay center for a trade's state: pay_status "1" is paid, "0" not yet.
 */
public class OrderQueryRequest implements Gateway.GatewayRequest {
    public static final String SERVICE = "cn.uc.paysdk.order.query";

    private final String tradeId;

    public OrderQueryRequest(String tradeId) {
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
    }

    @Override
    public String getSecureMode() {
        return Gateway.RSA_ALGORITHM;
    }
}
