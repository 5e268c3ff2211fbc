package cn.uc.paysdk.core.report.result;

import cn.uc.paysdk.common.AppContext;
import cn.uc.paysdk.core.auth.Gateway;
import cn.uc.paysdk.core.auth.OrderResponse;
import cn.uc.paysdk.lib.logger.Logs;
import cn.uc.paysdk.lib.thread.ThreadPool;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the pay center the time a trade's payment started, in the background.
 */
public class PayResultReporter {
    private static final String TAG = "PayResultReporter";
    private static final String SERVICE = "cn.uc.paysdk.pay.result";

    public static void report(final String tradeId, final String time, final String extra) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                OrderResponse response = Gateway.request(AppContext.context, new Gateway.GatewayRequest() {
                    @Override
                    public String getService() {
                        return SERVICE;
                    }

                    @Override
                    public void fillParams(JSONObject obj) throws JSONException {
                        obj.put("trade_id", tradeId);
                        obj.put("pay_time", time);
                        obj.put("extra", extra);
                    }

                    @Override
                    public String getSecureMode() {
                        return Gateway.RSA_ALGORITHM;
                    }
                });
                Logs.d(TAG, "report tradeId=" + tradeId + " error=" + response.getErrorCode());
            }
        });
    }
}
