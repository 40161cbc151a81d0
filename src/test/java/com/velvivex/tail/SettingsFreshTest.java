/*
 * Checks that settings saved a minute ago are kept as they are, and that none are fetched at
 * start. Tail is started with a key the test backend accepts, so a fetch could have succeeded. It
 * must log that the settings are up to date and never log an update. The file must stay byte for
 * byte as written.
 */
package com.velvivex.tail;

import static com.velvivex.tail.TailFiles.KNOWN_APP_KEY;
import static com.velvivex.tail.TailFiles.LOGS;
import static com.velvivex.tail.TailFiles.SETTINGS;
import static com.velvivex.tail.TailFiles.await;
import static com.velvivex.tail.TailFiles.read;
import static com.velvivex.tail.TailFiles.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsFreshTest {

    @Test
    public void settingsFresherThanTheirExpirationAreNotFetched() throws Exception {
        // last_settings_update is in milliseconds and set to 60000 ms before now.
        String fresh = "{\"interval_cpu\":7000,\"last_settings_update\":" + (System.currentTimeMillis() - 60000) + "}";
        write(SETTINGS, fresh);

        Tail.getInstance(RuntimeEnvironment.getApplication()).start(KNOWN_APP_KEY);

        String logs = await(LOGS, "Settings are up-to-date");
        assertFalse(logs, logs.contains("Updating settings from Tail"));
        // An exact string match shows the file was not rewritten, not even with the same values.
        assertEquals(fresh, read(SETTINGS));
    }
}
