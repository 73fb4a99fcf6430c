/*
 * Fetches the install referrer string from the Play install referrer service and hands it to a
 * caller-supplied receiver, retrying on failure. StartConnectionCS or StartConnectionNative builds
 * one helper per request and calls TryConnection. TryConnection counts the attempt and calls
 * DoConnection, which opens a fresh InstallReferrerClient. Each failure path in the listener ends
 * that client and loops back into TryConnection. The loop stops with OnSuccess once a non-empty
 * referrer is read, or with OnFail once the attempt count passes the retry limit. The debug flag
 * and retry limit are static, so they apply to every helper, including ones already retrying.
 */
package com.brarotra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.unity3d.player.UnityPlayer;

import java.util.List;

public class InstallReferrerHelper
{
	//////////////////////////////////////
	//log and debug
	private static final String _DEBUG_TAG = "InstallReferrerHelper";
	/**
	 * Gates only debug and warning output; logError writes whatever this flag holds.
	 */
	private static boolean _DEBUG = false;
	private static void logDebug(String info)
	{
	    if (_DEBUG)
		{
	        Log.d(_DEBUG_TAG, info);
		}
	}
	private static void logWarn(String info)
	{
	    if (_DEBUG)
		{
	        Log.w(_DEBUG_TAG, info);
		}
	}
	private static void logError(String info)
	{
        Log.e(_DEBUG_TAG, info);
	}
	public static void SetDebug(boolean flag)
	{
	    _DEBUG = flag;
	}
	//////////////////////////////////////
	
	//tries
	private static int _MAX_RETRY_COUNT = 3;
	/**
	 * A count of zero or below is ignored and the previous limit stays. The limit is read on each
	 * TryConnection call, so a change also reaches helpers that are mid-retry.
	 */
	public static void SetMaxRetryCount(int count)
	{
	    if (count > 0)
		{
	        _MAX_RETRY_COUNT = count;
		}
	}
	
	private static final String INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";
	/**
	 * Static counter that gives each helper a distinct _id, used only to tell concurrent helpers
	 * apart in log lines.
	 */
	private static int _idCounter = 0;
	private int _id = _idCounter++;
	private int _tryCount = 0;
	private IReferrerURLReceiver _receiver;
	private Context _tryContext;
	private boolean _broadcast;
	
	/**
	 * Uses Unity's current activity as the context, so Unity must have an activity running.
	 */
	public static void StartConnectionCS(IReferrerURLReceiver receiver, boolean broadcast)
	{
	    StartConnectionNative(UnityPlayer.currentActivity, receiver, broadcast);
	}
	
	public static void StartConnectionNative(Context context, IReferrerURLReceiver receiver, boolean broadcast)
	{
	    InstallReferrerHelper helper = new InstallReferrerHelper(context, receiver, broadcast);
	    helper.TryConnection("Start try connection");
	}

	private InstallReferrerHelper(Context context, IReferrerURLReceiver receiver, boolean broadcast)
	{
	    _tryContext = context;
	    _receiver = receiver;
	    _broadcast = broadcast;
	}
	
	/**
	 * With the default limit of 3, calls with _tryCount 0, 1, 2 and 3 each connect, so four
	 * attempts run. The fifth call sees 4 > 3 and reports OnFail with that call's reason. A null
	 * receiver stops here before any attempt, and OnFail is not called.
	 */
	private void TryConnection(String tryReason)
	{
		if (_receiver == null)
		{
		    logError("ReferrerHelper.TryConnection no need to start, receiver is null.");
			return;
		}
		if (_tryCount > _MAX_RETRY_COUNT)
		{
			logError(String.format("ReferrerHelper id %d. TryConnection timeout: %s", _id, tryReason));
			Fail(tryReason);
		    return;
		}
		else if (1 > _tryCount)
		{
	    	// The first attempt logs at debug level and later ones log as warnings; both need
	    	// _DEBUG on.
	    	logDebug(String.format("ReferrerHelper id %d. TryConnection %d/%d: %s", _id, _tryCount + 1, _MAX_RETRY_COUNT, tryReason));
		}
		else
		{
	    	logWarn(String.format("ReferrerHelper id %d. TryConnection %d/%d: %s", _id, _tryCount + 1, _MAX_RETRY_COUNT, tryReason));
		}

		++_tryCount;
	    DoConnection(_tryContext);
	}
	
	private void DoConnection(final Context context)
	{
		// A new client is built per attempt, so a client ended by a failed attempt is never
		// reused.
		final InstallReferrerClient client = InstallReferrerClient.newBuilder(context).build();
		try
		{
			client.startConnection(new InstallReferrerStateListener()
			{
			    // Ends the dropped client before retrying, so the old connection is released
			    // before the next one opens.
			    public void onInstallReferrerServiceDisconnected()
				{
					client.endConnection();
					TryConnection("onInstallReferrerServiceDisconnected");
				}
				public void onInstallReferrerSetupFinished(int responseCode)
				{
					// A response code not listed below matches no case, so that attempt leads to
					// neither a retry nor OnFail.
					switch (responseCode)
					{
					case InstallReferrerClient.InstallReferrerResponse.OK:
						try
						{
							if (client.isReady())
							{
								ReferrerDetails details = client.getInstallReferrer();
								String referrerURL = details.getInstallReferrer();
								if (TextUtils.isEmpty(referrerURL))
								{
								    client.endConnection();
									// A null or empty referrer counts as a failed attempt and uses
									// up one retry.
									TryConnection("onInstallReferrerSetupFinished OK client.isReady()=true details.getInstallReferrer() is empty");
								}
								else
								{
									// The client is ended first, so a later disconnect starts no
									// retry. The receiver is told next, and the in-app broadcast
									// follows only after OnSuccess returns.
									client.endConnection();
									Success(referrerURL);
									if (_broadcast)
									{
										BroadcastReferrerToReceivers(context, referrerURL);
									}
								}
							}
							else
							{
							    client.endConnection();
								TryConnection("onInstallReferrerSetupFinished OK client.isReady()=false");
							}
						}
						catch (Exception exception)
						{
							// Exceptions thrown while reading the referrer are treated like any
							// other failed attempt.
							client.endConnection();
							TryConnection("onInstallReferrerSetupFinished OK processing throws exception:" + exception.toString());
						}
						break;
					case InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR:
						client.endConnection();
						TryConnection("onInstallReferrerSetupFinished DEVELOPER_ERROR");
						break;
					case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
						client.endConnection();
						TryConnection("onInstallReferrerSetupFinished FEATURE_NOT_SUPPORTED");
						break;
					case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
						client.endConnection();
						TryConnection("onInstallReferrerSetupFinished SERVICE_UNAVAILABLE");
						break;
					case InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED:
						client.endConnection();
						TryConnection("onInstallReferrerSetupFinished SERVICE_DISCONNECTED");
						break;
					case InstallReferrerClient.InstallReferrerResponse.PERMISSION_ERROR:
						client.endConnection();
						TryConnection("onInstallReferrerSetupFinished PERMISSION_ERROR");
						break;
					}
				}
			});
		} catch (Exception exception)
		{
			// If startConnection itself throws, no listener callback arrives, so the retry starts
			// here; the client is not ended on this path.
			TryConnection("startConnection throws exception:" + exception.toString());
		}
	}

	/**
	 * Calls onReceive directly on each broadcast receiver in this app's own package that is
	 * declared for the referrer action; no system broadcast is sent. The intent passed in carries
	 * the URL in its "referrer" extra. A receiver whose class name equals this helper's is
	 * skipped. Each receiver is built with its no-argument constructor, and any error from it is
	 * logged before the loop moves on.
	 */
	@SuppressWarnings("deprecation")
	private void BroadcastReferrerToReceivers(Context context, String referrerURL)
	{
		Intent intent = new Intent(INSTALL_REFERRER);
		intent.putExtra("referrer", referrerURL);
		List<ResolveInfo> infos = context.getPackageManager().queryBroadcastReceivers(new Intent(INSTALL_REFERRER), 0);
		for (ResolveInfo info : infos) {
    		String packageName = info.activityInfo.packageName;
    		String className = info.activityInfo.name;
    		String action = intent.getAction();
    		if (packageName.equals(context.getPackageName())
    				&& INSTALL_REFERRER.equals(action)
    				&& !getClass().getName().equals(className))
    		{
    			// Logged through logError, so it shows even when debug logging is off.
    			logError("trigger onReceive: " + "class: " + className);
    			try {
		            BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(className).newInstance();
		            receiver.onReceive(context, intent);
		        } catch (Throwable t) {
		        	logError("error in BroadcastReceiver " + className);
		        }
    		}
		}
	}

	/**
	 * Success and Fail both check for a null receiver, although TryConnection already refuses to
	 * start without one.
	 */
	private void Success(String referrerURL)
	{
		if (_receiver != null)
		{
			_receiver.OnSuccess(referrerURL);
		}
	}
	
	private void Fail(String reason)
	{
		if (_receiver != null)
		{
			_receiver.OnFail(reason);
		}
	}
}
