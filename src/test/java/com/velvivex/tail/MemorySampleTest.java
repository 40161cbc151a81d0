/*
 * Checks that a memory event holds heap figures that agree with each other. Free memory must be
 * positive and less than the total. The total must not exceed the JVM's maximum heap, and used
 * must be exactly total minus free.
 */
package com.velvivex.tail;

import static com.velvivex.tail.TailFiles.EVENTS;
import static com.velvivex.tail.TailFiles.UNKNOWN_APP_KEY;
import static com.velvivex.tail.TailFiles.await;
import static com.velvivex.tail.TailFiles.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MemorySampleTest {

    @Test
    public void aMemoryEventHoldsTheHeapFigures() throws Exception {
        Tail.getInstance(RuntimeEnvironment.getApplication()).start(UNKNOWN_APP_KEY);

        JSONObject memory = events(await(EVENTS, "\"memory\""), "memory").get(0);

        long total = memory.getLong("total_bytes");
        long free = memory.getLong("free_bytes");
        // The event is the failure message, so all three figures show when the check fails.
        assertTrue(memory.toString(), free > 0 && total > free && total <= Runtime.getRuntime().maxMemory());
        // For example, a total of 64000000 and a free of 40000000 must give a used of 24000000.
        assertEquals(total - free, memory.getLong("used_bytes"));
    }
}
