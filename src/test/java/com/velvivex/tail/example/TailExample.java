/*
 * Runs Tail as a small example app inside Robolectric and lets it work for about a minute of app
 * time. Its log output is sent to standard output, and the package is given a version name before
 * Tail is created. After start and one log line, the loop alternates short real sleeps with shadow
 * clock jumps. The real sleeps give Tail's thread time to run whatever work the jumps have made
 * due.
 */
package com.velvivex.tail.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import com.velvivex.tail.Tail;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * An example app that starts Tail, run on Robolectric: see the README for its command. It is not part
 * of the test run. The app key comes from -DappKey, by default one the backend stand-in knows.
 */
@RunWith(RobolectricTestRunner.class)
public class TailExample {

    @Test
    public void run() throws Exception {
        // Sends Robolectric's log output to standard output, so Tail's log lines can be seen in
        // the console.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // The app's own version, which Robolectric's default package lacks
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";

        Tail tail = Tail.getInstance(app);
        // With no -DappKey set, the key the test backend accepts is used.
        tail.start(System.getProperty("appKey", "demo-app-key"));
        tail.log("Hello from the example app");

        // About a minute of app time, in steps, so that sampling and uploads repeat
        for (int step = 0; step < 6; step++) {
            Thread.sleep(1000);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        }
        // One more real second lets work that the last clock jump made due finish before the run
        // ends.
        Thread.sleep(1000);
    }
}
