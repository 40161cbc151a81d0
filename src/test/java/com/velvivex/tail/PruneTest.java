/*
 * Checks that events older than prune_max_age are dropped, both at start and when each
 * interval_prune comes due. Settings stamped as just updated, and two events (one a minute old,
 * one new), are written before start. The old one must be gone once sampling has begun. After the
 * new one has aged past the limit and the clock has moved a full prune interval, it must be gone
 * too.
 */
package com.velvivex.tail;

import static com.velvivex.tail.TailFiles.EVENTS;
import static com.velvivex.tail.TailFiles.SETTINGS;
import static com.velvivex.tail.TailFiles.UNKNOWN_APP_KEY;
import static com.velvivex.tail.TailFiles.await;
import static com.velvivex.tail.TailFiles.timestamp;
import static com.velvivex.tail.TailFiles.write;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class PruneTest {

    @Test
    public void eventsOlderThanPruneMaxAgeAreDroppedAtStartAndEachIntervalPrune() throws Exception {
        long now = System.currentTimeMillis();
        // Fresh settings, so these stay: events live 8 seconds, pruned every minute.
        write(SETTINGS, "{\"prune_max_age\":8000,\"interval_prune\":60000,\"last_settings_update\":" + now + "}");
        // The old event is 60000 ms old, well past the 8000 ms limit. The new one is stamped now,
        // so it stays.
        write(EVENTS, "[{\"type\":\"old-event\",\"timestamp\":\"" + timestamp(now - 60000) + "\"},"
            + "{\"type\":\"fresh-event\",\"timestamp\":\"" + timestamp(now) + "\"}]");

        Tail.getInstance(RuntimeEnvironment.getApplication()).start(UNKNOWN_APP_KEY);

        // The network event shows that sampling has run, and it must already appear without
        // old-event, so the prune happened at start.
        String events = await(EVENTS, content -> content.contains("\"network\"") && !content.contains("old-event"));
        assertTrue(events, events.contains("fresh-event"));

        // A real sleep lets the wall-clock time that timestamps are taken from move past 8 seconds
        // from fresh-event's stamp.
        Thread.sleep(9000);
        // The shadow clock drives Tail's scheduling, so moving it 60 seconds makes the next prune
        // due.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        await(EVENTS, content -> !content.contains("fresh-event"));
    }
}
