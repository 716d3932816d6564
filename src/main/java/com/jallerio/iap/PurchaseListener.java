/*
 * Callbacks BillingService sends to its listeners: fetched product details, owned purchases with a
 * restore flag, and error codes.
 */
package com.jallerio.iap;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchaseListener {

    void onProductRequestSuccess(List<ProductDetails> productDetails);

    void onPurchased(Purchase purchase, boolean isRestore);

    void onError(int responseCode);

}
