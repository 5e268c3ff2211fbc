/*
 * Holds the WeChat payment parameters as public string fields; WechatPayManager.toJson copies each
 * into one JSON key.
 */
package cn.uc.paysdk.core.wxpay;

/**
 * 微信支付参数，由订单的 pay_info 解析而来。
 */
public class WechatPayInfo {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;
}
