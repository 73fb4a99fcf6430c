package com.brarotra.googleplatform;

public class GoogleConnector
{
    /**
     * Single shared instance; errorcode is static and set from outside this class.
     */
    public static final GoogleConnector instance = new GoogleConnector();

    public static int errorcode = 0;

    private GoogleConnector()
    {
    }

    /**
     * Error codes 0 and 2 both count as available, so a required service update still counts as
     * usable.
     */
    public boolean  isGooglePlayAvailable()
    {
        // 0: success, 2: service version update required
        return errorcode == 0 || errorcode == 2;
    }

    public interface GoogleLoginCallback
    {
        void onLoginFinished(String token);
    }
}
