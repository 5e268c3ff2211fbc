/*
 * Starts a WeChat payment through a third-party SDK located by class name at runtime. On the UI
 * thread it loads the SDK and its listener interface, makes a dynamic proxy for the listener, gets
 * the SDK instance and calls pay with the activity, pay info and proxy. The proxy's onPayResult
 * and any failure both end in sendResult, which broadcasts the code and message to this app.
 */
package cn.uc.paysdk.core.wxpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.uc.paysdk.core.utils.ReflectUtils;
import cn.uc.paysdk.core.wechat.WeChatTransaction;
import cn.uc.paysdk.lib.logger.Logs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * 经第三方微信支付 SDK（游戏随包接入，反射调用）发起支付，其结果码（"00" 成功，"02" 取消）
 * 以支付结果广播发给本应用。SDK 不存在或调用失败时广播 "01"。
 */
public class NowWechatPay {
    private static final String TAG = "NowWechatPay";
    private static final String SDK_CLASS = "com.now.wxpay.NowPaySdk";
    private static final String LISTENER_CLASS = "com.now.wxpay.NowPaySdk$ResultListener";

    public static void pay(final Activity activity, final String payInfo) {
        // The SDK is always called on the main thread, even when pay is called from a worker
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Class<?> sdkClass = Class.forName(SDK_CLASS);
                    Class<?> listenerClass = Class.forName(LISTENER_CLASS);
                    // A Proxy implements the listener interface without compiling against it;
                    // methods other than a two-argument onPayResult return null.
                    Object listener = Proxy.newProxyInstance(NowWechatPay.class.getClassLoader(),
                            new Class<?>[] {listenerClass}, new InvocationHandler() {
                                @Override
                                public Object invoke(Object proxy, Method method, Object[] args) {
                                    // onPayResult(String respCode, String respMsg)
                                    if ("onPayResult".equals(method.getName()) && args.length == 2) {
                                        // The two arguments are passed on as the result code and
                                        // message.
                                        sendResult(activity, (String) args[0], (String) args[1]);
                                    }
                                    return null;
                                }
                            });
                    Object sdk = ReflectUtils.invokeStatic(sdkClass, "getInstance", new Object[] {});
                    // The exact-types overload picks the pay method that takes the listener
                    // interface.
                    ReflectUtils.invoke(sdk, "pay", new Class<?>[] {Activity.class, String.class, listenerClass},
                            new Object[] {activity, payInfo, listener});
                } catch (Throwable e) {
                    Logs.e(TAG, "微信SDK支付调用失败：" + e);
                    // Throwable is caught, so a missing class, a linkage error or a failing call
                    // all end as result 01.
                    sendResult(activity, "01", String.valueOf(e.getMessage()));
                }
            }
        });
    }

    private static void sendResult(Context context, String code, String msg) {
        Logs.d(TAG, "pay result code=" + code);
        Intent intent = new Intent(WeChatTransaction.WXPAY_BROADCAST_ACTION);
        // setPackage keeps the broadcast inside this app, so only its own receivers for the action
        // get the result.
        intent.setPackage(context.getPackageName());
        // A null code from the SDK is sent as 01, the same as a failed call.
        intent.putExtra(WeChatTransaction.WXPAY_ERRCODE_EXTRA, code == null ? "01" : code);
        intent.putExtra(WeChatTransaction.WXPAY_ERRSTR_EXTRA, msg);
        context.sendBroadcast(intent);
    }
}
