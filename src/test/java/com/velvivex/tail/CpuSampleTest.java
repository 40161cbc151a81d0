/*
 * Starts Tail with an app key the test backend refuses and checks the first CPU event it records.
 * The events file is polled until a whole JSON array holding a "cpu" event appears. The event's
 * thread list must match its thread count, and every thread must carry a positive priority and a
 * state. The thread named Tail must be listed as RUNNABLE.
 */
package com.velvivex.tail;

import static com.velvivex.tail.TailFiles.EVENTS;
import static com.velvivex.tail.TailFiles.UNKNOWN_APP_KEY;
import static com.velvivex.tail.TailFiles.await;
import static com.velvivex.tail.TailFiles.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CpuSampleTest {

    @Test
    public void aCpuEventListsEachThread() throws Exception {
        Tail.getInstance(RuntimeEnvironment.getApplication()).start(UNKNOWN_APP_KEY);

        // Only the first cpu event is read, so later samples added while polling do not change the
        // outcome.
        JSONObject cpu = events(await(EVENTS, "\"cpu\""), "cpu").get(0);

        assertTrue(cpu.has("usage"));
        JSONArray threads = cpu.getJSONArray("cpu_threads_attributes");
        // The reported count must equal the number of listed threads, so no thread is left out of
        // the list.
        assertEquals(threads.length(), cpu.getInt("thread_count"));
        boolean tailThread = false;
        for (int i = 0; i < threads.length(); i++) {
            JSONObject thread = threads.getJSONObject(i);
            // The thread's own JSON is the failure message, so a failure shows which thread broke
            // the rule.
            assertTrue(thread.toString(), thread.getInt("priority") > 0 && thread.has("state"));
            // The flag is ORed across the loop, so a single RUNNABLE thread named Tail anywhere in
            // the list is enough to pass.
            tailThread |= thread.getString("name").equals("Tail") && thread.getString("state").equals("RUNNABLE");
        }
        assertTrue(threads.toString(), tailThread);
    }
}
