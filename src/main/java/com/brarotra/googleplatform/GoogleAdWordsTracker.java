/*
 * Static bridge that sends conversion and remarketing reports to the AdWords conversion-tracking
 * library. Each report runs on the current Unity activity's UI thread and uses the application
 * context. sendEventConversion passes its arguments straight through and turns the int repeat into
 * a boolean. sendRemarketConversion first parses a "key=value;key=value" string into a parameter
 * map, and reports without parameters when that string is null or shorter than two characters.
 */
package com.brarotra.googleplatform;

import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.ads.conversiontracking.AdWordsRemarketingReporter;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

public class GoogleAdWordsTracker
{
    private GoogleAdWordsTracker ()
    {

    }

    public static void sendEventConversion(final String convId, final String eventLabel, final String eventVal, final int repeat)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Only repeat == 1 marks the conversion as repeatable; 0, 2 or any other value
                // passes false.
                AdWordsConversionReporter.reportWithConversionId(UnityPlayer.currentActivity.getApplicationContext()
                        , convId, eventLabel, eventVal, repeat == 1);
            }
        });
    }

    public static void sendRemarketConversion(final String convId, final String extData)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // A string of length 0 or 1 counts as absent, so the parameterless report in the
                // else branch is used; for example, "a" reports with no parameters.
                if (extData != null && extData.length() > 1)
                {
                    String[] data = extData.split(";");
                    // A string made only of semicolons, such as ";;", splits to an empty array,
                    // and then no report is sent at all.
                    if (data.length > 0)
                    {
                        Map<String, Object> params = new HashMap<String, Object>();
                        for (String entry: data)
                        {
                            // Entries without '=' are skipped. For "a=b=c" only "b" is kept as the
                            // value of "a", and a later duplicate key overwrites an earlier one.
                            String[] key_val = entry.split("=");
                            if (key_val.length > 1)
                            {
                                params.put(key_val[0], key_val[1]);
                            }
                        }

                        AdWordsRemarketingReporter.reportWithConversionId(UnityPlayer.currentActivity.getApplicationContext(), convId, params);
                    }
                }
                else
                {
                    AdWordsRemarketingReporter.reportWithConversionId(UnityPlayer.currentActivity.getApplicationContext(), convId);
                }
            }
        });
    }
}
