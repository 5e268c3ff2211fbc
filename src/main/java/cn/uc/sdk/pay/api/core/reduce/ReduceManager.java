/*
 * Decides, from the order that PayManager currently holds, whether a pay type carries a positive
 * discount.
 */
package cn.uc.sdk.pay.api.core.reduce;

import cn.uc.gateway.pay.protocol.model.order.discount.DiscountInfo;
import cn.uc.paysdk.core.constant.PayType;
import cn.uc.paysdk.core.ui.PayManager;
import cn.uc.paysdk.core.view.OrderInfo;

import java.util.Map;

public class ReduceManager {

    /** True when the current order has a discount above 0 for the pay type of this code. */
    public static boolean hasReduce(String code) {
        OrderInfo order = PayManager.getOrderInfo();
        // A missing order and a missing discount map both mean no discount.
        Map<PayType, DiscountInfo> discounts = order == null ? null : order.getDiscounts();
        if (discounts == null) {
            return false;
        }
        DiscountInfo info = discounts.get(PayType.fromCode(code));
        // A missing entry, a null amount or a zero or negative amount all give false; for example,
        // 0.00 has signum 0.
        return info != null && info.getDiscount() != null && info.getDiscount().signum() > 0;
    }
}
