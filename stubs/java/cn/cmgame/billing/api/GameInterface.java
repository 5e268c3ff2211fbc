// Stand-in for China Mobile's game base (NJ) operator billing SDK that a game ships beside the pay SDK
// (ChinaMobileNjPay reaches it by reflection). It bills nothing: each billing answers FAILED, on the main
// looper, unless a test's own answerNext(BillingResult.SUCCESS) sets the next answer; billing before
// initializeApp fails as well.
package cn.cmgame.billing.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class GameInterface {
    private static boolean initialized;
    private static int nextResult = BillingResult.FAILED;
    private static Object nextExtra;

    public interface IPayCallback {
        void onResult(int resultCode, String billingIndex, Object extra);
    }

    /** The result of the next billing's answer only. */
    public static void answerNext(int result) {
        answerNext(result, null);
    }

    /** The result and extra (as EXTRA_SENDSMS_TIMEOUT beside SUCCESS) of the next billing's answer only. */
    public static void answerNext(int result, Object extra) {
        nextResult = result;
        nextExtra = extra;
    }

    public static void initializeApp(Activity activity) {
        initialized = activity != null;
    }

    public static void doBilling(Context context, boolean useSms, boolean repeated, final String billingIndex,
                                 String cpParam, final IPayCallback callback) {
        final int result = initialized ? nextResult : BillingResult.FAILED;
        final Object extra = initialized ? nextExtra : null;
        nextResult = BillingResult.FAILED;
        nextExtra = null;
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result, billingIndex, extra));
    }
}
