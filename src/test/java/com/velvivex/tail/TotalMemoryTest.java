/*
 * Checks that Tail's total memory is the MemTotal line of /proc/meminfo, converted from kilobytes
 * to bytes. The test reads that file on the host it runs on, so it needs a Linux host.
 */
package com.velvivex.tail;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TotalMemoryTest {

    @Test
    public void theTotalMemoryIsMemTotalInBytes() throws Exception {
        // The first line of /proc/meminfo, e.g. "MemTotal:       24683540 kB"
        String memTotal = Files.readAllLines(Paths.get("/proc/meminfo")).get(0);

        long bytes = Tail.getInstance(RuntimeEnvironment.getApplication()).getTotalMemory();

        // The second whitespace-separated field is the kilobyte figure, so 24683540 kB must give
        // 24683540 * 1024 = 25275944960 bytes.
        assertEquals(Long.parseLong(memTotal.split("\\s+")[1]) * 1024, bytes);
    }
}
