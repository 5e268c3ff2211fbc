/*
 * Covers pay type 320, the wallet route, inside the cashier. open() inits the SDK with a channel
 * id, the wallet pay types and the password-page switch, opens the cashier on an order offering
 * 207 and 320, and picks 320. Depending on those inputs, the pick pushes a password page or a
 * wallet WeChat page, or starts a setup activity and finishes the cashier. Tests inspect the last
 * child of the cashier's page container, and the paying test answers the WeChat plugin stub and
 * marks the trade paid at the pay-center stub.
 */
package cn.uc.paysdk.core.ui.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.uc.paysdk.TestSupport;
import cn.uc.paysdk.core.ui.PayManager;
import cn.uc.paysdk.core.view.OrderInfo;
import cn.uc.paysdk.lib.loaders.ResourceLoader;
import cn.uc.paysdk.stub.PayCenterStub;
import cn.uc.paysdk.stub.WechatPluginService;

import java.util.List;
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
public class CqbTest {
    /**
     * Result codes the game listener receives.
     */
    private final List<Integer> heard = new CopyOnWriteArrayList<Integer>();
    private final Application app = RuntimeEnvironment.getApplication();
    private PayCenterStub center;
    private Activity activity;
    private ViewGroup cashier;

    @Before
    public void setUp() {
        TestSupport.reset();
        center = TestSupport.startPayCenter();
    }

    @After
    public void tearDown() {
        center.stop();
        TestSupport.reset();
    }

    /** Inits (the channel list "-UC_OTHER" makes channel 33 SELF), opens the cashier on 207,320 and picks 320. */
    private void open(String channelId, String cqbTypes, boolean passwordPage) {
        Bundle p = TestSupport.initParams(center);
        p.putString("channel_id", channelId);
        // Pay types that must pass the password page. With "" picking 320 goes straight to the
        // WeChat page; with "320" the password page comes first.
        p.putString("cqb_pay_types", cqbTypes);
        p.putBoolean("password_page_enabled", passwordPage);
        Activity host = Robolectric.setupActivity(Activity.class);
        assertEquals(1, TestSupport.init(host, p));
        OrderInfo order = TestSupport.order();
        order.setPayChannels("207,320");
        activity = TestSupport.cashier(host, order, (code, data) -> heard.add(code)).get();
        // Content root, then its first child, then that child's first child: the container of the
        // stacked pages. It holds 3 children before a page is pushed, and child 2 is hidden while
        // one is on top.
        cashier = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        TestSupport.pick(activity, "320");
    }

    private View top() {
        return cashier.getChildAt(cashier.getChildCount() - 1);
    }

    @Test
    public void paysThroughWechatPlugin() {
        TestSupport.wechatPlugin();
        open("33", "", true);

        // Opening the wallet page hides the page beneath it rather than removing it.
        assertTrue(top() instanceof CqbWxpayView);
        assertEquals(View.INVISIBLE, cashier.getChildAt(2).getVisibility());
        // Primes the plugin's next answer before child 1 of the wallet page is tapped to start the
        // pay.
        WechatPluginService.answerNext(0);
        ((ViewGroup) top()).getChildAt(1).performClick();
        TestSupport.await("trade", () -> !TextUtils.isEmpty(PayManager.getOrderInfo().getTradeId()));
        center.markPaid(PayManager.getOrderInfo().getTradeId());
        TestSupport.await("the game hears", () -> !heard.isEmpty());
        assertEquals(List.of(0), heard);
        // The order is created with pay type 310, not 320, when paying through the wallet route.
        assertEquals("310", center.lastRequest("cn.uc.paysdk.order.create").optString("pay_type"));
        // The result page arrives after the callback, so it is awaited separately; its first child
        // holds the success text.
        TestSupport.await("result page", () -> top() instanceof PayView
                && ((TextView) ((ViewGroup) top()).getChildAt(0)).getText().toString()
                .equals(ResourceLoader.getString("PayProResultView.paySuccess")));
    }

    @Test
    public void passwordPageRefusesEmptyThenLetsThrough() {
        open("33", "320", true);
        assertTrue(top() instanceof PayPasswordView);
        ViewGroup page = (ViewGroup) top();
        // Child 2 confirms and child 1 is the password field. Confirming while the field is empty
        // shows a toast and keeps the page on top.
        page.getChildAt(2).performClick();
        assertEquals(ResourceLoader.getString("PayPasswordView.empty"), ShadowToast.getTextOfLatestToast());
        assertTrue(top() == page);

        ((EditText) page.getChildAt(1)).setText("123456");
        // A non-empty password pops the page, leaving the 3 original children with child 2
        // visible. Picking 320 again then skips the password page.
        page.getChildAt(2).performClick();
        assertEquals(3, cashier.getChildCount());
        assertEquals(View.VISIBLE, cashier.getChildAt(2).getVisibility());
        TestSupport.pick(activity, "320");
        assertTrue(top() instanceof CqbWxpayView);
    }

    @Test
    public void disabledPageStartsSetupAndFinishes() {
        open("33", "320", false);
        // With the page disabled, the pick starts the password-setup action on the application and
        // finishes the cashier without pushing a page.
        assertEquals("cn.uc.paysdk.cqb.action.SET_PASSWORD", shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
        assertEquals(3, cashier.getChildCount());
    }

    @Test
    public void otherChannelAsksNoPasswordAndBackPops() {
        // This channel id skips the password page even though 320 is listed as needing it.
        open("UC_OTHER9", "320", true);
        assertTrue(top() instanceof CqbWxpayView);
        // Back pops the wallet page and makes the hidden page visible again.
        activity.onBackPressed();
        assertEquals(3, cashier.getChildCount());
        assertEquals(View.VISIBLE, cashier.getChildAt(2).getVisibility());
    }
}
