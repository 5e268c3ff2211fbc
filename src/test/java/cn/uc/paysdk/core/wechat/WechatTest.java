/*
 * Robolectric tests of the two WeChat pay routes, which are the plugin app (channel 310) and the
 * WeChat SDK (311), of how the plugin jar is copied to and checked on external storage, and of how
 * plugin readiness follows installed versions and free space. setUp resets shared state, mounts
 * external storage with room, starts a local pay center and initializes the SDK against it from a
 * plain activity, and tearDown stops that center again. A test pays by calling choose and then
 * finish, and every result code the game's callback receives goes into heard. Code 0 means paid
 * and 1 means failed, and each result comes with the success or failure toast.
 */
package cn.uc.paysdk.core.wechat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Button;

import cn.uc.paysdk.TestSupport;
import cn.uc.paysdk.common.security.SecurityUtil;
import cn.uc.paysdk.core.ui.PayManager;
import cn.uc.paysdk.core.ui.order.WechatPluginView;
import cn.uc.paysdk.core.utils.WeiXinPayUtil;
import cn.uc.paysdk.core.view.OrderInfo;
import cn.uc.paysdk.core.view.SdkActivity;
import cn.uc.paysdk.service.WechatPayServiceConnection;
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
    /**
     * Package name under which the plugin app is installed through install();
     * missingPluginServiceFailsAtOnce installs it without calling TestSupport.wechatPlugin.
     */
    private static final String JY = WeiXinPayUtil.JY_PACKAGE;

    /**
     * The list is thread-safe because the game's callback may add to it on another thread while
     * finish polls it from the test thread.
     */
    private final List<Integer> heard = new CopyOnWriteArrayList<Integer>();
    private PayCenterStub center;
    private Application app;
    private Activity game;
    /**
     * Where the SDK keeps its copy of the plugin jar; verify, beside it, holds the jar's MD5
     * encrypted with SecurityUtil.
     */
    private File jar;
    private File verify;
    private String ok;
    private String fail;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        // Storage must be mounted and have room before init, because the jar is already copied
        // when a test starts (copiesThePluginAndRecopiesATamperedOne reads it first).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        space(1000);
        jar = new File(Environment.getExternalStorageDirectory(),
                "secpay/data/" + app.getPackageName() + "/apks/weixin_security_plugin.jar");
        verify = new File(jar.getPath() + "_verify");
        center = TestSupport.startPayCenter();
        game = Robolectric.setupActivity(Activity.class);
        // init must answer 1 here, or every test would run against an SDK that did not start.
        assertEquals(1, TestSupport.init(game, center));
        // The texts that finish's returned toast is compared with.
        ok = ResourceLoader.getString("PayProResultView.paySuccess");
        fail = ResourceLoader.getString("PayProResultView.payFail");
    }

    @After
    public void tearDown() {
        center.stop();
        TestSupport.reset();
    }

    /**
     * Registers 2000 blocks on external storage, of which this many are free and available;
     * space(0) leaves no room to copy the jar.
     */
    private static void space(int blocks) {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000, blocks, blocks);
    }

    /**
     * A later install of the same name replaces the version, which is how
     * pluginStateFollowsVersionsAndSpace moves JY from 7 to 3.
     */
    private void install(String pkg, int version) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.versionCode = version;
        shadowOf(app.getPackageManager()).installPackage(p);
    }

    /** A new order offering both WeChat routes: opens the cashier and taps the row of code (310 plugin, 311 SDK). */
    private SdkActivity choose(String code) {
        // Cleared so that each assertion sees only this order's codes; after the second pay, for
        // example, heard is [1] and not [0, 1].
        heard.clear();
        OrderInfo order = TestSupport.order();
        // Both channels are offered so that the cashier shows a row for each and pick can tap
        // either one.
        order.setPayChannels("310,311");
        SdkActivity a = TestSupport.cashier(game, order, (c, data) -> heard.add(c)).get();
        TestSupport.pick(a, code);
        return a;
    }

    /** Waits for the trade (the main looper is not run, so nothing reaches the stand-ins before), marks it
     * paid if asked, then waits for the game to be told; returns the last toast. */
    private String finish(boolean paid) {
        OrderInfo order = PayManager.getOrderInfo();
        // The wait runs on the real clock with a 10 s deadline, checking every 20 ms (20,000,000
        // ns).
        long end = System.currentTimeMillis() + 10000;
        while (TextUtils.isEmpty(order.getTradeId())) {
            assertTrue("no trade", System.currentTimeMillis() < end);
            LockSupport.parkNanos(20000000);
        }
        // The trade must be marked before the SDK queries it, since order.query answers pay_status
        // 1 only for marked trades.
        if (paid) {
            center.markPaid(order.getTradeId());
        }
        TestSupport.await("the game hears the result", () -> !heard.isEmpty());
        // Runs what was posted to the main looper, so that the result's toast is shown before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void paysThroughThePluginApp() {
        TestSupport.wechatPlugin();
        // The answer holds for the next request only, so the second order gets the default -2, and
        // the game hears 1 and the failure toast.
        WechatPluginService.answerNext(0);
        choose("310");
        assertEquals(ok, finish(true));
        assertEquals(List.of(0), heard);

        choose("310");
        assertEquals(fail, finish(false));
        assertEquals(List.of(1), heard);

        center.setWechatPayInfo("not json"); // pay info the plugin cannot be given: fails at once
        choose("310");
        assertEquals(fail, finish(false));
        assertEquals(List.of(1), heard);
    }

    @Test
    public void restartedPluginServiceIsNotAskedAgain() {
        TestSupport.wechatPlugin();
        List<Intent> answers = new CopyOnWriteArrayList<Intent>();
        // Catches the broadcast the plugin sends back under the action that sendWechatPayReq
        // names.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, new IntentFilter("pay.answer"), Context.RECEIVER_NOT_EXPORTED);
        WechatPayServiceConnection connection = new WechatPayServiceConnection(app, null);
        connection.sendWechatPayReq("pay.answer", "u44", "{}");
        // One request gives exactly one answer once the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers.size());

        connection.onServiceDisconnected(null); // the plugin restarts and the bind connects again
        connection.onServiceConnected(null, Robolectric.setupService(WechatPluginService.class).onBind(null));
        shadowOf(Looper.getMainLooper()).idle();
        // Still one answer: reconnecting must not send the earlier request again, which would make
        // the plugin broadcast a second answer.
        assertEquals(1, answers.size());
    }

    @Test
    public void paysThroughTheWechatSdk() {
        // Only the first pay answers "00"; the second one gets the default "02" and fails with
        // code 1.
        NowPaySdk.answerNext("00");
        choose("311");
        assertEquals(ok, finish(true));
        assertEquals(List.of(0), heard);

        choose("311");
        assertEquals(fail, finish(false));
        assertEquals(List.of(1), heard);
    }

    @Test
    public void copiesThePluginAndRecopiesATamperedOne() throws Exception {
        // The copy made during init matches the bundled asset byte for byte.
        assertArrayEquals(app.getAssets().open("UCPaySDK/jars/weixin_security_plugin.jar").readAllBytes(),
                Files.readAllBytes(jar.toPath()));
        String md5 = SecurityUtil.getFileMd5(jar.getPath());
        assertEquals(md5, SecurityUtil.decrypt(Files.readAllBytes(verify.toPath())));
        // The verify file no longer matches the jar, so the next tap must notice this and rewrite
        // it.
        Files.write(verify.toPath(), "tampered".getBytes());

        SdkActivity a = choose("310"); // no plugin installed: the plugin page
        // Tapping the plugin page's button checks the copy again and starts installing it.
        TestSupport.find(TestSupport.find(a.getWindow().getDecorView(), WechatPluginView.class), Button.class).performClick();
        assertEquals(md5, SecurityUtil.decrypt(Files.readAllBytes(verify.toPath())));
        // getNextStartedActivity removes the intent it returns, so the null check at the end sees
        // only what the second tap starts.
        Intent installing = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installing.getAction());
        assertEquals(Uri.fromFile(jar), installing.getData());
        assertEquals("application/vnd.android.package-archive", installing.getType());

        Files.write(jar.toPath(), "damaged".getBytes()); // and no room to copy it again: nothing is installed
        space(0);
        TestSupport.find(TestSupport.find(a.getWindow().getDecorView(), WechatPluginView.class), Button.class).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void missingPluginServiceFailsAtOnce() {
        install(JY, 1);
        choose("310");
        assertEquals(fail, finish(false));
        assertEquals(List.of(1), heard);
        // Even though a trade was created (finish waited for its id), the SDK fails without ever
        // querying it.
        assertNull(center.lastRequest("cn.uc.paysdk.order.query"));
    }

    /**
     * Recomputes the plugin state from installed packages and free space, then checks both flags.
     */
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
        // Makes the copied jar read as version 5, which the installed versions 7 and 3 are
        // compared with.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(jar.getPath(), copied);
        WeiXinPayUtil.init(app, "jy");
        install(JY, 7);
        // Installed 7 is newer than the copy's 5, so the plugin is used as it is.
        assertState(true, false); // installed is newer
        install(JY, 3);
        // Installed 3 is older than 5, and with 1000 free blocks the copy can replace it, so a
        // restart is required.
        assertState(true, true); // older, room to install the copy
        space(0);
        assertState(true, false); // older, no room: the installed one is used
    }
}
