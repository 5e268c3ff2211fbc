/*
 * Connects the payment flow to a carrier billing SDK that is reached only through reflection.
 * isModuleAvailable loads the SDK's purchase, listener and code classes into static fields, and
 * initSdk then builds one listener proxy, fetches the purchase singleton and initialises it. doPay
 * validates the CP parameters and calls the SDK's order method with that shared proxy. The SDK's
 * callback enters MmBillingListener.invoke, goes to onBillingFinish or onBillingFinishCode, and
 * ends in handleResult, which logs, reports and uploads the outcome. All of this state is static,
 * so isModuleAvailable must succeed before initSdk, and initSdk must finish before doPay.
 */
package cn.uc.paysdk.core.pay.chinamobile;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.uc.paysdk.core.report.order.OrderReporter;
import cn.uc.paysdk.core.pay.PayChannel;
import cn.uc.paysdk.core.utils.ReflectUtils;
import cn.uc.paysdk.core.utils.ReportUtils;
import cn.uc.paysdk.core.wechat.order.OrderStatusUploader;
import cn.uc.paysdk.core.wechat.order.PayOrder;
import cn.uc.paysdk.lib.config.SdkConfig;
import cn.uc.paysdk.lib.logger.Logs;
import cn.uc.paysdk.stat.PayStatistics;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 中国移动MM计费（MM_SDK）
 * 
 */

public class ChinaMobileMmPay extends PayChannel {
    /**
     * Passed both to setAppInfo and as the int argument of every order call.
     */
    private static final int PAYMENT_MODE = 1;

    private static final String TAG = "ChinaMobileMMReflect";
    /**
     * Stays null until initPurchase succeeds; doPay hands it to ReflectUtils.invoke without
     * checking.
     */
    public static Object purchaseInstance;
    
    private static Class<?> purchaseClass;
    private static Class<?> onPurchaseListenerClass;
    // 下单时传给 order 的布尔参数
    private final static boolean DEFAULT_FLAG = false;
    private static Class<?> purchaseCodeClass;
    /**
     * A single proxy, created in initPurchase and reused by every order, so all results arrive at
     * the same MmBillingListener.
     */
    private static Object listenerProxy;
    /**
     * Each doPay overwrites this and handleResult reads it when the callback arrives, so a result
     * is reported under whichever order started last.
     */
    private static String currentOrderId;
    
    /**
     * Handler behind the listener proxy; its context is the one given to initPurchase, not the one
     * given to doPay.
     */
    private static class MmBillingListener implements InvocationHandler {
        private Context context;

        public MmBillingListener(final Context context) {
            this.context = context;
        }

        /**
         * Calls the SDK's getReason with the String code first and, if that returns null, again
         * with the parsed int. The default text survives only if the first call throws; a
         * non-numeric code after a null result ends in the catch with reason still null.
         */
        private static String getFailReason(final String code) {
            String reason = "pay failed, code=" + code;
            try {
                reason = (String) ReflectUtils.invokeStatic(purchaseClass, "getReason", new Object[] {code});
                if (reason == null) {
                    // 如果找不到，把字符串转成数字
                    int codeInt = Integer.parseInt(code);
                    reason = (String) ReflectUtils.invokeStatic(purchaseClass, "getReason", new Object[] {codeInt});
                }
            } catch (Throwable e) {
                e.printStackTrace();
                Logs.d(TAG, "sClassPurchase.getReason invoke failed" + code);
            }
            return reason;
        }

        // 处理支付结果回调

        private void handleResult(boolean success, HashMap map, final String code) {
            // Tagged payment=7 and keyed by the shared currentOrderId.
            ReportUtils.report(TAG, success ? "pay_success" : "pay_failure", "order=" + currentOrderId + "&payment=7");
            // The key for the goods code in the result map is the listener interface's PAYCODE
            // constant, read reflectively.
            String payCodeKey = (String) ReflectUtils.getStaticField(onPurchaseListenerClass, new String[] {"PAYCODE"});
            // 获取失败原因
            String reason = getFailReason(code);
            if (success) {
                PayStatistics.recordSuccess("pay.dopay");
                PayStatistics.recordEvent(TAG, TAG, "pay_success_mm", "mm3.1.8", false);
            } else {
                PayStatistics.recordFailure("pay.dopay", reason);
                PayStatistics.recordEvent(TAG, TAG, "pay_fail_mm", "mm3.1.8", false);
            }
            // A success with a null map records statistics above but uploads and reports nothing.
            if (success) {
                if (map != null) {
                    // The channel's own order id is found under the key held in the interface's
                    // ORDERID constant.
                    String channelOrderId = (String) map.get(ReflectUtils.getStaticField(onPurchaseListenerClass, new String[] {"ORDERID"}));
                    String goodsCode = (String) map.get(payCodeKey);
                    // 只有在成功时才需要上传订单号
                    OrderStatusUploader.upload(currentOrderId, channelOrderId, getCurrentPayInfo(), 1);
                    OrderReporter.reportSuccess(context, "", currentOrderId, goodsCode);
                }
            } else {
                Logs.d(TAG, "中国移动运营商SDK支付失败, 通知CP");
                // Stays empty when the SDK sends no map.
                String goodsCode = "";
                if (map != null) {
                    goodsCode = (String) map.get(payCodeKey);
                }
                OrderReporter.reportFailure(context, currentOrderId, goodsCode, reason);
                Logs.e(TAG, "ChinaMobile MM pay failed reason:" + reason);
                OrderStatusUploader.upload(currentOrderId, "", getCurrentPayInfo(), 0);
            }
        }

        /**
         * Integer variant of the callback: 102, 104 and 1001 count as success. For example, 104
         * gives handleResult(true, map, "104"), and 401 gives a failure whose reason comes from
         * getFailReason("401").
         */
        public void onBillingFinishCode(final int code, final HashMap map) {
            Logs.d(TAG, "billing finish, status code = " + code);
            boolean success = code == 102 || code == 104 || code == 1001;

            handleResult(success, map, code + "");
        }

        public void onBillingFinish(final String code, final HashMap<String, Object> map) {
            Logs.d(TAG, "billing finish, status code = " + code);

            // The success codes are read from PurchaseCode constants on every call and compared
            // ignoring case; a null code is a failure.
            String successCode = (String) ReflectUtils.getStaticField(purchaseCodeClass, new String[] {"BILL_ORDER_OK"});
            String authCode = (String) ReflectUtils.getStaticField(purchaseCodeClass, new String[] {"AUTH_OK"});
            String weakCode = (String) ReflectUtils.getStaticField(purchaseCodeClass, new String[] {"WEAK_ORDER_OK"});

            boolean success = code != null
                    && (code.equalsIgnoreCase(successCode) || code.equalsIgnoreCase(authCode) || code
                            .equalsIgnoreCase(weakCode));

            handleResult(success, map, code);
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
            // Dispatches by argument type. Either code works with a null map. A String code with a
            // non-HashMap second argument matches neither branch and is dropped.
            if ("onBillingFinish".equals(method.getName()) && args.length == 2) {
                if (args[0] instanceof String && (args[1] == null || args[1] instanceof HashMap)) {
                    onBillingFinish((String) args[0], (HashMap<String, Object>) args[1]);
                } else if (args[0] instanceof Integer) {
                    onBillingFinishCode((Integer) args[0], (HashMap<String, Object>) args[1]);
                }
            }
            // The listener methods return nothing, so null is returned for every call.
            return null;
        }

    }

    /**
     * Returns true only if all three classes load. Later methods depend on these static fields, so
     * this must run first; a failure part-way leaves any classes loaded earlier still set.
     */
    @Override
    public boolean isModuleAvailable(final Context context, final Bundle bundle) {
        boolean isAvailable = false;
        try {
            onPurchaseListenerClass = Class.forName("mm.purchasesdk.OnPurchaseListener");
            purchaseClass = Class.forName("mm.purchasesdk.Purchase");
            purchaseCodeClass = Class.forName("mm.purchasesdk.core.PurchaseCode");
            Logs.action(TAG, "checkModule", "module=chinaMobileMM&rs=Succ");
            isAvailable = true;
        } catch (Throwable e) {
            Logs.action(TAG, "checkModule", "module=chinaMobileMM&rs=Fail&desc=" + e.getMessage());
            Logs.w(TAG, 6037, "中国移动MM SDK未接入或不存在");
            isAvailable = false;
        }

        return isAvailable;
    }

    @Override
    public int getPayType() {
        return 1;
    }

    @Override
    public void prepare(final Context context, final Bundle bundle) {

    }

    @Override
    public void initSdk(final Context context, final Bundle bundle) {
        // If DexHelper can be loaded, init runs at once on the calling thread. Otherwise it is
        // posted to SdkConfig.mainHandler.
        try {
            // 3.1.8+
            Class.forName("com.secneo.sdkp.DexHelper");
            Logs.d(TAG, "MM init: 3.1.8");
            initPurchase(context,bundle);
        } catch (Throwable e) {
            // The posted runnable runs later, so a doPay issued before it runs finds
            // purchaseInstance and listenerProxy still unset.
            SdkConfig.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                     //3.1.7-
                        Logs.d(TAG, "MM init: <=3.1.7");
                        initPurchase(context,bundle);                   
                }
            });
        }
    }

    /**
     * Builds the proxy first, because both init and every later order call take it, then calls
     * setAppInfo before init. Missing "app_id" or "app_key" entries are passed on as null, and any
     * throwable is printed and swallowed, which can leave the fields partly set.
     */
    public void initPurchase(Context context,Bundle bundle) {
        try {
            String appId=bundle.getString("app_id");
            String appKey=bundle.getString("app_key");
            Class<?>[] classes = {onPurchaseListenerClass};
            ClassLoader loader = getClass().getClassLoader();
            InvocationHandler handler = new MmBillingListener(context);
            // The proxy implements only the SDK listener interface, defined through this class's
            // loader.
            listenerProxy = Proxy.newProxyInstance(loader, classes, handler);
            purchaseInstance = ReflectUtils.invokeStatic(purchaseClass, "getInstance", new Object[] {});
            ReflectUtils.invoke(purchaseInstance, "setAppInfo", appId, appKey, PAYMENT_MODE);

            // Types are listed explicitly because the proxy's runtime class is generated and is
            // not the listener interface that init declares.
            Class<?>[] initParams = new Class<?>[] {Context.class, onPurchaseListenerClass};
            Object[] initValues = new Object[] {context, listenerProxy};

            ReflectUtils.invoke(purchaseInstance, "init", initParams, initValues);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    @Override
    protected void doPay(final Context context, final PayOrder order) {
        // orderId is an inherited field, copied here so the shared listener can read it later.
        currentOrderId = orderId;
        String cpParams = null;
        String rawCpParams = order.getCpParams();
        // cpParams 只能由字母和数字组成，且不超过16个字符
        if (!TextUtils.isEmpty(rawCpParams)) {
            try {
                Pattern cpParamsPattern = Pattern.compile("^[0-9a-zA-Z]+$");
                Matcher matchResult = cpParamsPattern.matcher(rawCpParams);
                if (matchResult.matches()) {
                    cpParams = rawCpParams;
                }
            } catch (Exception e) {
            }
        }

        // For example, a 20-character "ABCDEFGHIJ1234567890" is cut to "ABCDEFGHIJ123456".
        if (!TextUtils.isEmpty(cpParams) && cpParams.length() > 16) {
            cpParams = cpParams.substring(0, 16);
        }
        Class<?>[] orderParamClass = new Class<?>[] {Context.class, String.class, int.class, String.class, boolean.class, onPurchaseListenerClass};
        // cpParams may be null here; the shared listenerProxy receives the outcome.
        Object[] orderParamValue = new Object[] {context, order.getPayCode(), PAYMENT_MODE, cpParams, DEFAULT_FLAG, listenerProxy};
        ReflectUtils.invoke(purchaseInstance, "order", orderParamClass, orderParamValue);
        // Recorded once order returns; the result itself arrives later through the proxy.
        PayStatistics.recordEvent(TAG, TAG, "pay_start_mm", "mm3.1.8&startPay", false);
    }

    @Override
    public String getChannelName() {
        return "CM";
    }

    
    @Override
    public int getChannelFlags() {
        return 0x0;
    }

    @Override
    public String getSdkVersion() {
    	return "3.1.8";
    }
    
}
