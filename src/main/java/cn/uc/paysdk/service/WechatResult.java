/*
 * Immutable message-and-code pair reported by the plugin connection; WechatPayManager acts only on
 * code -1.
 */
package cn.uc.paysdk.service;

/**
 * 插件服务连接结果：code 0 已连接，-1 连接失败或断开。
 */
public class WechatResult {
    private final String message;
    private final int code;

    public WechatResult(String message, int code) {
        this.message = message;
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }
}
