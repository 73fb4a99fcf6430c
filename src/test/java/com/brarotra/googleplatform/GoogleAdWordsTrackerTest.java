/*
 * Tests GoogleAdWordsTracker's event and remarketing calls by reading what
 * AdWordsConversionReporter logs under its tag. A UnityPlayerActivity is started before each test,
 * and the main looper is drained before the log is read.
 */
package com.brarotra.googleplatform;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brarotra.UnityPlayerActivity;
import com.google.ads.conversiontracking.AdWordsConversionReporter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleAdWordsTrackerTest {
    @Before
    public void setUp() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    private static List<String> reports() {
        // Draining the main looper first lets any report posted there reach the log.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> reports = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AdWordsConversionReporter.TAG)) {
            reports.add(item.msg);
        }
        return reports;
    }

    @Test
    public void eventConversionIsRepeatableOnlyForOne() {
        // A repeat flag of 1 gives repeatable=true, and 0 gives repeatable=false.
        GoogleAdWordsTracker.sendEventConversion("123", "buy", "4.99", 1);
        GoogleAdWordsTracker.sendEventConversion("123", "buy", "4.99", 0);
        assertEquals(List.of(
                "conversion 123 label=buy value=4.99 repeatable=true",
                "conversion 123 label=buy value=4.99 repeatable=false"), reports());
    }

    @Test
    public void remarketingKeepsOnlyPiecesWithAValue() {
        // The string is split on ';', and a piece is kept only when it has '=' and a non-empty
        // value. This drops "bad" and "k3=", leaving k1 and k2.
        GoogleAdWordsTracker.sendRemarketConversion("456", "k1=v1;bad;k2=v2;k3=");
        assertEquals(List.of("remarketing 456 {k1=v1, k2=v2}"), reports());
    }

    @Test
    public void shortRemarketingStringSendsNoParameters() {
        // Strings of length 0 or 1 still send the conversion, but with no parameter map.
        GoogleAdWordsTracker.sendRemarketConversion("456", "");
        GoogleAdWordsTracker.sendRemarketConversion("456", "a");
        assertEquals(List.of("remarketing 456", "remarketing 456"), reports());
    }
}
