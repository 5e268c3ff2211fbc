/*
 * Sends the parent's trade-id parameters plus the user's code to the verify service.
 */
package cn.uc.paysdk.core.auth;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the verify code that the pay center sent for a trade: result "00" matches, "01" not.
 */
public class VerifyCodeRequest extends GetCodeRequest {
    public static final String SERVICE = "cn.uc.paysdk.code.verify";

    private final String code;

    public VerifyCodeRequest(String tradeId, String code) {
        super(tradeId);
        this.code = code;
    }

    @Override
    public String getService() {
        return SERVICE;
    }

    @Override
    public void fillParams(JSONObject obj) throws JSONException {
        // Parent params are written first, so a parent key named "code" would be overwritten by
        // this one.
        super.fillParams(obj);
        obj.put("code", code);
    }
}
