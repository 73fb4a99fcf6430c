/* Stand-in for the Play billing client's product details listener, as the billing service can't run here (see BillingClient). */
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult result, List<ProductDetails> productDetails);
}
