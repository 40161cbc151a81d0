/*
 * Gives the tests shared access to Tail's files in the test app's files folder, together with the
 * app keys the test backend accepts or refuses. Tests seed files with write or
 * writeSavedEventAndLog before starting Tail. They then call await, which polls until Tail's
 * thread has written a complete JSON value that passes a check. Next, events picks the entries of
 * one type out of what await returned, and timestamp builds stamps in Tail's GMT format for
 * seeding and comparing.
 */
package com.velvivex.tail;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.RuntimeEnvironment;

/** The files Tail keeps in the test app's files folder, and the app keys the backend stand-in knows or not. */
final class TailFiles {
    static final String EVENTS = "tail-events.db";
    static final String LOGS = "tail-logs.db";
    static final String SETTINGS = "tail-settings.db";

    /** Given to the backend stand-in by stubs/with-backend: its uploads are taken. */
    static final String KNOWN_APP_KEY = "demo-app-key";
    /** Refused by the backend stand-in, so events and logs stay. */
    static final String UNKNOWN_APP_KEY = "unknown-app-key";

    private TailFiles() {
    }

    /**
     * Names are resolved against the application's files folder, where Tail keeps these files.
     */
    static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    /**
     * A missing file reads as an empty string, which await treats as incomplete and keeps polling.
     */
    static String read(String name) throws IOException {
        File file = file(name);
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    static void write(String name, String content) throws IOException {
        // The file is created or overwritten in UTF-8, matching the charset read uses.
        Files.write(file(name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** An event named saved-event and a log "saved log", stamped now, as an earlier run leaves them. */
    static void writeSavedEventAndLog() throws IOException {
        // Stamped now, so the entries are young enough to survive a prune at start.
        String now = timestamp(System.currentTimeMillis());
        write(EVENTS, "[{\"type\":\"saved-event\",\"timestamp\":\"" + now + "\"}]");
        write(LOGS, "[{\"message\":\"saved log\",\"timestamp\":\"" + now + "\"}]");
    }

    /** The events of one type in the order Tail added them. */
    static List<JSONObject> events(String events, String type) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        // The input must be a JSON array, or this throws JSONException.
        JSONArray array = new JSONArray(events);
        for (int i = 0; i < array.length(); i++) {
            // optString gives an empty string for an entry without a type, so such entries are
            // skipped, not thrown on.
            if (array.getJSONObject(i).optString("type").equals(type)) {
                found.add(array.getJSONObject(i));
            }
        }
        return found;
    }

    /** Tail's timestamp format, in GMT. */
    static String timestamp(long millis) {
        // A new formatter per call, since SimpleDateFormat is not thread-safe. The format is
        // fixed-width with whole seconds, so stamps compare correctly as strings.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis));
    }

    static String await(String name, String text) throws Exception {
        // Waits for the file to contain the text.
        return await(name, content -> content.contains(text));
    }

    /** Waits up to 20 seconds for Tail's thread to write a whole file that passes the check. */
    static String await(String name, Predicate<String> check) throws Exception {
        String content = read(name);
        // 400 polls 50 ms apart give the 20-second limit. The loop stops as soon as the content is
        // complete and passes.
        for (int i = 0; i < 400 && !(complete(content) && check.test(content)); i++) {
            Thread.sleep(50);
            content = read(name);
        }
        // Runs the check once more on the last read, so a timeout fails with the file's final
        // content in the message.
        assertTrue(name + " never passed the check: " + content, complete(content) && check.test(content));
        return content;
    }

    /**
     * Reports whether the content starts with a whole JSON value. A file caught halfway through a
     * write, or an empty one, fails to parse, while anything after the first value is ignored.
     */
    private static boolean complete(String content) {
        try {
            new JSONTokener(content).nextValue();
            return true;
        } catch (JSONException ex) {
            return false;
        }
    }
}
