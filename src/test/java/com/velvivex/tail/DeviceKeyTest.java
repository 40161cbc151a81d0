/*
 * Checks that the device key is the SHA-1 of the Android ID followed by the package name, written
 * as hex. The ID is set on the shadowed secure settings before Tail is created. A second call must
 * return the same key.
 */
package com.velvivex.tail;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.provider.Settings;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceKeyTest {

    @Test
    public void theDeviceKeyIsTheSha1OfTheAndroidIdAndPackageName() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "09ab77cd12ef3456");
        // The ID and package name are joined before hashing and encoded as UTF-8 bytes.
        byte[] digest = MessageDigest.getInstance("SHA-1")
            .digest(("09ab77cd12ef3456" + app.getPackageName()).getBytes(StandardCharsets.UTF_8));
        Tail tail = Tail.getInstance(app);

        String key = tail.getDeviceKey();

        // BigInteger with signum 1 keeps the digest positive, and %040x zero-pads it to 40 hex
        // digits, so a digest whose first byte is 0x0a still begins with "0a".
        assertEquals(String.format("%040x", new BigInteger(1, digest)), key);
        assertEquals(key, tail.getDeviceKey());
    }
}
