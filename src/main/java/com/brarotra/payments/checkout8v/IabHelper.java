/*
 * Wraps the Play billing client in callback-style calls. startSetup connects through connect and
 * records success in mSetupDone, which later calls check first. queryInventoryAsync runs up to
 * four client requests one after another, each callback starting the next through a Runnable and
 * filling one shared Inventory. A purchase flow parks its listener in mPurchaseListener until the
 * client's purchases-updated callback arrives. mAsyncInProgress is shared by both kinds of
 * operation, and dispose drops every later callback through mDisposed.
 */
package com.brarotra.payments.checkout8v;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helper over the Play billing client: sets the client up, fills an Inventory with product details
 * and owned purchases, runs purchase flows, and consumes or acknowledges purchases. Listeners are
 * called on the main thread. One inventory query or purchase flow runs at a time: starting another
 * while one runs, or any of them before setup, throws IllegalStateException.
 */
public class IabHelper {
    /**
     * Only when true does logDebug write to Log.d; enableDebugLogging sets it together with the
     * tag.
     */
    boolean mDebugLog = false;
    String mDebugTag = "IabHelper";
    /**
     * True only after a setup result of OK. It is cleared when the service disconnects and by
     * dispose, and checkSetupDone throws while it is false.
     */
    boolean mSetupDone = false;
    /**
     * Set by dispose and never cleared. The setup, inventory, purchase and country callbacks check
     * it first and return early, so their listeners get no call afterwards.
     */
    boolean mDisposed = false;
    /**
     * Guards the single running inventory query or purchase flow. flagStartAsync sets it and
     * flagEndAsync clears it before each final listener call.
     */
    boolean mAsyncInProgress = false;
    /**
     * Names the running operation for the busy error and the debug log, and is reset to an empty
     * string when the operation ends.
     */
    String mAsyncOperation = "";
    /**
     * Using the application context instead of the one passed in keeps the helper from holding an
     * Activity reachable.
     */
    Context mContext;
    /**
     * Null until the first connect and again after dispose; connect builds it on demand.
     */
    BillingClient mBillingClient;
    // The listener of the purchase flow that is running, if any.
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        /**
         * mSetupDone has already been updated from this result when the call arrives.
         */
        void onIabSetupFinished(BillingResult result);
    }

    public interface QueryInventoryFinishedListener {
        /**
         * The inventory is null whenever any step's result was not OK.
         */
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        /**
         * purchases is null when the product lookup or the launch failed; otherwise it is what the
         * billing client delivered with the update.
         */
        void onIabPurchaseFinished(BillingResult result, List<Purchase> purchases);
    }

    public interface OnConsumeFinishedListener {
        /**
         * Serves both consumeAsync and acknowledgePurchase, which pass the original purchase back.
         */
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    public interface CountryCodeCallback {
        void onResult(String countryCode);

        /**
         * error is a billing response code, from either the connection or the billing config
         * request.
         */
        void onError(int error);
    }

    public IabHelper(Context ctx) {
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable, String tag) {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    public boolean asyncInProgress() {
        return mAsyncInProgress;
    }

    /**
     * If the client is ready already, the listener runs synchronously inside this call with an OK
     * result.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        connect(new BillingClientStateListener() {
            public void onBillingSetupFinished(BillingResult result) {
                if (mDisposed) return;
                mSetupDone = result.getResponseCode() == BillingResponseCode.OK;
                logDebug("Setup finished: " + result.getResponseCode());
                listener.onIabSetupFinished(result);
            }

            // A disconnect calls no listener, so callers notice it only through isSetupDone or the
            // IllegalStateException from later calls.
            public void onBillingServiceDisconnected() {
                mSetupDone = false;
            }
        });
    }

    /** Builds the client once; a client that is connected already answers at once. */
    private void connect(BillingClientStateListener listener) {
        if (mBillingClient == null) {
            // Purchase updates from every flow go to mPurchasesUpdatedListener, and pending
            // one-time purchases are allowed.
            mBillingClient = BillingClient.newBuilder(mContext)
                    .setListener(mPurchasesUpdatedListener)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .build();
        }
        if (mBillingClient.isReady()) {
            // Answers synchronously, on the caller's thread, before connect returns.
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, "Already connected."));
        } else {
            mBillingClient.startConnection(listener);
        }
    }

    public void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        // The connection is ended before the reference is dropped, so the client is not left
        // connected with no owner.
        if (mBillingClient != null) mBillingClient.endConnection();
        mBillingClient = null;
        mPurchaseListener = null;
        mDisposed = true;
    }

    /**
     * Fills an Inventory with the owned purchases of both kinds and, when querySkuDetails is true,
     * with the details of the given in-app and subscription products; either list may be null.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
            final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) {
        // The setup check comes before flagStartAsync, so throwing here leaves the busy flag
        // unset.
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        // One Inventory is shared by every step of the chain and handed to the listener only at
        // the end.
        final Inventory inv = new Inventory();
        // Order: in-app purchases, then subscription purchases, then, if asked, in-app details,
        // then subscription details, then finishQuery. A failed step reports through queryFailed
        // and never runs its continuation.
        queryPurchases(inv, BillingClient.ProductType.INAPP, listener, () ->
                queryPurchases(inv, BillingClient.ProductType.SUBS, listener, () -> {
                    if (!querySkuDetails) {
                        finishQuery(listener, inv);
                        return;
                    }
                    // Example: moreItemSkus null and moreSubsSkus ["a"] gives no in-app request
                    // (the continuation runs at once), then one subscriptions request for "a".
                    queryDetails(inv, BillingClient.ProductType.INAPP, moreItemSkus, listener, () ->
                            queryDetails(inv, BillingClient.ProductType.SUBS, moreSubsSkus, listener, () ->
                                    finishQuery(listener, inv)));
                }));
    }

    private void queryPurchases(final Inventory inv, String type, final QueryInventoryFinishedListener listener,
            final Runnable next) {
        mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build(),
                (result, purchases) -> {
                    // On dispose this returns without ending the async flag or calling the
                    // listener.
                    if (mDisposed || queryFailed(result, listener)) return;
                    for (Purchase purchase : purchases) {
                        inv.addPurchase(purchase);
                    }
                    next.run();
                });
    }

    private void queryDetails(final Inventory inv, String type, List<String> skus,
            final QueryInventoryFinishedListener listener, final Runnable next) {
        // A null or empty list sends no request and runs the next step synchronously.
        if (skus == null || skus.isEmpty()) {
            next.run();
            return;
        }
        // One Product per SKU, all of the same type, batched into a single request.
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String sku : skus) {
            products.add(product(sku, type));
        }
        mBillingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                (result, details) -> {
                    if (mDisposed || queryFailed(result, listener)) return;
                    for (ProductDetails productDetails : details) {
                        inv.addProductDetails(productDetails);
                    }
                    next.run();
                });
    }

    /** Ends the query with the failed step's result and no inventory; false when it succeeded. */
    private boolean queryFailed(BillingResult result, QueryInventoryFinishedListener listener) {
        if (result.getResponseCode() == BillingResponseCode.OK) return false;
        // The flag is cleared before the listener runs, so the listener may start another
        // operation.
        flagEndAsync();
        listener.onQueryInventoryFinished(result, null);
        return true;
    }

    private void finishQuery(QueryInventoryFinishedListener listener, Inventory inv) {
        // Same order as in queryFailed: the flag is cleared first so the listener can start a new
        // query or flow.
        flagEndAsync();
        listener.onQueryInventoryFinished(result(BillingResponseCode.OK, "Inventory refresh successful."), inv);
    }

    /** requestCode is kept for the callers; the billing client's flow takes none. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, String orderIdSha256,
            String userIdSha256, OnIabPurchaseFinishedListener listener) {
        launchFlow(act, sku, BillingClient.ProductType.INAPP, orderIdSha256, userIdSha256, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, String orderIdSha256,
            String userIdSha256, OnIabPurchaseFinishedListener listener) {
        launchFlow(act, sku, BillingClient.ProductType.SUBS, orderIdSha256, userIdSha256, listener);
    }

    /**
     * Fetches the product's details, then launches the flow with the order id as the obfuscated
     * profile id and the user id as the obfuscated account id; the purchases arrive through
     * mPurchasesUpdatedListener.
     */
    private void launchFlow(final Activity act, final String sku, String type, final String orderIdSha256,
            final String userIdSha256, final OnIabPurchaseFinishedListener listener) {
        checkSetupDone("launchPurchaseFlow");
        // The setup check comes first, as in queryInventoryAsync, so a missing setup does not
        // leave the flag set.
        flagStartAsync("launchPurchaseFlow");
        logDebug("Launching purchase flow for " + sku);
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(product(sku, type))).build();
        mBillingClient.queryProductDetailsAsync(params, (result, details) -> {
            if (mDisposed) return;
            // An OK result with no details becomes ITEM_UNAVAILABLE, so details.get(0) below never
            // runs on an empty list.
            if (result.getResponseCode() == BillingResponseCode.OK && details.isEmpty()) {
                result = result(BillingResponseCode.ITEM_UNAVAILABLE, "Product not found: " + sku);
            }
            if (result.getResponseCode() != BillingResponseCode.OK) {
                flagEndAsync();
                listener.onIabPurchaseFinished(result, null);
                return;
            }
            // Only the first details entry is used, since one product was asked for.
            ProductDetails productDetails = details.get(0);
            BillingFlowParams.ProductDetailsParams.Builder productParams =
                    BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails);
            // Subscription details carry offers and the first offer's token is used; for in-app
            // products this is null and no token is set.
            if (productDetails.getSubscriptionOfferDetails() != null) {
                productParams.setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
            }
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(productParams.build()))
                    .setObfuscatedAccountId(userIdSha256)
                    .setObfuscatedProfileId(orderIdSha256)
                    .build();
            // It is stored before the launch so that the update listener finds it when the flow
            // reports.
            mPurchaseListener = listener;
            BillingResult launched = mBillingClient.launchBillingFlow(act, flowParams);
            // A failed launch clears the stored listener, so a later stray update is not sent to
            // it, and then ends the operation.
            if (launched.getResponseCode() != BillingResponseCode.OK) {
                mPurchaseListener = null;
                flagEndAsync();
                listener.onIabPurchaseFinished(launched, null);
            }
        });
    }

    /** Ends the running purchase flow; updates that come with no flow running are only logged. */
    private final PurchasesUpdatedListener mPurchasesUpdatedListener = (result, purchases) -> {
        logDebug("Purchases updated: " + result.getResponseCode());
        // Copied to a local before the null check, and the field is cleared below before the
        // listener runs.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        if (mDisposed || listener == null) return;
        // Clearing the field and the flag before the call lets the listener launch a new flow
        // without hitting the busy check.
        mPurchaseListener = null;
        flagEndAsync();
        listener.onIabPurchaseFinished(result, purchases);
    };

    /**
     * Needs setup but does not use the async flag, so it can run while a query or flow is in
     * progress.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkSetupDone("consume");
        logDebug("Consuming " + purchase.getProducts());
        // The callback ignores the returned token and reports the original Purchase.
        mBillingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                (result, purchaseToken) -> listener.onConsumeFinished(purchase, result));
    }

    public void acknowledgePurchase(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkSetupDone("acknowledge");
        logDebug("Acknowledging " + purchase.getProducts());
        mBillingClient.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                result -> listener.onConsumeFinished(purchase, result));
    }

    /**
     * Asks the billing config for the user's country, connecting first when needed; a failure
     * reports its response code.
     */
    public void GetCountryCode(final CountryCodeCallback callback) {
        // Uses connect directly and never sets mSetupDone. A later startSetup then finds the
        // client ready and gets OK synchronously.
        connect(new BillingClientStateListener() {
            public void onBillingSetupFinished(BillingResult result) {
                if (mDisposed) return;
                if (result.getResponseCode() != BillingResponseCode.OK) {
                    callback.onError(result.getResponseCode());
                    return;
                }
                mBillingClient.getBillingConfigAsync(GetBillingConfigParams.newBuilder().build(), (configResult, config) -> {
                    // An OK result with a null config goes to onError with the OK code.
                    if (configResult.getResponseCode() == BillingResponseCode.OK && config != null) {
                        callback.onResult(config.getCountryCode());
                    } else {
                        callback.onError(configResult.getResponseCode());
                    }
                });
            }

            // Disconnects are ignored here; an unfinished request simply reports no result.
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private static QueryProductDetailsParams.Product product(String sku, String type) {
        return QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(type).build();
    }

    /**
     * Builds the results the helper makes up itself: "Already connected", inventory success, and
     * product not found.
     */
    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    void flagStartAsync(String operation) {
        // Message example: "Can't start async operation (launchPurchaseFlow) because another async
        // operation (refresh inventory) is in progress."
        if (mAsyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    /**
     * Does not check whether an operation was running, so an extra call only resets the name and
     * the flag.
     */
    void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    void logDebug(String msg) {
        if (mDebugLog) Log.d(mDebugTag, msg);
    }
}
