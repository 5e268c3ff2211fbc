// Stand-in for the pay center, the billing server that the SDK calls for authorization, saved bank
// cards, orders, SMS verify codes and trade queries. It listens on 127.0.0.1, checks each request's
// SHA1withRSA signature with the client public key and signs its answers with its own key. No trade
// is paid unless the caller marks it paid with markPaid(tradeId).
package cn.uc.paysdk.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class PayCenterStub implements HttpHandler {
    private static final String PATH = "/game/psdk/api.htm";
    private static final String SMS_PORT = "10660001";

    private final HttpServer server;
    private final KeyPair serverKeys;
    private final KeyPair clientKeys;
    private final JSONObject config;
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger tradeSeq = new AtomicInteger();
    /** trade id -> last code sent ("" before any) */
    private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
    private final Set<String> paid = ConcurrentHashMap.newKeySet();
    private final Map<String, String> failures = new ConcurrentHashMap<String, String>();
    private final Map<String, JSONObject> requests = new ConcurrentHashMap<String, JSONObject>();
    private volatile String authBody;
    private volatile String secureMode = "RSA";
    private volatile boolean badSignature;
    private volatile String wechatPayInfo;

    private PayCenterStub(int port, JSONObject config) throws IOException, GeneralSecurityException {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        serverKeys = gen.generateKeyPair();
        clientKeys = gen.generateKeyPair();
        this.config = config;
        authBody = config.optJSONObject("auth").toString();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
    }

    /** Starts the pay center on port (0 = any free port) with the given config file. */
    public static PayCenterStub start(int port, File configJson) {
        try {
            PayCenterStub stub = new PayCenterStub(port, new JSONObject(
                    new String(Files.readAllBytes(configJson.toPath()), StandardCharsets.UTF_8)));
            stub.server.start();
            return stub;
        } catch (IOException | JSONException | GeneralSecurityException e) {
            throw new IllegalStateException("cannot start the pay center: " + e, e);
        }
    }

    public String url() {
        return base() + PATH;
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The pay center's public key (base64 X.509) that the game is given. */
    public String serverPublicKey() {
        return Base64.getEncoder().encodeToString(serverKeys.getPublic().getEncoded());
    }

    /** The private key (base64 PKCS#8) the pay center issues to the game for signing requests. */
    public String clientPrivateKey() {
        return Base64.getEncoder().encodeToString(clientKeys.getPrivate().getEncoded());
    }

    /** Every request of service is answered with an error of that code; null ends it. */
    public void fail(String service, String errorCode) {
        if (errorCode == null) {
            failures.remove(service);
        } else {
            failures.put(service, errorCode);
        }
    }

    public void setBadSignature(boolean bad) {
        badSignature = bad;
    }

    public void setSecureMode(String mode) {
        secureMode = mode;
    }

    /** The pay_info that WeChat orders get from now on; null gives each a signed one. */
    public void setWechatPayInfo(String payInfo) {
        wechatPayInfo = payInfo;
    }

    public void setAuthBody(String json) {
        authBody = json;
    }

    public void markPaid(String tradeId) {
        paid.add(tradeId);
    }

    /** The code last sent for the trade, null when none. */
    public String codeFor(String tradeId) {
        String code = codes.get(tradeId);
        return code == null || code.isEmpty() ? null : code;
    }

    /** req_data of the last request of service, null when none came. */
    public JSONObject lastRequest(String service) {
        return requests.get(service);
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            body = answer(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String form) throws Exception {
        Map<String, String> params = new TreeMap<String, String>();
        for (String pair : form.split("&")) {
            int i = pair.indexOf('=');
            if (i >= 0) {
                params.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"),
                        URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        if (!verified(params, params.remove("sign"))) {
            return error("5000", "invalid sign");
        }
        String service = String.valueOf(params.get("service"));
        JSONObject req = new JSONObject(params.containsKey("req_data") ? params.get("req_data") : "{}");
        requests.put(service, req);
        String failure = failures.get(service);
        if (failure != null) {
            return error(failure, "failed on request");
        }
        String tradeId = req.optString("trade_id");
        JSONObject data = new JSONObject();
        switch (service) {
            case "cn.uc.paysdk.pay.auth":
                return signed("rsp_data", authBody);
            case "cn.uc.paysdk.bankcard.list":
                return signed("rsp_data", data.put("cards", config.optJSONArray("cards")).toString());
            case "cn.uc.paysdk.bankcard.pay":
                return signed("rsp_data", data.put("trade_id", newTrade()).toString());
            case "cn.uc.paysdk.order.create":
                createOrder(req, params.get("game_id"), data);
                break;
            case "cn.uc.paysdk.code.get":
                boolean known = codes.containsKey(tradeId);
                if (known) {
                    codes.put(tradeId, String.format("%06d", random.nextInt(1000000)));
                }
                data.put("trade_id", tradeId).put("result", known ? "00" : "01");
                break;
            case "cn.uc.paysdk.code.verify":
                String code = codeFor(tradeId);
                data.put("trade_id", tradeId).put("result",
                        code != null && code.equals(req.optString("code")) ? "00" : "01");
                break;
            case "cn.uc.paysdk.order.query":
                data.put("trade_id", tradeId).put("pay_status", paid.contains(tradeId) ? "1" : "0");
                break;
            case "cn.uc.paysdk.pay.result":
            case "cn.uc.paysdk.order.status":
                data.put("result", "00");
                break;
            default:
                return error("4004", "unknown service " + service);
        }
        return signed("", data.toString());
    }

    private String newTrade() {
        String tradeId = "T" + System.currentTimeMillis() + tradeSeq.incrementAndGet();
        codes.put(tradeId, "");
        return tradeId;
    }

    private void createOrder(JSONObject req, String gameId, JSONObject data) throws Exception {
        String tradeId = newTrade();
        String payType = req.optString("pay_type");
        data.put("trade_id", tradeId)
                .put("order_time", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        if ("207".equals(payType) || "208".equals(payType)) {
            data.put("pay_info", base() + "/alipay?trade_id=" + tradeId);
        } else if ("310".equals(payType) || "311".equals(payType) || "320".equals(payType)) {
            Map<String, String> wx = new TreeMap<String, String>();
            wx.put("app_id", "wx" + gameId);
            wx.put("partner_id", String.valueOf(gameId));
            wx.put("prepay_id", "wx" + tradeId);
            wx.put("package_value", "Sign=WXPay");
            wx.put("nonce_str", Long.toHexString(random.nextLong()));
            wx.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            wx.put("sign", sign(join(wx)));
            data.put("pay_info", wechatPayInfo != null ? wechatPayInfo : new JSONObject(wx).toString());
        } else if ("501".equals(payType)) {
            data.put("pay_mode", "SMS").put("sms_port", SMS_PORT).put("sms_cmd", "PAY#" + tradeId);
        }
    }

    /** The request's sign checked with the client public key; a malformed one fails too. */
    private boolean verified(Map<String, String> params, String sign) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(clientKeys.getPublic());
            verifier.update(join(params).getBytes(StandardCharsets.UTF_8));
            return sign != null && verifier.verify(Base64.getDecoder().decode(sign));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    /** k=v joined by &, keys sorted (the map is a TreeMap). */
    private static String join(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getValue() != null) {
                sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
            }
        }
        return sb.toString();
    }

    /** Answer with data under key: "" for Gateway's services, "rsp_data" (status ok) for the others. */
    private String signed(String key, String data) throws Exception {
        String status = key.isEmpty() ? "" : "ok";
        String sign = sign(key + "=" + data + "&secure_mode=" + secureMode + "&status=" + status
                + (badSignature ? "&forged" : ""));
        return new JSONObject().put("status", status).put("secure_mode", secureMode)
                .put(key, data).put("sign", sign).toString();
    }

    private String sign(String content) throws GeneralSecurityException {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(serverKeys.getPrivate());
        signer.update(content.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    private static String error(String code, String msg) throws JSONException {
        return new JSONObject().put("status", "fail").put("error_code", code).put("error_msg", msg).toString();
    }
}
