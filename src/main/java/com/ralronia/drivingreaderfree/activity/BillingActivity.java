/*
 * Confirms or sells the upgrade product through the Play in-app billing service, API version 3.
 * onCreate binds the billing service. checkOwnedPurchases scans the account's owned items for
 * knownProduct.productId; on a match it records paid_verified and returns result 20 to the caller,
 * and otherwise it offers the purchase. startPurchaseFlow opens the Play buy screen with request
 * code 1001 and a random developer payload, and onActivityResult accepts the purchase only when
 * the returned payload matches. billingService and knownProduct are shared state that must be set
 * before either flow runs.
 */
package com.ralronia.drivingreaderfree.activity;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.android.vending.billing.IInAppBillingService;
import com.ralronia.drivingreaderfree.R;
import com.ralronia.drivingreaderfree.logging.AppLog;

import java.security.SecureRandom;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Access point for Google Play Billing service. Handles purchasing and trial
 * upgrade.
 */
public class BillingActivity extends AppCompatActivity {

    /**
     * Created lazily by getDeveloperPayload and compared with the payload echoed back in the
     * purchase JSON.
     */
    private String developerPayload;
    IInAppBillingService billingService;
    private ServiceConnection billingConnection;
    /**
     * Copied from the start_result_code extra in onCreate; it is 0 when the extra is absent.
     */
    int startResultCode;
    ProductInfo knownProduct;

    /**
     * The dialog cannot be cancelled, so its single OK button, handled by a BillingCloseListener,
     * is the only way out.
     */
    void showMessage(final String msg) {
        new AlertDialog.Builder(this).setMessage(msg).setCancelable(false)
        .setPositiveButton(android.R.string.ok, new BillingCloseListener(this)).show();
    }

    final void showTrialUpgradeError() {
        showMessage("There was a problem with the trial upgrade, please try again in a few minutes.");
    }

    final void startTrialUpgradeCheck() {
        new BillingProductTask(this).execute();
    }

    /**
     * Needs billingService and knownProduct to be non-null, since both are dereferenced. Every
     * exit other than a matching SKU, including a non-zero response code or a RemoteException,
     * falls through to the trial-ended dialog.
     */
    final void checkOwnedPurchases() {
        try {
            // A null continuation token asks for the first page of owned in-app items; response
            // code 0 means the call succeeded.
            final Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", (String) null);
            final int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {

                final ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                final ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                final ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                final String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                AppLog.info("got purchase response, look for known product");

                // The three lists are read in parallel by index, so entry i of each describes the
                // same purchase.
                for (int i = 0; i < purchaseDataList.size(); i++) {
                    final String purchaseData = purchaseDataList.get(i);
                    final String signature = signatureList.get(i);
                    final String sku = ownedSkus.get(i);

                    if (sku.equals(knownProduct.productId)) {
                        AppLog.info("Purcahse data: " + purchaseData + " signature: " + signature + " token: "
                                + continuationToken);
                        AppLog.info("Found known product, send back to main, this account is good");
                        markPaidVerified();
                        // 20 is the code MainActivity treats as a verified purchase, and it
                        // answers by hiding its upgrade button.
                        setResult(20);
                        finish();
                        return;
                    }
                }
            }

        } catch (final RemoteException e) {
            e.printStackTrace();
        }

        AppLog.info("No purchased products found, show purchase option");

        showTrialEndedDialog();
    }

    private void showTrialEndedDialog() {
        new AlertDialog.Builder(this)
        .setMessage("If you've enjoyed Driving Reader, please upgrade to the full version!  Thanks!")
        .setTitle("Trial has ended").setCancelable(false)
        .setNegativeButton("No Thanks", new BillingBackListener(this))
        .setPositiveButton("OK!", new BillingRetryListener(this)).show();
    }

    private void showUpgradeThanks() {
        new AlertDialog.Builder(this).setMessage("Thanks for upgrading!").setCancelable(false)
        .setPositiveButton(android.R.string.ok, new BillingFinishListener(this)).show();
    }

    /**
     * Response code 0 carries a PendingIntent for the Play buy screen, and its result comes back
     * to onActivityResult under request code 1001. A non-zero code or an exception is only logged,
     * which leaves the activity open with no dialog.
     */
    final void startPurchaseFlow() {

        AppLog.info("start purchase flow...");

        try {
            // getDeveloperPayload is called here, so the same payload is kept for the later
            // comparison.
            final Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), knownProduct.productId, "inapp",
                    getDeveloperPayload());

            final int status = buyIntentBundle.getInt("RESPONSE_CODE");

            if (status == 0) {

                final PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
            } else {
                AppLog.error("Bad response from getBuyIntent()");
            }

        } catch (final RemoteException e) {
            e.printStackTrace();
        } catch (final IntentSender.SendIntentException e) {
            e.printStackTrace();
        }

    }

    private void markPaidVerified() {
        // commit writes synchronously, so the flag is saved before this method returns.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("paid_verified", true)
        .commit();
    }

    /**
     * Makes the payload once per instance from a SecureRandom int written in decimal, for example
     * -1843, and returns the same string on every later call.
     */
    private String getDeveloperPayload() {
        if (developerPayload == null) {
            developerPayload = "" + new SecureRandom().nextInt();
        }

        return developerPayload;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        AppLog.info("Billing onActivityResult() - request: " + requestCode + " result: " + resultCode + " data: " + data);
        // Only the buy flow's request code 1001 is handled; any other result is ignored.
        if (requestCode == 1001) {
            final int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            final String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            switch (resultCode) {
                case RESULT_OK:

                    try {
                        // A missing productId or developerPayload key, or data that cannot be
                        // parsed, throws JSONException, which is only logged.
                        final JSONObject jo = new JSONObject(purchaseData);
                        final String sku = jo.getString("productId");

                        final String developerPayloadResult = jo.getString("developerPayload");
                        // A null developerPayload field never equals the returned value, so a
                        // purchase is rejected unless this instance generated the payload that was
                        // sent. The break leaves the switch and skips markPaidVerified.
                        if (!developerPayloadResult.equals(developerPayload)) {
                            AppLog.error("security check fail: payload mismatch");
                            showMessage("Invalid purchase.");
                            break;
                        }

                        AppLog.info("Purchase complete for sku: " + sku);

                        markPaidVerified();
                        showUpgradeThanks();

                    } catch (final JSONException e) {
                        AppLog.error("error purchasing product");
                        e.printStackTrace();
                    }
                    break;
                // Any result other than OK, such as the user backing out of the buy screen,
                // returns 0 (RESULT_CANCELED) and closes; MainActivity then shows its upgrade
                // button.
                default:
                    setResult(0);
                    finish();
                    break;
            }

        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startResultCode = getIntent().getIntExtra("start_result_code", 0);

        setContentView(R.layout.activity_billing);

        billingConnection = new BillingServiceConnection(this);

        AppLog.info("Bind to billing service...");
        // setPackage makes the bind intent explicit, which Android 5.0 and later require for
        // bindService.
        bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), billingConnection, BIND_AUTO_CREATE);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (billingService != null) {
            unbindService(billingConnection);
        }
    }

}
