/*
 * Checks and verifies the pay center's authorization reply and turns it into an AuthResponse
 * holding the pay configuration. parse requires status "ok" and secure_mode RSA. It then rebuilds
 * the string from status, secure_mode and rsp_data and verifies it with the public key before
 * handing rsp_data to parseBody and publishing the result in AuthCache.authResponse. parseBody
 * causes side effects while reading: it saves the service contact and channel list to storage,
 * installs per-carrier phone regexes in PhoneRegexConfig, and sends a BankCardRequest for each
 * bank pay type it meets. The nested PayConfig, PayCategory, PayRule and SortFactor classes are
 * plain holders for the parsed values.
 */
package cn.uc.paysdk.core.auth;

import android.text.TextUtils;

import cn.uc.paysdk.common.AppContext;
import cn.uc.paysdk.base.crypto.RSASignature;
import cn.uc.paysdk.base.util.RequestParamUtil;
import cn.uc.paysdk.core.constant.ErrorCodeMapper;
import cn.uc.paysdk.core.constant.PayType;
import cn.uc.paysdk.core.paytype.bankcard.network.BankCardRequest;
import cn.uc.paysdk.core.session.cache.AuthCache;
import cn.uc.paysdk.core.storage.ChannelListSetting;
import cn.uc.paysdk.core.storage.UserDataStore;
import cn.uc.paysdk.face.commons.SDKError;
import cn.uc.paysdk.lib.protocol.IShareVarsOperater;
import cn.uc.paysdk.lib.utils.PhoneRegexConfig;
import cn.uc.paysdk.stat.PayStatistics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthResponse {

    private static final String TAG = "AuthResponse";
    private String status;
    private String sign;
    private String secureMode;
    private String csContact;
    private String operChannel;
    /**
     * Default before parsing. parseBody always overwrites it using optString, so a reply without
     * delivery_method leaves an empty string here.
     */
    private String deliveryMethod = "1";
    /**
     * Created by parseBody once pay_cfg_info is present; null on an object that never went through
     * parseBody.
     */
    private PayConfig payConfig;

    /**
     * Works on a fresh object. AuthCache.authResponse is replaced only after the signature check
     * and parseBody both return, so a reply that fails earlier leaves the previous cached value in
     * place.
     */
    public static AuthResponse parse(String response) throws JSONException, SDKError {
        AuthResponse result = new AuthResponse();

        JSONObject resultJson = new JSONObject(response);
        // getString throws JSONException for an absent key, so a reply missing status,
        // secure_mode, sign or rsp_data surfaces as JSONException, which AuthRequest turns into
        // -258.
        String status = resultJson.getString("status");
        if ((resultJson.getString("status") == null)
                || (!status.equalsIgnoreCase("ok"))) {
            // The server's error_code text is mapped to an int by ErrorCodeMapper, and that int
            // becomes the SDKError code. error_msg only goes into the message.
            String errorCode = resultJson.getString("error_code");
            int code = ErrorCodeMapper.mapErrorCode(errorCode);
            throw new SDKError("Auth Server return error. status is not ok."
                    + "code: " + errorCode + "; msg:" + resultJson.getString("error_msg"), code);
        }
        // Compared without case, so "rsa" passes, while for example "MD5" gives -260 before any
        // signature work.
        String secureMode = resultJson.getString("secure_mode");
        if (!secureMode.equalsIgnoreCase("RSA")) {
            throw new SDKError("SDK not support " + secureMode + " secure mode.", -260);
        }

        String signature = resultJson.getString("sign");
        String data = resultJson.getString("rsp_data");

        Map params = new HashMap();
        //参与验签的字段为：status, secure_mode, rsp_data
        params.put("status", status);
        params.put("secure_mode", secureMode);
        params.put("rsp_data", data);

        // Built with the same call and arguments used to sign outgoing requests, so both sides
        // produce the string the same way.
        String src = RequestParamUtil.buildParamString(params, null, false);
        // Checked against the public key from IShareVarsOperater. A mismatch gives -259 and
        // nothing from the reply is stored or cached.
        boolean signOk = RSASignature.verify(src, signature, IShareVarsOperater.getPUBLIC_KEY());
        if (!signOk) {
            //验签失败埋点
            PayStatistics.logEvent("init", "init.auth_signature_error");
            throw new SDKError("Verify signature occur error,invalid data.", -259);
        } else {

            result.setStatus(resultJson.getString("status"));
            result.setSecureMode(resultJson.getString("secure_mode"));
            result.setSign(resultJson.getString("sign"));

            String respData = resultJson.getString("rsp_data");
            // rsp_data is a JSON string nested inside the reply and is parsed a second time in
            // parseBody.
            parseBody(result, respData);

            AuthCache.authResponse = result;
            return result;
        }
    }

    /**
     * Fills result from the rsp_data text. Empty data or empty pay_cfg_info aborts before any
     * storage write. Past that point, the contact, channel, regex and bank-card side effects
     * happen even if the pay configuration later fails to parse.
     */
    public static void parseBody(AuthResponse result, String data) throws JSONException, SDKError {
        if (TextUtils.isEmpty(data)) {
            throw new SDKError("Auth body is empty.", -261);
        }

        JSONObject body = new JSONObject(data);
        // getString throws JSONException when pay_cfg_info is absent, while an empty value gives
        // -262 just below.
        String payCfgInfo = body.getString("pay_cfg_info");
        if (TextUtils.isEmpty(payCfgInfo)) {
            throw new SDKError("Auth pay type body is empty.", -262);
        }
        // Created before the optional fields, so getPayConfig is non-null after parseBody even
        // when the category array fails and categories stay null.
        result.payConfig = new PayConfig();

        //parse customer service
        String csContactStr = body.optString("cs_contact");
        if ((csContactStr != null) && (!csContactStr.equalsIgnoreCase("null"))) {
            result.setCsContact(csContactStr);
            //在auth过程中存储客服号码
            UserDataStore.saveCsContact(AppContext.context, csContactStr);
        }

        // Saved without a check, so a missing oper_channel stores an empty string as the channel
        // list.
        String operStr = body.optString("oper_channel");
        result.setOperChannel(operStr);
        //在auth过程中存储通道列表信息
        ChannelListSetting.saveChannelList(AppContext.context, operStr);
        //parse regex
        String phoneRegex = body.optString("phone_regex");
        if (!TextUtils.isEmpty(phoneRegex)) {
            // Slashes are dropped and each backslash is doubled before the text is read as JSON.
            // For example, {"cm":"\d+"} becomes {"cm":"\\d+"}, which JSON parsing turns back into
            // \d+.
            phoneRegex = phoneRegex.replace("/", "");
            phoneRegex = phoneRegex.replace("\\", "\\\\");

            try {
                JSONObject regex = new JSONObject(phoneRegex);
                // A carrier key that is absent yields an empty string, which is still passed to
                // setRegex.
                String cmReg = regex.optString("cm");
                String cuReg = regex.optString("cu");
                String ctReg = regex.optString("ct");
                PhoneRegexConfig.setRegex(PhoneRegexConfig.CarrierType.CM, cmReg);
                PhoneRegexConfig.setRegex(PhoneRegexConfig.CarrierType.CU, cuReg);
                PhoneRegexConfig.setRegex(PhoneRegexConfig.CarrierType.CT, ctReg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //parse delivery_method
        result.setDeliveryMethod(body.optString("delivery_method"));

        // Any JSONException here, such as a missing pay_ctg, name or values key, is printed and
        // ends the loop. Values already set stay, and the method returns normally.
        try {
            JSONArray payCfgArray = new JSONArray(payCfgInfo);
            // Each element calls setCategories, so with several elements the categories of the
            // last one reached win. The sort factor is replaced only by elements that carry
            // sort_factor.
            for (int i = 0; i < payCfgArray.length(); i++) {

                JSONObject cfgData = payCfgArray.getJSONObject(i);

                if (cfgData != null) {
                    JSONArray payCategoryNames = cfgData.getJSONArray("pay_ctg");

                    // pay_ctg fixes the category order; each name is then looked up in
                    // pay_ctg_list, and a name missing there throws and stops parsing.
                    List<String> categoryList = new ArrayList();

                    for (int j = 0; j < payCategoryNames.length(); j++) {
                        String categoryName = payCategoryNames.getString(j);
                        categoryList.add(categoryName);
                    }
                    //get category list
                    JSONObject categoryObj = cfgData.getJSONObject("pay_ctg_list");
                    List<PayCategory> categories = new ArrayList();

                    for (String categoryName : categoryList) {
                        JSONObject ctgData = categoryObj.getJSONObject(categoryName);

                        PayCategory category = new PayCategory();
                        // The code is stored trimmed, but the lookup above used the untrimmed
                        // name.
                        category.setCategoryCode(categoryName.trim());
                        category.setDisplayName(ctgData.getString("name"));
                        //parse values
                        JSONArray vals = ctgData.getJSONArray("values");
                        List<Double> values = new ArrayList();
                        for (int m = 0; m < vals.length(); m++) {
                            // Entries must be numbers or numeric strings, otherwise getDouble
                            // throws and parsing stops.
                            values.add(vals.getDouble(m));
                        }
                        category.setValues(values);
                        //parse paytype
                        JSONArray payType = ctgData.getJSONArray("pay_type_list");
                        List<String> payTypes = new ArrayList();
                        for (int n = 0; n < payType.length(); n++) {
                            payTypes.add(payType.getString(n));
                            //在auth过程中，如果发现了银行卡支付方式，发起银行卡请求
                            if (PayType.BANK.getCode().equals(payType.getString(n))){
                                BankCardRequest.send(1, null);
                            }
                        }
                        category.setPayTypes(payTypes);

                        //parse rule
                        JSONObject payTypeRule = ctgData.optJSONObject("rule");
                        parseCategoryRule(payTypeRule, category);
                        categories.add(category);
                    }
                    result.payConfig.setCategories(categories);

                    //parse sort factor
                    JSONObject sort = cfgData.optJSONObject("sort_factor");
                    parseSortFactor(sort, result.payConfig);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Does nothing when rule is null. select_type entries that are not numbers become 0 through
     * optInt, e.g. [1,"x"] gives {1,0}. An absent or empty array leaves selectTypes null.
     */
    private static void parseCategoryRule(JSONObject rule, PayCategory category) {
        if ((rule != null)
                && (category != null)) {

            PayRule payRule = new PayRule();
            JSONArray selectTypeJsonArray = rule.optJSONArray("select_type");
            if ((selectTypeJsonArray != null)
                    && (selectTypeJsonArray.length() > 0)) {

                int[] selectTypeArray = new int[selectTypeJsonArray.length()];
                for (int i = 0; i < selectTypeJsonArray.length(); i++) {
                    selectTypeArray[i] = selectTypeJsonArray.optInt(i);
                    payRule.setSelectTypes(selectTypeArray);
                }
            }

            // optDouble returns NaN when amt is absent, so such a rule carries NaN rather than
            // null.
            Double amt = rule.optDouble("amt");
            payRule.setAmount(amt);
            category.setRule(payRule);
        }
    }

    /**
     * Missing numeric keys default to 0.0 and a missing prefer_ctg becomes an empty string. With
     * no sort_factor object, the config keeps any earlier factor.
     */
    private static void parseSortFactor(JSONObject sortFactor, PayConfig payCfg) {
        if (sortFactor != null) {
            SortFactor factor = new SortFactor();
            factor.setPreferCtg(sortFactor.optString("prefer_ctg"));
            factor.setLastPay(sortFactor.optDouble("last_pay", 0.0));
            factor.setPayChosen(sortFactor.optDouble("pay_chosen", 0.0));
            factor.setPaySuccess(sortFactor.optDouble("pay_success", 0.0));
            factor.setOrderReduce(sortFactor.optDouble("order_reduce", 0.0));
            payCfg.setSortFactor(factor);
        }
    }

    public String getStatus() {
        return this.status;
    }

    public String getSecureMode() {
        return this.secureMode;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSign() {
        return this.sign;
    }

    public void setSecureMode(String secureMode) {
        this.secureMode = secureMode;
    }

    public String getOperChannel() {
        return this.operChannel;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getCsContact() {
        return this.csContact;
    }

    public void setOperChannel(String operChannel) {
        this.operChannel = operChannel;
    }

    public String getDeliveryMethod() {
        return deliveryMethod;
    }

    public void setCsContact(String csContact) {
        this.csContact = csContact;
    }

    public PayConfig getPayConfig() {
        return payConfig;
    }

    public void setDeliveryMethod(String deliveryMethod) {
        this.deliveryMethod = deliveryMethod;
    }

    /**
     * Holds the categories and sort factor taken from pay_cfg_info; categories is null until an
     * element parses fully.
     */
    public static class PayConfig {
        private List<AuthResponse.PayCategory> categories;
        private AuthResponse.SortFactor sortFactor;

        public List<AuthResponse.PayCategory> getCategories() {
            return this.categories;
        }

        public void setSortFactor(AuthResponse.SortFactor sortFactor) {
            this.sortFactor = sortFactor;
        }

        public void setCategories(List<AuthResponse.PayCategory> categories) {
            this.categories = categories;
        }

        public AuthResponse.SortFactor getSortFactor() {
            return this.sortFactor;
        }
    }

    public static class SortFactor {
        /**
         * These key constants name the fields parseSortFactor reads, but the parser uses its own
         * literal strings, so changing a constant does not change parsing.
         */
        public static final String SORT_FACTOR_KEY = "sort_factor";
        public static final String PREFER_CTG_KEY = "prefer_ctg";
        public static final String LAST_PAY_KEY = "last_pay";
        public static final String PAY_CHOSEN_KEY = "pay_chosen";
        public static final String PAY_SUCCESS_KEY = "pay_success";
        public static final String ORDER_REDUCE_KEY = "order_reduce";
        private String preferCtg;
        private double lastPay;
        private double payChosen;
        private double paySuccess;
        private double orderReduce;

        public String getPreferCtg() {
            return this.preferCtg;
        }

        public void setLastPay(double lastPay) {
            this.lastPay = lastPay;
        }

        public void setPreferCtg(String preferCtg) {
            this.preferCtg = preferCtg;
        }

        public double getLastPay() {
            return this.lastPay;
        }

        public void setPayChosen(double payChosen) {
            this.payChosen = payChosen;
        }

        public double getPayChosen() {
            return this.payChosen;
        }

        public void setPaySuccess(double paySuccess) {
            this.paySuccess = paySuccess;
        }

        public double getPaySuccess() {
            return this.paySuccess;
        }

        public void setOrderReduce(double orderReduce) {
            this.orderReduce = orderReduce;
        }

        public double getOrderReduce() {
            return this.orderReduce;
        }
    }

    public static class PayRule {
        public static final String RULE_KEY = "rule";
        public static final String SELECT_TYPE_KEY = "select_type";
        public static final String AMOUNT_KEY = "amt";
        /**
         * Null when the rule had no non-empty select_type array; amount is NaN when amt was
         * absent.
         */
        private int[] selectTypes;
        private Double amount;

        public void setAmount(Double amount) {
            this.amount = amount;
        }

        public void setSelectTypes(int[] selectTypes) {
            this.selectTypes = selectTypes;
        }

        public int[] getSelectTypes() {
            return this.selectTypes;
        }

        public Double getAmount() {
            return this.amount;
        }
    }

    public static class PayCategory {
        public static final String DEFAULT_CODE = "5";
        public static final int FLAG_ONE = 1;
        public static final int FLAG_TWO = 2;
        private String categoryCode;
        private String displayName;
        /**
         * values and payTypes keep the order of the JSON arrays they were read from.
         */
        private List<Double> values;
        private List<String> payTypes;
        private PayRule rule;

        public String getDisplayName() {
            return this.displayName;
        }

        public void setRule(AuthResponse.PayRule rule) {
            this.rule = rule;
        }

        public void setValues(List<Double> values) {
            this.values = values;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public List<Double> getValues() {
            return this.values;
        }

        public void setCategoryCode(String categoryCode) {
            this.categoryCode = categoryCode;
        }

        public void setPayTypes(List<String> payTypes) {
            this.payTypes = payTypes;
        }

        public List<String> getPayTypes() {
            return this.payTypes;
        }

        public String getCategoryCode() {
            return this.categoryCode;
        }

        public AuthResponse.PayRule getRule() {
            return this.rule;
        }
    }
}
