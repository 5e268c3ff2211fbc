/*
 * Checked exception that carries an integer error code beside its message, readable through
 * getCode.
 */
package cn.uc.paysdk.face.commons;

public class SDKError extends Exception {
    private final int code;

    public SDKError(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
