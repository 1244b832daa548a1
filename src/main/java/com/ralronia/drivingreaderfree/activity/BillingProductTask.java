/*
 * Looks up the trial_full_upgrade product off the main thread and hands it back to the billing
 * screen. doInBackground builds a request bundle holding that single id, passes it through
 * activity.billingService, checks RESPONSE_CODE and parses each DETAILS_LIST entry as JSON until
 * the matching productId is found. onPostExecute then runs on the main thread: a ProductInfo is
 * stored as knownProduct and checkOwnedPurchases is called, while a null result from any failure
 * shows a try-again-later message.
 */
package com.ralronia.drivingreaderfree.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;

import com.ralronia.drivingreaderfree.logging.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

// run the product query async to avoid blocking the main thread
class BillingProductTask extends AsyncTask<Void, Void, ProductInfo> {
    final BillingActivity activity;

    BillingProductTask(BillingActivity activity) {
        this.activity = activity;
    }

    @Override
    protected ProductInfo doInBackground(Void... voids) {
        AppLog.info("doInBackground() - look up products");

        // Query information about the product
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add("trial_full_upgrade");

        Bundle querySkus = new Bundle();
        // ITEM_ID_LIST carries the ids to look up; only one id is sent here.
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        Bundle skuDetails;
        try {
            // The values 3 and "inapp" are passed as they stand; a RemoteException ends the task
            // with null.
            skuDetails = activity.billingService.a(3, activity.getPackageName(), "inapp", querySkus);
            AppLog.debug("sku details bundle: " + skuDetails);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }

        // Cycle through all items to try find the one we need
        int response = skuDetails.getInt("RESPONSE_CODE");
        // Only a RESPONSE_CODE of 0 leads to parsing; Bundle.getInt also returns 0 when the key is
        // absent, and any other value falls through to return null.
        if (response == 0) {
            AppLog.info("Good response for skuDetails");
            ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
            try {
                // Entries are scanned in order and the first whose productId equals
                // trial_full_upgrade is returned; other products are logged and skipped.
                for (String thisResponse : responseList) {
                    JSONObject object = new JSONObject(thisResponse);
                    String sku = object.getString("productId");
                    AppLog.info("Received product, eval " + sku);
                    if (sku.equals("trial_full_upgrade")) {
                        ProductInfo info = new ProductInfo(activity);
                        info.price = object.getString("price");
                        info.title = object.getString("title");
                        info.description = object.getString("description");
                        info.productId = object.getString("productId");
                        return info;
                    }
                }
            } catch (JSONException e) {
                // A malformed entry or a missing price, title or description field ends the whole
                // lookup with null, even if a later entry would have matched.
                e.printStackTrace();
                return null;
            }
        } else {
            AppLog.warn("Bad response from sku details");
        }

        // Reached when no entry matched or the response code was not 0.
        return null;
    }

    @Override
    protected void onPostExecute(ProductInfo productInfo) {
        // onPostExecute runs on the main thread, so it can update the activity and show messages
        // directly.
        if (productInfo != null) {
            activity.knownProduct = productInfo;

            // We got the product therefore billing is supported. Now we have to check
            // if the user has previously bought this product
            AppLog.info("got product from service, check purchase");
            activity.checkOwnedPurchases();
        } else {
            // Failed to fetch product information
            activity.showMessage("Unable to provide upgrades at this time, please try again in a few minutes");
            AppLog.warn("retrieved no product from service");
        }
    }
}
