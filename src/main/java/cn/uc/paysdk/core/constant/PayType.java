/*
 * Maps between enum constants and the server's code strings; fromCode scans values() in
 * declaration order.
 */
package cn.uc.paysdk.core.constant;

/**
 * Pay types offered by the pay center, each with the code string the server uses.
 */
public enum PayType {
    ALIPAY_207("207"),
    ALIPAY_BANK("208"),
    WECHAT("310"),
    NOW_WECHAT_SDK("311"),
    CQB_WXPAY("320"),
    BANK("401"),
    SMS_UNIFY("501");

    private final String code;

    PayType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The pay type of this code, null when unknown or null. */
    public static PayType fromCode(String code) {
        for (PayType type : values()) {
            // equals is called on the constant's code, so a null argument just fails to match
            // instead of throwing.
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
