// Stand-in for China Mobile's MM operator billing SDK that a game ships beside the pay SDK (ChinaMobileMmPay
// reaches it by reflection). It bills nothing: each order answers unpaid, on the main looper, unless a test's
// own answerNext(PurchaseCode.BILL_ORDER_OK) sets the next answer; an order before init is unpaid as well, and
// one without a pay code fails before billing, with no result map.
package mm.purchasesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import mm.purchasesdk.core.PurchaseCode;

public class Purchase {
    private static final Purchase INSTANCE = new Purchase();
    private static final String UNPAID = "0";
    private static String nextCode = UNPAID;
    /** The cpParams of the last order, for a test to read. */
    public static String lastCpParams;
    private String appId;
    private OnPurchaseListener initListener;

    public static Purchase getInstance() {
        return INSTANCE;
    }

    /** The code of the next order's answer only. */
    public static void answerNext(String code) {
        nextCode = code;
    }

    public static String getReason(String code) {
        return isPaid(code) ? "billing ok" : "not paid, code " + code;
    }

    private static boolean isPaid(String code) {
        return PurchaseCode.BILL_ORDER_OK.equals(code) || PurchaseCode.AUTH_OK.equals(code)
                || PurchaseCode.WEAK_ORDER_OK.equals(code);
    }

    public void setAppInfo(String appId, String appKey, int mode) {
        this.appId = appId;
    }

    public void init(Context context, OnPurchaseListener listener) {
        initListener = listener;
    }

    public void order(Context context, String payCode, int count, String cpParams, boolean flag,
                      final OnPurchaseListener listener) {
        lastCpParams = cpParams;
        final String code = initListener != null ? nextCode : UNPAID;
        nextCode = UNPAID;
        if (payCode == null || payCode.isEmpty()) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onBillingFinish(UNPAID, null));
            return;
        }
        final HashMap<String, Object> result = new HashMap<String, Object>();
        result.put(OnPurchaseListener.PAYCODE, payCode);
        if (isPaid(code)) {
            result.put(OnPurchaseListener.ORDERID, appId + "-" + System.currentTimeMillis());
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onBillingFinish(code, result));
    }
}
