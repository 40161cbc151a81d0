/*
 * Checks that a disk event lists the files below the app's data folder, with their sizes and a
 * correct total. A 1234-byte file is written two folders deep before start. The test then waits
 * for the first disk event. The file must appear under its absolute path with its exact size, and
 * the sizes of all listed files must add up to the event's total.
 */
package com.velvivex.tail;

import static com.velvivex.tail.TailFiles.EVENTS;
import static com.velvivex.tail.TailFiles.UNKNOWN_APP_KEY;
import static com.velvivex.tail.TailFiles.await;
import static com.velvivex.tail.TailFiles.events;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import java.io.File;
import java.nio.file.Files;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiskSampleTest {

    @Test
    public void aDiskEventListsEachFileBelowTheDataFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The data folder is the parent of the files folder, so cache/images is a sibling of the
        // folder Tail keeps its own files in.
        File nested = new File(app.getFilesDir().getParentFile(), "cache/images/photo.jpg");
        nested.getParentFile().mkdirs();
        // The file holds 1234 zero bytes, and the event must report that same size.
        Files.write(nested.toPath(), new byte[1234]);
        Tail.getInstance(app).start(UNKNOWN_APP_KEY);

        JSONObject disk = events(await(EVENTS, "\"disk\""), "disk").get(0);

        JSONArray files = disk.getJSONArray("disk_files_attributes");
        long total = 0;
        // This starts at -1 so that the size check fails if the file is not listed.
        long photo = -1;
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            total += file.getLong("size_bytes");
            if (file.getString("name").equals(nested.getAbsolutePath())) {
                photo = file.getLong("size_bytes");
            }
        }
        assertEquals(1234, photo);
        // The total must equal the sum of every listed entry, including Tail's own files, not the
        // photo alone.
        assertEquals(total, disk.getLong("total_size_bytes"));
    }
}
