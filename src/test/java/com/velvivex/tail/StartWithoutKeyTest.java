/*
 * Checks that a null or empty app key is refused without starting anything, and that a later start
 * with a real key still works. Each refusal must be logged, and neither may install a crash
 * handler or create the events file. The real start must then replace the handler and reach an
 * upload, logging its device identifier only once.
 */
package com.velvivex.tail;

import static com.velvivex.tail.TailFiles.EVENTS;
import static com.velvivex.tail.TailFiles.LOGS;
import static com.velvivex.tail.TailFiles.UNKNOWN_APP_KEY;
import static com.velvivex.tail.TailFiles.await;
import static com.velvivex.tail.TailFiles.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartWithoutKeyTest {

    @Test
    public void aNullOrEmptyKeyStartsNothingAndLeavesTheRealStartOpen() throws Exception {
        Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
        Tail tail = Tail.getInstance(RuntimeEnvironment.getApplication());

        tail.start(null);
        tail.start("");

        // Three pieces mean the refusal text appears twice: once for null and once for "".
        await(LOGS, logs -> logs.split("Cannot start without an app key").length == 3);
        assertSame(appHandler, Thread.getDefaultUncaughtExceptionHandler());
        // No events file shows that no sampling job ran.
        assertFalse(file(EVENTS).exists());

        tail.start(UNKNOWN_APP_KEY);

        assertNotSame(appHandler, Thread.getDefaultUncaughtExceptionHandler());
        String logs = await(LOGS, "Uploading data to Tail");
        // Two pieces mean one "Starting" line, so the refused keys did not count as a start.
        assertEquals(logs, 2, logs.split("Starting with device identifier").length);
    }
}
