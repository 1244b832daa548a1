package com.a.a.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import com.android.vending.billing.IInAppBillingService;

/**
 * Stand-in for the billing interface's Binder base (shrunk name): a service attaches itself as the
 * local interface, and a(IBinder) hands it back.
 */
public abstract class b extends Binder implements IInAppBillingService {

    public static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    protected b() {
        attachInterface(this, DESCRIPTOR);
    }

    public static IInAppBillingService a(IBinder binder) {
        if (binder == null) {
            return null;
        }
        // A remote binder gives null, unlike AIDL's proxy.
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        return (IInAppBillingService) local;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
