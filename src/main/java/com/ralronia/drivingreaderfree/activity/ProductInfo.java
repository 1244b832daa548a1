/*
 * Plain holder for one product's price, title, description and id, filled field by field by
 * BillingProductTask.
 */
package com.ralronia.drivingreaderfree.activity;

class ProductInfo {

    String price;
    String title;
    String description;
    String productId;
    final BillingActivity activity;

    ProductInfo(BillingActivity activity) {
        this.activity = activity;
    }
}
