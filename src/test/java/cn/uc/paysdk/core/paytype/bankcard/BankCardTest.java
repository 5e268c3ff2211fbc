/*
 * Exercises the bank-card pay type through the real cashier. tapBank inits the SDK against a
 * pay-center stub, opens the cashier for a test order, picks pay type 401 and returns the page
 * pushed above the pay-type list. Tests then tap a saved card, the new-card row or the card-number
 * confirm button, wait for the game listener, and check what the stub was sent and which result
 * page, toast or page stack follows. Stub failures and config are set before tapBank, because the
 * card list is already loaded by the time tapBank returns.
 */
package cn.uc.paysdk.core.paytype.bankcard;

import static cn.uc.paysdk.TestSupport.find;
import static cn.uc.paysdk.TestSupport.text;
import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.uc.paysdk.TestSupport;
import cn.uc.paysdk.core.paytype.bankcard.network.BankCardCache;
import cn.uc.paysdk.core.ui.order.PayTypeListView;
import cn.uc.paysdk.core.ui.order.PayView;
import cn.uc.paysdk.core.view.OrderInfo;
import cn.uc.paysdk.core.view.SdkActivity;
import cn.uc.paysdk.lib.config.SdkConfig;
import cn.uc.paysdk.lib.loaders.ResourceLoader;
import cn.uc.paysdk.stub.PayCenterStub;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BankCardTest {
    /**
     * Request name of bank-card pay calls at the stub; its last entry carries the bind_id or
     * card_no that was sent.
     */
    private static final String PAY = "cn.uc.paysdk.bankcard.pay";
    /**
     * Entries read "code pay_code". A failed or cancelled pay shows as "1 null".
     */
    private final List<String> heard = new CopyOnWriteArrayList<String>();
    private PayCenterStub center;
    private OrderInfo order;
    private SdkActivity cashier;
    private ActivityController<SdkActivity> controller;
    private PayTypeListView list;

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

    /** init, pay, open the cashier and tap the BANK row; returns the page it opens */
    private View tapBank() {
        Activity game = Robolectric.setupActivity(Activity.class);
        assertEquals(1, TestSupport.init(game, center));
        order = TestSupport.order();
        controller = TestSupport.cashier(game, order,
                (code, data) -> heard.add(code + " " + ((Bundle) data).getString("pay_code")));
        cashier = controller.get();
        // The pay-type list. Its parent holds the stacked pages, with the newest as the last
        // child.
        list = find(cashier.getWindow().getDecorView(), PayTypeListView.class);
        TestSupport.pick(cashier, "401");
        ViewGroup pages = (ViewGroup) list.getParent();
        // The page that picking 401 pushed.
        return pages.getChildAt(pages.getChildCount() - 1);
    }

    /**
     * Matches the first TextView whose text contains the card's card_tail.
     */
    private TextView row(View page, JSONObject card) {
        return find(page, v -> v instanceof TextView
                && ((TextView) v).getText().toString().contains(card.optString("card_tail")));
    }

    /**
     * Idles first so a result page posted to the main looper is added before the lookup.
     */
    private void assertPayView(String key) {
        ShadowLooper.idleMainLooper();
        assertNotNull(text(find(list.getParent(), PayView.class), ResourceLoader.getString(key)));
    }

    @Test
    public void paysWithSavedCard() {
        View page = tapBank();
        assertTrue(page instanceof BankCardView);
        assertEquals(2, BankCardCache.cards.size());
        assertNotNull(row(page, BankCardCache.cards.get(0)));
        assertNotNull(text(page, ResourceLoader.getString("BankCardView.newCard")));
        JSONObject card = BankCardCache.cards.get(1);
        SdkConfig.queryTries = 50; // the trade is marked paid while the query runs
        // Without markPaid, the same tap ends cancelled, as unpaidTradeEndsCancelled shows.
        row(page, card).performClick();
        // The trade id exists only once the bank pay request has returned, and markPaid needs it.
        TestSupport.await("trade", () -> order.getTradeId() != null);
        // A saved card is paid by its bind_id, here the second card's.
        assertEquals(card.optString("bind_id"), center.lastRequest(PAY).optString("bind_id"));
        center.markPaid(order.getTradeId());
        TestSupport.await("game hears", () -> !heard.isEmpty());
        // Success is code 0 with pay type 401 as pay_code.
        assertEquals(List.of("0 401"), heard);
        assertPayView("PayProResultView.paySuccess");
    }

    @Test
    public void unpaidTradeEndsCancelled() {
        View page = tapBank();
        // Nothing marks the trade paid, so the status query ends and the pay is reported
        // cancelled.
        row(page, BankCardCache.cards.get(0)).performClick();
        TestSupport.await("game hears", () -> !heard.isEmpty());
        assertEquals(List.of("1 null"), heard);
        assertPayView("PayView.payCancel");
    }

    @Test
    public void failedBankOrderTellsTheGame() {
        // The stub answers the bank pay request with error 4107. This is set before tapBank so it
        // is in place when the card is tapped.
        center.fail(PAY, "4107");
        View page = tapBank();
        row(page, BankCardCache.cards.get(0)).performClick();
        TestSupport.await("game hears", () -> !heard.isEmpty());
        assertEquals(List.of("1 null"), heard);
        // A failed bank order pushes no result page and leaves the card page visible.
        assertNull(find(list.getParent(), PayView.class));
        assertEquals(View.VISIBLE, page.getVisibility());
    }

    @Test
    public void cardNumberPageRefusesEmptyAndGoesBack() throws Exception {
        // Restarts the stub from a copy of its config with an empty card list, so picking 401
        // opens the card-number input page instead of the card list.
        center.stop();
        File config = File.createTempFile("paycenter", ".json");
        config.deleteOnExit();
        Files.writeString(config.toPath(), new JSONObject(Files.readString(Path.of("stubs/paycenter/config.json")))
                .put("cards", new JSONArray()).toString());
        center = PayCenterStub.start(0, config);
        View page = tapBank();
        assertTrue(page instanceof BankCardInputView);
        // Confirming with an empty field only shows a toast; no pay request reaches the stub.
        text(page, ResourceLoader.getString("BankCardInputView.confirm")).performClick();
        assertEquals(ResourceLoader.getString("BankCardInputView.empty"), ShadowToast.getTextOfLatestToast());
        assertNull(center.lastRequest(PAY));

        // Back removes the input page, shows the list again and clears BankCardFlags.inputShowing.
        cashier.onBackPressed();
        assertNull(page.getParent());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertFalse(BankCardFlags.inputShowing);
    }

    @Test
    public void unloadedCardListOffersANewCardThatPays() {
        // With the card-list request failing, BankCardCache stays unloaded, yet the card page
        // still opens and offers a new card.
        center.fail("cn.uc.paysdk.bankcard.list", "4107");
        View page = tapBank();
        assertFalse(BankCardCache.loaded);
        assertTrue(page instanceof BankCardView);
        View newCard = text(page, ResourceLoader.getString("BankCardView.newCard"));
        newCard.performClick();
        ViewGroup pages = (ViewGroup) list.getParent();
        View input = pages.getChildAt(pages.getChildCount() - 1);
        assertTrue(input instanceof BankCardInputView);
        // Back from input returns to the card page. Tapping new card again pushes a fresh input
        // page, so the last child is read anew.
        cashier.onBackPressed();
        assertNull(input.getParent());
        assertTrue(page.isShown());
        newCard.performClick();
        input = pages.getChildAt(pages.getChildCount() - 1);
        ((TextView) find(input, android.widget.EditText.class)).setText("6222000011112222");
        text(input, ResourceLoader.getString("BankCardInputView.confirm")).performClick();
        TestSupport.await("game hears", () -> !heard.isEmpty());
        // The typed number is sent as card_no. Nothing marks the trade paid, so the game still
        // hears code 1.
        assertEquals("6222000011112222", center.lastRequest(PAY).optString("card_no"));
        assertEquals(List.of("1 null"), heard);
    }

    @Test
    public void aCashierLeftTwoPagesDeepLeavesTheNextItsList() {
        // Goes two pages deep (card page, then input), backs out and confirms leaving, which
        // finishes the first cashier.
        text(tapBank(), ResourceLoader.getString("BankCardView.newCard")).performClick();
        cashier.onBackPressed();
        text(cashier.getWindow().getDecorView(), "确定离开").performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(cashier.isFinishing());
        // Destroys the first cashier before a second one opens.
        controller.destroy();
        View page = tapBank();
        assertTrue(page instanceof BankCardView);
        // The second cashier's list is attached to its own window, and back from its bank page
        // pops to that list.
        assertTrue(list.isAttachedToWindow());
        cashier.onBackPressed();
        assertNull(page.getParent());
        assertTrue(list.isShown());
    }
}
