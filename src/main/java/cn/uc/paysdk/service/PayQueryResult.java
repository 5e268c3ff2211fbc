package cn.uc.paysdk.service;

/**
 * 插件服务返回的支付查询结果。
 */
public class PayQueryResult {
    private final String tradeId;
    private final boolean paid;

    public PayQueryResult(String tradeId, boolean paid) {
        this.tradeId = tradeId;
        this.paid = paid;
    }

    public String getTradeId() {
        return tradeId;
    }

    public boolean isPaid() {
        return paid;
    }
}
