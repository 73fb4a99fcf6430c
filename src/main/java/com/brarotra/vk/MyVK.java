/*
 * Activity that runs the VK login flow. On creation it sets a layout looked up by name and starts
 * VK.login with the wall scope. The result comes back through onActivityResult. A valid token goes
 * to InitSDK, which forwards it to the registered listener. The activity finishes on every result
 * VK handles: valid, invalid or failed. Results VK does not claim go to the default handler.
 */
package com.brarotra.vk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.vk.api.sdk.VK;
import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.auth.VKScope;

import java.util.Arrays;

public class MyVK extends Activity {
    VKScope[] loginScopes = {VKScope.WALL};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.Debug("MyVK.onCreate 1");

        String packageName = getPackageName();
        // The layout is found by name at runtime, so the "activity_my_vk" resource must exist in
        // the app package.
        setContentView(getResources().getIdentifier("activity_my_vk", "layout", packageName));
        VK.login(this, Arrays.asList(loginScopes));

        Logger.Debug("MyVK.onCreate 2");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.Debug("MyVK.onActivityResult 1 requestCode="+requestCode+" resultCode="+resultCode);

        // VK.onActivityResult returns whether this result belonged to its login request.
        final boolean switchResult = VK.onActivityResult(requestCode, resultCode, data, new VKAuthCallback() {
            @Override
            public void onLogin(VKAccessToken result) {
                Logger.Debug("MyVK.onActivityResult 2");
                if (result.isValid()) {
                    Logger.Debug("MyVK.onActivityResult 3");
                    // The token reaches the singleton before finish, so the listener gets it even
                    // though this activity is closing.
                    InitSDK.SDKManager().setVKCallback(result);
                    MyVK.this.finish();

                    Logger.Debug("MyVK.onActivityResult 4");
                }
                else {
                    Logger.Debug("MyVK.onActivityResult 5");
                    MyVK.this.finish();

                    Logger.Debug("MyVK.onActivityResult 6");
                }

                Logger.Debug("MyVK.onActivityResult 7");
            }

            @Override
            public void onLoginFailed(int i) {
                Logger.Debug("MyVK.onActivityResult 8");
                MyVK.this.finish();

                Logger.Debug("MyVK.onActivityResult 9");
            }
        });
        if (!switchResult) {
            Logger.Debug("MyVK.onActivityResult 10");
            super.onActivityResult(requestCode, resultCode, data);
            Logger.Debug("MyVK.onActivityResult 11");
        }
    }
}
