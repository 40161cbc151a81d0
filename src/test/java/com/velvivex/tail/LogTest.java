/*
 * Checks that a message passed to Tail's log is saved on its own with a timestamp in GMT. The
 * default zone is moved well away from GMT first. The message is logged between two GMT stamps
 * taken by the test, and the saved stamp must fall between them.
 */
package com.velvivex.tail;

import static com.velvivex.tail.TailFiles.LOGS;
import static com.velvivex.tail.TailFiles.UNKNOWN_APP_KEY;
import static com.velvivex.tail.TailFiles.await;
import static com.velvivex.tail.TailFiles.timestamp;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    @Test
    public void aLoggedMessageIsSavedWithItsGmtTime() throws Exception {
        // A zone far from GMT, so that a timestamp in local time would show.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        Tail tail = Tail.getInstance(RuntimeEnvironment.getApplication());
        tail.start(UNKNOWN_APP_KEY);
        // Both bounds use the same fixed-width, second-precision format as Tail, so comparing the
        // strings compares the times. A stamp in the same second as a bound compares equal and
        // passes.
        String before = timestamp(System.currentTimeMillis());

        tail.log("The app logged this");

        String after = timestamp(System.currentTimeMillis());
        JSONArray logs = new JSONArray(await(LOGS, "The app logged this"));
        for (int i = 0; i < logs.length(); i++) {
            JSONObject log = logs.getJSONObject(i);
            // Exact equality requires an entry holding the message with nothing added to it.
            if (log.getString("message").equals("The app logged this")) {
                String stamp = log.getString("timestamp");
                assertTrue(stamp, stamp.compareTo(before) >= 0 && stamp.compareTo(after) <= 0);
                return;
            }
        }
        // Reached only when no entry's message equals the logged text exactly.
        fail("no entry with the message alone: " + logs);
    }
}
