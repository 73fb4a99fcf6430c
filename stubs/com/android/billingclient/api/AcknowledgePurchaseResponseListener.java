/* Stand-in for the Play billing client's acknowledge listener, as the billing service can't run here (see BillingClient). */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult result);
}
