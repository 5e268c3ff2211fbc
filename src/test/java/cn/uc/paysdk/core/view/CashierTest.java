/*
 * Checks the cashier activity that the game's pay call opens. It covers which pay-type rows are
 * listed, how a single-type order opens that type's page directly, the order summary layout, and
 * how back and other keys behave. open() builds a test order, starts SdkActivity through
 * TestSupport.cashier and idles the main looper. ctl keeps the last controller so tearDown can
 * pause, stop and destroy it before stopping the pay-center stub and resetting. Views are found by
 * their visible label text or by type.
 */
package cn.uc.paysdk.core.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.text.Layout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.uc.paysdk.TestSupport;
import cn.uc.paysdk.core.paytype.bankcard.BankCardView;
import cn.uc.paysdk.core.paytype.bankcard.network.BankCardCache;
import cn.uc.paysdk.core.ui.PayManager;
import cn.uc.paysdk.core.ui.order.CqbWxpayView;
import cn.uc.paysdk.core.ui.order.PayTypeListView;
import cn.uc.paysdk.core.ui.order.PaymentListView;
import cn.uc.paysdk.stub.PayCenterStub;
import cn.uc.paysdk.stub.WechatPluginService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class CashierTest {
    /**
     * Labels of the more-pay-types row and of the exit tip, searched for as text in the view tree.
     */
    private static final String MORE = "更多支付方式", EXIT = "确定要离开吗";
    private PayCenterStub center;
    private Activity game;
    private ActivityController<SdkActivity> ctl;
    /**
     * Result codes the game hears.
     */
    private final List<Object> heard = new CopyOnWriteArrayList<Object>();

    @Before
    public void setUp() {
        TestSupport.reset();
        center = TestSupport.startPayCenter();
        game = Robolectric.setupActivity(Activity.class);
        assertEquals(1, TestSupport.init(game, center));
    }

    @After
    public void tearDown() {
        // the activity's end clears the screen the controller keeps
        if (ctl != null)
            ctl.pause().stop().destroy();
        center.stop();
        TestSupport.reset();
    }

    /** The game pays; returns the controller of the activity that pay() started. */
    private ActivityController<SdkActivity> open(String channels) {
        OrderInfo order = TestSupport.order();
        order.setPayChannels(channels);
        return open(order);
    }

    private ActivityController<SdkActivity> open(OrderInfo order) {
        // Kept in ctl so tearDown can end the activity.
        ctl = TestSupport.cashier(game, order, (code, data) -> heard.add(code));
        // Lets posted main-looper work build the cashier's views before the test reads them.
        idle();
        return ctl;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Object> rows(Activity a) {
        var list = new ArrayList<Object>();
        ListView lv = TestSupport.find(a.getWindow().getDecorView(), ListView.class);
        // The null check makes a screen with no ListView give an empty list instead of throwing.
        for (int i = 0; lv != null && i < lv.getCount(); i++)
            list.add(lv.getItemAtPosition(i));
        return list;
    }

    /** The shown view whose text holds s, or null. */
    private static View shown(Activity a, String s) {
        var out = new ArrayList<View>();
        // FIND_VIEWS_WITH_TEXT matches when a view's text contains s, ignoring case, so the first
        // of possibly several matches is returned.
        a.getWindow().getDecorView().findViewsWithText(out, s, View.FIND_VIEWS_WITH_TEXT);
        return out.isEmpty() ? null : out.get(0);
    }

    @Test
    public void payOpensTheListAndMoreShowsAll() {
        // An empty channel string lists two rows. The more row adds three others and then
        // disappears.
        SdkActivity a = open("").get();
        assertEquals(List.of("支付宝", "微信支付"), rows(a));
        shown(a, MORE).performClick();
        assertEquals(List.of("支付宝", "微信支付", "微信支付（SDK）", "银行卡支付", "钱包微信支付"),
                rows(a));
        assertNull(shown(a, MORE));
    }

    /** The top page of the cashier. */
    private static View top(Activity a) {
        ViewGroup pages = TestSupport.find(a.getWindow().getDecorView(), PaymentListView.class);
        return pages.getChildAt(pages.getChildCount() - 1);
    }

    @Test
    public void oneBankCardTypeOpensItsPageAndPays() {
        // An order limited to 401 opens the bank page directly instead of the list.
        SdkActivity a = open("401").get();
        View page = top(a);
        assertTrue(page instanceof BankCardView);
        // Taps the first saved card by its tail digits.
        shown(a, BankCardCache.cards.get(0).optString("card_tail")).performClick();
        TestSupport.await("game hears", () -> !heard.isEmpty());
        // The order's pay type is 401 by the time the game hears.
        assertEquals("401", PayManager.getOrderInfo().getPayType());
        // Back on a directly opened page shows the exit tip rather than popping the page.
        a.onBackPressed();
        assertTrue(shown(a, EXIT).isShown());
    }

    @Test
    public void oneWalletTypeOpensItsPageAndPays() {
        TestSupport.wechatPlugin();
        WechatPluginService.answerNext(0);
        // Likewise, an order limited to 320 opens the wallet page directly; the plugin answer is
        // primed first.
        SdkActivity a = open("320").get();
        ViewGroup page = (ViewGroup) top(a);
        assertTrue(page instanceof CqbWxpayView);
        page.getChildAt(1).performClick();
        TestSupport.await("trade", () -> !TextUtils.isEmpty(PayManager.getOrderInfo().getTradeId()));
        center.markPaid(PayManager.getOrderInfo().getTradeId());
        TestSupport.await("game hears", () -> !heard.isEmpty());
        assertEquals(List.of(0), heard);
    }

    /**
     * The qualifiers fix width and density so the summary wraps into a known number of lines.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theWholeSummaryShowsAboveTheList() {
        OrderInfo order = TestSupport.order();
        // The long game name makes the summary wrap to three lines, the last being the amount
        // line.
        order.setGameName("Screen Game of the Year, Deluxe Edition");
        order.setGoodsName("125 coins");
        order.setAmount("12.50");
        SdkActivity a = open(order).get();
        TextView summary = (TextView) shown(a, "125 coins");
        Layout lines = summary.getLayout();
        assertEquals(3, lines.getLineCount());
        // Line index 2 is exactly the amount line.
        assertEquals("订单金额：¥12.50", summary.getText().subSequence(lines.getLineStart(2), lines.getLineEnd(2)));
        // Top padding plus the last line's bottom fits in the view's height, so no line is cut
        // off.
        assertTrue(summary.getTotalPaddingTop() + lines.getLineBottom(2) <= summary.getHeight());
        // The summary ends above the pay-type list.
        assertTrue(summary.getBottom() <= TestSupport.find(a.getWindow().getDecorView(), PayTypeListView.class).getTop());
    }

    @Test
    public void backShowsTheExitTipAndQuitFinishes() {
        SdkActivity a = open("").get();
        a.onBackPressed();
        // Continue closes the exit tip. A second back followed by confirming leave finishes the
        // activity.
        shown(a, "继续支付").performClick();
        assertNull(shown(a, EXIT));
        a.onBackPressed();
        shown(a, "确定离开").performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void lockedBackAndOtherKeysShowNothing() {
        SdkActivity a = open("").get();
        // While the static back-lock flag is set, back shows nothing. It is cleared right after,
        // so later steps and tests see it off.
        PayFlags.sBackLocked = true;
        a.onBackPressed();
        assertNull(shown(a, EXIT));
        PayFlags.sBackLocked = false;
        // Keys other than back are not consumed and change nothing. A back key through onKeyDown
        // is consumed and shows the tip.
        assertFalse(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(0, KeyEvent.KEYCODE_VOLUME_UP)));
        assertNull(shown(a, EXIT));
        assertFalse(a.isFinishing());
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, KeyEvent.KEYCODE_BACK)));
        assertTrue(shown(a, EXIT).isShown());
    }

    @Test
    public void noDataBuildsNoViewAndSavedStateReturnsToTheGame() {
        var c = open("");
        // A second init while the cashier is open returns null; no view is built for it.
        assertNull(SdkViewController.getInstance().init(game));
        // Recreating the activity, as when restored from saved state, shows no rows and finishes
        // it.
        c.recreate();
        idle();
        assertTrue(rows(c.get()).isEmpty());
        assertTrue(c.get().isFinishing());
        c.get().onBackPressed();
        // An SdkActivity started without order data shows no rows either.
        SdkActivity bare = Robolectric.buildActivity(SdkActivity.class, new Intent(game, SdkActivity.class))
                .setup().get();
        assertTrue(rows(bare).isEmpty());
    }

    @Test
    public void unknownChannelsAreLeftOut() {
        // 999 is dropped. The two known types give the same two rows as the default, and with
        // nothing hidden there is no more row.
        SdkActivity a = open("310,999,207").get();
        assertEquals(List.of("支付宝", "微信支付"), rows(a));
        assertNull(shown(a, MORE));
    }
}
