/*
 * Builds the app's launcher activity under Robolectric, waits for its update check to broadcast,
 * and prints the resulting dialog, or that none appeared; AppUpdateTest reuses launch.
 */
package com.britetro.port;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The host's part (see README, Run): starts the app and prints what its screen shows. */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    /** Starts the manifest's launcher activity and waits for its update check. */
    static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The count is taken before the activity starts, so the loop below waits for a broadcast
        // that is new.
        int sent = shadowOf(app).getBroadcastIntents().size();
        Activity a = Robolectric.buildActivity(
                Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class), start)
                .setup().get();
        // Polls at most 60 times at 50 ms, about three seconds; with checks disabled no broadcast
        // comes and launch returns after the wait.
        for (int i = 0; i < 60 && shadowOf(app).getBroadcastIntents().size() == sent; i++)
            Thread.sleep(50);
        // Runs the main looper so the queued broadcast reaches the receiver and any dialog is
        // shown before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test public void run() throws Exception {
        launch();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d == null) {
            System.out.println("No update was offered.");
            return;
        }
        System.out.println(shadowOf(d).getTitle() + "\n" + shadowOf(d).getMessage() + "\n["
                + d.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
                + d.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
    }
}
