package cn.uc.paysdk;

import android.content.Context;
import android.os.Bundle;

import cn.uc.paysdk.common.AppContext;
import cn.uc.paysdk.core.paytype.bankcard.network.BankCardCache;
import cn.uc.paysdk.core.session.cache.AuthCache;
import cn.uc.paysdk.core.ui.PayManager;
import cn.uc.paysdk.core.view.OrderInfo;
import cn.uc.paysdk.core.view.PayFlags;
import cn.uc.paysdk.core.view.SdkActivity;
import cn.uc.paysdk.lib.config.SdkConfig;
import cn.uc.paysdk.stub.PayCenterStub;

import java.io.File;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class TestSupport {
    public static PayCenterStub startPayCenter() {
        return PayCenterStub.start(0, new File("stubs/paycenter/config.json"));
    }

    public static Bundle initParams(PayCenterStub c) {
        String[] kv = {"game_id", "11", "biz_id", "22", "channel_id", "33", "user_id", "u44",
                "platform", "jy", "app_version", "1.0", "private_key", c.clientPrivateKey(),
                "public_key", c.serverPublicKey(), "server_url", c.url()};
        var b = new Bundle();
        for (int i = 0; i < kv.length; i += 2)
            b.putString(kv[i], kv[i + 1]);
        return b;
    }

    public static int init(Context context, PayCenterStub center) {
        int[] result = {-1};
        var t = new Thread(() -> result[0] = PayManager.getInstance().init(context, initParams(center)));
        t.start();
        await("init", () -> !t.isAlive());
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

    public static void await(String what, BooleanSupplier condition) {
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
        BankCardCache.loaded = SdkConfig.passwordPageEnabled = false;
        BankCardCache.cards.clear();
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
                f.set(null, t == String.class ? "" : t == boolean.class ? false : null);
            } catch (Exception e) {
                // final: stays
            }
        }
    }
}
