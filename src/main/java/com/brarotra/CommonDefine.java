/*
 * Shared constants for the native bridge. They cover request codes matched in onActivityResult,
 * action and error codes sent to Unity, and the short JSON keys those messages use.
 */
package com.brarotra;

public class CommonDefine {

    // intent code
    public static final int Checkout_request = 2222;
    /**
     * Request codes must stay distinct, since UnityPlayerActivity dispatches results by
     * requestCode alone. GooglePlusSignin and GooglePlusSignin2 take different paths in
     * GooglePlusBridge: the first reconnects, the second hands the intent to handleSignInResult.
     */
    public static final int GooglePlusSignin = 2223;
    public static final int GooglePlusSignin2 = 2224;
    public static final int VKLogin_request = 30005;
    public static final int PERMISSION_REQUEST = 1111;
    public static final int PERMISSION_REQUEST_GAMES = 1122;
    public static final int GOOGLE_REQUEST_LEADERBOARDS = 12345;
    public static final int GOOGLE_REQUEST_ACHIEVEMENTS = 12346;

    // Action
    public static final int Action_init = 1;
    /**
     * Written under the "act" key, so the receiver can tell which operation a message answers.
     */
    public static final int Action_login = 2;
    public static final int Action_logout = 3;
    public static final int Action_pay = 4;
    public static final int Action_product = 100;
    public static final int Action_Refer = 101;
    public static final int Action_GAID = 102;
    public static final int Action_Permission = 103;

    // Error Code
    public static final int ERROR_SUCCESS = 1;
    /**
     * ERROR_SUCCESS is the only positive code and every failure is negative, so the sign of the
     * "err" value separates success from failure.
     */
    public static final int ERROR_NOT_SUPPORT = -100;
    public static final int ERROR_UNKNOWN = -200;
    public static final int ERROR_IABHELPER_ISNULL = -300;
    public static final int ERROR_IABHELPER_NOTPREPARED = -301;

    //keys
    public static final String error = "err";
    /**
     * These strings are the JSON field names of the messages built in GooglePlusBridge, so the
     * receiving side must use the same spelling.
     */
    public static final String action = "act";
    public static final String rank = "perf";
    public static final String appsflyerId = "appsflyerId";

    //IAB
    public static final String receipt = "d_rep";
    /**
     * Receipt and signature keys for billing messages.
     */
    public static final String signature = "d_sig";
    public static final String products = "products";

    // product
    public static final String obfuscatedProfileId = "orderIdSha256";
    public static final String obfuscatedAccountId = "userIdSha256";
    public static final String supportGP = "supportGP";
    public static final String payType = "pt";
    public static final String orderId = "orderid";
    public static final String productSKU = "sku";
    public static final String productPrice = "pri";
    public static final String extData = "ext";

    // purchase data
    public static final String packageName = "packageName";
    /**
     * Field names of a purchase record, kept in exact camelCase.
     */
    public static final String productId = "productId";
    public static final String purchaseState = "purchaseState";
    public static final String purchaseTime = "purchaseTime";
    public static final String developerPayload = "developerPayload";
    public static final String purchaseToken = "purchaseToken";
    public static final String autoRenewing = "autoRenewing";
}
