/*
 * Receives the billing purchases-updated broadcast that GoogleBridge registers for, asks
 * GoogleBridge to query inventory again and logs any exception.
 */
package com.brarotra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GooglePromoCodeReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		  try {
			  GoogleBridge.queryInventory(false, null, null); // re-query inventory to pick up new purchases
          } catch (Exception e) {
				Log.e("error", String.valueOf(e.getMessage()));
          }
	}
}
