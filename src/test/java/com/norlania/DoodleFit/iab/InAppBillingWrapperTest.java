/*
 * Tests the purchase flow against the StoreBillingBinder registered in GameTest, where markPaid
 * decides what the store reports as bought. Each check reads the latest toast text, the activity's
 * GL clear flag, its preferences and the engine calls logged under doodlefit. Launch itself runs a
 * restore, so marking an item paid before or after launch changes which path a purchase takes.
 */
package com.norlania.DoodleFit.iab;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.TextView;

import com.norlania.DoodleFit.DoodleFitActivity;
import com.norlania.DoodleFit.GameTest;
import com.norlania.DoodleFit.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

public class InAppBillingWrapperTest extends GameTest {
    /**
     * The index passed to PurchaseProduct; the assertions show it maps to the unlock.all.levels
     * item.
     */
    private static final int UNLOCK_ALL = 0;

    private static String toast() {
        // Reads the text from the toast's custom view through R.id.text.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    private static void later(long millis) {
        // Advances the main looper's clock by the given time and runs whatever falls due, so work
        // posted with a delay also runs.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    public void unpaidPurchaseIsCancelledByTheStore() {
        DoodleFitActivity activity = launch().get();
        assertTrue(InAppBillingWrapper.IsAvailable());
        // The restore run at launch already marked the preferences as initialized.
        assertTrue(activity.getPreferences(0).getBoolean("df_db_initialized", false));

        InAppBillingWrapper.PurchaseProduct(UNLOCK_ALL);
        // The clear flag is on while the purchase is open, and handling the answer turns it off.
        assertTrue(activity.getGlClear());
        // Advancing 100 ms lets the posted answer and its toast run.
        later(100);

        assertEquals("Purchase cancelled", toast());
        assertFalse(activity.getGlClear());
        assertFalse(activity.getPreferences(0).contains("unlock.all.levels"));
        // The engine gets only nativeGetIABNotification(1), alongside the cancel toast.
        assertEquals(asList("nativeGetIABNotification(1)"), logOf("doodlefit"));
    }

    @Test
    public void paidPurchaseIsGrantedThenRestoredFromPreferencesWithToastsFiveSecondsApart() throws InterruptedException {
        DoodleFitActivity activity = launch().get();
        // Marked after launch, so the restore at launch found nothing and this purchase goes
        // through the store.
        store.markPaid("unlock.all.levels");

        InAppBillingWrapper.PurchaseProduct(UNLOCK_ALL);
        later(100);
        assertTrue(activity.getPreferences(0).getBoolean("unlock.all.levels", false));
        // Index 1, right after the session-start line.
        assertEquals("event: Purchase: Unlock all levels", logOf("FlurryAgent").get(1));
        assertEquals("Purchase successful", toast());
        assertFalse(activity.getGlClear());

        // granted at once from the preferences; a toast within 5 s of the last one is dropped
        InAppBillingWrapper.PurchaseProduct(UNLOCK_ALL);
        // The count stays at 1 because this toast is dropped; the expected log below shows the
        // engine was still told of the grant.
        assertEquals(1, ShadowToast.shownToastCount());
        // A real 5 s sleep, not looper time, lets the third toast get past the limit.
        Thread.sleep(5000);
        InAppBillingWrapper.PurchaseProduct(UNLOCK_ALL);
        assertEquals("Item restored", toast());
        assertFalse(activity.getGlClear());
        // Five lines: the store grant gives success then notification 0, the silent grant gives
        // only success, and the restored grant gives success then notification 6.
        assertEquals(asList("nativeOnBuyProductSuccessful(0)", "nativeGetIABNotification(0)", "nativeOnBuyProductSuccessful(0)",
                "nativeOnBuyProductSuccessful(0)", "nativeGetIABNotification(6)"), logOf("doodlefit"));
    }

    @Test
    public void restoreSavesKnownPurchasesWithoutTellingNativeCode() {
        // Marked before launch, so the restore at launch finds both items.
        store.markPaid("unlimited.hints");
        store.markPaid("other.game.item");
        SharedPreferences prefs = launch().get().getPreferences(0);

        assertTrue(prefs.getBoolean("unlimited.hints", false));
        // Only ids the game knows are saved; the other item is ignored.
        assertFalse(prefs.contains("other.game.item"));
        assertTrue(prefs.getBoolean("df_db_initialized", false));
        // The restore neither calls the engine nor shows a toast.
        assertEquals(Collections.emptyList(), logOf("doodlefit"));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void withoutAStoreBillingIsNotSupported() {
        // Removes the store's answer to the bind, so billing is reported as unsupported.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(null, null);
        DoodleFitActivity activity = launch().get();
        assertFalse(InAppBillingWrapper.IsAvailable());

        InAppBillingWrapper.PurchaseProduct(UNLOCK_ALL);
        assertEquals("Billing not supported", toast());
        // The purchase only shows a toast and never turns the clear flag on.
        assertFalse(activity.getGlClear());
    }
}
