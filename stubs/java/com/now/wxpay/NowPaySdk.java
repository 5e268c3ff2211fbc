// Stand-in for the third-party "Now" WeChat pay SDK that a game ships beside the pay SDK (NowWechatPay reaches
// it by reflection). It pays nothing: pay answers "02" (cancelled) unless a test's own answerNext("00") sets paid.
package com.now.wxpay;

import android.app.Activity;

public class NowPaySdk {
    private static final NowPaySdk INSTANCE = new NowPaySdk();
    private static String nextCode = "02";

    public interface ResultListener {
        void onPayResult(String respCode, String respMsg);
    }

    public static NowPaySdk getInstance() {
        return INSTANCE;
    }

    /** The answer to the next pay only ("00" paid, "02" cancelled). */
    public static void answerNext(String respCode) {
        nextCode = respCode;
    }

    public void pay(Activity activity, String payInfo, ResultListener listener) {
        String code = nextCode;
        nextCode = "02";
        listener.onPayResult(code, "00".equals(code) ? "paid" : "cancelled");
    }
}
