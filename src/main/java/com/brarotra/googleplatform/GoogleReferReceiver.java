/*
 * Broadcast receiver that turns an install referrer string into a channel label and passes it to
 * GoogleBridge.setReferSource. The URL-decoded referrer is split into '&'-separated key=value
 * pairs. The channel comes from utm_source; failing that from pid, joined with c by '|'; failing
 * both, from the default. A camel_u_id longer than one character is then appended after ';'. A
 * missing or empty referrer reports the default channel directly.
 */
package com.brarotra.googleplatform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brarotra.GoogleBridge;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class GoogleReferReceiver extends BroadcastReceiver
{
    private static final String default_channel = "cgnature";
    private static final String referrerSourceKey1 = "utm_source";
    private static final String referrerSourceKey2 = "pid";
    private static final String referrerSourceKey3 = "c";

    private static final String CamelUId = "camel_u_id";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            String fetchedReferrer = intent.getStringExtra("referrer");
            if (fetchedReferrer == null || fetchedReferrer.length() == 0)
            {
                GoogleBridge.setReferSource(default_channel);
                return;
            }

            // Decoding happens before splitting, so an encoded '&' or '=' inside a value also acts
            // as a separator.
            String referrer_body = URLDecoder.decode(fetchedReferrer, "UTF-8");
            Map<String, String> params = new HashMap<String, String>();
            String[] pairs = referrer_body.split("&");
            for (String pair: pairs)
            {
                // Pairs without '=' are dropped, only the text between the first and second '=' is
                // kept as the value, and a repeated key keeps its last value.
                String[] entry = pair.split("=");
                if (entry.length >= 2)
                {
                    params.put(entry[0], entry[1]);
                }
            }

            // For "pid=net&c=spring&camel_u_id=42" there is no utm_source, so channel becomes
            // "net|spring", and then "net|spring;42".
            String channel = params.get(referrerSourceKey1);
            if (channel == null)
            {
                // pid is consulted only when utm_source is absent, and c is ignored unless pid is
                // present.
                channel = params.get(referrerSourceKey2);
                if (channel != null)
                {
                    String c = params.get(referrerSourceKey3);
                    if (c != null)
                    {
                        channel += "|" + c;
                    }
                }
            }

            if (channel == null)
            {
                channel = default_channel;
            }

            String u_id = params.get(CamelUId);
            // A one-character id is ignored, as is an empty one.
            if (u_id != null && u_id.length() > 1)
            {
                channel += ";" + u_id;
            }

            GoogleBridge.setReferSource(channel);
        }
        catch (IllegalArgumentException e)
        {
            // A referrer that can't be decoded still sets the default channel.
            e.printStackTrace();
            GoogleBridge.setReferSource(default_channel);
        }
        catch (Exception e)
        {
            // Other failures are only logged; no referral source is set on this path.
            e.printStackTrace();
        }
    }
}
