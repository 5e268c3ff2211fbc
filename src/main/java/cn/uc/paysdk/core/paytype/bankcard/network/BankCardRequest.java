/*
 * Sends bank-card service calls and unpacks their signed replies. send builds a request. Its
 * prepareRequest override picks the service name and biz type by type. For a payment it also adds
 * the current order's id and amount and any card number. The raw reply from the inherited execute
 * goes through parseResponse, which checks status and signature before returning rsp_data. send
 * then either replaces BankCardCache's list and sets loaded, or returns the trade_id. Any
 * exception along the way ends in a logged null.
 */
package cn.uc.paysdk.core.paytype.bankcard.network;

import android.os.Bundle;
import android.text.TextUtils;

import cn.uc.paysdk.base.crypto.RSASignature;
import cn.uc.paysdk.base.util.RequestParamUtil;
import cn.uc.paysdk.core.auth.BaseApiRequest;
import cn.uc.paysdk.core.constant.ErrorCodeMapper;
import cn.uc.paysdk.core.ui.PayManager;
import cn.uc.paysdk.core.view.OrderInfo;
import cn.uc.paysdk.face.commons.SDKError;
import cn.uc.paysdk.lib.logger.Logs;
import cn.uc.paysdk.lib.protocol.IShareVarsOperater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bank card calls: TYPE_LIST loads the saved cards into BankCardCache, TYPE_PAY pays the current
 * order with a saved card (extra bind_id) or a new one (extra card_no) and gives the trade id.
 */
public class BankCardRequest extends BaseApiRequest {
    private static final String TAG = "BankCardRequest";
    public static final int TYPE_LIST = 1;
    public static final int TYPE_PAY = 2;

    /**
     * Decides both which service prepareRequest targets and how send reads the reply. Any value
     * other than TYPE_LIST is handled as a payment in both places.
     */
    private final int type;

    private BankCardRequest(int type, Bundle extras) {
        this.type = type;
        // extras is an inherited field that prepareRequest reads.
        this.extras = extras;
    }

    /**
     * Runs on the calling thread. Returns the trade id for TYPE_PAY, null for TYPE_LIST and on
     * any failure (a failed list leaves BankCardCache as it was).
     */
    public static String send(int type, Bundle extras) {
        BankCardRequest request = new BankCardRequest(type, extras);
        try {
            // parseResponse throws on a non-ok status, a missing field or a bad signature. The
            // catch below turns all of these into null, and the cache is left untouched.
            JSONObject data = new JSONObject(request.parseResponse(request.execute()));
            if (type == TYPE_LIST) {
                // The list is built completely and then assigned in one step, so a reader of
                // BankCardCache.cards sees either the old list or the whole new one.
                List<JSONObject> cards = new ArrayList<JSONObject>();
                JSONArray array = data.optJSONArray("cards");
                // A reply without a "cards" array gives an empty list, and loaded still becomes
                // true.
                for (int i = 0; array != null && i < array.length(); i++) {
                    // An element that is not a JSON object throws here, which fails the whole call
                    // before the cache is written.
                    cards.add(array.getJSONObject(i));
                }
                BankCardCache.cards = cards;
                // loaded is written after cards. Both are volatile, so a thread that sees loaded
                // true also sees the new list.
                BankCardCache.loaded = true;
                return null;
            }
            String tradeId = data.optString("trade_id");
            // optString yields "" when trade_id is missing, and that is returned as null, the same
            // as a failure.
            return TextUtils.isEmpty(tradeId) ? null : tradeId;
        } catch (Exception e) {
            Logs.e(TAG, "bank card request " + type + " failed: " + e);
            return null;
        }
    }

    @Override
    protected void prepareRequest() {
        if (type == TYPE_LIST) {
            serviceName = "cn.uc.paysdk.bankcard.list";
            bizType = 65672;
            return;
        }
        serviceName = "cn.uc.paysdk.bankcard.pay";
        bizType = 65673;
        try {
            OrderInfo order = PayManager.getOrderInfo();
            // Without a current order, the pay request carries no order_id or amount.
            if (order != null) {
                requestData.put("order_id", order.getOrderId());
                requestData.put("amount", order.getAmount());
            }
            // card_no is the only extra copied into the request here.
            if (extras != null && extras.containsKey("card_no")) {
                requestData.put("card_no", extras.getString("card_no"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Checks status "ok" and the signature over status, secure_mode and rsp_data; returns rsp_data. */
    @Override
    protected String parseResponse(String response) throws JSONException, SDKError {
        JSONObject json = new JSONObject(response);
        String status = json.getString("status");
        // The status check ignores case, so "OK" also passes. A missing error_code hands "" to the
        // mapper.
        if (!"ok".equalsIgnoreCase(status)) {
            String errorCode = json.optString("error_code");
            throw new SDKError("bank card server error " + errorCode + ": " + json.optString("error_msg"),
                    ErrorCodeMapper.mapErrorCode(errorCode));
        }
        String data = json.getString("rsp_data");
        Map<String, String> params = new HashMap<String, String>();
        params.put("status", status);
        params.put("secure_mode", json.getString("secure_mode"));
        params.put("rsp_data", data);
        // The signed string is built from exactly these three reply fields. It is checked against
        // the reply's sign with the public key from IShareVarsOperater.
        String src = RequestParamUtil.buildParamString(params, null, false);
        if (!RSASignature.verify(src, json.getString("sign"), IShareVarsOperater.getPUBLIC_KEY())) {
            throw new SDKError("Verify signature occur error,invalid data.", -259);
        }
        return data;
    }
}
