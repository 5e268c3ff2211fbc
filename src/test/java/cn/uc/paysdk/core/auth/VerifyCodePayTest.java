/*
 * Tests phone verify-code payment against the pay-center stub: creating an order, having a code
 * sent, confirming it, then querying the result. setUp initialises the SDK and calls pay so that a
 * game listener is registered. results records what the pay callback receives, and heardByGame
 * records what the game listener receives. The result codes seen here are 0 for paid, 1 for failed
 * and 4 for a wrong code.
 */
package cn.uc.paysdk.core.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.uc.paysdk.TestSupport;
import cn.uc.paysdk.core.ui.PayManager;
import cn.uc.paysdk.core.view.OrderInfo;
import cn.uc.paysdk.core.view.PayFlags;
import cn.uc.paysdk.face.listener.CallbackListener;
import cn.uc.paysdk.stub.PayCenterStub;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VerifyCodePayTest {
    private static final String PHONE = "13800138000";

    /**
     * Thread-safe lists, because callbacks may arrive on background threads while the test thread
     * reads them.
     */
    private final List<Integer> results = new CopyOnWriteArrayList<Integer>();
    private final List<Integer> heardByGame = new CopyOnWriteArrayList<Integer>();
    private final PayFlags.PayCallback callback = (result, params) -> results.add(result);
    private PayCenterStub center;
    private Activity activity;
    private OrderInfo order;

    @Before
    public void setUp() {
        TestSupport.reset();
        center = TestSupport.startPayCenter();
        activity = Robolectric.setupActivity(Activity.class);
        assertEquals(1, TestSupport.init(activity, center));
        order = TestSupport.order();
        CallbackListener<Object, Object> game = (code, data) -> heardByGame.add(code);
        // pay registers the game listener whose calls heardByGame collects; the activity it starts
        // is not used in these tests.
        PayManager.getInstance().pay(activity, order, game);
    }

    @After
    public void tearDown() {
        center.stop();
        TestSupport.reset();
    }

    /** Creates the order and has a code sent; returns the code the pay center sent. */
    private String orderAndCode() {
        // createOrder stores the trade id on the order, and the later calls read it from there.
        VerifyCodePayUtil.OrderResult created = VerifyCodePayUtil.createOrder(order, PHONE);
        assertTrue(created.isSuccess());
        assertEquals(created.getTradeId(), order.getTradeId());
        assertTrue(VerifyCodePayUtil.fetchVerifyCode(order.getTradeId()).isSuccess());
        // The stub keeps the code it sent for each trade id, so the test can confirm with the
        // right one.
        return center.codeFor(order.getTradeId());
    }

    @Test
    public void paysByVerifyCode() {
        String code = orderAndCode();
        assertEquals(PHONE, center.lastRequest("cn.uc.paysdk.order.create").optString("phone"));
        // Marking the trade paid before confirming lets the first result query find success.
        center.markPaid(order.getTradeId());

        assertTrue(VerifyCodePayUtil.confirmVerifyCode(order, code, callback).isSuccess());
        // Results are delivered asynchronously, so the test waits for the game listener before
        // checking both lists.
        TestSupport.await("the game hears the result", () -> !heardByGame.isEmpty());
        assertEquals(List.of(0), results);
        assertEquals(List.of(0), heardByGame);
    }

    @Test
    public void wrongCodeIsPending() {
        orderAndCode();
        // A wrong code stops at the confirm step with result "01" and callback 4, and no result
        // query is sent.
        VerifyCodePayUtil.VerifyResult verified = VerifyCodePayUtil.confirmVerifyCode(order, "12345", callback);
        assertEquals("01", verified.getResult());
        assertEquals(List.of(4), results);
        assertNull(center.lastRequest("cn.uc.paysdk.order.query"));
    }

    @Test
    public void unpaidTradeFailsAfterTheTries() {
        // The trade is never marked paid, so both queries set by TestSupport.init find it unpaid;
        // the callback and the game each get 1.
        assertTrue(VerifyCodePayUtil.confirmVerifyCode(order, orderAndCode(), callback).isSuccess());
        TestSupport.await("the game hears the result", () -> !heardByGame.isEmpty());
        assertEquals(List.of(1), results);
        assertEquals(List.of(1), heardByGame);
        assertEquals(order.getTradeId(), center.lastRequest("cn.uc.paysdk.order.query").optString("trade_id"));
    }

    @Test
    public void gatewayErrorAnswerFailsTheOrder() {
        // The stub answers order creation with error 3002. The direct Gateway call returns no data
        // and that code, and createOrder also reports failure, which reaches the game as 1.
        center.fail("cn.uc.paysdk.order.create", "3002");
        OrderResponse response = Gateway.request(activity, new OrderRequest(order, "501"));
        assertNull(response.getData());
        assertEquals(3002, response.getErrorCode());

        assertFalse(VerifyCodePayUtil.createOrder(order, PHONE).isSuccess());
        TestSupport.await("the game hears the failure", () -> !heardByGame.isEmpty());
        assertEquals(List.of(1), heardByGame);
    }

    @Test
    public void forgedAnswerSignatureIsRejected() {
        // With a bad signature the gateway returns no data and error code 6.
        center.setBadSignature(true);
        OrderResponse response = Gateway.request(activity, new GetCodeRequest("T1"));
        assertNull(response.getData());
        assertEquals(6, response.getErrorCode());
    }

    @Test
    public void codeLengthBounds() {
        // The bounds are 3 to 8 characters: 2 and 9 fail, while 3 and 8 pass.
        assertFalse(VerifyCodePayUtil.isValidCodeLength("12"));
        assertTrue(VerifyCodePayUtil.isValidCodeLength("123"));
        assertTrue(VerifyCodePayUtil.isValidCodeLength("12345678"));
        assertFalse(VerifyCodePayUtil.isValidCodeLength("123456789"));
    }
}
