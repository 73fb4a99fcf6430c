/*
 * Shared constants for the game's bridge to platform services: activity request codes, negative
 * error codes grouped by service, integer action codes, and the string keys for values in message
 * bundles. Nothing here holds state. A sender and a receiver must use the same constant for a
 * value to be found, and several key strings differ from their field names.
 */
package com.brarotra.commonedefine;

public class CommonDefine
{
    /**
     * Request codes sent with activity or permission requests; a result handler compares the
     * returned code with these to choose its branch.
     */
    public static final int PERMISSION_REQUEST = 1111;
    public static final int PERMISSION_REQUEST_GAMES = 1122;
    public static final int Checkout_request = 2222;
    public static final int GooglePlusSignin = 2223;
    public static final int GooglePlusSignin2 = 2224;
    public static final int Alipay_request = 2224;
    public static final int VKLogin_request = 30005;

    //ERROR_SUCCESS开头为成功
    public static final int ERROR_SUCCESS = 1;
    public static final int ERROR_NOT_SUPPORT = -100;
    //ERROR_UNKNOWN开头为未知错误
    public static final int ERROR_UNKNOWN = -200;
    //ERROR_WECHAT开头为微信错误
    public static final int ERROR_NOT_WECHAT = -202;
    public static final int ERROR_WECHAT_SEND_FAIL = -203;
    public static final int ERROR_WECHAT_RESPONSE_FAIL = -204;
    public static final int ERROR_WECHAT_INIT_FAIL = -205;
    //ERROR_IABHELPER开头为IABHelper错误
    public static final int ERROR_IABHELPER_ISNULL = -300;
    public static final int ERROR_IABHELPER_NOTPREPARED = -301;
    //ERROR_TTC开头为TTC SDK错误
    public static final int ERROR_TTC_SDK_LOAD_PLUGIN_FAIL = -400;
    public static final int ERROR_TTC_SDK_START_E = -401;
    public static final int ERROR_TTC_SDK_INIT_ONRESULT_E = -402;
    public static final int ERROR_TTC_SDK_INIT_E = -403;
    public static final int ERROR_TTC_SDK_INIT_FAIL = -404;
    public static final int ERROR_TTC_SDK_NOT_READY = -405;
    public static final int ERROR_TTC_SDK_SUPPORT_LIST_CALLBACK_E = -406;
    public static final int ERROR_TTC_SDK_CHECK_SUPPORT_E = -407;
    public static final int ERROR_TTC_AUTH_ONRESULT_E = -430;
    public static final int ERROR_TTC_AUTH_LISTENER_SET_FAIL = -431;
    public static final int ERROR_TTC_AUTH_REQUEST_TOKEN_E = -432;
    public static final int ERROR_TTC_PAY_SEND_ORDER_FAIL = -460;
    public static final int ERROR_TTC_PAY_FAIL = -461;
    public static final int ERROR_TTC_PAY_E = -462;
    public static final int ERROR_TTC_PAY_NO_RESULT = -463;

    //消息处理+bundle的key
    public static final String action = "act";
    public static final String error = "err";
    /**
     * Action codes fall into separate ranges: 1 to 6 for the basic account and payment flow, 100
     * to 104 for device and store queries, and 300 to 303 for the TTC SDK steps.
     */
    public static final int Action_product = 100;
    public static final int Action_Refer = 101;
    public static final int Action_GAID = 102;
    public static final int Action_Permission = 103;
    public static final int Action_CountryCode = 104;

    public static final int Action_init = 1;
    public static final int Action_login = 2;
    public static final int Action_logout = 3;
    public static final int Action_pay = 4;
    public static final int Action_Quit = 6;

    public static final int Action_TTC_StartSDK = 300;
    public static final int Action_TTC_Auth = 301;
    public static final int Action_TTC_SupportList = 302;
    public static final int Action_TTC_Pay = 303;

    //登陆相关flag
    public static final String supportGP = "supportGP";
    public static final String userId = "userId";

    //支付中返回相关flag
    public static final String products = "products";
    public static final String productId = "productId";
    public static final String productSKU = "sku";
    public static final String payType = "pt";
    public static final String productPrice = "pri";
    public static final String productPriceNum = "pri_num";
    public static final String productCurrencyCode = "cur";
    public static final String receipt = "d_rep";
    public static final String signature = "d_sig";
    public static final String developerPayload = "developerPayload";
    public static final String rank = "perf";
    public static final String orderId = "orderid";
    public static final String packageName = "packageName";
    public static final String purchaseState = "purchaseState";
    public static final String purchaseTime = "purchaseTime";
    public static final String purchaseToken = "purchaseToken";
    public static final String autoRenewing = "autoRenewing";
    public static final String extData = "ext";
    public static final String appsflyerId = "appsflyerId";
    /**
     * These two fields map to the keys userIdSha256 and orderIdSha256, and those are the keys that
     * readers of the bundle see.
     */
    public static final String obfuscatedAccountId = "userIdSha256";
    public static final String obfuscatedProfileId = "orderIdSha256";

    //ttc一键SDK相关
    public static final String ttc_resultCode = "ttc_resultCode";
    public static final String ttc_resultMsg = "ttc_resultMsg";
    public static final String ttc_sdkPlatform = "ttc_platform";
    public static final String ttc_sdkExtra = "ttc_extra";
    public static final String ttc_authToken = "ttc_authtoken";
    public static final String ttc_orderID = "ttc_oderid";
    public static final String ttc_supportList = "ttc_supportlist";
    /**
     * Request codes for the Google leaderboard and achievement screens.
     */
    public static final int GOOGLE_REQUEST_LEADERBOARDS = 12345;
    public static final int GOOGLE_REQUEST_ACHIEVEMENTS = 12346;

}
