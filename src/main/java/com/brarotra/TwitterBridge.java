/*
 * Bridges Unity to the Twitter SDK. Initialize records the Unity object and method that receive
 * callbacks, reports a JSON init result to them and starts the SDK. ShareToTwitter opens the tweet
 * composer with optional text and image. Messages reach Unity only through SendMessageToUnity,
 * which needs both stored names to be non-empty.
 */
package com.brarotra;

import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.brarotra.commonedefine.CommonDefine;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;
import com.unity3d.player.UnityPlayer;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitterBridge
{
    /**
     * Gates LogDebug and LogError; SetDebug itself always logs the new value.
     */
    private static boolean _debug = false;
    public static void SetDebug(boolean debug)
    {
    	Log.d(_LOG_TAG, "DEBUG=" + debug);
        _debug = debug;
    }
    public static void LogDebug(String log)
    {
        if (_debug)
            Log.d(_LOG_TAG, log);
    }
    public static void LogError(String log, Exception exception)
    {
        if (!_debug)
        	return;
        if (null == exception)
        	Log.e(_LOG_TAG, log);
        else
        	Log.e(_LOG_TAG, log, exception);
    }
    //////////////////////////////////////////////////////
    
    private static final String _LOG_TAG = "BraroTra.TwitterBridge";
    private static String _unityNotifyClass;
    private static String _unityNotifyMethod;
    private static boolean _initialized = false;

    /**
     * If the object or method name is null or empty, the message is dropped, with only a debug
     * log. Errors from UnitySendMessage are caught, so the caller carries on.
     */
    private static void SendMessageToUnity(String message)
    {
    	LogDebug("SendMessageToUnity 1");
    	if (null != _unityNotifyClass && null != _unityNotifyMethod &&
    			1 <= _unityNotifyClass.length() &&
    			1 <= _unityNotifyMethod.length())
        {
			try
			{
				LogDebug("SendMessageToUnity 3");
				UnityPlayer.UnitySendMessage(_unityNotifyClass, _unityNotifyMethod, message);
			}
			catch (Exception exception)
			{
				LogError("SendMessageToUnity 4", exception);
			}
        }
    	else
    	{
    		LogDebug("SendMessageToUnity 2");
    	}
    	LogDebug("SendMessageToUnity 5");
    }

    public static void Initialize(String notifyClass, String notifyMethod)
    {
    	LogDebug("Initialize 1");
    	_unityNotifyClass = notifyClass;
    	_unityNotifyMethod = notifyMethod;
    	// The message is a JSON object with keys act, err and supportGP, and supportGP is always
    	// false.
    	JSONObject json = new JSONObject();
    	try
    	{
        	LogDebug("Initialize 2");
			json.put("act", CommonDefine.Action_init);
			json.put("err", CommonDefine.ERROR_SUCCESS);
			json.put("supportGP", false);
        	// The init message goes out before _initialized is set and before the SDK starts. A
        	// JSONException skips all three, and ShareToTwitter then starts the SDK itself.
        	SendMessageToUnity(json.toString());
        	
        	_initialized = true;
        	Twitter.initialize(UnityPlayer.currentActivity.getApplicationContext());
		}
    	catch (JSONException e)
    	{
        	LogDebug("Initialize 3");
		}
    }

    public static void ShareToTwitter(String content, String imagePath)
    {
    	if (!_initialized)
    	{
        	Twitter.initialize(UnityPlayer.currentActivity.getApplicationContext());
    	}
    	try {
        	TweetComposer.Builder builder = new TweetComposer.Builder(UnityPlayer.currentActivity)
        			.text(null == content ? "" : content);
        	// A null or empty path shares text only. Otherwise the image goes in as a content URI
        	// from the FileProvider whose authority is the package name plus ".fileprovider", so
        	// the file must lie under a path that provider exposes.
        	if (null != imagePath && !imagePath.isEmpty())
        	{
        		File imageFile = new File(imagePath);
        		Uri fileUri = FileProvider.getUriForFile(UnityPlayer.currentActivity,
        				UnityPlayer.currentActivity.getApplicationContext().getPackageName() + ".fileprovider", imageFile);
        		builder.image(fileUri);
        	}
    		builder.show();
    	}
    	catch (Exception e)
    	{
	        // Errors from building or showing the composer are printed here and are not reported
	        // to Unity.
	        e.printStackTrace();
    	}
    }
}
