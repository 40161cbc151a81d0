/*
 * Checks that a first start runs every job on the data an earlier run saved, and that a refused
 * upload keeps that data. It also checks that a second start does nothing. Saved events and logs
 * are written first, and the app's crash handler is captured. After start, Tail's handler must
 * replace it, and the samples must sit beside the saved event. The log must show the device
 * identifier and a settings update, and a repeated start must log that Tail is already started.
 */
package com.velvivex.tail;

import static com.velvivex.tail.TailFiles.EVENTS;
import static com.velvivex.tail.TailFiles.LOGS;
import static com.velvivex.tail.TailFiles.UNKNOWN_APP_KEY;
import static com.velvivex.tail.TailFiles.await;
import static com.velvivex.tail.TailFiles.read;
import static com.velvivex.tail.TailFiles.writeSavedEventAndLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startRunsTheJobsOnSavedDataOnceAndARefusedUploadKeepsIt() throws Exception {
        writeSavedEventAndLog();
        Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
        Tail tail = Tail.getInstance(RuntimeEnvironment.getApplication());

        tail.start(UNKNOWN_APP_KEY);

        // Tail installs its own default handler on start, so the handler must change.
        assertNotSame(appHandler, Thread.getDefaultUncaughtExceptionHandler());
        // Waiting for the network event lets the samples be written. The loop then checks the
        // saved event and each of the other sample types.
        String events = await(EVENTS, "\"network\"");
        for (String type : new String[] {"saved-event", "cpu", "disk", "memory"}) {
            assertTrue(type + " missing: " + events, events.contains("\"" + type + "\""));
        }
        // The stand-in refuses the unknown key, so the saved event and log stay.
        String logs = await(LOGS, "Server did not receive events");
        assertTrue(logs, logs.contains("saved log"));
        assertTrue(logs, logs.contains("Starting with device identifier: " + tail.getDeviceKey()));
        assertTrue(logs, logs.contains("Updating settings from Tail"));

        tail.start(UNKNOWN_APP_KEY);
        await(LOGS, "Already started Tail SDK");
        // Splitting gives two pieces when the text appears once, so the second start did not log a
        // second device identifier.
        assertEquals(2, read(LOGS).split("Starting with device identifier").length);
    }
}
