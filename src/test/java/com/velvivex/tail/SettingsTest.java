/*
 * Checks that settings fetched from the test backend in seconds are saved in milliseconds. The
 * stub's settings file is read from the working folder to know the served values. Every served key
 * must be saved as its value times 1000, and last_settings_update must be stamped during the
 * start. The events must also survive the first prune run under the new settings.
 */
package com.velvivex.tail;

import static com.velvivex.tail.TailFiles.EVENTS;
import static com.velvivex.tail.TailFiles.KNOWN_APP_KEY;
import static com.velvivex.tail.TailFiles.LOGS;
import static com.velvivex.tail.TailFiles.SETTINGS;
import static com.velvivex.tail.TailFiles.await;
import static com.velvivex.tail.TailFiles.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void theBackendsSecondsAreSavedAsMilliseconds() throws Exception {
        // The path is relative, so the test must run from the folder that holds stubs.
        JSONObject served = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/settings.json"))));
        long before = System.currentTimeMillis();

        Tail.getInstance(RuntimeEnvironment.getApplication()).start(KNOWN_APP_KEY);

        // Waiting for last_settings_update means the saved file was written after the fetch, not
        // left from an earlier state.
        JSONObject saved = new JSONObject(await(SETTINGS, "last_settings_update"));
        for (Iterator<String> keys = served.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Every served key is read as a long, so each value must be numeric. For example, a
            // served 3 must be saved as 3000.
            assertEquals(key, served.getLong(key) * 1000, saved.getLong(key));
        }
        // 30 days, past what an int holds in milliseconds
        assertEquals(2592000000L, saved.getLong("prune_max_age"));
        long updated = saved.getLong("last_settings_update");
        // The stamp must lie between the moment before start and now.
        assertTrue(updated >= before && updated <= System.currentTimeMillis());
        // The first prune ran with these settings before this log, and the fresh events survive it.
        await(LOGS, "Uploading data to Tail");
        assertTrue(read(EVENTS), read(EVENTS).contains("\"network\""));
    }
}
