/*
 * Built only through the factories. success sets error code 0 with no message, error(int) carries
 * no data, and error(int, String, JSONObject) keeps whatever data came with the failure.
 */
package cn.uc.paysdk.core.auth;

import org.json.JSONObject;

/**
 * Result of a Gateway request: the verified data on success, else an error code and message.
 */
public class OrderResponse {
    private final JSONObject data;
    private final int errorCode;
    private final String errorMessage;

    private OrderResponse(JSONObject data, int errorCode, String errorMessage) {
        this.data = data;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public static OrderResponse success(JSONObject data) {
        return new OrderResponse(data, 0, null);
    }

    public static OrderResponse error(int code) {
        return new OrderResponse(null, code, null);
    }

    public static OrderResponse error(int code, String msg, JSONObject data) {
        return new OrderResponse(data, code, msg);
    }

    /**
     * Null after error(int); it may be non-null on error when the three-argument factory was used.
     */
    public JSONObject getData() {
        return data;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
