/*
 * Hosts the Unity player view and forwards lifecycle, key, touch and motion events to it, and
 * routes activity results to the image and Google bridges. On creation it reads a gpath deep-link
 * parameter into deepPath, stores the Play Services availability code in
 * GoogleConnector.errorcode, and starts a storage permission check. The check shows a
 * non-cancelable explanation dialog and requests the permissions. A denial then either repeats the
 * check or offers the system settings screen or process exit. onResume repeats the check after the
 * user returns from settings, and _checkingPermission, read through CheckingPermission, stays true
 * until permission is granted or the API level is below 23.
 */
package com.brarotra.aoz.vn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brarotra.commonedefine.CommonDefine;
import com.brarotra.GoogleBridge;
import com.brarotra.GooglePlusBridge;
import com.brarotra.googleplatform.GoogleConnector;
import com.brarotra.image.ImageBridge;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends Activity {
	protected UnityPlayer mUnityPlayer;
    /**
     * Static, so other code can read it after creation. It stays null unless a VIEW intent with a
     * gpath parameter started the activity; onNewIntent never updates it.
     */
    public static String deepPath;

    /**
     * Starts true, so readers see the permission as pending until checkPermission or the result
     * callback clears it.
     */
    private static boolean _checkingPermission = true;
    public static boolean CheckingPermission(){return _checkingPermission;}
    /**
     * Both permissions are requested together, but only the first, WRITE_EXTERNAL_STORAGE, decides
     * isPermissionGranted and the denial handling.
     */
    private static final String[] permissions = new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE,android.Manifest.permission.READ_PHONE_STATE};

    /**
     * Resolves a string resource id by name at runtime; getIdentifier returns 0 when no such
     * resource exists.
     */
    private int getStringResource(String name) {
        return getResources().getIdentifier(name, "string", getPackageName());
    }

    @Override protected void onCreate (Bundle savedInstanceState)
    {
        // Quits any leftover player before a new one is built.
        if (mUnityPlayer != null) {
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }

    	// Must run before super.onCreate and setContentView, because window features can't be
    	// requested once content is set.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.RGBX_8888);

		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();
        Intent intent = getIntent();
        // deep link: read the in-game path from the "gpath" query parameter
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            final Uri data = intent.getData();
            if (data != null) {
                deepPath = data.getQueryParameter("gpath");
            }
        }
        // The availability result code is stored here for GoogleConnector to read later.
        GoogleConnector.errorcode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(UnityPlayer.currentActivity);
        checkPermission();
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public boolean neverAskAgainSelected(final String permission){
        final SharedPreferences prefs = getSharedPreferences("GENERIC_PREFERENCES", MODE_PRIVATE);
        boolean isForbidden = prefs.getBoolean(permission, false);

        // XOR of the rationale flag and the stored flag. With nothing stored (false), the result
        // is just the rationale flag; with true stored, it is inverted.
        return shouldShowRequestPermissionRationale( permission ) ^ isForbidden;
    }

    private boolean isPermissionGranted(){
        return ContextCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED;
    }
    private void checkPermission(){
        // Runtime permissions exist only from API 23. Below that they are granted at install, so
        // the check ends at once.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){

            final Activity main = UnityPlayer.currentActivity;
            if(!isPermissionGranted()){
                _checkingPermission = true;
                String packageName = main.getPackageName();
                int alertDialogStyle;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    alertDialogStyle = android.R.style.Theme_Material_Dialog_Alert;
                }else{
                    alertDialogStyle = android.R.style.DeviceDefault_ButtonBar_AlertDialog;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this, alertDialogStyle);
                builder.setMessage(main.getResources().getIdentifier("perm_tip","string", packageName));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        // The request is made with PERMISSION_REQUEST, so the answer arrives in
                        // onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(main, permissions, CommonDefine.PERMISSION_REQUEST);
                    }
                });
                AlertDialog alertDialog = builder.create();

                // Back and outside touches can't close the dialog, so the only way out is OK,
                // which always issues the request.
                alertDialog.setCancelable(false);
                // swallow the search key so it cannot dismiss the dialog
                alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                        if(keyCode == KeyEvent.KEYCODE_SEARCH) {
                            return true;
                        }
                        return false;
                    }
                });
                alertDialog.show();

            }else{
                _checkingPermission = false;
            }
        }else{
            _checkingPermission = false;
        }
    }

    /**
     * Last step after a denial. The positive button opens the app's settings page; the negative
     * button ends the process.
     */
    public void alertDialogMessage()
    {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getStringResource("perm_dlg_tittle"))
                .setMessage(getStringResource("no_perm")).setPositiveButton(getStringResource("perm_dlg_ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                goIntentSetting();
            }
        }).setNegativeButton(getStringResource("perm_dlg_cancle"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                try{
                    Process.killProcess(Process.myPid());
                }
                catch(Exception e){
                }
                System.exit(0);
            }
        }).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(requestCode==CommonDefine.PERMISSION_REQUEST){
                // A null or empty result array counts as a denial; Android delivers an empty array
                // when the request is interrupted, so the activity's own list is read below.
                if(grantResults==null || grantResults.length==0 || grantResults[0]!= PackageManager.PERMISSION_GRANTED){
                    SharedPreferences prefs = getSharedPreferences("GENERIC_PREFERENCES", MODE_PRIVATE);
                    boolean isForbidden = prefs.getBoolean(UnityPlayerActivity.permissions[0], false);
                    // With nothing stored, a true rationale flag (a plain denial) re-runs
                    // checkPermission and shows the tip again. A false flag leads to the
                    // settings-or-exit dialog instead.
                    if (isForbidden != shouldShowRequestPermissionRationale(UnityPlayerActivity.permissions[0])) {
                        checkPermission();
                    }
                    else{
                        alertDialogMessage();
                    }
                }else{
                    // Granted, so the flag is cleared and CheckingPermission reports false.
                    _checkingPermission = false;
                }
            }
        }else{
            _checkingPermission = false;
        }
    }

    /**
     * Set just before opening settings, so the next onResume re-runs checkPermission once.
     */
    private static boolean _wentIntentSetting = false;
    private void goIntentSetting()
    {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        try{
            // Set before startActivity, so the flag stays set even if the launch throws.
            _wentIntentSetting = true;
            startActivity(intent);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent imageReturnedIntent) {
        // Codes with no case here reach only super.onActivityResult.
        switch (requestCode) {
            case CommonDefine.PERMISSION_REQUEST_GAMES:
                GooglePlusBridge.handleActivityResult(requestCode, resultCode, imageReturnedIntent);
                break;

            // image picker request
            case ImageBridge.ImageChoose_request:
                // The image bridge gets only resultCode and the intent, not the request code.
                ImageBridge.handleActivityResult(resultCode, imageReturnedIntent);
                break;

                case CommonDefine.GooglePlusSignin:
                case CommonDefine.GooglePlusSignin2:
                case CommonDefine.GOOGLE_REQUEST_LEADERBOARDS:
                case CommonDefine.GOOGLE_REQUEST_ACHIEVEMENTS:
                    // The request code is passed through, so GooglePlusBridge can switch on it
                    // again.
                    GooglePlusBridge.handleActivityResult(requestCode, resultCode, imageReturnedIntent);
                    break;
        }
        // super runs for every request code, after the bridges.
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
    }

    @Override protected void onDestroy ()
    {
        // Both bridges disconnect before the player quits.
        GoogleBridge.quit();
        GooglePlusBridge.quit();
    	mUnityPlayer.quit();
		super.onDestroy();
    }

    @Override protected void onPause()
    {
		super.onPause();
		mUnityPlayer.pause();
    }

    @Override protected void onResume()
    {
        // The flag is cleared first, so later resumes don't repeat the check.
        if(_wentIntentSetting){
            _wentIntentSetting = false;
            checkPermission();
        }
		super.onResume();
		mUnityPlayer.resume();
    }

    @Override public void onConfigurationChanged(Configuration newConfig)
    {
            super.onConfigurationChanged(newConfig);
            mUnityPlayer.configurationChanged(newConfig);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
            super.onWindowFocusChanged(hasFocus);
            mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
        // ACTION_MULTIPLE events go straight to the player. Other keys take normal dispatch, which
        // reaches onKeyDown and onKeyUp and is injected there.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    @Override public boolean onTouchEvent(MotionEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    /*API12*/ public boolean onGenericMotionEvent(MotionEvent event)
    {
        // Generic motion events, such as joystick input, are injected into the player as well.
        return mUnityPlayer.injectEvent(event);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onNewIntent(Intent intent) {

        // A new intent is repackaged as a c2dm RECEIVE intent carrying the same extras and data,
        // and handed to Firebase's MessageForwardingService. The activity's own intent is not
        // replaced.
        Intent i = new Intent(this, MessageForwardingService.class);
        i.setAction("com.google.android.c2dm.intent.RECEIVE");
        i.putExtras(intent);
        i.setData(intent.getData());
        // Background service starts are restricted from API 26, so the foreground-service start is
        // used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(i);
        }
        else{
            startService(i);
        }
    }
}
