/*
 * Tests BillingActivity's upgrade flow against the fake store from Phone. Each test starts the
 * activity with a start_result_code extra and lets the store's reply run on the main looper. It
 * then answers the dialog shown and checks ActivityService's paid flag, the activity's result code
 * and whether it finished.
 */
package com.ralronia.drivingreaderfree.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.vending.billing.InAppBillingStore;
import com.ralronia.drivingreaderfree.Phone;
import com.ralronia.drivingreaderfree.service.ActivityService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {

    private Application app;
    private InAppBillingStore store;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        store = Phone.install();
        // Runs each AsyncTask body on the calling thread, so work the activity starts that way
        // completes within the looper idle that follows.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** BillingActivity as MainActivity starts it; returns the dialog it shows once the store answered. */
    private BillingActivity upgrade(int startResultCode) {
        // setup() reaches the resumed state; the idle afterwards runs the queued store query and
        // shows its dialog.
        BillingActivity billing = Robolectric.buildActivity(BillingActivity.class,
                new Intent(app, BillingActivity.class).putExtra("start_result_code", startResultCode)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return billing;
    }

    private static AlertDialog dialog() {
        // The most recently shown alert dialog in the process, so after a second upgrade() call it
        // is the new activity's dialog.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(int button) {
        // The idle after the click runs what the button handler posted, such as finishing or
        // starting another activity.
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    /** Answers "Trial has ended" with OK!; returns the developer payload of the purchase screen it opens. */
    private String buy(BillingActivity billing) {
        assertEquals("Trial has ended", shadowOf(dialog()).getTitle().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        // Sending the IntentSender the activity requested is what records the purchase screen's
        // start on the application shadow.
        shadowOf(billing).getLastIntentSenderRequest().send();
        Intent purchase = shadowOf(app).getNextStartedActivity();
        assertEquals(InAppBillingStore.ACTION_PURCHASE, purchase.getAction());
        assertEquals("trial_full_upgrade", purchase.getStringExtra("productId"));
        return purchase.getStringExtra("developerPayload");
    }

    /**
     * Builds the purchase screen's reply: response code 0 and purchase JSON naming the product and
     * carrying the given payload.
     */
    private static Intent purchased(String payload) {
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_DATA_SIGNATURE", "")
                .putExtra("INAPP_PURCHASE_DATA",
                        "{\"productId\":\"trial_full_upgrade\",\"developerPayload\":\"" + payload + "\"}");
    }

    @Test
    public void purchaseWithItsPayloadUpgrades() {
        BillingActivity billing = upgrade(10);
        String payload = buy(billing);
        assertFalse(ActivityService.isPaid(app));

        // Delivered under request code 1001 with RESULT_OK; the paid flag was still false just
        // before this call.
        shadowOf(billing).callOnActivityResult(1001, Activity.RESULT_OK, purchased(payload));
        assertTrue(ActivityService.isPaid(app));
        assertEquals("Thanks for upgrading!", message());
        click(DialogInterface.BUTTON_POSITIVE);
        // Confirming the thank-you dialog finishes with result code 30, where an already owned
        // product finishes with 20.
        assertEquals(30, shadowOf(billing).getResultCode());
        assertTrue(billing.isFinishing());
    }

    @Test
    public void purchaseWithAnotherPayloadOrCancelledDoesNotUpgrade() {
        BillingActivity billing = upgrade(10);
        String payload = buy(billing);
        // Appending "1" makes the payload differ from the one the activity issued, so the purchase
        // is rejected although the response code is 0.
        shadowOf(billing).callOnActivityResult(1001, Activity.RESULT_OK, purchased(payload + "1"));
        assertEquals("Invalid purchase.", message());
        assertFalse(ActivityService.isPaid(app));

        billing = upgrade(10);
        buy(billing);
        // A cancelled purchase finishes with result code 0 and leaves the paid flag unset.
        shadowOf(billing).callOnActivityResult(1001, Activity.RESULT_CANCELED, new Intent());
        assertEquals(0, shadowOf(billing).getResultCode());
        assertTrue(billing.isFinishing());
        assertFalse(ActivityService.isPaid(app));
    }

    @Test
    public void ownedProductIsVerifiedWithoutBuying() {
        // With the product already owned, the store's first answer marks the app paid and the
        // activity finishes with 20 without any click.
        store.markOwned("trial_full_upgrade");
        BillingActivity billing = upgrade(10);
        assertTrue(ActivityService.isPaid(app));
        assertEquals(20, shadowOf(billing).getResultCode());
        assertTrue(billing.isFinishing());
    }

    @Test
    public void noThanksAnswersTheCallerOrOpensMain() {
        BillingActivity billing = upgrade(10);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(20, shadowOf(billing).getResultCode());
        assertTrue(billing.isFinishing());

        // With start_result_code 0, declining opens MainActivity, and the paid_verified preference
        // is never written.
        billing = upgrade(0);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(billing.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("paid_verified"));
    }

    @Test
    public void productNotOfferedShowsAMessage() {
        InAppBillingStore empty = new InAppBillingStore(app);
        // Rebinds the billing intent to a store with no products and a null component name,
        // replacing what Phone.install set up.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                null, empty);
        upgrade(10);
        assertEquals("Unable to provide upgrades at this time, please try again in a few minutes", message());
    }
}
