/*
 * Test fixture that prepares the simulated phone before the app starts. It registers a fake in-app
 * billing store offering one upgrade product, routes the billing bind intent to that store, and
 * installs a contacts provider. It returns the store so tests can change what it owns.
 */
package com.ralronia.drivingreaderfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.providers.contacts.PhoneContactsProvider;
import com.android.vending.billing.InAppBillingStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The phone's part, as the start sets it up: the store offering the upgrade, and the contacts. */
public final class Phone {

    public static InAppBillingStore install() {
        Application app = RuntimeEnvironment.getApplication();
        InAppBillingStore store = new InAppBillingStore(app);
        store.addProduct("trial_full_upgrade", "Driving Reader full version", "$1.99",
                "Reads every message, with no trial limit");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
        // Registered under the contacts authority, so rows that tests insert through the content
        // resolver, as ReaderActivityTest does, land in this provider.
        Robolectric.setupContentProvider(PhoneContactsProvider.class, "com.android.contacts");
        return store;
    }
}
