/*
 * Immutable value set once in the constructor; OrderStatusUploader reads its pay code and game
 * parameters when sending a billing result.
 */
package cn.uc.paysdk.core.wechat.order;

/**
 * An operator billing order: the SDK order id, the operator's pay code and the game's parameters.
 */
public class PayOrder {
    private final String orderId;
    private final String payCode;
    private final String cpParams;

    public PayOrder(String orderId, String payCode, String cpParams) {
        this.orderId = orderId;
        this.payCode = payCode;
        this.cpParams = cpParams;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPayCode() {
        return payCode;
    }

    public String getCpParams() {
        return cpParams;
    }
}
