package cn.uc.paysdk.core.wechat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import cn.uc.paysdk.TestSupport;
import cn.uc.paysdk.common.security.SecurityUtil;
import cn.uc.paysdk.core.ui.PayManager;
import cn.uc.paysdk.core.ui.order.WechatPluginView;
import cn.uc.paysdk.core.utils.WeiXinPayUtil;
import cn.uc.paysdk.core.view.OrderInfo;
import cn.uc.paysdk.core.view.SdkActivity;
import cn.uc.paysdk.face.listener.CallbackListener;
import cn.uc.paysdk.lib.loaders.ResourceLoader;
import cn.uc.paysdk.stub.PayCenterStub;
import cn.uc.paysdk.stub.WechatPluginService;

import com.now.wxpay.NowPaySdk;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WechatTest {
    private static final String JY = WeiXinPayUtil.JY_PACKAGE;

    private final List<Integer> heard = new CopyOnWriteArrayList<Integer>();
    private PayCenterStub center;
    private Application app;
    private Activity game;
    private File jar;
    private File verify;
    private String ok;
    private String fail;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        space(1000);
        jar = new File(Environment.getExternalStorageDirectory(),
                "secpay/data/" + app.getPackageName() + "/apks/weixin_security_plugin.jar");
        verify = new File(jar.getPath() + "_verify");
        center = TestSupport.startPayCenter();
        game = Robolectric.setupActivity(Activity.class);
        assertEquals(1, TestSupport.init(game, center));
        ok = ResourceLoader.getString("PayProResultView.paySuccess");
        fail = ResourceLoader.getString("PayProResultView.payFail");
    }

    @After
    public void tearDown() {
        center.stop();
        TestSupport.reset();
    }

    private static void space(int blocks) {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000, blocks, blocks);
    }

    private void install(String pkg, int version) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.versionCode = version;
        shadowOf(app.getPackageManager()).installPackage(p);
    }

    /** A new order offering both WeChat routes: opens the cashier and taps the row (0 plugin, 1 SDK). */
    private SdkActivity choose(int row) {
        heard.clear();
        OrderInfo order = TestSupport.order();
        order.setPayChannels("310,311");
        CallbackListener<Object, Object> listener = (code, data) -> heard.add(code);
        PayManager.getInstance().pay(game, order, listener);
        SdkActivity a = Robolectric.buildActivity(SdkActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        find(a.getWindow().getDecorView(), ListView.class).performItemClick(null, row, 0);
        return a;
    }

    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /** Waits for the trade (the main looper is not run, so nothing reaches the stand-ins before), marks it
     * paid if asked, then waits for the game to be told; returns the last toast. */
    private String finish(boolean paid) {
        OrderInfo order = PayManager.getOrderInfo();
        long end = System.currentTimeMillis() + 10000;
        while (TextUtils.isEmpty(order.getTradeId())) {
            assertTrue("no trade", System.currentTimeMillis() < end);
            LockSupport.parkNanos(20000000);
        }
        if (paid) {
            center.markPaid(order.getTradeId());
        }
        TestSupport.await("the game hears the result", () -> !heard.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void paysThroughThePluginApp() {
        String action = "cn.uc.paysdk.security.plugin.wechat.bindParcelableMsgService";
        ComponentName service = new ComponentName(JY, WechatPluginService.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(action));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setPackage(JY), service,
                Robolectric.setupService(WechatPluginService.class).onBind(null));

        WechatPluginService.answerNext(0);
        choose(0);
        assertEquals(ok, finish(true));
        assertEquals(List.of(0), heard);

        choose(0);
        assertEquals(fail, finish(false));
        assertEquals(List.of(1), heard);
    }

    @Test
    public void paysThroughTheWechatSdk() {
        NowPaySdk.answerNext("00");
        choose(1);
        assertEquals(ok, finish(true));
        assertEquals(List.of(0), heard);

        choose(1);
        assertEquals(fail, finish(false));
        assertEquals(List.of(1), heard);
    }

    @Test
    public void copiesThePluginAndRecopiesATamperedOne() throws Exception {
        assertArrayEquals(app.getAssets().open("UCPaySDK/jars/weixin_security_plugin.jar").readAllBytes(),
                Files.readAllBytes(jar.toPath()));
        String md5 = SecurityUtil.getFileMd5(jar.getPath());
        assertEquals(md5, SecurityUtil.decrypt(Files.readAllBytes(verify.toPath())));
        Files.write(verify.toPath(), "tampered".getBytes());

        SdkActivity a = choose(0); // no plugin installed: the plugin page
        find(find(a.getWindow().getDecorView(), WechatPluginView.class), Button.class).performClick();
        assertEquals(md5, SecurityUtil.decrypt(Files.readAllBytes(verify.toPath())));
        Intent installing = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installing.getAction());
        assertEquals(Uri.fromFile(jar), installing.getData());
        assertEquals("application/vnd.android.package-archive", installing.getType());
    }

    @Test
    public void missingPluginServiceFailsAtOnce() {
        install(JY, 1);
        choose(0);
        assertEquals(fail, finish(false));
        assertEquals(List.of(1), heard);
        assertNull(center.lastRequest("cn.uc.paysdk.order.query"));
    }

    private static void assertState(boolean ready, boolean restart) {
        WeiXinPayUtil.updatePluginState(RuntimeEnvironment.getApplication());
        assertEquals(ready, WeiXinPayUtil.isPluginReady());
        assertEquals(restart, WeiXinPayUtil.isRestartRequired());
    }

    @Test
    public void pluginStateFollowsVersionsAndSpace() {
        assertState(false, false); // no WeChat app
        install("com.tencent.mm", 1);
        assertState(false, false); // no plugin installed, no readable version copied

        PackageInfo copied = new PackageInfo();
        copied.versionCode = 5;
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(jar.getPath(), copied);
        WeiXinPayUtil.init(app, "jy");
        install(JY, 7);
        assertState(true, false); // installed is newer
        install(JY, 3);
        assertState(true, true); // older, room to install the copy
        space(0);
        assertState(true, false); // older, no room: the installed one is used
    }
}
