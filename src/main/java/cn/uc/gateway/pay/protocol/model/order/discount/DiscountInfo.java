/*
 * Immutable holder: the BigDecimal given to the constructor, null included, is returned unchanged
 * by getDiscount.
 */
package cn.uc.gateway.pay.protocol.model.order.discount;

import java.math.BigDecimal;

/**
 * Discount the pay center grants an order for one pay type.
 */
public class DiscountInfo {
    private final BigDecimal discount;

    public DiscountInfo(BigDecimal discount) {
        this.discount = discount;
    }

    public BigDecimal getDiscount() {
        return discount;
    }
}
