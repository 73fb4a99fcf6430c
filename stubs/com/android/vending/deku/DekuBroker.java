/*
 * Stand-in for the Play Store's Deku broker and the controller service it hands out, which can't
 * be had here. It speaks the protocol of com.google.android.play.deku from the Play Store's side:
 * connect (transaction 1 of the broker) is answered by calling the game's callback onConnected with
 * a controller binder and extras holding dekuPlayVersion and dekuClientFeatureFlags. The controller
 * writes one log line per call it receives under the tag "DekuController"; the send methods make
 * the callback's other calls, and GameStateLogger writes each game state it is handed under the
 * same tag. A run registers the broker for the bind intent (Robolectric's bindService shadow)
 * where the Play Store would serve it.
 */
package com.android.vending.deku;

import android.graphics.Rect;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.util.TreeSet;

public final class DekuBroker extends Binder {
    public static final String TAG = "DekuController";
    private static final String PROTOCOL = "com.google.android.play.deku.protocol.";

    private final int playVersion;
    private final Bundle featureFlags;
    private final Binder controller = new Controller();
    private IBinder callback;

    public DekuBroker(int playVersion, Bundle featureFlags) {
        this.playVersion = playVersion;
        this.featureFlags = featureFlags;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(PROTOCOL + "IDekuBrokerService");
        callback = data.readStrongBinder();
        Log.i(TAG, "connect " + data.readString() + " client version " + data.readInt());
        Bundle extras = new Bundle();
        extras.putInt("dekuPlayVersion", playVersion);
        extras.putBundle("dekuClientFeatureFlags", featureFlags);
        Parcel call = callbackCall();
        call.writeStrongBinder(controller);
        writeBundle(call, extras);
        send(1, call);
        return true;
    }

    public void sendError(int errorCode, Bundle extras) throws RemoteException {
        Parcel call = callbackCall();
        call.writeInt(errorCode);
        writeBundle(call, extras);
        send(2, call);
    }

    public void sendEvent(Bundle extras) throws RemoteException {
        Parcel call = callbackCall();
        writeBundle(call, extras);
        send(3, call);
    }

    public void sendStopCapture(Bundle extras) throws RemoteException {
        Parcel call = callbackCall();
        writeBundle(call, extras);
        send(4, call);
    }

    public void sendPlayTreatmentInfo(int playTreatment, Bundle extras) throws RemoteException {
        Parcel call = callbackCall();
        call.writeInt(playTreatment);
        writeBundle(call, extras);
        send(5, call);
    }

    public void sendSidekickRenderedInfo(boolean sidekickRendered, Bundle extras) throws RemoteException {
        Parcel call = callbackCall();
        call.writeInt(sidekickRendered ? 1 : 0);
        writeBundle(call, extras);
        send(6, call);
    }

    /** registered true sends registerGameStateListener, false unregisterGameStateListener. */
    public void sendGameStateListener(boolean registered, IBinder listener, String sessionId, Bundle extras)
            throws RemoteException {
        Parcel call = callbackCall();
        call.writeStrongBinder(listener);
        call.writeString(sessionId);
        writeBundle(call, extras);
        send(registered ? 7 : 8, call);
    }

    private Parcel callbackCall() {
        Parcel call = Parcel.obtain();
        call.writeInterfaceToken(PROTOCOL + "IDekuControllerCallback");
        return call;
    }

    private void send(int code, Parcel call) throws RemoteException {
        try {
            callback.transact(code, call, null, IBinder.FLAG_ONEWAY);
        } finally {
            call.recycle();
        }
    }

    private static void writeBundle(Parcel parcel, Bundle bundle) {
        if (bundle == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            bundle.writeToParcel(parcel, 0);
        }
    }

    private static String readBundle(Parcel parcel) {
        if (parcel.readInt() == 0) {
            return "null";
        }
        Bundle bundle = Bundle.CREATOR.createFromParcel(parcel);
        StringBuilder text = new StringBuilder("{");
        for (String key : new TreeSet<>(bundle.keySet())) {
            text.append(text.length() > 1 ? ", " : "").append(key).append('=').append(bundle.get(key));
        }
        return text.append('}').toString();
    }

    /** The controller service: logs each call with its arguments. */
    private static final class Controller extends Binder {
        private static final String[] ACTIVITY_CALLS = {
            "onActivityCreated", "onActivityStarted", "onActivityResumed",
            "onActivityPaused", "onActivityStopped", "onActivityDestroyed"
        };

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < 1 || code > 9) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(PROTOCOL + "IDekuControllerService");
            String line;
            if (code == 3) {
                line = "onActivityResumed " + data.readString() + " token " + (data.readStrongBinder() != null)
                        + " " + readBundle(data);
            } else if (code <= 6) {
                line = ACTIVITY_CALLS[code - 1] + " " + data.readString() + " " + readBundle(data);
            } else if (code == 7) {
                line = "onWindowUpdated token " + (data.readStrongBinder() != null) + " " + readBundle(data);
            } else if (code == 8) {
                String bounds = data.readInt() == 0 ? "null" : Rect.CREATOR.createFromParcel(data).toShortString();
                line = "onDisplayChanged " + bounds + " " + data.readInt() + " " + readBundle(data);
            } else {
                line = "logException " + data.readInt() + " " + data.readString();
            }
            Log.i(TAG, line);
            return true;
        }
    }

    /** A game state listener of the controller: logs each game state it is handed. */
    public static final class GameStateLogger extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(PROTOCOL + "IGameStateListener");
            Log.i(TAG, "onGameStateChanged " + data.readString() + " " + readBundle(data));
            return true;
        }
    }
}
