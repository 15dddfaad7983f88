package com.britetro.port;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Startup check for a newer build: ask the fixed `realtime` release what it
 * is, and if it is newer than this APK, offer it.
 *
 * The build identity is read from the APK asset's label, in the form
 * "(build &lt;sha&gt;, &lt;commit time&gt;)".
 *
 * <p>Any failure reads as "no update". The whole thing stops for good once
 * declined ({@code check_updates = 0} in config.cfg).
 */
final class AppUpdate {

    static final String ACTION_STATUS = "com.britetro.port.UPDATE_STATUS";
    /** config.cfg key: absent/anything-but-"0" = check on startup; "0" = never again. */
    static final String CONFIG_KEY = "check_updates";

    private static final String TAG = "BriteTro";
    private static final String RELEASE_API =
            "https://api.github.com/repos/example-dev/britetro-online/releases/tags/realtime";
    private static final String ASSET = "BriteTroOnline-android.apk";
    /**
     * Uses find(), so the marker may sit anywhere in a longer label; only lowercase hex is
     * accepted for the sha. For example, "(build 3fa9, 1234567890)" gives sha "3fa9" and commit
     * time 1234567890.
     */
    private static final Pattern LABEL = Pattern.compile("\\(build ([0-9a-f]+), (\\d+)\\)");

    private AppUpdate() {}

    // ---- the switch -------------------------------------------------------

    static boolean enabled(File root) {
        String v = readKey(new File(root, "config.cfg"), CONFIG_KEY);
        // The check stays on when the key is missing or holds anything but "0" once trimmed, so
        // only an explicit 0 turns it off.
        return v == null || !v.trim().equals("0");
    }

    static void disable(File root) {
        writeKey(new File(root, "config.cfg"), CONFIG_KEY, "0");
    }

    /** config.cfg is key = value pairs. */
    private static String readKey(File cfg, String key) {
        if (!cfg.isFile()) return null;
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(new FileInputStream(cfg), "UTF-8"))) {
            String line;
            while ((line = r.readLine()) != null) {
                int eq = line.indexOf('=');
                // Lines with no '=' or with '=' as their first character are skipped, and the
                // first matching key wins.
                if (eq > 0 && line.substring(0, eq).trim().equals(key))
                    return line.substring(eq + 1).trim();
            }
        } catch (IOException e) {
            Log.w(TAG, "update: reading config.cfg: " + e.getMessage());
        }
        return null;
    }

    private static void writeKey(File cfg, String key, String value) {
        List<String> lines = new ArrayList<>();
        boolean seen = false;
        if (cfg.isFile()) {
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(new FileInputStream(cfg), "UTF-8"))) {
                String line;
                while ((line = r.readLine()) != null) {
                    int eq = line.indexOf('=');
                    // Every line carrying the key is rewritten, and all other lines are kept
                    // verbatim, comments included.
                    if (eq > 0 && line.substring(0, eq).trim().equals(key)) {
                        line = key + " = " + value;
                        seen = true;
                    }
                    lines.add(line);
                }
            } catch (IOException e) {
                Log.w(TAG, "update: reading config.cfg: " + e.getMessage());
                return; // never replace a file we failed to read
            }
        }
        // When the key is missing, or the file does not exist yet, the entry is appended and the
        // file is created.
        if (!seen) lines.add(key + " = " + value);
        // Opening the file truncates it, and the whole file is written back from the lines
        // collected above.
        try (OutputStream out = new FileOutputStream(cfg)) {
            StringBuilder sb = new StringBuilder();
            for (String l : lines) sb.append(l).append('\n');
            out.write(sb.toString().getBytes("UTF-8"));
        } catch (IOException e) {
            Log.w(TAG, "update: writing config.cfg: " + e.getMessage());
        }
    }

    // ---- the check --------------------------------------------------------

    /** What is on offer: the asset's download URL plus its build identity. */
    static final class Offer {
        String sha;
        long commitTime;
        long size;
        String url;
    }

    /** The release when it is newer than this APK, else null (same build,
     *  nothing built yet, no APK on the release, or any error). */
    static Offer check() {
        HttpURLConnection conn = null;
        try {
            conn = open(System.getProperty("britetro.release.api", RELEASE_API), 5000);
            conn.setRequestProperty("Accept", "application/vnd.github+json");
            // Any status other than 200 means no update, whether the tag is missing or the request
            // is refused.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.i(TAG, "update: release query answered " + conn.getResponseCode());
                return null;
            }
            JSONArray assets = new JSONObject(readAll(conn.getInputStream()))
                    .getJSONArray("assets");
            for (int i = 0; i < assets.length(); i++) {
                JSONObject a = assets.getJSONObject(i);
                // Only the first asset with exactly this name is examined, because the loop
                // returns on it.
                if (!ASSET.equals(a.optString("name"))) continue;
                // Without a build label there is nothing to compare against.
                Matcher m = LABEL.matcher(a.optString("label", ""));
                if (!m.find()) {
                    Log.i(TAG, "update: the release APK carries no build label yet");
                    return null;
                }
                Offer o = new Offer();
                o.sha = m.group(1);
                // A digit run too long for a long throws here, and the catch below turns that into
                // "no update".
                o.commitTime = Long.parseLong(m.group(2));
                o.size = a.optLong("size", 0);
                // A missing URL becomes "", which the comparison below rejects.
                o.url = a.optString("browser_download_url");
                Log.i(TAG, "update: release " + o.sha + " @" + o.commitTime
                      + ", this app " + BuildConfig.GIT_SHA + " @" + BuildConfig.GIT_COMMIT_TIME);
                // Newer means a later commit time, so an older build is never offered.
                return o.commitTime > BuildConfig.GIT_COMMIT_TIME && !o.url.isEmpty() ? o : null;
            }
            Log.i(TAG, "update: no " + ASSET + " on the release");
            return null;
        } catch (Exception e) {
            // Offline, rate-limited, malformed entry — all the same answer.
            Log.i(TAG, "update: check failed: " + e);
            return null;
        } finally {
            // The connection is released on every path, including the early returns.
            if (conn != null) conn.disconnect();
        }
    }

    private static HttpURLConnection open(String url, int timeoutMs) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(timeoutMs);
        // The read timeout is three times the connect timeout, so 5000 ms gives 15000 ms for the
        // body.
        c.setReadTimeout(timeoutMs * 3);
        c.setRequestProperty("User-Agent", "BriteTro-android/" + BuildConfig.GIT_SHA);
        c.setInstanceFollowRedirects(true);
        return c;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        try {
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }
}
