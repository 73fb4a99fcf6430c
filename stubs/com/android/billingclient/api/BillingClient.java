/*
 * Stand-in for the Play billing client, which talks to the Play Store's billing service; that
 * service can't run here. Setup succeeds. Product details come from the catalogue products.tsv
 * beside this file. A purchase flow ends without a purchase, as no payment can be taken here.
 * Owned purchases are those in the shared preferences file "billing_store" (purchase token ->
 * purchase JSON), which nothing here fills, so the store holds none; consuming removes one from it
 * and acknowledging marks one acknowledged. The billing config's country is the device locale's.
 * Every answer reaches its listener on the main thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ERROR = 6;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /**
         * The builder here accepts a null listener and needs no enablePendingPurchases call; the
         * library's build() rejects both with IllegalArgumentException.
         */
        public BillingClient build() {
            return new BillingClient(context.getApplicationContext(), listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        // Setup here always succeeds without binding anything, and onBillingServiceDisconnected is
        // never called, unlike the library, which connects to the Play Store's billing service and
        // can report failure or disconnection.
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        main.post(() -> {
            Map<String, ProductDetails> catalogue = catalogue();
            List<ProductDetails> found = new ArrayList<>();
            for (QueryProductDetailsParams.Product product : params.products) {
                ProductDetails details = catalogue.get(product.productId);
                if (details != null && details.getProductType().equals(product.productType)) {
                    found.add(details);
                }
            }
            detailsListener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found);
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        main.post(() -> {
            Map<String, ProductDetails> catalogue = catalogue();
            List<Purchase> owned = new ArrayList<>();
            for (Object json : store().getAll().values()) {
                Purchase purchase = purchase((String) json);
                ProductDetails details = catalogue.get(purchase.getProducts().get(0));
                if (details != null && details.getProductType().equals(params.productType)) {
                    owned.add(purchase);
                }
            }
            purchasesListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), owned);
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The library opens the Play purchase screen and reports the buyer's real outcome; here no
        // screen appears, OK is returned at once and USER_CANCELED with null purchases follows on
        // the main thread.
        main.post(() -> listener.onPurchasesUpdated(
                result(BillingResponseCode.USER_CANCELED, "The purchase flow ended without a payment"), null));
        return result(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        main.post(() -> {
            String token = params.getPurchaseToken();
            if (!store().contains(token)) {
                consumeListener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "Not owned"), token);
                return;
            }
            store().edit().remove(token).apply();
            consumeListener.onConsumeResponse(result(BillingResponseCode.OK, ""), token);
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        main.post(() -> {
            String json = store().getString(params.getPurchaseToken(), null);
            if (json == null) {
                ackListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "Not owned"));
                return;
            }
            try {
                json = new JSONObject(json).put("acknowledged", true).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            store().edit().putString(params.getPurchaseToken(), json).apply();
            ackListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, ""));
        });
    }

    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener configListener) {
        main.post(() -> {
            // The library reports the country of the user's Play account; here the country comes
            // from the device's first locale, so an empty country gives ERROR.
            String country = context.getResources().getConfiguration().getLocales().get(0).getCountry();
            if (country.isEmpty()) {
                configListener.onBillingConfigResponse(result(BillingResponseCode.ERROR, "The device's locale names no country"), null);
            } else {
                configListener.onBillingConfigResponse(result(BillingResponseCode.OK, ""), new BillingConfig(country));
            }
        });
    }

    private SharedPreferences store() {
        return context.getSharedPreferences("billing_store", Context.MODE_PRIVATE);
    }

    private static Purchase purchase(String json) {
        try {
            return new Purchase(json, "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    /** Reads products.tsv: product id, type, price in micros and currency, tab-separated. */
    private static Map<String, ProductDetails> catalogue() {
        Map<String, ProductDetails> products = new HashMap<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                BillingClient.class.getResourceAsStream("products.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] field = line.split("\t");
                products.put(field[0], new ProductDetails(field[0], field[1], Long.parseLong(field[2]), field[3]));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return products;
    }
}
