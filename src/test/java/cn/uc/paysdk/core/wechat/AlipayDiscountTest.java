/*
 * Exercises the Alipay route from the cashier and the discount display on its sub-page. Tapping
 * the first row creates an order of pay type 207 at the pay-center stub, and the route then opens
 * an ACTION_VIEW intent for the pay page. The test marks the trade paid or leaves it unpaid, and
 * awaitEnd waits for the game's code and for the cashier to finish, then checks the last toast.
 * The discount test sets per-type discounts before opening and reads the struck-through original
 * amount and the discounted price on the pay button.
 */
package cn.uc.paysdk.core.wechat;

import static cn.uc.paysdk.TestSupport.find;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.uc.gateway.pay.protocol.model.order.discount.DiscountInfo;
import cn.uc.paysdk.TestSupport;
import cn.uc.paysdk.core.constant.PayType;
import cn.uc.paysdk.core.ui.order.OrderInfoView;
import cn.uc.paysdk.core.ui.order.PaySubView;
import cn.uc.paysdk.core.view.OrderInfo;
import cn.uc.paysdk.core.view.SdkActivity;
import cn.uc.paysdk.lib.config.SdkConfig;
import cn.uc.paysdk.lib.loaders.ResourceLoader;
import cn.uc.paysdk.stub.PayCenterStub;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlipayDiscountTest {
    /**
     * Result codes the game listener receives.
     */
    private final List<Integer> heard = new CopyOnWriteArrayList<Integer>();
    private PayCenterStub center;
    private Activity game;
    private OrderInfo order;

    @Before
    public void setUp() {
        TestSupport.reset();
        center = TestSupport.startPayCenter();
        game = Robolectric.setupActivity(Activity.class);
        assertEquals(1, TestSupport.init(game, center));
        order = TestSupport.order();
    }

    @After
    public void tearDown() {
        center.stop();
        TestSupport.reset();
    }

    private SdkActivity cashier() {
        return TestSupport.cashier(game, order, (code, data) -> heard.add(code)).get();
    }

    /** Opens the cashier and taps its first row (Alipay). */
    private SdkActivity tapAlipay() {
        SdkActivity a = cashier();
        // Clicks position 0 with no view, the Alipay row.
        find(a.getWindow().getDecorView(), ListView.class).performItemClick(null, 0, 0);
        return a;
    }

    /**
     * Polls for the next activity started on the application. The one-element array lets the
     * lambda hand back the intent it found.
     */
    private Intent viewIntent() {
        Intent[] i = {null};
        TestSupport.await("pay_info opened", () ->
                (i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, i[0].getAction());
        return i[0];
    }

    /**
     * Waits for both the callback and the cashier finishing, then checks for exactly one code and
     * that the last toast has the given resource key's text.
     */
    private void awaitEnd(Activity a, int result, String toast) {
        TestSupport.await("the result", () -> !heard.isEmpty() && a.isFinishing());
        assertEquals(List.of(result), heard);
        assertEquals(ResourceLoader.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alipayFromCashierPays() {
        // Many query tries keep the status query polling until markPaid below has run.
        SdkConfig.queryTries = 50;
        SdkActivity a = tapAlipay();
        String address = viewIntent().getDataString();
        // The view intent targets the stub's /alipay page for this trade: the stub url with its
        // API path swapped for "/alipay?trade_id=" and the trade id.
        assertEquals(center.url().replace("/game/psdk/api.htm", "/alipay?trade_id=" + order.getTradeId()), address);
        // The order is created with pay type 207.
        assertEquals("207", center.lastRequest("cn.uc.paysdk.order.create").optString("pay_type"));
        center.markPaid(order.getTradeId());
        awaitEnd(a, 0, "PayProResultView.paySuccess");
    }

    @Test
    public void discountSubPagePaysTheDiscountedType() {
        // The order amount is 10.00. Alipay 207 gets 2.50 off, so the price is 7.50; WeChat's 12
        // exceeds the amount and is capped, giving 0.00.
        order.setDiscounts(Map.of(PayType.ALIPAY_207, new DiscountInfo(new BigDecimal("2.50")),
                PayType.WECHAT, new DiscountInfo(new BigDecimal("12"))));
        SdkActivity a = cashier();
        ListView list = find(a.getWindow().getDecorView(), ListView.class);
        // A row whose type has a discount shows a reduceTip view with a background.
        assertNotNull(list.getAdapter().getView(0, null, list).findViewWithTag("reduceTip").getBackground());
        list.performItemClick(null, 0, 0);

        // Child 1 of the sub-page is the order info view. Its first row's first text holds the
        // amount line, with the original price struck through.
        OrderInfoView info = (OrderInfoView) find(a.getWindow().getDecorView(), PaySubView.class).getChildAt(1);
        Spanned amount = (Spanned) ((TextView) ((ViewGroup) info.getChildAt(0)).getChildAt(0)).getText();
        StrikethroughSpan strike = amount.getSpans(0, amount.length(), StrikethroughSpan.class)[0];
        assertEquals("10.00", amount.subSequence(amount.getSpanStart(strike), amount.getSpanEnd(strike)).toString());
        TextView button = (TextView) info.getChildAt(1);
        // 10.00 − 2.50 gives the ¥7.50 shown on the pay button.
        assertTrue(button.getText().toString().endsWith("(¥7.50)"));

        // For 310 the 12 discount is capped at the 10.00 amount: the discount reads 10.00 and the
        // button ¥0.00.
        OrderInfoView capped = new OrderInfoView(a, null, "310");
        assertTrue(((TextView) ((ViewGroup) capped.getChildAt(0)).getChildAt(0)).getText().toString()
                .endsWith("¥10.00 " + ResourceLoader.getString("discountNow") + "10.00"));
        assertTrue(((TextView) capped.getChildAt(1)).getText().toString().endsWith("(¥0.00)"));
        OrderInfoView none = new OrderInfoView(a, null, "311"); // no discount for this pay type
        assertTrue(((TextView) none.getChildAt(1)).getText().toString().endsWith("(¥10.00)"));

        // Paying still opens the view page. Nothing marks the trade paid, so the game hears 1 with
        // the failure toast.
        button.performClick();
        viewIntent();
        awaitEnd(a, 1, "PayProResultView.payFail");
    }

    @Test
    public void failedAlipayOrderIsReportedToTheGame() {
        // Order creation fails, so the game hears 1 and no view intent is started.
        center.fail("cn.uc.paysdk.order.create", "3002");
        awaitEnd(tapAlipay(), 1, "PayProResultView.payFail");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void leavingTheCashierWhileAlipayRunsFinishesIt() {
        SdkActivity a = cashier();
        // Losing focus before any pay route starts leaves the cashier open. After Alipay is
        // tapped, the same event finishes it, and the route's result still reaches the game.
        a.onWindowFocusChanged(false);
        assertFalse(a.isFinishing());
        find(a.getWindow().getDecorView(), ListView.class).performItemClick(null, 0, 0);
        a.onWindowFocusChanged(false);
        assertTrue(a.isFinishing());
        TestSupport.await("the route ends", () -> !heard.isEmpty());
    }
}
