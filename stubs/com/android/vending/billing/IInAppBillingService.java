package com.android.vending.billing;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the Play store's in-app billing interface (version 3), with the members the app
 * calls under the names it calls them.
 */
public interface IInAppBillingService extends IInterface {

    /** Whether billing of this product type is supported: 0 when it is. */
    int a(int apiVersion, String packageName, String type) throws RemoteException;

    /** Product details for ITEM_ID_LIST: RESPONSE_CODE and DETAILS_LIST (JSON strings). */
    Bundle a(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;
}
