/*
 * pay is the fixed entry point: it records the order id on the instance and the order in a static
 * slot shared by all channels, then calls the subclass's doPay. Subclasses supply the availability
 * check, setup, the actual payment and descriptive values.
 */
package cn.uc.paysdk.core.pay;

import android.content.Context;
import android.os.Bundle;

import cn.uc.paysdk.core.wechat.order.PayOrder;

/**
 * An operator billing channel that PayManager.init sets up when its SDK is present.
 */
public abstract class PayChannel {
    /**
     * volatile, so a read on another thread sees the latest stored order.
     */
    private static volatile PayOrder currentPayInfo;

    protected String orderId;

    /** The order of the last pay call of any channel. */
    public static PayOrder getCurrentPayInfo() {
        return currentPayInfo;
    }

    public void pay(Context context, PayOrder order) {
        orderId = order.getOrderId();
        currentPayInfo = order;
        doPay(context, order);
    }

    public abstract boolean isModuleAvailable(Context context, Bundle bundle);

    public abstract int getPayType();

    public abstract void prepare(Context context, Bundle bundle);

    public abstract void initSdk(Context context, Bundle bundle);

    protected abstract void doPay(Context context, PayOrder order);

    public abstract String getChannelName();

    public abstract int getChannelFlags();

    public abstract String getSdkVersion();
}
