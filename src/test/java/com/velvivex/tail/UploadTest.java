/*
 * Checks that an upload the backend accepts empties the events and logs files, and that uploads
 * then repeat at the Wi-Fi interval. A connected Wi-Fi network is set on the shadowed
 * ConnectivityManager, and saved data is written before starting with an accepted key. The first
 * upload must remove the saved log and event with no refusal logged. A new log line with a
 * non-ASCII character must be uploaded and removed after the clock moves five seconds.
 */
package com.velvivex.tail;

import static com.velvivex.tail.TailFiles.EVENTS;
import static com.velvivex.tail.TailFiles.KNOWN_APP_KEY;
import static com.velvivex.tail.TailFiles.LOGS;
import static com.velvivex.tail.TailFiles.await;
import static com.velvivex.tail.TailFiles.read;
import static com.velvivex.tail.TailFiles.writeSavedEventAndLog;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    @Test
    public void anAcceptedUploadEmptiesEventsAndLogsAndRepeatsAtTheWifiInterval() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An active connected Wi-Fi network makes the Wi-Fi upload interval the one that applies.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        writeSavedEventAndLog();
        Tail tail = Tail.getInstance(app);

        tail.start(KNOWN_APP_KEY);

        String logs = await(LOGS, "Uploading data to Tail");
        // Neither the saved log nor a refusal message may be left after the upload.
        assertFalse(logs, logs.contains("saved log") || logs.contains("Server did not receive events"));
        String events = await(EVENTS, "\"network\"");
        assertFalse(events, events.contains("saved-event"));

        // The é checks that a non-ASCII message goes through saving and uploading.
        tail.log("sent with the next upload: café");
        // Waiting until the line is saved makes sure the clock moves only after it is in the file.
        await(LOGS, "sent with the next upload: café");
        // The stand-in's interval_upload_wifi
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        // The line leaves the file only when an accepted upload has cleared the logs.
        await(LOGS, content -> !content.contains("sent with the next upload: café"));
        assertFalse(read(LOGS).contains("Server did not receive events"));
    }
}
