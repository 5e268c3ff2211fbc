/*
 * Base for one payment flow: keeps the context and order given at construction, and subclasses
 * implement pay, which reports through the callback, and stop.
 */
package cn.uc.paysdk.core.wechat;

import android.content.Context;

import cn.uc.paysdk.core.view.OrderInfo;
import cn.uc.paysdk.core.view.PayFlags;

/**
 * 一次支付流程：创建订单、调起支付、查询结果，结果经 PayCallback 返回（0 成功，1 失败）。
 */
public abstract class BaseTransaction {
    protected final Context context;
    protected final OrderInfo orderInfo;

    public BaseTransaction(Context context, OrderInfo orderInfo) {
        this.context = context;
        this.orderInfo = orderInfo;
    }

    public abstract void pay(PayFlags.PayCallback callback);

    public abstract void stop();
}
