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
import android.view.View;
import android.widget.ListView;

import cn.uc.paysdk.TestSupport;
import cn.uc.paysdk.stub.PayCenterStub;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CashierTest {
    private static final String MORE = "更多支付方式", EXIT = "确定要离开吗";
    private PayCenterStub center;
    private Activity game;
    private ActivityController<SdkActivity> ctl;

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
        ctl = TestSupport.cashier(game, order, (code, data) -> null);
        idle();
        return ctl;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Object> rows(Activity a) {
        var list = new ArrayList<Object>();
        ListView lv = TestSupport.find(a.getWindow().getDecorView(), ListView.class);
        for (int i = 0; lv != null && i < lv.getCount(); i++)
            list.add(lv.getItemAtPosition(i));
        return list;
    }

    /** The shown view whose text holds s, or null. */
    private static View shown(Activity a, String s) {
        var out = new ArrayList<View>();
        a.getWindow().getDecorView().findViewsWithText(out, s, View.FIND_VIEWS_WITH_TEXT);
        return out.isEmpty() ? null : out.get(0);
    }

    @Test
    public void payOpensTheListAndMoreShowsAll() {
        SdkActivity a = open("").get();
        assertEquals(List.of("支付宝", "微信支付"), rows(a));
        shown(a, MORE).performClick();
        assertEquals(List.of("支付宝", "微信支付", "微信支付（SDK）", "银行卡支付", "钱包微信支付"),
                rows(a));
        assertNull(shown(a, MORE));
    }

    @Test
    public void backShowsTheExitTipAndQuitFinishes() {
        SdkActivity a = open("").get();
        a.onBackPressed();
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
        PayFlags.sBackLocked = true;
        a.onBackPressed();
        assertNull(shown(a, EXIT));
        PayFlags.sBackLocked = false;
        assertFalse(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(0, KeyEvent.KEYCODE_VOLUME_UP)));
        assertNull(shown(a, EXIT));
        assertFalse(a.isFinishing());
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, KeyEvent.KEYCODE_BACK)));
        assertTrue(shown(a, EXIT).isShown());
    }

    @Test
    public void noDataOrSavedStateBuildsNoView() {
        var c = open("");
        assertNull(SdkViewController.getInstance().init(game));
        c.recreate();
        idle();
        assertTrue(rows(c.get()).isEmpty());
        SdkActivity bare = Robolectric.buildActivity(SdkActivity.class, new Intent(game, SdkActivity.class))
                .setup().get();
        assertTrue(rows(bare).isEmpty());
    }

    @Test
    public void unknownChannelsAreLeftOut() {
        SdkActivity a = open("310,999,207").get();
        assertEquals(List.of("支付宝", "微信支付"), rows(a));
        assertNull(shown(a, MORE));
    }
}
