/*
 * Checked wrapper that keeps the underlying failure as its cause.
 */
package cn.uc.paysdk.common.security;

public class CryptoException extends Exception {
    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
