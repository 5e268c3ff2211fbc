/*
 * Shared helpers for Robolectric tests of the payment SDK: starting the pay-center stub,
 * initialising the SDK against it, opening the cashier activity, driving its views and waiting for
 * background work. init runs on its own thread while await keeps idling the main looper, so
 * main-thread work that the SDK posts still runs. The SDK keeps its state in static fields, so
 * reset must run before and after each test; it rebuilds the defaults by hand and, for two
 * classes, by reflection.
 */
package cn.uc.paysdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.uc.paysdk.common.AppContext;
import cn.uc.paysdk.core.paytype.bankcard.network.BankCardCache;
import cn.uc.paysdk.core.session.cache.AuthCache;
import cn.uc.paysdk.core.ui.PayManager;
import cn.uc.paysdk.core.ui.util.ViewUtils;
import cn.uc.paysdk.core.utils.WeiXinPayUtil;
import cn.uc.paysdk.core.view.OrderInfo;
import cn.uc.paysdk.core.view.PayFlags;
import cn.uc.paysdk.core.view.SdkActivity;
import cn.uc.paysdk.face.listener.CallbackListener;
import cn.uc.paysdk.lib.config.SdkConfig;
import cn.uc.paysdk.lib.loaders.ResourceLoader;
import cn.uc.paysdk.stub.PayCenterStub;
import cn.uc.paysdk.stub.WechatPluginService;

import java.io.File;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

public class TestSupport {
    public static PayCenterStub startPayCenter() {
        // The config file path is relative to the working directory; the stub's URL and keys later
        // feed initParams.
        return PayCenterStub.start(0, new File("stubs/paycenter/config.json"));
    }

    public static Bundle initParams(PayCenterStub c) {
        // Keys and values alternate, so kv[i] is a key and kv[i + 1] its value. The private key,
        // the public key and server_url come from the stub, which sends the SDK's requests to it.
        String[] kv = {"game_id", "11", "biz_id", "22", "channel_id", "33", "user_id", "u44",
                "platform", "jy", "app_version", "1.0", "private_key", c.clientPrivateKey(),
                "public_key", c.serverPublicKey(), "server_url", c.url()};
        var b = new Bundle();
        for (int i = 0; i < kv.length; i += 2)
            b.putString(kv[i], kv[i + 1]);
        return b;
    }

    public static int init(Context context, PayCenterStub center) {
        return init(context, initParams(center));
    }

    public static int init(Context context, Bundle params) {
        // A one-element array lets the lambda store the result; it stays -1 if init throws and the
        // thread ends.
        int[] result = {-1};
        // Running init on a separate thread leaves the test thread free to idle the main looper in
        // await, so main-thread work that init posts is run while init is still going.
        var t = new Thread(() -> result[0] = PayManager.getInstance().init(context, params));
        t.start();
        await("init", () -> !t.isAlive());
        // Shortens result polling to 2 tries 100 ms apart, so unpaid and failure paths finish
        // quickly.
        SdkConfig.queryTries = 2;
        SdkConfig.queryIntervalMs = 100;
        return result[0];
    }

    public static OrderInfo order() {
        var o = new OrderInfo();
        o.setOrderId("ORDER1");
        o.setAmount("10.00");
        o.setGameName("Game");
        o.setGoodsName("Gems");
        o.setExtra("extra1");
        o.setNotifyUrl("http://127.0.0.1/notify");
        return o;
    }

    /** The game pays; returns the controller of the SdkActivity that pay() started, set up. */
    public static ActivityController<SdkActivity> cashier(Activity game, OrderInfo order,
            CallbackListener<Object, Object> listener) {
        // Robolectric records the activity start that pay makes instead of launching it. The test
        // reads that intent back and builds the activity itself; setup runs create, start and
        // resume.
        PayManager.getInstance().pay(game, order, listener);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(SdkActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SdkActivity.class, intent).setup();
    }

    /** Taps the cashier row of the pay type code, after opening the "more" tip if there is one. */
    public static void pick(Activity a, String code) {
        View root = a.getWindow().getDecorView();
        // When no view shows the tip text the result is null and the click is skipped.
        View more = text(root, ResourceLoader.getString("morePayTypeTipText"));
        if (more != null)
            more.performClick();
        ListView rows = find(root, ListView.class);
        // Rows are matched by the display name from ViewUtils.getPayTypeName, not by the code.
        // Every matching row is clicked, and if nothing matches nothing is clicked, without
        // failing.
        for (int i = 0; i < rows.getCount(); i++)
            if (ViewUtils.getPayTypeName(code).equals(rows.getItemAtPosition(i)))
                rows.performItemClick(null, i, 0);
    }

    /** Makes the WeChat plugin stand-in the service the plugin bind reaches. */
    public static void wechatPlugin() {
        var app = RuntimeEnvironment.getApplication();
        String action = "cn.uc.paysdk.security.plugin.wechat.bindParcelableMsgService";
        var service = new ComponentName(WeiXinPayUtil.JY_PACKAGE, WechatPluginService.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(action));
        // Registering the component and intent filter lets bind resolution find the service. Any
        // bind with this action and package then gets the binder of a WechatPluginService set up
        // in this process.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action).setPackage(WeiXinPayUtil.JY_PACKAGE), service,
                Robolectric.setupService(WechatPluginService.class).onBind(null));
    }

    /** The first view from v down (depth first) that is a c, or null. */
    public static <T> T find(Object v, Class<T> c) {
        return find(v, c::isInstance);
    }

    @SuppressWarnings("unchecked")
    public static <T> T find(Object v, Predicate<View> p) {
        // The root itself is tested first, which makes this a pre-order depth-first search;
        // because of the cast, the start object must be a View.
        if (p.test((View) v))
            return (T) v;
        // The instanceof pattern in the loop condition ends the loop at once for a leaf view;
        // children are searched in index order, and the first hit wins.
        for (int i = 0; v instanceof ViewGroup g && i < g.getChildCount(); i++) {
            T t = find(g.getChildAt(i), p);
            if (t != null)
                return t;
        }
        return null;
    }

    /** The TextView below root whose text is s, or null. */
    public static TextView text(View root, String s) {
        // The text must match in full; Buttons are TextViews, so their labels match too.
        return find(root, v -> v instanceof TextView t && s.equals(t.getText().toString()));
    }

    public static void await(String what, BooleanSupplier condition) {
        // Checks the condition before each round, then idles the main looper and sleeps about 20
        // ms. After 10 s it throws an AssertionError that names what it was waiting for.
        long end = System.currentTimeMillis() + 10000;
        for (; !condition.getAsBoolean(); LockSupport.parkNanos(20000000)) {
            ShadowLooper.idleMainLooper();
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out: " + what);
        }
    }

    public static void reset() {
        // SdkViewController keeps the last screen: an SdkActivity created and destroyed clears it
        Robolectric.buildActivity(SdkActivity.class).setup().destroy();
        AuthCache.authResponse = null;
        // The chained assignment sets both flags to false.
        BankCardCache.loaded = SdkConfig.passwordPageEnabled = false;
        BankCardCache.cards.clear();
        // Reflection over the public fields means fields added to these classes later are reset
        // too.
        clear(AppContext.class);
        clear(PayFlags.class);
        SdkConfig.reduceAmount = "0";
        SdkConfig.channelType = SdkConfig.cqbPayTypes = "";
        SdkConfig.serverUrl = null;
        SdkConfig.queryTries = 3;
        SdkConfig.queryIntervalMs = 2000;
    }

    private static void clear(Class<?> c) {
        for (var f : c.getFields()) {
            var t = f.getType();
            try {
                // String fields become "" and boolean fields false; everything else becomes null.
                // A primitive of another type, a final field or an instance field makes set throw
                // and keeps its value.
                f.set(null, t == String.class ? "" : t == boolean.class ? false : null);
            } catch (Exception e) {
                // final: stays
            }
        }
    }
}
