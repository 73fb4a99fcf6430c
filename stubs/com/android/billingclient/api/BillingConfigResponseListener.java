/* Stand-in for the Play billing client's billing config listener, as the billing service can't run here (see BillingClient). */
package com.android.billingclient.api;

public interface BillingConfigResponseListener {
    void onBillingConfigResponse(BillingResult result, BillingConfig config);
}
