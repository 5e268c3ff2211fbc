/*
 * Mutable holder for one order, read and written through plain getters and setters with no checks.
 * The checkout page reads the game name, goods name and amount from the instance PayManager
 * returns, and the pay flow writes the chosen pay type, channel and trade id back onto that same
 * instance, so its state changes during a payment.
 */
package cn.uc.paysdk.core.view;

import cn.uc.gateway.pay.protocol.model.order.discount.DiscountInfo;
import cn.uc.paysdk.core.constant.PayType;

import java.util.Map;

/**
 * The order a game passes to PayManager.pay. payType and payChannel are set when a pay route is
 * chosen, tradeId when the pay center has created the trade. A null discounts map means none.
 */
public class OrderInfo {
    private String orderId;
    /**
     * Filled from the created order's trade_id; AlipayTransaction also uses that value as the key
     * when queuing the trade for result queries.
     */
    private String tradeId;
    /**
     * Kept as text; ViewUtils.formatAmount parses it for display and shows it unchanged when it is
     * not a number.
     */
    private String amount;
    private String gameName;
    private String goodsName;
    private String extra;
    private String notifyUrl;
    /**
     * The code of the pay type the user picked, as passed to PayFlags.startSdkPay.
     */
    private String payType;
    /**
     * The channel AlipayTransaction sends with its order request; it differs from payType only for
     * CQB_WXPAY.
     */
    private String payChannel;
    /**
     * Starts as the empty string rather than null, unlike every other field.
     */
    private String payChannels = "";
    private String operator;
    private String bindId;
    private Map<PayType, DiscountInfo> discounts;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getTradeId() {
        return tradeId;
    }

    public void setTradeId(String tradeId) {
        this.tradeId = tradeId;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public String getPayChannel() {
        return payChannel;
    }

    public void setPayChannel(String payChannel) {
        this.payChannel = payChannel;
    }

    public String getPayChannels() {
        return payChannels;
    }

    public void setPayChannels(String payChannels) {
        this.payChannels = payChannels;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getBindId() {
        return bindId;
    }

    public void setBindId(String bindId) {
        this.bindId = bindId;
    }

    public Map<PayType, DiscountInfo> getDiscounts() {
        return discounts;
    }

    public void setDiscounts(Map<PayType, DiscountInfo> discounts) {
        this.discounts = discounts;
    }
}
