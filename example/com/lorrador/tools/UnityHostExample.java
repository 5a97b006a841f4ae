// The start: plays Unity's part for ItemStore under Robolectric, with the stand-in store from stubs/,
// and prints each message the game receives, one a line.
package com.lorrador.tools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;
import com.android.vending.billing.StandInPurchaseActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    // the game's activity forwards its results to the plug-in
    public static class GameActivity extends Activity {
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            ItemStore.handleStoreActivityResult(requestCode, resultCode, data);
        }
    }

    @Test
    public void play() {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        UnityPlayer.currentActivity = game;
        shadowOf(game.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(Consts.MARKET_BILLING_PACKAGE_NAME, "StandInBillingService"),
                new StandInBillingService(game, "gold", "sword"));

        ItemStore store = new ItemStore(game, "Store");
        // Idling the main looper delivers the service connection; the calls below need the service
        // bound.
        shadowOf(Looper.getMainLooper()).idle();
        store.checkBillingSupport();
        // unknown is not in the catalogue, so only gold and sword should come back.
        store.validateProducts("gold;sword;unknown");
        store.purchaseItem("gold", "payload");
        ShadowActivity shadowGame = shadowOf(game);
        // The purchase screen that the buy intent names is built by hand, since Robolectric only
        // records the start; the screen cancels at once.
        Activity screen = Robolectric.buildActivity(StandInPurchaseActivity.class,
                shadowGame.getNextStartedActivity()).setup().get();
        // Hands the canceled result back with the store's request code, as Android would when the
        // screen finishes.
        game.onActivityResult(shadowGame.getLastIntentSenderRequest().requestCode,
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        store.restorePurchasedItems();
        store.onDestroy();

        for (String message : UnityPlayer.messages) {
            System.out.println(message);
        }
        // True once onDestroy has unbound the service connection.
        System.out.println("service unbound: "
                + !shadowOf(game.getApplication()).getUnboundServiceConnections().isEmpty());
    }
}
