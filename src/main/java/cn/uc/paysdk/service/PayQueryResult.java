package cn.uc.paysdk.service;

/**
 * 插件服务返回的支付查询结果（WechatPayServiceConnection.queryPayResult 的结果类型，插件尚不提供查询）。
 */
public class PayQueryResult {
}
