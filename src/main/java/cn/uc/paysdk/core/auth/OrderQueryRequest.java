/*
 * Keeps GetCodeRequest's trade-id parameters unchanged and differs only in the service name it
 * reports.
 */
package cn.uc.paysdk.core.auth;

/**
 * Asks the pay center for a trade's state: pay_status "1" is paid, "0" not yet.
 */
public class OrderQueryRequest extends GetCodeRequest {
    public static final String SERVICE = "cn.uc.paysdk.order.query";

    public OrderQueryRequest(String tradeId) {
        super(tradeId);
    }

    @Override
    public String getService() {
        return SERVICE;
    }
}
