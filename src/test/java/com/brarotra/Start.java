package com.brarotra;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.deku.DekuBroker;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: Robolectric hosts the program as Android would, starting the manifest's
 * launcher activity, and the Unity messages it produces are printed.
 * Run with: mvn -B -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The Play Store's Deku broker stand-in answers the bind intent where the Play Store would.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.play.deku.action.BIND_DEKU_BROKER_SERVICE").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "DekuBroker"), new DekuBroker(1, new Bundle()));
        // Android creates the manifest's content providers before the first activity; Robolectric
        // creates one only when it is first resolved.
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            app.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
        // As on a device, the launcher's context is tied to its display (density and display id).
        System.setProperty("robolectric.createActivityContexts", "true");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String launcher = launch.getComponent().getClassName();
        Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), launch).setup();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Started " + launcher);
        for (String message : UnityMessages.all()) {
            System.out.println("Unity message: " + message);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(DekuBroker.TAG)) {
            System.out.println("Deku controller: " + item.msg);
        }
    }
}
