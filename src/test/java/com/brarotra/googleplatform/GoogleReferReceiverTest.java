/*
 * Tests how GoogleReferReceiver turns the referrer extra of an INSTALL_REFERRER broadcast into a
 * channel string. GoogleBridge sends that string to Unity as act 101 in the ext field. setUp
 * points GoogleBridge at a Unity listener so each broadcast yields a message. tearDown clears
 * GoogleBridge's static referSource by reflection so that one test's referrer does not carry into
 * the next.
 */
package com.brarotra.googleplatform;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.brarotra.GoogleBridge;
import com.brarotra.UnityMessages;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GoogleReferReceiverTest {
    @Before
    public void setUp() {
        GoogleBridge.changeUnityListener("Platform", "OnMessage");
    }

    /** Leaves no referrer in GoogleBridge for later tests. */
    @After
    public void tearDown() throws Exception {
        Field referSource = GoogleBridge.class.getDeclaredField("referSource");
        referSource.setAccessible(true);
        referSource.set(null, null);
    }

    /** The channel that one INSTALL_REFERRER broadcast hands to Unity (act 101). */
    private static String channel(String referrer) throws Exception {
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
        if (referrer != null) {
            intent.putExtra("referrer", referrer);
        }
        int before = UnityMessages.all().size();
        new GoogleReferReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
        // Each broadcast must add exactly one message.
        assertEquals(before + 1, UnityMessages.all().size());
        JSONObject message = UnityMessages.last();
        assertEquals(101, message.getInt("act"));
        return message.getString("ext");
    }

    @Test
    public void sourceRules() throws Exception {
        // utm_source wins over pid and c. Without it, pid and c are joined with |, or pid alone is
        // used. With neither, the channel falls back to cgnature.
        assertEquals("src", channel("utm_source=src&pid=p&c=k"));
        assertEquals("p|k", channel("pid=p&c=k"));
        assertEquals("p", channel("pid=p"));
        assertEquals("cgnature", channel("utm_medium=cpc"));
    }

    @Test
    public void userIdRules() throws Exception {
        // A URL-encoded referrer is decoded first, and camel_u_id is appended after ';', as in
        // src;42. With camel_u_id=4 nothing is appended.
        assertEquals("src;42", channel("utm_source%3Dsrc%26camel_u_id%3D42"));
        assertEquals("cgnature;42", channel("camel_u_id=42"));
        assertEquals("src", channel("utm_source=src&camel_u_id=4"));
    }

    @Test
    public void emptyReferrerGivesTheDefaultChannel() throws Exception {
        // An empty referrer and a missing one both give the default channel.
        assertEquals("cgnature", channel(""));
        assertEquals("cgnature", channel(null));
    }
}
