/*
 * Stand-in for Firebase's Unity messaging service, which the served firebase-messaging does not
 * hold. It hands the message of a c2dm RECEIVE intent (its extras and data) on to the game, as the
 * Unity engine stand-in does: one UnitySendMessage log line.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class MessageForwardingService extends Service {
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    public static void enqueueWork(Context context, Intent intent) {
        handleIntent(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static void handleIntent(Intent intent) {
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
            return;
        }
        JSONObject message = new JSONObject();
        try {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    message.put(key, String.valueOf(extras.get(key)));
                }
            }
            if (intent.getData() != null) {
                message.put("data", intent.getData().toString());
            }
        } catch (Exception e) {
            return;
        }
        UnityPlayer.UnitySendMessage("FirebaseMessaging", "OnMessageReceived", message.toString());
    }
}
