/*
 * Bridges a Unity game to Google Play Billing and a few device services, replying to Unity only
 * through JSON messages with act and err fields sent to the class and method set by initSDK or
 * changeUnityListener. initProductList creates the shared IabHelper and starts setup. Setup
 * completion sets billingSupported and runs syncProductPrice, which splits product ids into
 * one-time and subscription lists for queryInventory. Purchases from inventory queries or the
 * purchase flow are kept in a static map keyed by first product id and reported to Unity. Unity
 * then asks for each one to be consumed or acknowledged by product id or token. Most billing calls
 * are posted to the UI thread, where the shared static state is read and changed.
 */
package com.brarotra;

import android.content.Context;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Purchase.PurchaseState;
import com.brarotra.commonedefine.CommonDefine;
import com.brarotra.googleplatform.GoogleConnector;
import com.brarotra.payments.checkout8v.IabHelper;
import com.brarotra.payments.checkout8v.Inventory;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBridge {
	/**
	 * Target class and method for every Unity message, set together by changeUnityListener.
	 */
	private static String U3DNotifyMethod;
	private static String U3DNotifyClass;
	/**
	 * Latest refer source, kept so it can still be sent once a Unity listener exists.
	 */
	private static String referSource;
	/**
	 * Sent with the refer message; while it is null, JSONObject.put drops the key instead of
	 * storing it.
	 */
	public static String appsflyerId;
	
	/**
	 * Registers the Unity target, then sends an init message whose supportGP tells whether Google
	 * Play is available. The advertising id is fetched only in that case and arrives later as its
	 * own message.
	 */
	public static void initSDK(String className, String method) {
		changeUnityListener(className, method);
		JSONObject obj = new JSONObject();
		try {
			obj.put("act", CommonDefine.Action_init);
			obj.put("err", CommonDefine.ERROR_SUCCESS);
			boolean supportGP = GoogleConnector.instance.isGooglePlayAvailable();
			obj.put("supportGP", supportGP);
			if(supportGP) getGoogleAdID();
 			unity3dSendMessage(obj.toString());
 		} catch (JSONException e) {}
	}
	
	/**
	 * Every call sends any stored refer source again. Whichever of this and setReferSource runs
	 * second therefore delivers it, so their order does not matter.
	 */
	public static void changeUnityListener(String className, String method) {
		U3DNotifyClass = className;
		U3DNotifyMethod = method;
		sendReferSource();
	}
	
	public static void setReferSource(String s){
		referSource = s;
		sendReferSource();
	}
	
	/**
	 * Returns silently until both a refer source and a Unity class are known.
	 */
	private static void sendReferSource(){
		if(referSource == null) return;
		if(U3DNotifyClass == null) return;
		
		JSONObject obj = new JSONObject();
		try {
			obj.put("act", CommonDefine.Action_Refer);
			obj.put("err", CommonDefine.ERROR_SUCCESS);
			obj.put("ext", referSource);
			obj.put("appsflyerId", appsflyerId);
 			unity3dSendMessage(obj.toString());
 		} catch (JSONException e) {}
	}
	
	/**
	 * True only while the last setup result was OK; quit resets it. pay refuses and
	 * syncProductPrice does nothing while it is false.
	 */
	private static boolean billingSupported = false;
	/**
	 * Single shared billing helper, created lazily by initProductList or GetCountryCodeAsync and
	 * disposed by quit.
	 */
	private static IabHelper mHelper = null;
	/**
	 * Purchases waiting to be consumed, keyed by first product id, so a second purchase of the
	 * same product replaces the first entry. Entries leave only after a successful consume or
	 * acknowledge, or through quit.
	 */
	private static HashMap<String, Purchase> purchases = new HashMap<String, Purchase>();
	
	/**
	 * Records billing support when setup ends. If initProductList stashed a list while setup ran,
	 * it syncs those prices once and clears the stash.
	 */
	private static IabHelper.OnIabSetupFinishedListener _setupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
		public void onIabSetupFinished(BillingResult result) {
			billingSupported = (result.getResponseCode() == BillingResponseCode.OK);
			
			logDebug("initProductList 8 " + billingSupported);
			if (_productlist != null) {
				syncProductPrice(_productlist);
				_productlist = null;
			}
		}
	};
	
	/**
	 * Any product id containing this string is treated as a subscription, e.g.
	 * com.brarotra.aoz.packx.month goes to the subscription list.
	 */
	static final String subId = "com.brarotra.aoz.packx";
	
	// Queries the inventory, reports product prices and checks owned purchases
	public static void queryInventory(final boolean bQueryDetails, final List<String> moreSkus, final List<String> moreSubsSkus) {
		// Without a helper the query is dropped and Unity gets no reply.
		if (mHelper == null) return;

		IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
				// A failed or empty result sends nothing, not even stored purchases.
				if (result.getResponseCode() != BillingResponseCode.OK) return;

				if (inventory == null) return;

				JSONArray myItems = new JSONArray();
				// Holds the currency of the last one-time product priced. Subscriptions never set
				// it, so it stays empty when only subscriptions are found.
				String priceCurrencyCode = ""; 
				try {
					// A null list throws here, as when GooglePromoCodeReceiver passes null. The
					// catch then skips pricing, but the purchase pass below still runs.
					for (String sku : moreSkus) {							
						ProductDetails productInfo = inventory.getProductDetails(sku);
						if (productInfo == null) continue;
						JSONObject item = new JSONObject();
						item.put("sku", productInfo.getProductId());
						item.put("pri", productInfo.getOneTimePurchaseOfferDetails().getFormattedPrice());
						// Micros converted to units, e.g. 1990000 micros gives 1.99.
						item.put("pri_num", ((float)productInfo.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 1000000));
						priceCurrencyCode = productInfo.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
						myItems.put(item);
					}						
					for (String sku : moreSubsSkus) {							
						ProductDetails productInfo = inventory.getProductDetails(sku);							
						if (productInfo == null) continue;
						JSONObject item = new JSONObject();
						item.put("sku", productInfo.getProductId());
						// Uses the first pricing phase of the first offer; subscriptions get no
						// pri_num and no currency.
						item.put("pri", productInfo.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
						myItems.put(item);
					}						
				} catch (Exception e) { }

				// The products message goes out only if at least one id was priced.
				if (myItems.length() > 0) {
					JSONObject obj = new JSONObject();
					try {
						obj.put("act", CommonDefine.Action_product);
						obj.put("err", CommonDefine.ERROR_SUCCESS);
						obj.put("products", myItems);
						obj.put("cur", priceCurrencyCode);

						unity3dSendMessage(obj.toString());
					} catch (JSONException e) {}
				}
				// check for purchases, maybe some consumable purchases are still running
				List<Purchase> allPurchases = inventory.getAllPurchases();

				// Every owned purchase goes into the map and then every map entry is reported.
				// Purchases left over from earlier sessions are therefore delivered to Unity
				// again.
				for (Purchase item : allPurchases) {
					addPurchase(item);
				}
				consumeAll();
			}
		};

		mHelper.queryInventoryAsync(bQueryDetails, moreSkus, moreSubsSkus, mGotInventoryListener);
	}
	
	/**
	 * Runs on the UI thread. If billing is unsupported, the helper is missing or another async
	 * call is running, the sync is dropped without a reply.
	 */
	private static void syncProductPrice(final String productlist) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (billingSupported && mHelper != null
						&& !mHelper.asyncInProgress()) {					
					// The receiver is registered once and kept until quit. On API 33 and up it is
					// registered as not exported, so only broadcasts from within the app reach it.
					if (promoReceiver == null){
						IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
						promoReceiver = new GooglePromoCodeReceiver();
						
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
							UnityPlayer.currentActivity.registerReceiver(promoReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
						} else {
							UnityPlayer.currentActivity.registerReceiver(promoReceiver, filter);
						}
					}
					List<String> moreSubsSkus = new LinkedList<String>();
					List<String> moreSkus = new LinkedList<String>();
					String[] mProducts = null;
					if (productlist != null) {
						// Splits on commas without trimming, e.g. "a,com.brarotra.aoz.packx.m"
						// gives moreSkus [a] and moreSubsSkus [com.brarotra.aoz.packx.m]. A space
						// after a comma stays part of the id.
						mProducts = productlist.split(",");
						if (mProducts != null) {
							for (String mySku : mProducts) {
								if (mySku.indexOf(subId) != -1) moreSubsSkus.add(mySku);
								else moreSkus.add(mySku);
							}
						}
					}					
					queryInventory(true, moreSkus, moreSubsSkus);
				}
			}
		});				
	}

	/**
	 * Product list held while helper setup runs; the setup listener uses it and clears it.
	 */
	private static String _productlist;

	/**
	 * Entry point for pricing. It creates the helper if needed, then either syncs now or stashes
	 * the list and starts setup; the numbered logs trace which branch ran.
	 */
	public static void initProductList(final String productlist) {
		logDebug("initProductList 1");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				logDebug("initProductList 2");
				if (mHelper == null) {
					logDebug("initProductList 3");
					mHelper = new IabHelper(UnityPlayer.currentActivity.getApplication());
					mHelper.enableDebugLogging(true, "BILLING_8");
				}
				
				logDebug("initProductList 4");
				try {					
					logDebug("initProductList 5");
					if (mHelper.isSetupDone()) {
						logDebug("initProductList 6");
						syncProductPrice(productlist);
					}
					else {
						logDebug("initProductList 7");
						// Stashed before startSetup so the listener finds it however fast setup
						// ends. A later call made before setup ends replaces it.
						_productlist = productlist;
						mHelper.startSetup(_setupFinishedListener);
					}
				} catch (Exception ex) {
					logDebug("initProductList 9");
				}
				logDebug("initProductList 10");
			}
		});
		// Logged right after posting, so it can appear before the logs of the posted block.
		logDebug("initProductList 11");
	}
	
	
	
	/**
	 * Unlike the other entry points, this runs on the caller's thread and may create the helper
	 * there. The result or error code comes back as a CountryCode message.
	 */
	public static void GetCountryCodeAsync() {
		if (mHelper == null) {
			mHelper = new IabHelper(UnityPlayer.currentActivity.getApplication());
			mHelper.enableDebugLogging(true, "BILLING_6");
		}
		logDebug("GetCountryCodeAsync");
		mHelper.GetCountryCode(new IabHelper.CountryCodeCallback(){
			@Override
			public void onResult(String countryCode) {
				logDebug("countryCode: " + countryCode);
				JSONObject obj = new JSONObject();
				try {
					obj.put("act", CommonDefine.Action_CountryCode);
					obj.put("err", CommonDefine.ERROR_SUCCESS);
					obj.put("ext", countryCode);
					unity3dSendMessage(obj.toString());
				} catch (JSONException e) {}
			}
			@Override
			public void onError(int error){
				JSONObject obj = new JSONObject();
				try {
					obj.put("act", CommonDefine.Action_CountryCode);
					obj.put("err", CommonDefine.ERROR_UNKNOWN);
					// Here ext carries the numeric error code rather than text.
					obj.put("ext", error);
					unity3dSendMessage(obj.toString());
				} catch (JSONException e) {}
			}
		});
	}

	/**
	 * Removes the local copy only on OK. After a failure the entry stays and the next consumeAll
	 * reports it again.
	 */
	private static final IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, BillingResult result) {
			if (result.getResponseCode() == BillingResponseCode.OK) {
				// successfully consumed, so forget the local copy
				removePurchase(purchase);
			}
		}
	};
	
	/**
	 * A failed flow reports the debug message. On success each purchase is stored, then every
	 * stored purchase, older ones included, is reported with Action_pay.
	 */
	private static final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(BillingResult result, List<Purchase> purchases) {
			if (result.getResponseCode() != BillingResponseCode.OK) {
				JSONObject obj = new JSONObject();
				try {
					obj.put("act", CommonDefine.Action_pay);
					obj.put("err", CommonDefine.ERROR_UNKNOWN);
					obj.put("ext", result.getDebugMessage());
					unity3dSendMessage(obj.toString());
				}
				catch (JSONException e) {
					return;
				}
			}
			else {
				for (Purchase purchase : purchases) {
					addPurchase(purchase);
				}
				consumeAll();
			}
		}
	};

	/**
	 * isSubId of 1 selects the subscription flow; any other value makes a one-time purchase.
	 * Stored purchases are reported first. The checks then run in this order, each failing with
	 * its own error code: billing support, helper present, helper ready.
	 */
	public static void pay(final String orderIdSha256, final String SKU_ID, int isSubId, final String userIdSha256) {
		final boolean isSub = isSubId == 1;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				consumeAll();
				if (!billingSupported) {
					JSONObject obj = new JSONObject();
					try {
						obj.put("act", CommonDefine.Action_pay);
						obj.put("err", CommonDefine.ERROR_NOT_SUPPORT);
						obj.put("ext", "billingSupported == false" );
						unity3dSendMessage(obj.toString());
					}
					catch (JSONException e) {
						return;
					}
				}
				else {
					if (mHelper == null) {
						JSONObject obj = new JSONObject();
						try {
							obj.put("act", CommonDefine.Action_pay);
							obj.put("err", CommonDefine.ERROR_IABHELPER_ISNULL);
							obj.put("ext", "mHelper == null" );
							unity3dSendMessage(obj.toString());
						}
						catch (JSONException e) {
							return;
						}
						return;
					}
					else if (!mHelper.isSetupDone() || mHelper.asyncInProgress()) {
						JSONObject obj = new JSONObject();
						try {
							obj.put("act", CommonDefine.Action_pay);
							obj.put("err", CommonDefine.ERROR_IABHELPER_NOTPREPARED);
							obj.put("ext", "mHelper setup not finish or async in progress" );
							unity3dSendMessage(obj.toString());
						}
						catch (JSONException e) {
							return;
						}
						return;
					}
					
					try {
						if (isSub) {
							mHelper.launchSubscriptionPurchaseFlow(UnityPlayer.currentActivity, SKU_ID, CommonDefine.Checkout_request, orderIdSha256, userIdSha256, mPurchaseFinishedListener);
						}
						else {
							mHelper.launchPurchaseFlow(UnityPlayer.currentActivity, SKU_ID, CommonDefine.Checkout_request, orderIdSha256, userIdSha256,  mPurchaseFinishedListener);
						}
					}
					catch (Exception e) {
						JSONObject obj = new JSONObject();
						try {
							obj.put("act", CommonDefine.Action_pay);
							obj.put("err", CommonDefine.ERROR_UNKNOWN);
							String message = e.getLocalizedMessage();
							// No separator is added, so the exception text follows the fixed text
							// directly.
							obj.put("ext", "launchPurchaseFlow throws exception" + (message == null ? "" : message));
							unity3dSendMessage(obj.toString());
						}
						catch (JSONException e2) {
							return;
						}
					}
				}
			}
		});
	}
	
	/**
	 * Looks up by product id, the map key. It consumes only when a purchase is stored and the
	 * helper exists; otherwise Unity gets no reply. An IllegalStateException is also swallowed
	 * silently.
	 */
	public static void consumeProduct(final String productId) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (!purchases.isEmpty()) {
					Purchase purchase = purchases.get(productId);
					if (purchase != null) {
						try {
							if (mHelper != null) mHelper.consumeAsync(purchase, mConsumeFinishedListener);
						}
						catch (IllegalStateException e) { }
					}
				}
			}
		});
	}
	
	/**
	 * Queries purchased but not yet acknowledged purchases and reports
	 * each one to Unity with act=105.
	 */
	public static void queryPendingPurchases() {
		queryPendingPurchases(105);
	}

	/**
	 * Queries purchased but not yet acknowledged purchases and reports
	 * each one to Unity with the given action.
	 */
	public static void queryPendingPurchases(final int action) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Skips without any Unity reply when the helper is not ready.
				if (mHelper == null || !mHelper.isSetupDone() || mHelper.asyncInProgress()) {
					logDebug("queryPendingPurchases skip: helper null / not setup / async in progress");
					return;
				}
				logDebug("queryPendingPurchases action=" + action);
				// Passes no product lists and no detail flag; only the purchases in the result are
				// used.
				mHelper.queryInventoryAsync(false, null, null, new IabHelper.QueryInventoryFinishedListener() {
					public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
						if (result.getResponseCode() != BillingResponseCode.OK) {
							logDebug("queryPendingPurchases query fail code=" + result.getResponseCode());
							return;
						}
						if (inventory == null) {
							logDebug("queryPendingPurchases inventory null");
							return;
						}
						List<Purchase> allPurchases = inventory.getAllPurchases();
						int pendingCount = 0;
						for (Purchase item : allPurchases) {
							// Filter: must be PURCHASED state (1) AND not yet acknowledged.
							if (item.getPurchaseState() == PurchaseState.PURCHASED && !item.isAcknowledged()) {
								pendingCount++;
								// Stored so a later consumeByToken can find it. consumeAll is not
								// called here, so only these pending items are reported.
								addPurchase(item);
								// Report to Unity with the caller's action.
								checkWithServer(item, action);
							}
						}
						logDebug("queryPendingPurchases all=" + allPurchases.size()
								+ " pending=" + pendingCount);
					}
				});
			}
		});
	}

	/**
	 * Consumes (or acknowledges, for subscriptions) the locally known purchase with the given token.
	 */
	public static void consumeByToken(final String purchaseToken) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// A null token, a missing helper or an empty map ends the call silently.
				if (purchases.isEmpty() || mHelper == null || purchaseToken == null) {
					logDebug("consumeByToken skip: purchases empty / helper null / token null");
					return;
				}
				Purchase target = null;
				// Linear scan, since the map is keyed by product id, not token.
				for (Purchase p : purchases.values()) {
					if (purchaseToken.equals(p.getPurchaseToken())) {
						target = p;
						break;
					}
				}
				String tokenForLog = purchaseToken;
				// Only the first 12 characters reach the log, e.g. a 40-character token logs as 12
				// characters plus three dots.
				final int LOG_TOKEN_PREFIX = 12;
				if (purchaseToken.length() > LOG_TOKEN_PREFIX) {
					tokenForLog = purchaseToken.substring(0, LOG_TOKEN_PREFIX) + "...";
				}
				if (target == null) {
					logDebug("consumeByToken target NOT found token=" + tokenForLog);
					return;
				}
				try {
					String sku = getPurchaseFirstProductId(target);
					// Same substring rule as syncProductPrice: subscriptions are acknowledged and
					// everything else consumed. Both outcomes finish in mConsumeFinishedListener.
					final boolean isSub = sku.contains(subId);
					logDebug("consumeByToken found sku=" + sku + " action="
							+ (isSub ? "acknowledge" : "consume") + " token=" + tokenForLog);
					if (isSub)
						mHelper.acknowledgePurchase(target, mConsumeFinishedListener);
					else
						mHelper.consumeAsync(target, mConsumeFinishedListener);
				}
				catch (IllegalStateException e) { }
			}
		});
	}
	
	/**
	 * Errors while unregistering or disposing are ignored. billingSupported and the map are reset
	 * regardless, so pay refuses until initProductList sets billing up again.
	 */
	public static void quit() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					if(promoReceiver != null){
						UnityPlayer.currentActivity.unregisterReceiver(promoReceiver);
						promoReceiver = null;
					}
					if (mHelper != null) {
						mHelper.dispose();
						mHelper = null;
					}
				} catch (Exception e) { }
				billingSupported = false;
				purchases.clear();
			}
		});
	}
	
	/**
	 * A purchase with no product id is stored under the empty string.
	 */
	private static void addPurchase(Purchase purchase) {
		if (purchase != null) {
			purchases.put(getPurchaseFirstProductId(purchase), purchase);
		}
	}
	
	private static void removePurchase(Purchase purchase) {
		if (purchase != null) {
			purchases.remove(getPurchaseFirstProductId(purchase));
		}
	}
	
	/**
	 * Copies the values to an array before looping. Nothing is consumed here; each entry is only
	 * reported and stays in the map until a consume succeeds.
	 */
	private static void consumeAll() {
		if (!purchases.isEmpty()) {
			int num = purchases.size();
			Purchase[] list = new Purchase[num];
			purchases.values().toArray(list);
			for (int i = 0; i < num; i++) {
				checkWithServer(list[i]);
			}
		}
	}
	
	private static void checkWithServer(Purchase item) {
		checkWithServer(item, CommonDefine.Action_pay);
	}

	/**
	 * ext holds the purchase details as a JSON string inside the message, so Unity decodes it a
	 * second time. d_rep and d_sig are the raw purchase JSON and its signature.
	 */
	private static void checkWithServer(Purchase item, int action) {
		logDebug("checkWithServer action=" + action + " sku=" + getPurchaseFirstProductId(item) + " orderId=" + item.getOrderId());
		JSONObject obj = new JSONObject();
		try {
			obj.put("act", action);
			obj.put("err", CommonDefine.ERROR_SUCCESS);
			obj.put("pt", "google");
			obj.put("orderid", item.getOrderId());

			JSONObject info = new JSONObject();
			info.put("d_rep", item.getOriginalJson());
			info.put("d_sig", item.getSignature());
			info.put("orderid", item.getOrderId());
			info.put("purchaseState", item.getPurchaseState());
			info.put("purchaseTime", item.getPurchaseTime());
			info.put("developerPayload", item.getDeveloperPayload());
			info.put("packageName", item.getPackageName());
			info.put("purchaseToken", item.getPurchaseToken());
			info.put("sku", getPurchaseFirstProductId(item));
			info.put("autoRenewing", item.isAutoRenewing());
			AccountIdentifiers accountIdentifiers = item.getAccountIdentifiers();
			if (accountIdentifiers != null) {
				info.put("userIdSha256", accountIdentifiers.getObfuscatedAccountId());
				info.put("orderIdSha256", accountIdentifiers.getObfuscatedProfileId());
			}
			obj.put("ext", info.toString());

			unity3dSendMessage(obj.toString());
		} catch (JSONException e) {}
	}

	/**
	 * Every reply to Unity passes through here to the registered class and method.
	 */
	private static void unity3dSendMessage(String msg) {
		UnityPlayer.UnitySendMessage(U3DNotifyClass, U3DNotifyMethod, msg);
	}

	/**
	 * Set on the first price sync that runs, cleared by quit.
	 */
	private static GooglePromoCodeReceiver promoReceiver;
	/**
	 * Fetches the advertising id in a background task and sends it only if one was obtained. Any
	 * lookup failure just means no message.
	 */
	private static void getGoogleAdID() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... rptParams) {
						AdvertisingIdClient.Info adInfo = null;
						String adId = null;
						try {
							adInfo = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity.getApplicationContext());
						} catch (Exception e) {
							e.printStackTrace();
						}
						if(adInfo != null)
						{
							try {
								adId = adInfo.getId();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						return adId;
					}

					@Override
					protected void onPostExecute(String adId) {
						if(adId != null){
							JSONObject obj = new JSONObject();
							try {
								obj.put("act", CommonDefine.Action_GAID);
								obj.put("err", CommonDefine.ERROR_SUCCESS);
								obj.put("ext", adId);
								unity3dSendMessage(obj.toString());
							} catch (JSONException e) {}
						}
					}
				}.execute();
			}
		});
	}
	
	/**
	 * Uses the same tag that initProductList passes to the helper's debug logging.
	 */
	static void logDebug(String msg) {
		Log.d("BILLING_8", msg);
	}

	/**
	 * Returns the first non-null product id of the purchase, or an empty string.
	 */
	private static String getPurchaseFirstProductId(Purchase p) {
		if (p == null) {
			return "";
		}
		List<String> pids = p.getProducts();
		if (pids == null) {
			return "";
		}
		// Drops leading nulls from the list itself before reading, e.g. [null, "gem"] becomes
		// ["gem"] and gives gem.
		while (!pids.isEmpty() && pids.get(0) == null) {
			pids.remove(0);
		}
		if (pids.isEmpty()) {
			return "";
		}
		return pids.get(0);
	}
}
