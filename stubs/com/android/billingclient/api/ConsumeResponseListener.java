/* Stand-in for the Play billing client's consume listener, as the billing service can't run here (see BillingClient). */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult result, String purchaseToken);
}
