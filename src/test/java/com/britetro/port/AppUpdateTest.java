/*
 * Robolectric tests for AppUpdate. A local HttpServer, reached through the britetro.release.api
 * system property, stands in for the release API and answers with the status and JSON body the
 * test last set. The switch tests write config.cfg into a temporary folder. The check tests build
 * a one-asset release and expect an offer only for a newer labelled APK with a download URL. The
 * last test launches the app through RunApp and counts server requests.
 */
package com.britetro.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    private static final String APK = "BriteTroOnline-android.apk", URL = "http://localhost/app.apk";
    /**
     * Labels have the form "(build <sha>, <commit time>)"; a time one past this build's own makes
     * the release newer.
     */
    private static final String NEWER = "(build 1a2b3c, " + (BuildConfig.GIT_COMMIT_TIME + 1) + ")";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private int status;
    private String body;
    /**
     * Volatile because the handler increments it on the server's thread while the test thread
     * reads it.
     */
    private volatile int requests;

    @Before public void serve() throws IOException {
        // Port 0 lets the system pick a free port; the property then uses the port actually bound.
        server = HttpServer.create(new InetSocketAddress(0), 0);
        server.createContext("/", x -> {
            requests++;
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(status, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        System.setProperty("britetro.release.api",
                "http://localhost:" + server.getAddress().getPort() + "/releases/tags/realtime");
    }

    @After public void stop() {
        server.stop(0);
        System.clearProperty("britetro.release.api");
    }

    private File config(String text) throws IOException {
        Files.writeString(tmp.getRoot().toPath().resolve("config.cfg"), text);
        return tmp.getRoot();
    }

    /**
     * Expected rules: a missing file means on, and only the first check_updates line counts, so "=
     * 0" is skipped and a later 0 after a 1 changes nothing.
     */
    @Test public void switchIsOnUnlessTheFirstKeyIsZero() throws IOException {
        assertTrue(AppUpdate.enabled(tmp.getRoot()));
        assertTrue(AppUpdate.enabled(config("other = 0\n")));
        assertTrue(AppUpdate.enabled(config("check_updates = 1\n")));
        assertFalse(AppUpdate.enabled(config("  check_updates  =  0  \n")));
        assertTrue(AppUpdate.enabled(config("= 0\ncheck_updates = 1\ncheck_updates = 0\n")));
    }

    @Test public void disableRewritesEveryKeyLineAndKeepsTheRest() throws IOException {
        // Every check_updates line, indented or not, becomes "check_updates = 0" while other lines
        // stay; with no config.cfg the file is created with just that line.
        File root = config("# keep me\ncheck_updates = 1\nother=x\n  check_updates=2\n");
        AppUpdate.disable(root);
        assertEquals("# keep me\ncheck_updates = 0\nother=x\ncheck_updates = 0\n",
                Files.readString(new File(root, "config.cfg").toPath()));
        assertFalse(AppUpdate.enabled(root));

        File fresh = tmp.newFolder();
        AppUpdate.disable(fresh);
        assertEquals("check_updates = 0\n", Files.readString(new File(fresh, "config.cfg").toPath()));
    }

    private void release(int code, String name, String label, String url) {
        status = code;
        body = "{\"assets\":[{\"name\":\"" + name + "\",\"size\":42"
                + (label == null ? "" : ",\"label\":\"" + label + "\"")
                + (url == null ? "" : ",\"browser_download_url\":\"" + url + "\"") + "}]}";
    }

    private AppUpdate.Offer check(int code, String name, String label, String url) {
        release(code, name, label, url);
        return AppUpdate.check();
    }

    @Test public void newerLabelledApkIsOffered() {
        AppUpdate.Offer o = check(200, APK, "BriteTro " + NEWER, URL);
        assertEquals("1a2b3c", o.sha);
        assertEquals(BuildConfig.GIT_COMMIT_TIME + 1, o.commitTime);
        assertEquals(42, o.size);
        assertEquals(URL, o.url);
    }

    /**
     * Each case returns null: an equal commit time is not newer, and so are a missing label, a
     * missing download URL, a 404, a non-APK asset, and a commit time too large for a long.
     */
    @Test public void anythingElseIsNoUpdate() {
        assertNull(check(200, APK, "(build 1a2b3c, " + BuildConfig.GIT_COMMIT_TIME + ")", URL));
        assertNull(check(200, APK, null, URL));
        assertNull(check(200, APK, NEWER, null));
        assertNull(check(404, APK, NEWER, URL));
        assertNull(check(200, "BriteTroOnline-linux.zip", NEWER, URL));
        assertNull(check(200, APK, "(build 1a2b3c, 99999999999999999999)", URL));
    }

    @Test public void startupOfferDownloadsOrStopsForGood() throws Exception {
        release(200, APK, NEWER, URL);
        Activity a = RunApp.launch();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getMessage().toString().contains("1a2b3c"));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(URL, view.getDataString());

        // The Download click dismissed the dialog, so it is shown again before Never is clicked.
        d.show();
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppUpdate.enabled(a.getFilesDir()));
        // The second launch finds checks disabled and sends nothing, so launch waits out its full
        // three seconds, and the server has seen only the first launch's request.
        RunApp.launch();
        assertEquals(1, requests);
    }
}
