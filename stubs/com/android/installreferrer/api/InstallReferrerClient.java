/*
 * Stand-in for the install referrer client, which only reaches the Play Store's referrer service
 * and so can't run here. The referrer that the install recorded is the system property
 * "install.referrer", set by a run where the Play Store would record it. Connecting answers OK
 * when a referrer was recorded and SERVICE_UNAVAILABLE when none was, on the main thread as the
 * service would.
 */
package com.android.installreferrer.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

public class InstallReferrerClient {
    public static final String REFERRER_PROPERTY = "install.referrer";

    public static class InstallReferrerResponse {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
        public static final int FEATURE_NOT_SUPPORTED = 2;
        public static final int DEVELOPER_ERROR = 3;
        public static final int PERMISSION_ERROR = 4;
    }

    public static class Builder {
        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }

    private String referrer;
    private boolean ready;

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final InstallReferrerStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                referrer = System.getProperty(REFERRER_PROPERTY);
                ready = referrer != null;
                listener.onInstallReferrerSetupFinished(ready ? InstallReferrerResponse.OK : InstallReferrerResponse.SERVICE_UNAVAILABLE);
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public ReferrerDetails getInstallReferrer() throws RemoteException {
        if (!ready) {
            throw new IllegalStateException("Service not connected.");
        }
        return new ReferrerDetails(referrer);
    }
}
