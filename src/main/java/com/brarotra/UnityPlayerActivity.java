/*
 * Hosts the Unity player as the activity's only view and forwards lifecycle, configuration, focus,
 * key and motion events to it. onCreate also stores a deep-link "gpath" parameter in the static
 * deepPath and the Play services availability code in GoogleConnector.errorcode for other code to
 * read. A storage permission result either opens the album through ImageBridge or shows a dialog
 * that leads to the app's settings page. Image chooser results go back to ImageBridge, and new
 * intents are forwarded to Firebase's message forwarding service.
 */
package com.brarotra;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.brarotra.commonedefine.CommonDefine;
import com.brarotra.googleplatform.GoogleConnector;
import com.brarotra.image.ImageBridge;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends Activity
{
    /**
     * Static, so it outlives this activity and keeps its last value when a later launch carries no
     * ACTION_VIEW data. It is set only in onCreate, so a link delivered through onNewIntent does
     * not change it.
     */
    public static String deepPath = null;

    /**
     * Looks the string up by name at runtime; getIdentifier returns 0 if the app has no "no_perm"
     * string.
     */
    private int getStringResource()
    {
        return getResources().getIdentifier("no_perm", "string", getPackageName());
    }

    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Quits any player this instance already holds before building a new one.
        if (mUnityPlayer != null)
        {
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }

        // Requested before any content view is set, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.RGBX_8888);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();

        Intent intent = getIntent();
        String action = intent.getAction();
        if(Intent.ACTION_VIEW.equals(action)){
            Uri data = intent.getData();
            if(data != null) {
                deepPath = data.getQueryParameter("gpath");
            }
        }

        // Stores the Play services availability result code for GoogleConnector, computed again on
        // each onCreate.
        GoogleConnector.errorcode = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(UnityPlayer.currentActivity);
    }

    /**
     * The message is looked up at runtime by the name "perm_tip". OK opens this app's system
     * details page in a new task kept out of history and recents, and Cancel shows the no_perm
     * toast.
     */
    public void CreateDialog()
    {
        Activity activity = UnityPlayer.currentActivity;
        String packageName = activity.getPackageName();
        AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayerActivity.this,android.R.style.Theme_Material_Dialog_Alert);
        Resources resources = activity.getResources();
        int messageId = resources.getIdentifier("perm_tip", "string", packageName);

        builder.setMessage(messageId);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            dialog.dismiss();
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + UnityPlayerActivity.this.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            UnityPlayerActivity.this.startActivity(intent);
        });

        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            dialog.dismiss();
            requestPermissionsCancel();
        });
        AlertDialog dialog = builder.create();
        // The listener consumes the search key and lets the back key and other keys through.
        dialog.setOnKeyListener((dialog1, keyCode, event) -> keyCode == KeyEvent.KEYCODE_SEARCH);
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            // PERMISSION_REQUEST is the request code for storage permission. The dialog appears only
            // when the system will no longer show its own prompt.
            case CommonDefine.PERMISSION_REQUEST:
                {
                    // Only the first grant result is checked. An empty result array, as when the
                    // request is interrupted, is handled as a denial.
                    if(grantResults!=null && grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                        ImageBridge.openAlbum();
                    }else{
                        // When a rationale should be shown, nothing appears here, and the
                        // permission can be requested again later.
                        if(!ActivityCompat.shouldShowRequestPermissionRationale(UnityPlayer.currentActivity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            CreateDialog();
                        }
                    }
                }
                break;
        }
    }

    private void requestPermissionsCancel()
    {
        Toast.makeText(this, getStringResource(), Toast.LENGTH_LONG).show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            // Returning from the settings page opened with request code PERMISSION_REQUEST retries
            // opening the album. openAlbum is called whatever the result code is.
            case CommonDefine.PERMISSION_REQUEST: ImageBridge.openAlbum();break;
            // Chooser results, cancellations included, go to ImageBridge with their result code
            // and data.
            case ImageBridge.ImageChoose_request: ImageBridge.handleActivityResult(resultCode, data);break;
        }

        // super runs after the app's own handling, for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void onDestroy ()
    {
        // Unity is shut down before the activity's own teardown runs.
        mUnityPlayer.quit();
        super.onDestroy();
    }

    protected void onPause()
    {
        super.onPause();
        // When pausing and resuming, super runs first and the player follows.
        mUnityPlayer.pause();
    }

    protected void onResume()
    {
        super.onResume();
        mUnityPlayer.resume();
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    /**
     * Only ACTION_MULTIPLE events are injected here. Other key events take normal dispatch and
     * reach Unity through onKeyDown and onKeyUp.
     */
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onGenericMotionEvent(MotionEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    /**
     * Copies the new intent's extras and data into a service intent with the messaging RECEIVE
     * action and queues it to MessageForwardingService. Any Throwable is swallowed. The intent is
     * not passed to super or setIntent, so getIntent still returns the launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        try{
            Intent service = new Intent(this, MessageForwardingService.class);
            service.setAction("com.google.android.c2dm.intent.RECEIVE");
            service.putExtras(intent);
            service.setData(intent.getData());
            MessageForwardingService.enqueueWork(this, service);
        }catch (Throwable t){

        }
    }
}
