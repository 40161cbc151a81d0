/*
 * Checks that Tail saves a crash to its events file before it hands the exception to the handler
 * the app had installed. The app's handler is set before start, so Tail wraps it. A worker thread
 * then throws, and the app's handler copies the events file as it stands at that moment. That copy
 * must hold exactly one crash event with the exception's class and message.
 */
package com.velvivex.tail;

import static com.velvivex.tail.TailFiles.EVENTS;
import static com.velvivex.tail.TailFiles.UNKNOWN_APP_KEY;
import static com.velvivex.tail.TailFiles.events;
import static com.velvivex.tail.TailFiles.read;
import static org.junit.Assert.assertEquals;

import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashTest {

    @Test
    public void aCrashIsSavedBeforeTheAppsOwnHandlerRuns() throws Exception {
        // A one-element array lets the handler lambda store a result, since a lambda cannot assign
        // a local variable.
        String[] eventsSeenByTheApp = new String[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                eventsSeenByTheApp[0] = read(EVENTS);
            } catch (Exception ex) {
                // The exception text is stored instead of events, so the JSON parse below fails
                // and the test fails with it.
                eventsSeenByTheApp[0] = ex.toString();
            }
        });
        Tail.getInstance(RuntimeEnvironment.getApplication()).start(UNKNOWN_APP_KEY);

        Thread worker = new Thread(() -> {
            throw new IllegalStateException("worker failed");
        });
        worker.start();
        // The uncaught handler runs on the worker thread before it ends, so join returns only
        // after the copy has been taken.
        worker.join();

        List<JSONObject> crashes = events(eventsSeenByTheApp[0], "crash");
        assertEquals(1, crashes.size());
        // The name is the Class's toString, with its "class " prefix.
        assertEquals("class java.lang.IllegalStateException", crashes.get(0).getString("name"));
        assertEquals("worker failed", crashes.get(0).getString("message"));
    }
}
