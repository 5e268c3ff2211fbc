/*
 * Parses the trimmed error-code string; for example, " 42 " gives 42, while "abc", "" or null give
 * -1.
 */
package cn.uc.paysdk.core.constant;

public class ErrorCodeMapper {
    /** The server's numeric error code, -1 when it is missing or not numeric. */
    public static int mapErrorCode(String code) {
        try {
            return Integer.parseInt(code.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return -1;
        }
    }
}
