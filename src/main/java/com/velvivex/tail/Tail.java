/*
 * Collects app and device telemetry in the background, keeps it as JSON files in the app's files
 * directory, and posts it to a backend. A singleton owns one handler thread. start installs a
 * crash handler and posts InitJob, which reloads stored events and logs, builds device and
 * application descriptions, and posts the settings, upload, sampling and prune jobs. Each sampling
 * job adds one timestamped event through addEvent and then reposts itself after an interval read
 * from Settings. UploadJob sends events and logs together and clears both only on a 201 reply.
 * Settings come from a local file and, once expired, from the server, which sends seconds that are
 * stored as milliseconds.
 */
package com.velvivex.tail;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Tail {

    private static final String TAG = "Tail";
    private static final String SDK_VERSION = "0.0.1";

    /**
     * Names of the three JSON files created under the app's files directory. Each file holds one
     * whole JSON document that saveFile overwrites on every change.
     */
    private static final String EVENTS_FILE = "tail-events.db";
    private static final String SETTINGS_FILE = "tail-settings.db";
    private static final String LOG_FILE = "tail-logs.db";

    /**
     * Keys of the device object built by getDevice.
     */
    private static final String DEVICE_PLATFORM = "platform";
    private static final String DEVICE_PLATFORM_VERSION = "platform_version";
    private static final String DEVICE_MANUFACTURER = "manufacturer";
    private static final String DEVICE_MODEL = "model";
    private static final String DEVICE_IDENTIFIER = "identifier";
    private static final String DEVICE_MEMORY = "memory";
    private static final String DEVICE_SCREEN_WIDTH = "screen_width";
    private static final String DEVICE_SCREEN_HEIGHT = "screen_height";
    private static final String DEVICE_CORES = "cores";
    /**
     * Top-level keys of the upload payload. The timestamp key is also added to each event by
     * addEvent and read back by pruneEvents.
     */
    private static final String JSON_TIMESTAMP = "timestamp";
    private static final String JSON_DEVICE = "device";
    private static final String JSON_APPLICATION = "application";
    private static final String JSON_EVENTS = "events";
    private static final String JSON_LOGS = "logs";

    private static final String JSON_APPLICATION_VERSION = "version";
    private static final String JSON_TYPE = "type";
    private static final String JSON_TYPE_CPU = "cpu";
    private static final String JSON_TYPE_DISK = "disk";
    private static final String JSON_TYPE_MEMORY = "memory";
    private static final String JSON_TYPE_NETWORK = "network";
    private static final String JSON_TYPE_CRASH = "crash";
    
    private static final String JSON_MEMORY_FREE_BYTES = "free_bytes";
    private static final String JSON_MEMORY_TOTAL_BYTES = "total_bytes";
    private static final String JSON_MEMORY_USED_BYTES = "used_bytes";
    private static final String JSON_NETWORK_TX_BYTES = "tx_bytes";
    private static final String JSON_NETWORK_RX_BYTES = "rx_bytes";
    
    private static final String JSON_CPU_USAGE = "usage";
    private static final String JSON_CPU_THREAD_COUNT = "thread_count";
    private static final String JSON_CPU_THREADS = "cpu_threads_attributes";
    private static final String JSON_CPU_THREAD_NAME = "name";
    private static final String JSON_CPU_THREAD_PRIORITY = "priority";
    private static final String JSON_CPU_THREAD_STATE = "state";
    
    private static final String JSON_DISK_TOTAL_SIZE_BYTES = "total_size_bytes";
    private static final String JSON_DISK_FILES = "disk_files_attributes";
    private static final String JSON_DISK_FILE_NAME = "name";
    private static final String JSON_DISK_FILE_SIZE_BYTES = "size_bytes";
    
    private static final String JSON_CRASH_NAME = "name";
    private static final String JSON_CRASH_MESSAGE = "message";
    
    private static final String JSON_LOG_MESSAGE = "message";
    private static final String JSON_LOG_TIMESTAMP = "timestamp";

    /**
     * Format strings: the app key and SDK version fill the upload URL, and the SDK version alone
     * fills the settings URL.
     */
    private static final String UPLOAD_PATH = "https://www.sdk-backend.example/api/v1/apps/%s/events?sdk_version=%s";
    private static final String SETTINGS_PATH = "https://www.sdk-backend.example/api/v1/settings?sdk_version=%s";

    private static Tail sInstance;

    private Context mContext;
    private Handler mHandler;
    private Reachability mReachability;
    private String mAppKey;
    private String mDeviceKey;

    /**
     * The default handler that was installed when the singleton was built. The crash handler
     * forwards to it after recording the crash.
     */
    private Thread.UncaughtExceptionHandler mOriginalExceptionHandler;
    private Thread.UncaughtExceptionHandler mTailExceptionhandler;

    private File mEventsFile;
    private File mSettingsFile;
    private File mLogsFile;
    /**
     * Formats and parses event timestamps in GMT. addEvent and pruneEvents use this instance
     * directly, while log formats with a clone.
     */
    private SimpleDateFormat mDateFormat;

    private JSONObject mApplication;
    private JSONObject mDevice;
    /**
     * Pending events and logs, kept in memory and mirrored to their files. Both are replaced with
     * empty arrays after a successful upload.
     */
    private JSONArray mEvents;
    private JSONArray mLogs;

    private Settings mSettings;

    /**
     * Only start sets this, and nothing clears it, so every later start call just logs.
     */
    private boolean mStarted;

    /**
     * Keeps the application context, so the singleton does not hold on to an Activity. The default
     * exception handler is captured here, on the first getInstance call, not in start.
     */
    private Tail(Context context) {
        mContext = context.getApplicationContext();

        HandlerThread thread = new HandlerThread("Tail");
        thread.start();

        mReachability = new Reachability(mContext);
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

        mEventsFile = new File(mContext.getFilesDir(), EVENTS_FILE);
        mSettingsFile = new File(mContext.getFilesDir(), SETTINGS_FILE);
        mLogsFile = new File(mContext.getFilesDir(), LOG_FILE);

        // The HandlerThread was started above, so getLooper returns its looper and not null.
        mHandler = new Handler(thread.getLooper());

        mEvents = new JSONArray();
        mSettings = new Settings();

        mOriginalExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        mTailExceptionhandler = new TailUncaughtExceptionHandler();
        
        mLogs = new JSONArray();
        // The literal 'Z' in the pattern does not set the zone, so GMT is set explicitly here,
        // before any timestamp is formatted.
        mDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Creates the instance on the first call; the context passed on later calls is ignored.
     */
    public static synchronized Tail getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Tail(context);
        }
        return sInstance;
    }

    /**
     * mAppKey is assigned before the checks, so a repeated start still replaces the stored key,
     * but UploadJob has already built its URL from the earlier one. Only the first start with a
     * non-empty key installs the crash handler and posts InitJob.
     */
    public void start(String appKey) {
        mAppKey = appKey;
        mDeviceKey = getDeviceKey();

        if (mStarted) {
            log(withPrefix("Already started Tail SDK"));
        } else if (mAppKey == null || mAppKey.length() == 0) {
            log(withPrefix("Cannot start without an app key"));
        } else {
            mStarted = true;
            Thread.setDefaultUncaughtExceptionHandler(mTailExceptionhandler);
            post(new InitJob());
        }
    }

    /**
     * Lazily computes the key as the SHA-1 hex of the Android ID followed by the package name, so
     * one device gets a different key in each app.
     */
    public synchronized String getDeviceKey() {
        if (mDeviceKey == null) {
            mDeviceKey = SHA1(getAndroidId() + mContext.getPackageName());
        }
        return mDeviceKey;
    }

    public void log(String message) {
        // The timestamp is taken when log is called, not when the job later runs on the handler
        // thread. log may be called on any thread, so it formats with its own copy of the
        // formatter.
        post(new AddLogJob(message, ((SimpleDateFormat) mDateFormat.clone()).format(new Date())));
        Log.d(TAG, message);
    }

    /**
     * All jobs go through this one handler, so they run one at a time on the Tail thread, in the
     * order they were posted.
     */
    protected void post(Runnable runnable) {
        mHandler.post(runnable);
    }

    protected void postDelayed(Runnable runnable, long delayMillis) {
        mHandler.postDelayed(runnable, delayMillis);
    }
    
    /**
     * Runs on the calling thread. The identifier comes from mDeviceKey, which start sets before
     * InitJob calls this method.
     */
    protected JSONObject getDevice() {
        JSONObject device = new JSONObject();
        Point displaySize = getDisplaySize();
        int cores = getCores();
        long memory = getTotalMemory();

        try {
            device.put(DEVICE_PLATFORM, "android")
                .put(DEVICE_PLATFORM_VERSION, Build.VERSION.RELEASE)
                .put(DEVICE_MANUFACTURER, Build.MANUFACTURER)
                .put(DEVICE_SCREEN_WIDTH, displaySize.x)
                .put(DEVICE_SCREEN_HEIGHT, displaySize.y)
                .put(DEVICE_CORES, cores)
                .put(DEVICE_MEMORY, memory)
                .put(DEVICE_MODEL, Build.MODEL)
                .put(DEVICE_IDENTIFIER, mDeviceKey);
        } catch (JSONException ex) {
            log(withPrefix("JSONException: " + ex.getMessage()));
        }
        return device;
    }

    /**
     * Reads the versionName of this package. If the lookup fails, the returned object is empty.
     */
    protected JSONObject getApplicationJSON() {
        JSONObject application = new JSONObject();
        try {
            application.put(JSON_APPLICATION_VERSION,
                mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException ex) {
            log(withPrefix("NameNotFoundException: " + ex.getMessage()));
        } catch (JSONException ex) {
            log(withPrefix("JSONException: " + ex.getMessage()));
        }
        return application;
    }
    
    /**
     * Every sample rewrites the whole events file with all pending events. If the timestamp put
     * fails, the event is not appended, but the file is still rewritten.
     */
    protected void addEvent(JSONObject event) {
        try {
            // Stamp the event with the current GMT time
            event.put(JSON_TIMESTAMP, mDateFormat.format(new Date()));
            mEvents.put(event);
        } catch (JSONException ex) {
            log(withPrefix("JSONException: " + ex.getMessage()));
        }
        saveFile(mEventsFile, mEvents.toString());
    }

    /**
     * Rebuilds mEvents with only the events no older than pruneMaxAge. With the default 172800000
     * ms (48 hours), an event stamped 50 hours ago is below now minus 172800000 and is dropped,
     * while one from 47 hours ago is kept.
     */
    protected void pruneEvents() {
        try {
            JSONArray events = mEvents;
            mEvents = new JSONArray();
            long now = System.currentTimeMillis();

            for (int i = 0; i < events.length(); i++) {
                JSONObject object = events.getJSONObject(i);
                long timestamp = mDateFormat.parse(object.getString(JSON_TIMESTAMP)).getTime();

                if (timestamp >= now - mSettings.pruneMaxAge) {
                    mEvents.put(object);
                }
            }
            saveFile(mEventsFile, mEvents.toString());
        } catch (JSONException ex) {
            log(withPrefix("JSONException: " + ex.getMessage()));
        } catch (ParseException ex) {
            log(withPrefix("ParseException: " + ex.getMessage()));
        }
    }

    /**
     * Replaces mEvents with the file's contents. A missing or empty file yields an empty array.
     */
    protected void loadEvents() {
        try {
            mEvents = new JSONArray(loadFile(mEventsFile, "[]"));
        } catch (JSONException ex) {
            log(withPrefix("JSONException: " + ex.getMessage()));
        }
    }

    /**
     * Appends the stored logs instead of replacing mLogs. This keeps entries that AddLogJob added
     * when log was called before InitJob ran.
     */
    protected void loadLogs() {
        try {
            JSONArray logs = new JSONArray(loadFile(mLogsFile, "[]"));
            for (int i = 0; i< logs.length(); i++) {
                mLogs.put(logs.get(i));
            }
        } catch (JSONException ex) {
            log(withPrefix("JSONException: " + ex.getMessage()));
        }
    }

    /**
     * Runs once per successful start. Because the handler runs jobs in order, SettingsJob,
     * including its blocking fetch, finishes before UploadJob and the samplers first read their
     * intervals.
     */
    protected class InitJob implements Runnable {
        public void run() {
            loadEvents();
            loadLogs();

            // Load device data
            mDevice = getDevice();
            mApplication = getApplicationJSON();
            log(withPrefix(String.format("Starting with device identifier: %s", mDevice.optString(DEVICE_IDENTIFIER))));
            post(new SettingsJob());
            post(new UploadJob());
            post(new ReadCPUJob());
            post(new ReadDiskJob());
            post(new ReadMemoryJob());
            post(new ReadNetworkJob());
            post(new PruneJob());
        }
    }

    /**
     * Catches every exception so that the reschedule below still runs. An exception that escaped
     * would be discarded by Handler and would end the pruning cycle.
     */
    protected class PruneJob implements Runnable {
        public void run() {
            try {
                pruneEvents();
            } catch (Exception ex) {
            }
            postDelayed(this, mSettings.intervalPrune);
        }
    }

    /**
     * Unlike the other jobs, this one does not repost itself, so settings are checked only once
     * per start.
     */
    protected class SettingsJob implements Runnable {

        private String mUrl;

        SettingsJob() {
            mUrl = String.format(SETTINGS_PATH, SDK_VERSION);
        }

        public void run() {
            // Loads the cached values first, so a fresh cache avoids the network. With
            // settingsExpiration at 3600000 and the last update 20 minutes ago, 1200000 < 3600000
            // and no request is made.
            mSettings.load();

            if (System.currentTimeMillis() - mSettings.lastSettingsUpdate < mSettings.settingsExpiration) {
                log(withPrefix("Settings are up-to-date"));
            } else {
                log(withPrefix("Updating settings from Tail"));
                
                // makeRequest blocks the Tail thread and calls this listener before it returns.
                makeRequest(mUrl, "GET", null, new ResponseListener() {
                    public void onResponse(int responseCode, JSONObject response, Exception exception) {
                        // For any other code, including -1 from a failed connection, the cached
                        // values stay and lastSettingsUpdate is not advanced.
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            // Missing keys read as -1. The checks below keep the current value for
                            // anything that is not positive, and convert server seconds to
                            // milliseconds: interval_cpu 10 becomes 10000.
                            int intervalCpu = response.optInt("interval_cpu", -1);
                            int intervalDisk = response.optInt("interval_disk", -1);
                            int intervalMemory = response.optInt("interval_memory", -1);
                            int intervalNetwork = response.optInt("interval_network", -1);
                            int intervalPrune = response.optInt("interval_prune", -1);
                            int intervalUploadNoConnection = response.optInt("interval_upload_no_connection", -1);
                            int intervalUploadWifi = response.optInt("interval_upload_wifi", -1);
                            int intervalUploadMobile = response.optInt("interval_upload_mobile", -1);
                            int intervalUploadUnknown = response.optInt("interval_upload_unknown", -1);
                            int pruneMaxAge = response.optInt("prune_max_age", -1);
                            int settingsExpiration = response.optInt("settings_expiration", -1);

                            if (intervalCpu > 0) {
                                mSettings.intervalCpu = intervalCpu * 1000L;
                            }
                            if (intervalDisk > 0) {
                                mSettings.intervalDisk = intervalDisk * 1000L;
                            }
                            if (intervalMemory > 0) {
                                mSettings.intervalMemory = intervalMemory * 1000L;
                            }
                            if (intervalNetwork > 0) {
                                mSettings.intervalNetwork = intervalNetwork * 1000L;
                            }
                            if (intervalPrune > 0) {
                                mSettings.intervalPrune = intervalPrune * 1000L;
                            }
                            if (intervalUploadNoConnection > 0) {
                                mSettings.intervalUploadNoConnection = intervalUploadNoConnection * 1000L;
                            }
                            if (intervalUploadWifi > 0) {
                                mSettings.intervalUploadWifi = intervalUploadWifi * 1000L;
                            }
                            if (intervalUploadMobile > 0) {
                                mSettings.intervalUploadMobile = intervalUploadMobile * 1000L;
                            }
                            if (intervalUploadUnknown > 0) {
                                mSettings.intervalUploadUnknown = intervalUploadUnknown * 1000L;
                            }
                            if (pruneMaxAge > 0) {
                                mSettings.pruneMaxAge = pruneMaxAge * 1000L;
                            }
                            if (settingsExpiration > 0) {
                                mSettings.settingsExpiration = settingsExpiration * 1000L;
                            }
                            
                            // The local clock is stamped and every field is saved, so the next
                            // load sees both the values and when they were fetched.
                            mSettings.lastSettingsUpdate = System.currentTimeMillis();
                            mSettings.save();
                        }
                    }
                });
            }
        }
    }

    /**
     * Sends the whole backlog in one POST and reposts itself after getUploadInterval, whether or
     * not the upload succeeded. Batches that fail stay in memory and on disk for the next attempt.
     */
    protected class UploadJob implements Runnable {
        private String mUrl;

        UploadJob() {
            mUrl = String.format(UPLOAD_PATH, mAppKey, SDK_VERSION);
        }

        public void run() {
            log(withPrefix("Uploading data to Tail"));

            try {
                // The payload is serialized before the request. makeRequest calls back before
                // returning and the handler runs one job at a time, so no other job adds events
                // between sending and the reset.
                JSONObject payload = new JSONObject()
                    .put(JSON_DEVICE, mDevice)
                    .put(JSON_EVENTS, mEvents)
                    .put(JSON_APPLICATION, mApplication)
                    .put(JSON_LOGS, mLogs);

                makeRequest(mUrl, "POST", payload.toString(), new ResponseListener() {
                    public void onResponse(int responseCode, JSONObject response, Exception exception) {
                        // Only 201 counts as received. A 200 or any other code keeps the data.
                        if (responseCode == HttpURLConnection.HTTP_CREATED) {
                            // reset events and logs
                            mEvents = new JSONArray();
                            mLogs = new JSONArray();

                            // rewrite db files
                            saveFile(mEventsFile, mEvents.toString());
                            saveFile(mLogsFile, mLogs.toString());
                        } else {
                            log(withPrefix("Server did not receive events"));
                        }
                    }
                });
            } catch (JSONException ex) {
                log(withPrefix("JSONException: " + ex.getMessage()));
            }
            postDelayed(this, getUploadInterval());
        }
    }

    /**
     * Samples the process CPU percentage and the name, priority and state of every live thread
     * into one cpu event. Any exception while building the event is logged, and the job still
     * reposts after intervalCpu.
     */
    protected class ReadCPUJob implements Runnable {
        public void run() {
            double cpuUsage = getCpuUsage();
            Set<Thread> threads = getThreads();
            try {
                List<JSONObject> threadAttributes = new ArrayList<JSONObject>();
                for (Thread thread : threads) {
                    threadAttributes.add(new JSONObject()
                        .put(JSON_CPU_THREAD_NAME, thread.getName())
                        .put(JSON_CPU_THREAD_PRIORITY, thread.getPriority())
                        .put(JSON_CPU_THREAD_STATE, thread.getState().toString()));
                }

                JSONObject event = new JSONObject()
                    .put(JSON_TYPE, JSON_TYPE_CPU)
                    .put(JSON_CPU_USAGE, cpuUsage)
                    .put(JSON_CPU_THREAD_COUNT, threads.size())
                    .put(JSON_CPU_THREADS, new JSONArray(threadAttributes));

                addEvent(event);
            } catch (Exception ex) {
                log(withPrefix("Exception: " + ex.getMessage()));
            }

            postDelayed(this, mSettings.intervalCpu);
        }
    }

    protected class ReadDiskJob implements Runnable {
        File rootDirectory;
        ReadDiskJob() {
            // The parent of the files directory is taken as the root, so the walk also covers that
            // directory's sibling directories.
            rootDirectory = mContext.getFilesDir().getParentFile();
        }

        public void run() {
            try {
                Holder holder = new Holder();
                // A new Holder is created on each run, so totals do not carry over from one run to
                // the next.
                holder = getSize(rootDirectory, holder);

                JSONObject event = new JSONObject();
                event.put(JSON_TYPE, JSON_TYPE_DISK);
                event.put(JSON_DISK_TOTAL_SIZE_BYTES, holder.totalSize);
                event.put(JSON_DISK_FILES, new JSONArray(holder.files));

                addEvent(event);
            } catch (Exception ex) {
                log(withPrefix("Exception: " + ex.getMessage()));
            }

            postDelayed(this, mSettings.intervalDisk);
        }

        /*
         * Recursively sums the sizes of all files below the given directory
         * and records each file's path and size.
         */
        Holder getSize(File file, Holder holder) {
            // Directories add nothing themselves; only the lengths of regular files are summed.
            // For example, a.db at 4096 bytes and sub/b.log at 100 bytes give totalSize 4196 and
            // two entries with absolute paths.
            if (file.exists()) {
                File[] files = file.listFiles();
                for (File f : files) {
                    if (f.isDirectory()) {
                        getSize(f, holder);
                    } else {
                        holder.totalSize += f.length();
                        JSONObject fileDetails = new JSONObject();
                        try {
                            fileDetails.put(JSON_DISK_FILE_NAME, f.getAbsolutePath());
                            fileDetails.put(JSON_DISK_FILE_SIZE_BYTES, f.length());
                        } catch (JSONException ex) {
                            log(withPrefix("JSONException: " + ex.getMessage()));
                        }
                        holder.files.add(fileDetails);
                    }
                }
            }
            return holder;
        }

        /**
         * Accumulator shared by every level of the recursion. getSize changes it in place and
         * returns the same object.
         */
        private class Holder {
            long totalSize = 0;
            List<JSONObject> files = new ArrayList<JSONObject>();
        }
    }

    /**
     * Reports this process's Java heap as Runtime sees it, not device RAM. Used bytes are total
     * minus free: 16 MB total and 6 MB free give 10 MB used.
     */
    protected class ReadMemoryJob implements Runnable {
        public void run() {
            try {
                long totalBytes = Runtime.getRuntime().totalMemory();
                long freeBytes = Runtime.getRuntime().freeMemory();
                long usedBytes = totalBytes - freeBytes;
                JSONObject event = new JSONObject();

                event.put(JSON_TYPE, JSON_TYPE_MEMORY);
                event.put(JSON_MEMORY_FREE_BYTES, freeBytes);
                event.put(JSON_MEMORY_TOTAL_BYTES, totalBytes);
                event.put(JSON_MEMORY_USED_BYTES, usedBytes);

                addEvent(event);

            } catch (Exception ex) {
                log(withPrefix("Exception: " + ex.getMessage()));
            }

            postDelayed(this, mSettings.intervalMemory);
        }
    }

    /**
     * Reports bytes received and sent by this app's uid since the previous run. The last counters
     * start at 0, so the first event holds the full counter values; after that, rx counts of 1500
     * and then 2000 yield rx_bytes 500.
     */
    protected class ReadNetworkJob implements Runnable {
        private int mUid;
        private long mLastRxBytes;
        private long mLastTxBytes;

        ReadNetworkJob() {
            mUid = mContext.getApplicationInfo().uid;
        }
        
        public void run() {
            try {
                long currentRxBytes = TrafficStats.getUidRxBytes(mUid);
                long currentTxBytes = TrafficStats.getUidTxBytes(mUid);

                JSONObject payload = new JSONObject();
                payload.put(JSON_TYPE, JSON_TYPE_NETWORK);
                payload.put(JSON_NETWORK_RX_BYTES, currentRxBytes - mLastRxBytes);
                payload.put(JSON_NETWORK_TX_BYTES, currentTxBytes - mLastTxBytes);

                addEvent(payload);

                // The counters advance only after the event is added, so a run that throws earlier
                // folds its bytes into the next delta.
                mLastRxBytes = currentRxBytes;
                mLastTxBytes = currentTxBytes;

            } catch (Exception ex) {
                log(withPrefix("Exception: " + ex.getMessage()));
            }

            postDelayed(this, mSettings.intervalNetwork);
        }
    }

    /**
     * Appends a message with the timestamp captured in log, then rewrites the whole logs file.
     */
    protected class AddLogJob implements Runnable {
        private String mMessage;
        private String mTimestamp;

        public AddLogJob (String message, String timestamp) {
            mMessage = message;
            mTimestamp = timestamp;
        }

        public void run() {
            JSONObject log = new JSONObject();
            try {
                log.put(JSON_LOG_MESSAGE, mMessage);
                log.put(JSON_LOG_TIMESTAMP, mTimestamp);

                mLogs.put(log);
            } catch (JSONException ex) {
                // Calling log here posts another AddLogJob instead of recursing directly.
                log(withPrefix("JSONException: " + ex.getMessage()));
            }
            saveFile(mLogsFile, mLogs.toString());
        }
    }

    /**
     * Hex-encodes the SHA-1 digest in lowercase. Adding 0x100 forces three hex digits and
     * substring(1) drops the first, so byte 0x0a becomes 0x10a, then "10a", then "0a", which keeps
     * the leading zero. If SHA-1 is unavailable, the input is returned unchanged.
     */
    private String SHA1(String message) {
        String sha1 = message;

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            StringBuilder builder = new StringBuilder();
            for (byte b : digest.digest(message.getBytes())) {
                builder.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }
            sha1 = builder.toString();
        } catch (NoSuchAlgorithmException ex) {
        }
        return sha1;
    }

    /**
     * Reads Settings.Secure.ANDROID_ID. The fully qualified name avoids a clash with the inner
     * Settings class.
     */
    private String getAndroidId() {
        return android.provider.Settings.Secure.getString(mContext.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
    }

    private String withPrefix(String message) {
        return String.format("[Tail] %s", message);
    }

    /**
     * Chooses the interval for the current connection type, then returns the wait until the next
     * point on a grid of that interval. The grid is counted from midnight UTC and shifted by an
     * offset derived from the build fingerprint, so devices with different builds upload at
     * different times.
     */
    private long getUploadInterval() {
        long interval;

        switch (mReachability.getConnectivityType()) {
            case NONE:
                interval = mSettings.intervalUploadNoConnection;
                break;

            case WIFI:
                interval = mSettings.intervalUploadWifi;
                break;

            case MOBILE:
                interval = mSettings.intervalUploadMobile;
                break;

            case UNKNOWN:
                interval = mSettings.intervalUploadUnknown;
                break;

            default:
                interval = mSettings.intervalUploadUnknown;
                break;
        }

        // Java's % keeps the sign of the hash, so abs brings the offset into the range 0 to
        // interval-1. With interval 5000 and hash 12345, the offset is 2345; at 1000000 ms past
        // midnight, time is 1002345, the next multiple of 5000 is 1005000, and the wait is 2655
        // ms.
        long offset = Math.abs(Build.FINGERPRINT.hashCode() % interval);
        long time = System.currentTimeMillis() % 86400000L + offset;
        long wait = (long) (Math.ceil((double) time / interval) * interval) - time;
        // When time falls exactly on a grid point, the wait would be 0 and the job would repost at
        // once, so a full interval is used instead.
        return wait == 0 ? interval : wait;
    }

    /**
     * Discards any exception thrown by a posted job, so the Tail thread's loop keeps running. A
     * job that throws before reaching its postDelayed call is not rescheduled.
     */
    private static class Handler extends android.os.Handler {
        public Handler(Looper looper) {
            super(looper);
        }

        public void dispatchMessage(Message msg) {
            try {
                super.dispatchMessage(msg);
            } catch (Exception ex) {
                // You shouldn't be printing anything to console/cloud logs in here as it can get into
                // an infinite loop
            }
        }
    }

    /**
     * Runs on the crashing thread, not the Tail thread. It calls addEvent directly, so the crash
     * reaches the events file before control passes to the original handler. getClass().toString()
     * yields "class " followed by the class name.
     */
    private class TailUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
        public void uncaughtException(Thread thread, Throwable throwable) {
            JSONObject event = new JSONObject();
            try {
                event.put(JSON_TYPE, JSON_TYPE_CRASH);
                event.put(JSON_CRASH_NAME, throwable != null ? throwable.getClass().toString() : "");
                event.put(JSON_CRASH_MESSAGE, throwable != null ? throwable.getMessage() : "");
            } catch (JSONException ex) {
                log(withPrefix("JSONException: " + ex.getMessage()));
            }
            addEvent(event);
            // Hand the crash over to the original handler
            if (mOriginalExceptionHandler != null) {
                mOriginalExceptionHandler.uncaughtException(thread, throwable);
            }
        }
    }

    /**
     * Closes quietly; a null argument or a failing close is ignored.
     */
    private void close(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Exception ex) {}
    }

    /**
     * A createNewFile failure is only logged. The File is returned anyway, and the stream opened
     * on it afterwards reports any error.
     */
    private File getOrCreateFile(File file) {
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (Exception ex) {
            log(withPrefix("Exception: " + ex.getMessage()));
        }
        return file;
    }

    /**
     * Reads the whole file in one read sized by available(), which for a local file is its length.
     * A file with no bytes, such as one just created by getOrCreateFile, returns defaultValue. Any
     * read error also returns defaultValue.
     */
    private String loadFile(File file, String defaultValue) {
        FileInputStream fileInputStream = null;

        try {
            fileInputStream = new FileInputStream(getOrCreateFile(file));
            byte[] byteArray = new byte[fileInputStream.available()];
            fileInputStream.read(byteArray);
            String data = new String(byteArray);
            return data.length() == 0 ? defaultValue : data;
        } catch (FileNotFoundException ex) {
            log(withPrefix("FileNotFoundException: " + ex.getMessage()));
        } catch (IOException ex) {
            log(withPrefix("IOException: " + ex.getMessage()));
        } finally {
            close(fileInputStream);
        }
        return defaultValue;
    }

    /**
     * Truncates the file and writes the full string in the platform default charset. Errors are
     * only logged, so the in-memory data can end up ahead of the file.
     */
    private void saveFile(File file, String data) {
        FileOutputStream fileOutputStream = null;

        try {
            fileOutputStream = new FileOutputStream(getOrCreateFile(file));
            fileOutputStream.write(data.getBytes());
            fileOutputStream.flush();
        } catch (FileNotFoundException ex) {
            log(withPrefix("FileNotFoundException: " + ex.getMessage()));
        } catch (IOException ex) {
            log(withPrefix("IOException: " + ex.getMessage()));
        } finally {
            close(fileOutputStream);
        }
    }

    private static class Reachability {
        ConnectivityManager mConnectivityManager;

        static enum ConnectivityType {
            NONE,
            WIFI,
            MOBILE,
            UNKNOWN
        };

        Reachability(Context context) {
            mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        /**
         * No active network gives NONE. Types other than Wi-Fi and mobile, such as Ethernet, give
         * UNKNOWN.
         */
        ConnectivityType getConnectivityType() {
            NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
            if (info == null) return ConnectivityType.NONE;
            if (info.getType() == ConnectivityManager.TYPE_WIFI) return ConnectivityType.WIFI;
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) return ConnectivityType.MOBILE;
            return ConnectivityType.UNKNOWN;
        }
    }

    /**
     * Uses Display.getSize from API 13 (HONEYCOMB_MR2) onward and the deprecated width and height
     * getters before that, always on the default display.
     */
    @SuppressWarnings("deprecation")
    private Point getDisplaySize() {
        Point size = new Point();
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
        } else {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        return size;
    }

    /**
     * Counts sysfs entries named cpu followed by digits: cpu0 to cpu7 give 8, while cpufreq and
     * cpuidle do not match. Any failure, including a null listing, yields 1.
     */
    private int getCores() {
        int cores;
        try {
            cores = new File("/sys/devices/system/cpu/").listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    return Pattern.matches("cpu[0-9]+", pathname.getName());
                }
            }).length;
        } catch (Exception ex) {
            cores = 1;
        }
        return cores;
    }

    /*
     * Reads this process's CPU percentage from a single run of "top".
     * Returns 0.0 if it cannot be determined.
     */
    private double getCpuUsage() {
        BufferedReader reader = null;
        InputStreamReader inputStreamReader = null;
        double cpuUsage = 0.0;
        Process topProcess = null;

        try {
            topProcess = Runtime.getRuntime().exec("top -n 1");

            inputStreamReader = new InputStreamReader(topProcess.getInputStream());
            reader = new BufferedReader(inputStreamReader);

            String line;
            // Skips lines until one contains both the package name and this pid. If none does,
            // line ends up null and no tokens are parsed.
            while((line = reader.readLine()) != null && (!line.contains(mContext.getPackageName()) || !line.contains(String.valueOf(android.os.Process.myPid())))) {}

            String[] tokens = line != null ? line.split(" ") : new String[0];
            String percent = null;

            // Takes the first token that contains '%', so "12%" becomes 12.0. Splitting on single
            // spaces leaves empty tokens wherever spaces repeat, and those never contain '%'.
            for (String token : tokens) {
                if (token.contains("%")) {
                    percent = token.replaceAll("%", "");
                    break;
                }
            }

            cpuUsage = percent != null ? Double.valueOf(percent) : 0.0;

            // Waits only after the output has been read, so top cannot block on a full pipe.
            topProcess.waitFor();

        } catch (Exception ex) {
            log(withPrefix("Exception: " + ex.getMessage()));
        } finally {
            close(reader);
            close(inputStreamReader);
            // The process is destroyed even when reading fails partway.
            if (topProcess != null) topProcess.destroy();
        }

        return cpuUsage;
    }
    
    /*
     *  Returns all live threads.
     */
    private Set<Thread> getThreads() {
        return Thread.getAllStackTraces().keySet();
    }
    
    /**
     * Parses the first line of /proc/meminfo, whose second whitespace-separated field is a
     * kilobyte count. "MemTotal: 2048000 kB" gives 2048000 * 1024 = 2097152000 bytes. Any failure
     * returns -1.
     */
    public long getTotalMemory() {
        final File MEMINFO_FILE = new File("/proc/meminfo");

        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        long result = -1L;
            
        try {
            fileReader = new FileReader(MEMINFO_FILE);
            bufferedReader = new BufferedReader(fileReader);

            String line = bufferedReader.readLine();
            String[] lineElements = line.split( "\\s+");

            result = Long.valueOf(lineElements[1]) * 1024L; //Bytes
        } catch (Exception ex) {
            log(withPrefix("Exception: " + ex.getMessage()));
        } finally{
            close(bufferedReader);
            close(fileReader);
        }

        return result;
    }
    
    /**
     * All durations are in milliseconds. The defaults sample every 3 s, prune hourly, upload every
     * 5 s on Wi-Fi and every 15 minutes otherwise, keep events for 48 hours, and cache settings
     * for an hour. With no saved file, lastSettingsUpdate is 0, so SettingsJob fetches from the
     * server.
     */
    private class Settings {
        public long intervalCpu = 3000L;
        public long intervalDisk = 3000L;
        public long intervalMemory = 3000L;
        public long intervalNetwork = 3000L;
        public long intervalPrune = 3600000L;
        public long intervalUploadNoConnection = 900000L;
        public long intervalUploadWifi = 5000L;
        public long intervalUploadMobile = 900000L;
        public long intervalUploadUnknown = 900000L;
        public long pruneMaxAge = 172800000L;
        public long settingsExpiration = 3600000L;
        public long lastSettingsUpdate;

        /**
         * Keys absent from the file keep their current values. The file holds the milliseconds
         * written by save, not the seconds sent by the server.
         */
        public void load() {
            try {
                JSONObject settings = new JSONObject(loadFile(mSettingsFile, "{}"));

                intervalCpu = settings.optLong("interval_cpu", intervalCpu);
                intervalDisk = settings.optLong("interval_disk", intervalDisk);
                intervalMemory = settings.optLong("interval_memory", intervalMemory);
                intervalNetwork = settings.optLong("interval_network", intervalNetwork);
                intervalPrune = settings.optLong("interval_prune", intervalPrune);
                intervalUploadNoConnection = settings.optLong("interval_upload_no_connection", intervalUploadNoConnection);
                intervalUploadWifi = settings.optLong("interval_upload_wifi", intervalUploadWifi);
                intervalUploadMobile = settings.optLong("interval_upload_mobile", intervalUploadMobile);
                intervalUploadUnknown = settings.optLong("interval_upload_unknown", intervalUploadUnknown);
                pruneMaxAge = settings.optLong("prune_max_age", pruneMaxAge);
                settingsExpiration = settings.optLong("settings_expiration", settingsExpiration);
                lastSettingsUpdate = settings.optLong("last_settings_update", lastSettingsUpdate);

            } catch (JSONException ex) {
                log(withPrefix("JSONException: " + ex.getMessage()));
            }
        }

        /**
         * Writes every field, including lastSettingsUpdate, so a later load restores the full
         * state.
         */
        public void save() {
            try {
                JSONObject settings = new JSONObject();
                settings.put("interval_cpu", intervalCpu);
                settings.put("interval_disk", intervalDisk);
                settings.put("interval_memory", intervalMemory);
                settings.put("interval_network", intervalNetwork);
                settings.put("interval_prune", intervalPrune);
                settings.put("interval_upload_no_connection", intervalUploadNoConnection);
                settings.put("interval_upload_wifi", intervalUploadWifi);
                settings.put("interval_upload_mobile", intervalUploadMobile);
                settings.put("interval_upload_unknown", intervalUploadUnknown);
                settings.put("prune_max_age", pruneMaxAge);
                settings.put("settings_expiration", settingsExpiration);
                settings.put("last_settings_update", lastSettingsUpdate);

                saveFile(mSettingsFile, settings.toString());
            } catch (JSONException ex) {
                log(withPrefix("JSONException: " + ex.getMessage()));
            }
        }
    }

    /**
     * Sends a blocking HTTP request on the calling thread and reports back from the finally block,
     * so the listener runs once whether the request succeeds or fails. responseCode stays -1 if
     * the failure happens before a status is read. For error statuses, getInputStream throws, so
     * the code is passed along with an exception and an empty body.
     */
    private void makeRequest(String url, String method, String body, ResponseListener listener) {
        int responseCode = -1;
        JSONObject responseBody = new JSONObject();
        Exception exception = null;

        DataOutputStream dataOutputStream = null;
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Output is enabled only for POST; a GET sends no body.
            connection.setDoOutput("POST".equals(method));
            connection.setDoInput(true);
            connection.setRequestMethod(method);

            if ("POST".equals(method)) {
                connection.setRequestProperty("Content-Type", "application/json");
                // A POST needs a non-null body. Content-Length is the byte length in the default
                // charset, which matches the bytes written below.
                connection.setRequestProperty("Content-Length", String.valueOf(body.getBytes().length));
                dataOutputStream = new DataOutputStream(connection.getOutputStream());
                dataOutputStream.write(body.getBytes());
                dataOutputStream.close();
            }

            responseCode = connection.getResponseCode();

            inputStream = connection.getInputStream();
            inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader);

            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line);
            }
            // Lines are joined without separators before parsing. A body that is not a JSON object
            // throws here and leaves responseBody empty.
            responseBody = new JSONObject(builder.toString());
            connection.disconnect();

        } catch (Exception ex) {
            exception = ex;
        } finally {
            close(dataOutputStream);
            close(inputStream);
            close(inputStreamReader);
            close(bufferedReader);
            if (listener != null) {
                listener.onResponse(responseCode, responseBody, exception);
            }
        }
    }

    /**
     * Callback that makeRequest uses to deliver the status code, the parsed body and any exception
     * in a single call.
     */
    private interface ResponseListener {
        void onResponse(int responseCode, JSONObject response, Exception exception);
    }
}
