package com.brarotra;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Reads back what the Unity stand-in was handed, from its log lines. */
public final class UnityMessages {
    private static final String SEND = "UnitySendMessage ";

    /** The messages handed to UnitySendMessage so far, oldest first. */
    public static List<String> all() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            if (item.msg.startsWith(SEND)) {
                messages.add(item.msg.substring(item.msg.indexOf(": ") + 2));
            }
        }
        return messages;
    }

    /** The last message, read as JSON. */
    public static JSONObject last() throws JSONException {
        List<String> messages = all();
        return new JSONObject(messages.get(messages.size() - 1));
    }

    /** The player calls (pause, resume, ...) logged so far. */
    public static List<String> playerCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            if (!item.msg.startsWith(SEND)) {
                calls.add(item.msg);
            }
        }
        return calls;
    }

    private UnityMessages() {
    }
}
