package cn.uc.paysdk.core.paytype.bankcard;

/**
 * 银行卡支付页面状态。
 */
public class BankCardFlags {
    /** 银行卡号输入页正在显示 */
    public static boolean inputShowing;
}
