/*
 * Tests that SDK init authorizes against the pay-center stub and stores what the answer
 * configures: pay types, support contact, channel list and type, carrier phone patterns and bank
 * cards. A failing answer (an error code, a bad signature, MD5 secure mode or an empty pay config)
 * must leave earlier state untouched. channelTypeRules checks how a saved channel list maps a
 * channel id to SELF or OTHER. Every test runs between two TestSupport.reset calls with its own
 * stub.
 */
package cn.uc.paysdk.core.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.uc.paysdk.TestSupport;
import cn.uc.paysdk.common.AppContext;
import cn.uc.paysdk.core.paytype.bankcard.network.BankCardCache;
import cn.uc.paysdk.core.session.cache.AuthCache;
import cn.uc.paysdk.core.storage.ChannelListSetting;
import cn.uc.paysdk.core.storage.UserDataStore;
import cn.uc.paysdk.lib.config.SdkConfig;
import cn.uc.paysdk.lib.utils.PhoneRegexConfig;
import cn.uc.paysdk.stub.PayCenterStub;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    /**
     * Name under which the stub records the authorization request.
     */
    private static final String AUTH = "cn.uc.paysdk.pay.auth";

    private PayCenterStub center;
    private Activity activity;

    @Before
    public void setUp() {
        TestSupport.reset();
        center = TestSupport.startPayCenter();
        activity = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void tearDown() {
        center.stop();
        TestSupport.reset();
    }

    @Test
    public void initAuthorizesAndKeepsTheConfiguration() {
        // init returns 1 on success, and the stub saw user id u44 from initParams; the expected
        // values below are what the stub's config answers.
        assertEquals(1, TestSupport.init(activity, center));
        assertEquals("u44", center.lastRequest(AUTH).optString("user_id"));
        assertEquals(List.of("207", "310", "311", "401", "320"),
                AuthCache.authResponse.getPayConfig().getCategories().get(0).getPayTypes());
        assertEquals("400-000-0000", UserDataStore.getCsContact(activity));
        assertEquals("-UC_OTHER", ChannelListSetting.getChannelList(activity));
        assertEquals("SELF", SdkConfig.channelType);
        assertEquals("^1\\d{10}$", PhoneRegexConfig.getRegex(PhoneRegexConfig.CarrierType.CU));
        // A successful authorization also loads the bank card list, here two cards, the first with
        // bind id B0001.
        assertTrue(BankCardCache.loaded);
        assertEquals(2, BankCardCache.cards.size());
        assertEquals("B0001", BankCardCache.cards.get(0).optString("bind_id"));
    }

    @Test
    public void code4107IsPassedThrough() {
        // An error code from the stub comes back from init unchanged (4107 gives 4107), and
        // nothing is cached.
        center.fail(AUTH, "4107");
        assertEquals(4107, TestSupport.init(activity, center));
        assertNull(AuthCache.authResponse);
    }

    @Test
    public void unverifiedAnswersFail() {
        // A bad signature and an answer in MD5 secure mode are both rejected with 0. Neither one
        // caches authorization, stores the contact or asks for bank cards.
        center.setBadSignature(true);
        assertEquals(0, TestSupport.init(activity, center));
        center.setBadSignature(false);
        center.setSecureMode("MD5");
        assertEquals(0, TestSupport.init(activity, center));
        assertNull(AuthCache.authResponse);
        assertEquals("", UserDataStore.getCsContact(activity));
        assertNull(center.lastRequest("cn.uc.paysdk.bankcard.list"));
    }

    @Test
    public void emptyPayConfigFailsAndKeepsThePreviousCache() {
        assertEquals(1, TestSupport.init(activity, center));
        AuthResponse previous = AuthCache.authResponse;
        // With an empty pay_cfg_info and a new contact 999, init fails. The cached response and
        // the earlier contact 400-000-0000 both stay, so nothing from the answer is stored.
        center.setAuthBody("{\"pay_cfg_info\":\"\",\"cs_contact\":\"999\"}");
        assertEquals(0, TestSupport.init(activity, center));
        assertSame(previous, AuthCache.authResponse);
        assertEquals("400-000-0000", UserDataStore.getCsContact(activity));
    }

    @Test
    public void channelTypeRules() {
        // Saving a channel list recomputes SdkConfig.channelType from AppContext.channelId, so the
        // context must be set before any save.
        AppContext.context = activity;
        // excluded prefixes: all but those are SELF, included entries are then ignored
        assertEquals("OTHER", channelType("-UC, -MI", "MI7"));
        assertEquals("SELF", channelType("-UC,AB", "XY1"));
        // included prefixes only
        assertEquals("SELF", channelType("UC,MI", "MI7"));
        assertEquals("OTHER", channelType("UC,MI", "33"));
        // empty list: the asset's list (-UC_OTHER,-TP)
        assertEquals("OTHER", channelType("", "TP1"));
        assertEquals("SELF", channelType("", "33"));
    }

    private String channelType(String list, String channelId) {
        // The id is set before saving because the save reads it.
        AppContext.channelId = channelId;
        ChannelListSetting.saveChannelList(activity, list);
        return SdkConfig.channelType;
    }
}
