/*
 * Offers only the products given to addProduct and reports as owned only those passed to
 * markOwned, and nothing here completes a purchase; the apiVersion argument is ignored in every
 * call.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Play store's billing service. It offers the products it is given, owns only
 * what markOwned() was called for (else nothing: unpaid), and its buy intent opens a purchase
 * screen that it never completes by itself.
 */
public class InAppBillingStore extends com.a.a.a.b {

    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;

    private final Context context;
    private final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
    private final Set<String> owned = new LinkedHashSet<String>();

    public InAppBillingStore(Context context) {
        this.context = context;
    }

    public void addProduct(String productId, String title, String price, String description) {
        try {
            products.put(productId, new JSONObject().put("productId", productId).put("type", "inapp")
                    .put("title", title).put("price", price).put("description", description));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A test's own call: the user owns this product. */
    public void markOwned(String productId) {
        owned.add(productId);
    }

    @Override
    public int a(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle a(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (products.containsKey(id)) {
                details.add(products.get(id).toString());
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        // Lists every owned product whatever the type and continuation token, and its purchase
        // data has no purchaseToken, which the Play store includes.
        for (String id : owned) {
            skus.add(id);
            data.add("{\"productId\":" + JSONObject.quote(id) + ",\"packageName\":"
                    + JSONObject.quote(packageName) + ",\"purchaseState\":0}");
            // Each signature is empty, where the Play store returns a signature of the purchase
            // data.
            signatures.add("");
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                               String developerPayload) {
        Bundle result = new Bundle();
        if (!products.containsKey(sku)) {
            result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
            return result;
        }
        Intent purchase = new Intent(ACTION_PURCHASE).setPackage("com.android.vending")
                .putExtra("productId", sku).putExtra("developerPayload", developerPayload);
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(context, 0, purchase, PendingIntent.FLAG_UPDATE_CURRENT));
        return result;
    }
}
