/*
 * Connects the payment flow to a second carrier billing SDK, again reached only through
 * reflection. isModuleAvailable loads the SDK's game interface, result-code and callback classes
 * into static fields, and initSdk posts initializeApp to the main handler. Each doPay builds a new
 * callback proxy over an NjResultListener that captures that order's id and PayOrder, then calls
 * the static doBilling. When the SDK calls onResult, onPayResult sorts the code into success, SMS
 * timeout, failure or cancel, and reports and uploads the outcome. Because each order has its own
 * listener, a result always carries the id captured when its order began.
 */
package cn.uc.paysdk.core.pay.chinamobile;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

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

/**
 * <p>
 * 中国移动（南京基地）
 *
 */
public class ChinaMobileNjPay extends PayChannel {

    private static final String TAG = "ChinaMobileBaseV20130702Reflect";
    /**
     * Holds one order's values; the context is the one passed to doPay.
     */
    private static class NjResultListener implements InvocationHandler {
        private final Context context;
        private final String orderId;
        private final PayOrder order;

        public NjResultListener(final Context context, final String orderId, final PayOrder order) {
            this.context = context;
            this.orderId = orderId;
            this.order = order;
        }

        /**
         * 根据返回码判断计费结果，返回码为 SUCCESS 时也可能是短信计费超时
         * @param result 返回码
         * @param message 道具信息
         * @param obj 附加信息
         */
        public void onPayResult(final int result, final String message, final Object obj) {
            Logs.d(TAG, "移动NJ支付结果回调开始");
            String resultMessage;

            // The result codes are read from BillingResult constants on every callback rather than
            // cached.
            int success = (Integer) ReflectUtils.getStaticField(billingResultClass, new String[]{"SUCCESS"});
            int failed = (Integer) ReflectUtils.getStaticField(billingResultClass, new String[]{"FAILED"});
            int smsTimeoutCode = (Integer) ReflectUtils.getStaticField(billingResultClass, new String[]{"EXTRA_SENDSMS_TIMEOUT"});

            // The SMS timeout case below is a SUCCESS code handled, and reported, as a failure.
            boolean smsTimeout = obj != null && (smsTimeoutCode + "").equals(obj.toString());
            // The report uses the same combined test as the branches below, so a SUCCESS code with
            // an SMS timeout is logged as pay_failure; tagged payment=8.
            ReportUtils.report(TAG, result == success && !smsTimeout ? "pay_success" : "pay_failure", "order=" + orderId + "&payment=8");

            // 返回码: SUCCESS 成功(可能是短信计费超时), FAILED 失败, 其他为取消
            if (result == success) {// 计费成功
                if (smsTimeout) {
                    resultMessage = "短信计费超时";
                    OrderReporter.reportFailure(context, orderId, order.getPayCode(), "短信计费超时");
                    // 计费失败
                    OrderStatusUploader.upload(orderId, "", getCurrentPayInfo(), 0);
                    PayStatistics.recordFailure("pay.dopay", "短信计费超时");
                } else {
                    resultMessage = "购买道具：" + message + " 成功！";
                    // Status 1 is uploaded with an empty channel order id, because this SDK's
                    // callback provides none.
                    OrderStatusUploader.upload(orderId, "", getCurrentPayInfo(), 1);
                    OrderReporter.reportSuccess(context, "", orderId, order.getPayCode());
                    PayStatistics.recordSuccess("pay.dopay");
                }
            } else if (result == failed) {// 失败
                resultMessage = "购买道具：" + message + " 失败！";
                OrderReporter.reportFailure(context, orderId, order.getPayCode(), resultMessage);
                OrderStatusUploader.upload(orderId, "", getCurrentPayInfo(), 0);
                PayStatistics.recordFailure("pay.dopay", resultMessage);
            } else {
                resultMessage = "购买道具：" + message + " 取消！";
                OrderReporter.reportFailure(context, orderId, order.getPayCode(), resultMessage);
                OrderStatusUploader.upload(orderId, "", getCurrentPayInfo(), 0);
                PayStatistics.recordFailure("pay.dopay", "cancelled");
            }
            Logs.d(TAG, "移动NJ支付结果回调结束：result= " + resultMessage);
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
            // Only a three-argument onResult is handled; the first argument is cast to Integer and
            // the third is passed on unconverted.
            if ("onResult".equals(method.getName()) && args.length == 3) {
                onPayResult((Integer) args[0], (String) args[1], args[2]);
            }
            // Returns null because the callback method returns nothing.
            return null;
        }

    }

    // 通过反射获取相关类、属性或方法
    private static Class<?> gameInterfaceClass;
    /**
     * Set by isModuleAvailable; initSdk and doPay use them and need it to have succeeded.
     */
    private static Class<?> billingResultClass;
    private static Class<?> payCallbackClass;

    
    /**
     * Returns true only if all three classes load; on failure it logs and returns false.
     */
    @Override
    public boolean isModuleAvailable(final Context context, final Bundle bundle) {
        boolean isEnable = false;
        try {
            gameInterfaceClass = Class.forName("cn.cmgame.billing.api.GameInterface");
            billingResultClass = Class.forName("cn.cmgame.billing.api.BillingResult");
            payCallbackClass = Class.forName("cn.cmgame.billing.api.GameInterface$IPayCallback");
            Logs.action(TAG, "checkModule", "module=chinaMobileNJ&rs=Succ");
            isEnable = true;
        } catch (Throwable e) {
            e.printStackTrace();
            Logs.action(TAG, "checkModule", "module=chinaMobileNJ&rs=Fail&desc=" + e.getMessage());
            Logs.w(TAG, 6035, "中国移动南京基地V20130702 SDK未接入或不存在");
            isEnable = false;
        }
        return isEnable;
    }

    @Override
    public int getPayType() {
        return 2;
    }

    @Override
    public void prepare(final Context context, final Bundle bundle) {

    }

    @Override
    public void initSdk(final Context context, final Bundle bundle) {
      // initializeApp is posted to SdkConfig.mainHandler and requires context to be an Activity. A
      // failing cast or call is caught inside the runnable.
      SdkConfig.mainHandler.post(new Runnable() {
          @Override
          public void run() {
              try {
                  ReflectUtils.invokeStatic(gameInterfaceClass, "initializeApp", new Class[] {Activity.class}, new Object[] {(Activity) context});
              } catch (Throwable e) {
                  e.printStackTrace();
              }
          }
      });


    }

    @Override
    protected void doPay(final Context context, final PayOrder order) {
        // A new proxy for each order, so concurrent orders keep separate ids.
        Class<?>[] classes = {payCallbackClass};
        ClassLoader loader = getClass().getClassLoader();
        InvocationHandler handler = new NjResultListener(context, orderId, order);
        Object callback = Proxy.newProxyInstance(loader, classes, handler);

        // The types are given explicitly so the lookup matches the callback interface rather than
        // the proxy's generated class.
        Class<?>[] params = new Class[] {Context.class, boolean.class, boolean.class, String.class, String.class, payCallbackClass};
        // Both flags are true, and the fifth argument is a null String.
        Object[] values = new Object[] {context, true, true, order.getPayCode(), null, callback};

        ReflectUtils.invokeStatic(gameInterfaceClass, "doBilling", params, values);
        
    }

    @Override
    public String getChannelName() {
        return "CM_NJ";
    }

    
    @Override
    public int getChannelFlags() {
        return 0x0;
    }

    @Override
    public String getSdkVersion() {
    	return "v20130702";
    }
    
}
