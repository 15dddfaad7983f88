package com.britetro.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private int status;
    private String body;
    private volatile int requests;

    @Before public void serve() throws IOException {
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
        Files.write(tmp.getRoot().toPath().resolve("config.cfg"), text.getBytes(StandardCharsets.UTF_8));
        return tmp.getRoot();
    }

    @Test public void switchIsOnUnlessTheFirstKeyIsZero() throws IOException {
        assertTrue(AppUpdate.enabled(tmp.getRoot()));
        assertTrue(AppUpdate.enabled(config("other = 0\n")));
        assertTrue(AppUpdate.enabled(config("check_updates = 1\n")));
        assertFalse(AppUpdate.enabled(config("  check_updates  =  0  \n")));
        assertTrue(AppUpdate.enabled(config("= 0\ncheck_updates = 1\ncheck_updates = 0\n")));
    }

    @Test public void disableRewritesEveryKeyLineAndKeepsTheRest() throws IOException {
        File root = config("# keep me\ncheck_updates = 1\nother=x\n  check_updates=2\n");
        AppUpdate.disable(root);
        assertEquals("# keep me\ncheck_updates = 0\nother=x\ncheck_updates = 0\n",
                new String(Files.readAllBytes(new File(root, "config.cfg").toPath()), StandardCharsets.UTF_8));
        assertFalse(AppUpdate.enabled(root));

        File fresh = tmp.newFolder();
        AppUpdate.disable(fresh);
        assertEquals("check_updates = 0\n",
                new String(Files.readAllBytes(new File(fresh, "config.cfg").toPath()), StandardCharsets.UTF_8));
    }

    private AppUpdate.Offer check(int code, String name, String label, String url) {
        status = code;
        body = "{\"assets\":[{\"name\":\"" + name + "\",\"size\":42"
                + (label == null ? "" : ",\"label\":\"" + label + "\"")
                + (url == null ? "" : ",\"browser_download_url\":\"" + url + "\"") + "}]}";
        return AppUpdate.check();
    }

    @Test public void newerLabelledApkIsOffered() {
        long newer = BuildConfig.GIT_COMMIT_TIME + 1;
        AppUpdate.Offer o = check(200, "BriteTroOnline-android.apk",
                "BriteTro (build 1a2b3c, " + newer + ")", "http://localhost/app.apk");
        assertEquals("1a2b3c", o.sha);
        assertEquals(newer, o.commitTime);
        assertEquals(42, o.size);
        assertEquals("http://localhost/app.apk", o.url);
    }

    @Test public void anythingElseIsNoUpdate() {
        String apk = "BriteTroOnline-android.apk", url = "http://localhost/app.apk";
        String newer = "(build 1a2b3c, " + (BuildConfig.GIT_COMMIT_TIME + 1) + ")";
        assertNull(check(200, apk, "(build 1a2b3c, " + BuildConfig.GIT_COMMIT_TIME + ")", url));
        assertNull(check(200, apk, null, url));
        assertNull(check(200, apk, newer, null));
        assertNull(check(404, apk, newer, url));
        assertNull(check(200, "BriteTroOnline-linux.zip", newer, url));
        assertNull(check(200, apk, "(build 1a2b3c, 99999999999999999999)", url));
    }

    /** Starts the manifest's launcher activity and waits for its update check. */
    static Activity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        int sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
        Activity a = Robolectric.buildActivity(
                Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class), start)
                .setup().get();
        for (int i = 0; i < 60 && shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() == sent; i++)
            Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test public void startupOfferDownloadsOrStopsForGood() throws Exception {
        check(200, "BriteTroOnline-android.apk",
                "(build 1a2b3c, " + (BuildConfig.GIT_COMMIT_TIME + 1) + ")", "http://localhost/app.apk");
        requests = 0;
        Activity a = launch();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getMessage().toString().contains("1a2b3c"));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost/app.apk", view.getDataString());

        d.show();
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppUpdate.enabled(a.getFilesDir()));
        launch();
        assertEquals(1, requests);
    }
}
