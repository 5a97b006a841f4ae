package com.lorrador.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;
import com.android.vending.billing.StandInPurchaseActivity;
import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemStoreTest {
    /**
     * Purchase data as JSON; the tests expect a purchaseState 0 item with a matching signature to
     * be reported as PURCHASED.
     */
    private static final String GOLD = "{\"productId\":\"gold\",\"purchaseState\":0}";
    private static final String SWORD = "{\"productId\":\"sword\",\"purchaseState\":0}";
    private static final String SHIELD = "{\"productId\":\"shield\",\"purchaseState\":0}";
    private static final String BOW = "{\"productId\":\"bow\",\"purchaseState\":0}";
    /**
     * Static and made only once, so every test signs with, and verifies against, the same pair.
     */
    private static KeyPair keys;
    private Activity game;

    @Before
    public void setUp() {
        // The list is static, so without clearing it, messages from earlier tests would break the
        // equality checks.
        UnityPlayer.messages.clear();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
    }

    private ItemStore connect(StandInBillingService service) {
        // Passing null registers no service, so the store binds to nothing.
        if (service != null) {
            shadowOf(game.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(Consts.MARKET_BILLING_PACKAGE_NAME, "Store"), service);
        }
        ItemStore store = new ItemStore(game, "Game");
        // Delivers the pending service connection before the store is used.
        shadowOf(Looper.getMainLooper()).idle();
        store.setPublicKey(null);
        return store;
    }

    private static String sign(String data) throws Exception {
        if (keys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keys = generator.generateKeyPair();
        }
        // Gives the Base64 of a SHA1withRSA signature over the UTF-8 bytes, which the signed tests
        // check against publicKey().
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    private static String publicKey() {
        // Throws NullPointerException if no sign call has made keys yet.
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    @Test
    public void checkBillingSupportIsTrueWithTheStoreBound() {
        connect(new StandInBillingService(game)).checkBillingSupport();
        assertEquals(List.of("Game OnBillingSupported true"), UnityPlayer.messages);
    }

    @Test
    public void checkBillingSupportIsFalseWhenNoServiceAnswers() {
        connect(null).checkBillingSupport();
        assertEquals(List.of("Game OnBillingSupported false"), UnityPlayer.messages);
    }

    @Test
    public void validateProductsSendsOnlyCatalogueSkusInOrder() {
        // The service lists sword first, but the messages follow the requested order, and unknown
        // gets no message.
        connect(new StandInBillingService(game, "sword", "gold")).validateProducts("gold;unknown;sword");
        assertEquals(List.of("Game OnProductValidated gold", "Game OnProductValidated sword"),
                UnityPlayer.messages);
    }

    @Test
    public void purchaseItemStartsTheBuyIntentForCatalogueSkusOnly() {
        ItemStore store = connect(new StandInBillingService(game, "gold"));
        // unknown is outside the catalogue, so getBuyIntent refuses it and no intent sender may
        // start.
        store.purchaseItem("unknown", "");
        assertNull(shadowOf(game).getLastIntentSenderRequest());

        store.purchaseItem("gold", "");
        // Consts.REQUEST_CODE is the code handleStoreActivityResult later claims as the store's.
        assertEquals(Consts.REQUEST_CODE, shadowOf(game).getLastIntentSenderRequest().requestCode);
        assertEquals(StandInPurchaseActivity.class.getName(),
                shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void handleStoreActivityResultSendsTheUnpaidAnswerAsCanceled() {
        connect(new StandInBillingService(game));
        // Any other request code is not the store's, so the call gives false and sends no message.
        assertFalse(ItemStore.handleStoreActivityResult(Consts.REQUEST_CODE + 1, 0, new Intent()));
        assertTrue(UnityPlayer.messages.isEmpty());

        // This screen cancels in onCreate, leaving RESULT_CANCELED with RESULT_USER_CANCELED and
        // no purchase data.
        Activity screen = Robolectric.buildActivity(StandInPurchaseActivity.class).setup().get();
        assertTrue(ItemStore.handleStoreActivityResult(Consts.REQUEST_CODE,
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent()));
        assertEquals(List.of("Game OnPurchaseStateChanged CANCELED;invalidSKU"), UnityPlayer.messages);
    }

    @Test
    public void handleStoreActivityResultVerifiesTheSignature() throws Exception {
        // One signature over GOLD serves both results: it matches GOLD, giving PURCHASED;gold, but
        // not SWORD, giving CANCELED;invalidSKU.
        String signature = sign(GOLD);
        connect(new StandInBillingService(game)).setPublicKey(publicKey());
        ItemStore.handleStoreActivityResult(Consts.REQUEST_CODE, Activity.RESULT_OK, new Intent()
                .putExtra(Consts.INAPP_PURCHASE_DATA, GOLD).putExtra(Consts.INAPP_DATA_SIGNATURE, signature));
        ItemStore.handleStoreActivityResult(Consts.REQUEST_CODE, Activity.RESULT_OK, new Intent()
                .putExtra(Consts.INAPP_PURCHASE_DATA, SWORD).putExtra(Consts.INAPP_DATA_SIGNATURE, signature));
        assertEquals(List.of("Game OnPurchaseStateChanged PURCHASED;gold",
                "Game OnPurchaseStateChanged CANCELED;invalidSKU"), UnityPlayer.messages);
    }

    @Test
    public void restorePurchasedItemsSendsNothingWhenNothingIsOwned() {
        connect(new StandInBillingService(game, "gold")).restorePurchasedItems();
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void restorePurchasedItemsSendsVerifiedItemsPageByPage() throws Exception {
        List<String> page1 = Arrays.asList(GOLD, SWORD, SHIELD);
        // SWORD carries GOLD's signature, so from page 1 only GOLD and SHIELD pass, joined by ';'
        // in one message; BOW on page 2 gets its own message.
        List<String> signatures1 = Arrays.asList(sign(GOLD), sign(GOLD), sign(SHIELD));
        List<String> page2 = Arrays.asList(BOW);
        List<String> signatures2 = Arrays.asList(sign(BOW));
        ItemStore store = connect(new StandInBillingService(game) {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                // The first call has no token; page 1 returns "page2", so the store must ask
                // again, and page 2 returns null to stop.
                boolean first = token == null;
                Bundle response = new Bundle();
                response.putStringArrayList(Consts.INAPP_PURCHASE_ITEM_LIST,
                        new ArrayList<String>(first ? page1 : page2));
                response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST",
                        new ArrayList<String>(first ? signatures1 : signatures2));
                response.putString(Consts.INAPP_CONTINUATION_TOKEN, first ? "page2" : null);
                return response;
            }
        });
        store.setPublicKey(publicKey());
        store.restorePurchasedItems();
        assertEquals(List.of("Game OnRestoreTransactions " + GOLD + ";" + SHIELD,
                "Game OnRestoreTransactions " + BOW), UnityPlayer.messages);
    }

    @Test
    public void onDestroyUnbindsTheService() {
        connect(new StandInBillingService(game)).onDestroy();
        // Exactly one connection must be unbound.
        assertEquals(1, shadowOf(game.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void valueOfGivesTheDefaultForAnOutOfRangeOrdinal() {
        // Out-of-range ordinals fall back by enum: PurchaseType to CONSUMABLE, PurchaseState to
        // null and ResponseCode to RESULT_ERROR, while 8 is still in range.
        assertEquals(Consts.PurchaseType.CONSUMABLE, Consts.PurchaseType.valueOf(3));
        assertNull(Consts.PurchaseState.valueOf(-1));
        assertEquals(Consts.ResponseCode.RESULT_ERROR, Consts.ResponseCode.valueOf(9));
        assertEquals(Consts.ResponseCode.RESULT_ITEM_NOT_OWNED, Consts.ResponseCode.valueOf(8));
    }
}
