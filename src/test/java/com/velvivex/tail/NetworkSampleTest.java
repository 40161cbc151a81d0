/*
 * Checks that each network event reports the bytes received and sent since the previous sample. A
 * Robolectric shadow of TrafficStats returns counters that the test sets. Tail is started at
 * 1000/400, the counters are raised to 1600/700, and the clock is advanced to bring the next
 * sample due. The second event must then hold the differences.
 */
package com.velvivex.tail;

import static com.velvivex.tail.TailFiles.EVENTS;
import static com.velvivex.tail.TailFiles.UNKNOWN_APP_KEY;
import static com.velvivex.tail.TailFiles.await;
import static com.velvivex.tail.TailFiles.events;
import static org.junit.Assert.assertEquals;

import android.net.TrafficStats;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NetworkSampleTest.Counters.class)
public class NetworkSampleTest {

    /** The host's traffic counters, which Robolectric leaves unsupported (-1). */
    @Implements(TrafficStats.class)
    public static class Counters {
        /**
         * Volatile because the test thread writes these values while Tail's thread reads them.
         */
        static volatile long rx;
        static volatile long tx;

        @Implementation
        protected static long getUidRxBytes(int uid) {
            // The uid argument is ignored, so every uid reports the same counter.
            return rx;
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return tx;
        }
    }

    @Test
    public void aNetworkEventHoldsTheBytesSinceTheLastSample() throws Exception {
        Counters.rx = 1000;
        Counters.tx = 400;
        Tail.getInstance(RuntimeEnvironment.getApplication()).start(UNKNOWN_APP_KEY);
        // The first event carries the full counters, since no earlier sample exists to subtract
        // from.
        JSONObject first = events(await(EVENTS, "\"network\""), "network").get(0);
        Counters.rx = 1600;
        Counters.tx = 700;

        // The next sample is due after interval_network: 3 seconds by default and from the stand-in.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));

        // Splitting on "network" gives three pieces when the type appears twice, because the
        // array's closing bracket follows the last one. Index 1 is the second network event.
        JSONObject second = events(await(EVENTS, content -> content.split("\"network\"").length == 3), "network").get(1);
        assertEquals(1000, first.getLong("rx_bytes"));
        assertEquals(400, first.getLong("tx_bytes"));
        // 1600 - 1000 = 600 received and 700 - 400 = 300 sent.
        assertEquals(600, second.getLong("rx_bytes"));
        assertEquals(300, second.getLong("tx_bytes"));
    }
}
