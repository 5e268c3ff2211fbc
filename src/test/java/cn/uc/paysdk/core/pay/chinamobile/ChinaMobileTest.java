/*
 * Drives the two billing channels behind PayManager against stubbed billing SDK classes and a
 * local pay-center stub. Each test primes Purchase or GameInterface with answerNext and then calls
 * pay(). pay() waits until the game listener has heard a result and the pay center has a fresh
 * order-status request, then folds both into one string for comparison. setUp inits PayManager,
 * idles the main looper and then installs the listener; tearDown stops the stub and resets. One
 * test loads PayManager through a class loader that hides the SDK packages, to show those channels
 * are then dropped.
 */
package cn.uc.paysdk.core.pay.chinamobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import cn.cmgame.billing.api.BillingResult;
import cn.cmgame.billing.api.GameInterface;
import cn.uc.paysdk.TestSupport;
import cn.uc.paysdk.core.ui.PayManager;
import cn.uc.paysdk.core.wechat.order.PayOrder;
import cn.uc.paysdk.face.listener.CallbackListener;
import cn.uc.paysdk.stub.PayCenterStub;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import mm.purchasesdk.Purchase;
import mm.purchasesdk.core.PurchaseCode;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChinaMobileTest {
    /**
     * Request name under which the pay-center stub records each order-status report; pay() reads
     * the last one before and after paying.
     */
    private static final String STATUS = "cn.uc.paysdk.order.status";

    /**
     * Entries read "code pay_code reason". The list is copy-on-write so the await poll can read a
     * stable snapshot while the listener appends.
     */
    private final List<String> heard = new CopyOnWriteArrayList<String>();
    private PayCenterStub center;
    private Activity activity;
    private Bundle params;

    @Before
    public void setUp() {
        TestSupport.reset();
        center = TestSupport.startPayCenter();
        activity = Robolectric.setupActivity(Activity.class);
        params = TestSupport.initParams(center);
        params.putString("app_id", "300001");
        params.putString("app_key", "K1");
        assertEquals(1, PayManager.getInstance().init(activity, params));
        // Runs whatever init posted to the main looper before the listener is set.
        shadowOf(Looper.getMainLooper()).idle();
        // A Bundle without a key yields null for getString, and the expected strings rely on that,
        // as in "[0 P1 null]".
        CallbackListener<Object, Object> game = (code, data) -> heard.add(code + " "
                + ((Bundle) data).getString("pay_code") + " " + ((Bundle) data).getString("reason"));
        PayManager.getInstance().setListener(game);
    }

    @After
    public void tearDown() {
        center.stop();
        TestSupport.reset();
    }

    /** Pays on the channel; returns what the game heard and the status the pay center was told. */
    private String pay(int payType, String payCode, String cpParams) {
        // Compared by identity below. The await only ends once the stub holds a different request
        // object, so a status left over from an earlier pay in the same test does not count.
        JSONObject before = center.lastRequest(STATUS);
        heard.clear();
        PayManager.getInstance().getChannel(payType).pay(activity, new PayOrder("ORDER1", payCode, cpParams));
        TestSupport.await("the result", () -> !heard.isEmpty() && center.lastRequest(STATUS) != before);
        // Neither channel may start an activity while paying.
        assertNull(shadowOf(activity).getNextStartedActivity());
        JSONObject sent = center.lastRequest(STATUS);
        assertEquals("ORDER1", sent.optString("order_id"));
        // A success gives "[0 P1 null] status 1": the heard list, then the status number the pay
        // center received.
        return heard + " status " + sent.optInt("status");
    }

    @Test
    public void mmPaysAndFails() {
        // The answer covers one purchase only; the second pay below is unprimed and ends with code
        // 1 and status 0.
        Purchase.answerNext(PurchaseCode.BILL_ORDER_OK);
        assertEquals("[0 P1 null] status 1", pay(1, "P1", "cp1"));
        // The reason comes from the Purchase stub's text for "0", so the expected string tracks
        // that stub.
        assertEquals("[1 P1 " + Purchase.getReason("0") + "] status 0", pay(1, "P1", "cp1"));
        // no pay code: the SDK fails before billing and gives no result map
        assertEquals("[1  " + Purchase.getReason("0") + "] status 0", pay(1, "", "cp1"));
    }

    @Test
    public void njPaysAndFails() {
        // Primes one success for GameInterface; the next pay is unprimed.
        GameInterface.answerNext(BillingResult.SUCCESS);
        assertEquals("[0 P2 null] status 1", pay(2, "P2", null));
        // An unprimed GameInterface purchase fails, and the reason text names the pay code.
        assertEquals("[1 P2 购买道具：P2 失败！] status 0", pay(2, "P2", null));
    }

    @Test
    public void channelsWithoutSdkClassesAreNotKept() throws Exception {
        // A loader that makes both SDK packages look absent while redefining PayManager and the
        // channel classes. Their references to the SDK then fail to resolve, and PayManager has to
        // cope.
        ClassLoader parent = getClass().getClassLoader();
        ClassLoader withoutSdks = new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Any class from the two SDK packages is reported missing, whatever asks for it.
                if (name.startsWith("mm.") || name.startsWith("cn.cmgame."))
                    throw new ClassNotFoundException(name);
                // Only PayManager, its nested classes (their names start with its name) and the
                // ChinaMobile channel classes are defined afresh. Everything else goes to the
                // parent, so Android and test classes stay shared.
                if (!name.startsWith(PayManager.class.getName()) && !name.contains(".chinamobile.ChinaMobile"))
                    return super.loadClass(name, resolve);
                // The ClassLoader lock and the findLoadedClass check keep a second request for the
                // same name from defining it twice, which defineClass would reject with a
                // LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    if (c != null)
                        return c;
                    // Defining the parent's bytecode in this loader makes the class resolve its
                    // own references through loadClass above. A missing resource gives a null
                    // stream, and the resulting NullPointerException comes out as
                    // ClassNotFoundException.
                    try (InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class")) {
                        byte[] b = in.readAllBytes();
                        return defineClass(name, b, 0, b.length);
                    } catch (Exception e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }
        };
        // This PayManager is a different class from the one setUp initialised, with its own
        // singleton, so it can only be reached by reflection.
        Class<?> c = withoutSdks.loadClass(PayManager.class.getName());
        Object manager = c.getMethod("getInstance").invoke(null);
        assertEquals(1, c.getMethod("init", Context.class, Bundle.class).invoke(manager, activity, params));
        // Types 1 and 2 are the channels the other tests pay through; here both are dropped while
        // init still returns 1.
        assertNull(c.getMethod("getChannel", int.class).invoke(manager, 1));
        assertNull(c.getMethod("getChannel", int.class).invoke(manager, 2));
    }

    @Test
    public void mmCpParamsOnlyAlphanumericAndAtMost16() {
        // A cpParams with a non-alphanumeric character is not passed on at all, so the stub
        // records null.
        pay(1, "P1", "a-b");
        assertNull(Purchase.lastCpParams);
        // The 20-character value "ABCDEFGHIJ0123456789" reaches the stub cut to its first 16
        // characters, "ABCDEFGHIJ012345".
        pay(1, "P1", "ABCDEFGHIJ0123456789");
        assertEquals("ABCDEFGHIJ012345", Purchase.lastCpParams);
    }

    @Test
    public void njSmsTimeoutFailsAndOtherCodeIsCancelled() {
        // The queued pair ends with EXTRA_SENDSMS_TIMEOUT, and the purchase is reported as a
        // failure carrying the timeout reason.
        GameInterface.answerNext(BillingResult.SUCCESS, BillingResult.EXTRA_SENDSMS_TIMEOUT);
        assertEquals("[1 P2 短信计费超时] status 0", pay(2, "P2", null));
        // An answer other than those above is reported with the cancel text, still code 1 and
        // status 0.
        GameInterface.answerNext(3);
        assertEquals("[1 P2 购买道具：P2 取消！] status 0", pay(2, "P2", null));
    }
}
