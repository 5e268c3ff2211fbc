/*
 * Packs the trade id, pay time and extra into a map and passes it, with the pay.result service
 * name, to NoticeRequest.send. Null arguments go into the map as they are.
 */
package cn.uc.paysdk.core.report.result;

import cn.uc.paysdk.core.auth.NoticeRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the pay center the time a trade's payment started, in the background.
 */
public class PayResultReporter {
    private static final String SERVICE = "cn.uc.paysdk.pay.result";

    public static void report(String tradeId, String time, String extra) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("trade_id", tradeId);
        params.put("pay_time", time);
        params.put("extra", extra);
        NoticeRequest.send(SERVICE, params);
    }
}
