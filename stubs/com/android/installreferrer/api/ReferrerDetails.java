/*
 * Stand-in for the install referrer client's answer (see InstallReferrerClient): the referrer
 * that the install recorded.
 */
package com.android.installreferrer.api;

public class ReferrerDetails {
    private final String installReferrer;

    ReferrerDetails(String installReferrer) {
        this.installReferrer = installReferrer;
    }

    public String getInstallReferrer() {
        return installReferrer;
    }
}
