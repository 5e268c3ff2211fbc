/*
 * Drives a verification-code payment. createOrder places the order through Gateway,
 * fetchVerifyCode asks the gateway to issue a code for the trade, and confirmVerifyCode submits
 * the code the user typed. After confirming, it either reports a pending outcome at once or queues
 * a status query whose answer reaches the PayCallback later. confirmVerifyCode reads the trade id
 * that createOrder stores in the OrderInfo on success. The static allowGetCode is shared:
 * OrderResult.parse writes it, fetchVerifyCode can clear it, and logConfirmClick reads
 * getCodeCount.
 */
package cn.uc.paysdk.core.auth;

import android.text.TextUtils;

import cn.uc.paysdk.common.AppContext;
import cn.uc.paysdk.common.util.DateFormatter;
import cn.uc.paysdk.core.constant.PayType;
import cn.uc.paysdk.core.query.queue.PayQueryQueue;
import cn.uc.paysdk.core.report.order.OrderReporter;
import cn.uc.paysdk.core.report.result.PayResultReporter;
import cn.uc.paysdk.core.storage.UserDataStore;
import cn.uc.paysdk.core.utils.ReportUtils;
import cn.uc.paysdk.core.utils.StatUtils;
import cn.uc.paysdk.core.view.OrderInfo;
import cn.uc.paysdk.core.view.PayFlags;
import cn.uc.paysdk.lib.callback.ResultCallback;
import cn.uc.paysdk.lib.logger.Logs;
import cn.uc.paysdk.stat.PayStatistics;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class VerifyCodePayUtil {
    private static final String LOG_TAG = "VerifyCodePayUtil";

    public static final int COUNTDOWN_SECONDS = 60;
    public static final int INTERVAL_MS = 1000;
    public static final int CODE_LENGTH = 6;
    public static final int MIN_CODE_LENGTH = 3;
    public static final int MAX_CODE_LENGTH = 8;
    public static final String EMPTY_STRING = "";
    public static final String PAY_TYPE_SMS = "SMS";
    public static final String NO_PAY_MODE = "";
    private static final String RESULT_SUCCESS = "00";
    private static final String RESULT_FAILED = "01";


    /**
     * Static flag shared by all calls. Every successful OrderResult.parse rewrites it from
     * allow_get_code, and fetchVerifyCode sets it to false when the reply result equals
     * RESULT_FAILED.
     */
    public static boolean allowGetCode = true;

    // 获取验证码的次数
    public static int getCodeCount = 1;

    /**
     * The pay type and the saved phone number are set before the request, so both persist even
     * when the order fails. Success depends only on whether the gateway returned data.
     */
    public static OrderResult createOrder(OrderInfo orderInfo, String phoneNumber) {

        orderInfo.setPayType(PayType.SMS_UNIFY.getCode());

        String operator = AppContext.operator;
        UserDataStore.savePhoneNumber(AppContext.context, phoneNumber);

        Logs.d("PaySequence", "VerifyCodePayUtil开始创建订单 orderId:" + orderInfo.getOrderId() + ";operator:" + operator);

        long begin = System.currentTimeMillis();
        OrderResponse response = Gateway.request(AppContext.context, new OrderRequest(
                orderInfo, operator, phoneNumber));

        // The elapsed time is passed to StatUtils for every response, while PayStatistics records
        // the duration only on success.
        long executeTime = System.currentTimeMillis() - begin;
        StatUtils.recordResponse("pay.order.proc", response, executeTime);

        OrderResult orderResult = OrderResult.parse(response
                .getData());
        if (orderResult.isSuccess()) {
            Logs.d("PaySequence", "VerifyCodePayUtil创建订单成功 orderId:" + orderInfo.getOrderId());

            PayStatistics.recordDuration("pay.order.proc", executeTime);
            // The trade id is copied into orderInfo so that confirmVerifyCode and the reports
            // below can use it.
            orderInfo.setTradeId(orderResult.getTradeId());

            String payMode = orderResult.getPayMode() == null ? "" : orderResult
                    .getPayMode();
            Logs.event(LOG_TAG, "OrderResult",
                    "" + orderInfo.getOrderId() + "" + orderResult.getTradeId() + "&pay_mode=" + payMode);

            // object_one is 0 only when the pay mode is exactly "SMS"; any other mode, including a
            // missing one, gives 1.
            ReportUtils.report("VerifyCodePayUtil", "confirm_phonenumber",
                    "object_one=" + ("SMS".equals(orderResult.getPayMode()) ? 0 : 1) + "&order="
                            + orderResult.getTradeId());

            String signDate = DateFormatter.format(new Date(), EMPTY_STRING);

            PayResultReporter.report(orderResult.getTradeId(), signDate, TextUtils.isEmpty(orderInfo.getExtra()) ? EMPTY_STRING : orderInfo.getExtra());
        } else {
            Logs.event(LOG_TAG, "OrderResult",
                    "" + orderInfo.getOrderId());
            Logs.d(LOG_TAG, ""
                    + orderInfo.getOrderId());

            // No trade id was issued on this path, so the report is sent with null in its place.
            OrderReporter.report(AppContext.context, null, orderInfo.getOperator());
        }
        return orderResult;
    }

    /**
     * The callback is always reached: directly with code 4 when isPending holds, otherwise later
     * through queryOrderStatus. A null payload is not treated as pending, so it also leads to a
     * status query. The parsed VerifyResult is returned in both cases.
     */
    public static VerifyResult confirmVerifyCode(final OrderInfo orderInfo, String verifyCode, final PayFlags.PayCallback callback) {

        ReportUtils.report("VerifyCodePayUtil", "confirm_verifycode", "order=" + orderInfo.getTradeId());

        final String tradeId = orderInfo.getTradeId();
        OrderResponse response = Gateway.request(AppContext.context,
                new VerifyCodeRequest(orderInfo.getTradeId(), verifyCode));
        VerifyResult verifyResult = VerifyResult
                .fromJson(response.getData());

        String result = EMPTY_STRING;
        if (VerifyResult.isPending(response.getData())) {
            PayStatistics.recordFailure("pay.dopay", "");
            result = EMPTY_STRING;
            callback.onResult(4, null);
        } else {
            PayStatistics.recordSuccess("pay.dopay");

            queryOrderStatus(tradeId, orderInfo.getOperator(), callback);
        }

        logConfirmClick(orderInfo, verifyCode, result);

        return verifyResult;
    }

    /**
     * getPayType must be non-null because equals is called on it; only the PayType.BANK code is
     * logged as BANK, and every other type is logged as PAY_TYPE_SMS.
     */
    private static void logConfirmClick(OrderInfo orderInfo, String verifyCode, String result) {
        String payType = orderInfo.getPayType().equals(PayType.BANK.getCode()) ? "BANK" : PAY_TYPE_SMS;
        // 验证码不写入日志
        String maskedCode = TextUtils.isEmpty(verifyCode) ? "" : "***";
        Logs.event(LOG_TAG, "VerifyCodeConfirmClick", "" + orderInfo.getOrderId() + ""
                + orderInfo.getAmount() + "&verifyCode=" + maskedCode + "&payType="
                + payType + "&bindID=" + orderInfo.getBindId()
                + "&getCodeNum=" + getCodeCount + "&result=" + result);
    }

    /**
     * Queues a one-entry map from trade id to a JSON parameter object that carries the flags and a
     * ResultCallback object. JSONObject.put accepts any object, so the callback travels inside the
     * JSON. A true query outcome reaches the PayCallback as 0 and false as 1.
     */
    private static void queryOrderStatus(String tradeId, final String operator, final PayFlags.PayCallback callback) {
        try {
            HashMap<String, JSONObject> item = new HashMap<String, JSONObject>();
            JSONObject param = new JSONObject();
            param.put("isQuery", false);
            param.put("statistic", true);
            param.put("orderId", tradeId);
            param.put("callback", new ResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean result) {
                    int resultCode;
                    if (result) {
                        resultCode = 0;
                    } else {
                        resultCode = 1;
                    }
                    Logs.d("PaySequence", "" + resultCode);
                    callback.onResult(resultCode, null);
                }
            });
            item.put(tradeId, param);
            PayQueryQueue.add(item);

            Logs.d("PaySequence", "VerifyCodePayUtiltradeId:" + tradeId + "");
        } catch (Exception e) {
            Logs.e("PaySequence", 6029, "VerifyCodePayUtiltradeID="
                    + tradeId + " add to query exception:" + e.getMessage());
            PayStatistics.recordFailure("query.order.proc",
                    e.getMessage());
            // 针对参数异常，简单处理，给出交易失败
            callback.onResult(1, null);

            OrderReporter.report(AppContext.context, tradeId, operator);
        }
    }


    /**
     * verifyCode must be non-null. Lengths 3 to 8 inclusive pass, so "1234" gives true and
     * "123456789" gives false.
     */
    public static boolean isValidCodeLength(String verifyCode) {
        return verifyCode.length() >= MIN_CODE_LENGTH && verifyCode.length() <= MAX_CODE_LENGTH;
    }


    /**
     * synchronized on the class, so concurrent requests run one at a time. allowGetCode is only
     * ever cleared here; only a later OrderResult.parse can set it back to true.
     */
    public synchronized static VerifyResult fetchVerifyCode(String tradeId) {
        Logs.d("VerifyCodePayUtil", "getYZM start");
        OrderResponse response = Gateway.request(AppContext.context, new GetCodeRequest(tradeId));

        // 结果为01时设置为不可获取
        if (response.getData() != null && RESULT_FAILED.equals(response.getData().optString("result")))
            allowGetCode = false;

        return VerifyResult.fromJson(response.getData());
    }

    /**
     * Adds to the base fields the port commands read from the order reply.
     */
    public static class OrderResult extends BaseResult {
        private List<PortCommand> ports = new ArrayList<PortCommand>();

        public static OrderResult parse(JSONObject orderResult) {
            OrderResult statusResult = new OrderResult();
            // Success means only that data was present; the fields read below are not checked.
            statusResult.setSuccess(orderResult != null);
            if (statusResult.isSuccess()) {
                statusResult.setTradeId(orderResult.optString("trade_id"));
                statusResult.setOrderTime(orderResult.optString("order_time"));
                statusResult.setPayMode(orderResult.optString("pay_mode"));

                // allow_get_code is compared with NO_PAY_MODE: a match sets the shared
                // allowGetCode to true, anything else sets it to false, and the value is then
                // copied into this result.
                if (NO_PAY_MODE.equals(orderResult.optString("allow_get_code"))) {
                    allowGetCode = true;
                } else {
                    allowGetCode = false;
                }
                statusResult.setAllowGetCode(allowGetCode);

                // sms_cmd
                String smsPort = orderResult.optString("sms_port");
                // The sms pair is added before the next pair, and each is added only when both
                // command and port are non-empty, so the list holds zero, one or two entries in
                // that order.
                addPort(statusResult, orderResult.optString("sms_cmd"), smsPort);
                // next cmd
                String nextPort = orderResult.optString("next_port");
                addPort(statusResult, orderResult.optString("next_cmd"), nextPort);
            }
            return statusResult;
        }

        private static void addPort(OrderResult orderResult, String cmd, String port) {
            if (!TextUtils.isEmpty(cmd) && !TextUtils.isEmpty(port)) {
                PortCommand command = new PortCommand();
                command.setCmd(cmd);
                command.setPort(port);
                orderResult.getPorts().add(command);
            }
        }

        public List<PortCommand> getPorts() {
            return ports;
        }

        public void setPorts(List<PortCommand> ports) {
            this.ports = ports;
        }
    }

    /**
     * Holds the common reply fields; the setters do no checking.
     */
    public static class BaseResult {

        /**
         * 是否成功
         */
        private boolean success;

        /**
         * 平台订单id
         */
        private String tradeId;

        /**
         * 下单日期
         */
        private String orderTime;

        /**
         * 支付方式
         */
        private String payMode;

        /**
         * 是否允许获取验证码
         */
        private boolean allowGetCode;

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setTradeId(String tradeId) {
            this.tradeId = tradeId;
        }

        public void setAllowGetCode(boolean allowGetCode) {
            this.allowGetCode = allowGetCode;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getTradeId() {
            return tradeId;
        }

        public void setOrderTime(String orderTime) {
            this.orderTime = orderTime;
        }

        public String getOrderTime() {
            return orderTime;
        }

        public void setPayMode(String payMode) {
            this.payMode = payMode;
        }

        public String getPayMode() {
            return payMode;
        }

        public boolean isAllowGetCode() {
            return allowGetCode;
        }
    }

    /**
     * Pairs a command string with the port it is sent to.
     */
    public static class PortCommand {
        private String cmd;
        private String port;

        public String getCmd() {
            return cmd;
        }

        public void setCmd(String cmd) {
            this.cmd = cmd;
        }

        public String getPort() {
            return port;
        }

        public void setPort(String port) {
            this.port = port;
        }
    }

    /**
     * 验证结果
     */
    public static class VerifyResult extends BaseResult {

        /**
         * This field shadows BaseResult's tradeId through the overridden accessors, so the base
         * field stays null for a VerifyResult.
         */
        private String tradeId;

        /**
         * 结果码
         */
        private String result;

        /**
         * A null payload gives a failed result with every field null. Otherwise success is true
         * only when result equals RESULT_SUCCESS, so any other or missing value counts as failure.
         */
        private static VerifyResult fromJson(JSONObject verifyCodeResult) {
            VerifyResult result = new VerifyResult();
            if (verifyCodeResult == null) {
                result.setSuccess(false);
            } else {
                result.setTradeId(verifyCodeResult.optString("trade_id"));
                result.setResult(verifyCodeResult.optString("result"));
                result.setSuccess(RESULT_SUCCESS.equals(result.getResult()));
            }
            return result;
        }

        /**
         * True only for a non-null payload whose result equals RESULT_FAILED; a null payload gives
         * false.
         */
        private static boolean isPending(JSONObject verifyCodeResult) {
            if (verifyCodeResult != null) {
                String result = verifyCodeResult.optString("result");
                return RESULT_FAILED.equals(result);
            } else {
                return false;
            }
        }

        /**
         * @return the result
         */
        public String getResult() {
            return result;
        }

        /**
         * @param result the result to set
         */
        public void setResult(String result) {
            this.result = result;
        }

        @Override
        public void setTradeId(String tradeId) {
            this.tradeId = tradeId;
        }

        @Override
        public String getTradeId() {
            return tradeId;
        }
    }
}
