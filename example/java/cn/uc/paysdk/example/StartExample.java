/*
 * Drives the whole SDK flow inside one Robolectric test. The stub pay center's keys and URL go
 * into the init Bundle, init runs on its own thread, and pay is then called on the same game
 * activity. The SdkActivity that pay asked to start is built from that recorded Intent, and its
 * view tree is searched to expand the pay-type list and print each adapter item. The stub is
 * stopped in finally, so it shuts down even when any step throws.
 */
package cn.uc.paysdk.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.uc.paysdk.core.ui.PayManager;
import cn.uc.paysdk.core.view.OrderInfo;
import cn.uc.paysdk.core.view.SdkActivity;
import cn.uc.paysdk.face.listener.CallbackListener;
import cn.uc.paysdk.lib.loaders.ResourceLoader;
import cn.uc.paysdk.stub.PayCenterStub;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric plays the game's app that hosts the SDK. It starts the stand-in pay center on
 * loopback, initialises the SDK against it, opens the cashier for a sample order and prints what it shows.
 * Run with README's start command; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        PayCenterStub center = PayCenterStub.start(0, new File("stubs/paycenter/config.json"));
        try {
            final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
            final Bundle params = new Bundle();
            params.putString("game_id", "1001");
            params.putString("biz_id", "2001");
            params.putString("channel_id", "UC_SELF_01");
            params.putString("user_id", "player1");
            params.putString("platform", "jy");
            params.putString("app_version", "1.0");
            params.putString("game_sdk_version", "1.0");
            params.putString("private_key", center.clientPrivateKey());
            params.putString("public_key", center.serverPublicKey());
            params.putString("server_url", center.url());

            // The game runs init off the main thread.
            final AtomicInteger auth = new AtomicInteger(-1);
            Thread init = new Thread(() -> auth.set(PayManager.getInstance().init(game, params)));
            init.start();
            // join returns after 30 seconds even if init is still running, so a printed -1 can
            // mean init has not returned yet; pay is called either way.
            init.join(30000);
            System.out.println("authorization result: " + auth.get());

            OrderInfo order = new OrderInfo();
            order.setOrderId("ORDER-1");
            order.setAmount("6.00");
            order.setGameName("Sample Game");
            order.setGoodsName("60 gems");
            PayManager.getInstance().pay(game, order, new CallbackListener<Integer, Bundle>() {
                @Override
                public Object callback(int statuscode, Object data) {
                    System.out.println("game heard: " + statuscode + " " + data);
                    return null;
                }
            });

            // Robolectric records the Intent that pay passed to startActivity instead of launching
            // it, and building SdkActivity from it gives the cashier the same extras.
            Intent started = shadowOf(game).getNextStartedActivity();
            SdkActivity cashier = Robolectric.buildActivity(SdkActivity.class, started).setup().get();
            // Runs the tasks posted to the main looper during setup, so whatever they add to the
            // views exists before the tree is searched.
            shadowOf(Looper.getMainLooper()).idle();
            View screen = cashier.getWindow().getDecorView();
            // "more pay types" shows the rows beyond the first two
            final String moreText = ResourceLoader.getString("morePayTypeTipText");
            // contentEquals compares the shown CharSequence, which may be styled text rather than
            // a String, with the loaded resource text.
            View more = find(screen, v -> v instanceof TextView && moreText.contentEquals(((TextView) v).getText()));
            if (more != null) {
                more.performClick();
            }
            // The first ListView in depth-first order is taken as the pay-type list.
            ListView rows = (ListView) find(screen, v -> v instanceof ListView);
            System.out.println("cashier pay types:");
            for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                System.out.println("  " + rows.getAdapter().getItem(i));
            }
        } finally {
            center.stop();
        }
    }

    /**
     * Pre-order depth-first search: the view itself is tested before its children, the children
     * are tested in index order, and the first match wins; it returns null when nothing in the
     * subtree matches.
     */
    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
