/*
 * Checks for an app update on a background thread at launch, unless the switch under the files
 * directory is off, and always broadcasts the result back to this app. The receiver registered in
 * onCreate shows a dialog only when the broadcast carries a sha. In that dialog, Download opens
 * the asset URL in a viewer and Never turns later checks off through AppUpdate.disable.
 */
package com.britetro.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

/**
 * The launcher activity: runs the startup update check off the main thread and hands its
 * outcome on as an {@link AppUpdate#ACTION_STATUS} broadcast, whose receiver offers the build.
 */
public class MainActivity extends Activity {

    private final BroadcastReceiver status = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // No offer: nothing is shown.
            if (intent.hasExtra("sha")) offer(intent);
        }
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // The receiver is registered before the check thread starts, so a fast check cannot
        // broadcast before anyone is listening; RECEIVER_NOT_EXPORTED keeps other apps' broadcasts
        // out.
        registerReceiver(status, new IntentFilter(AppUpdate.ACTION_STATUS), RECEIVER_NOT_EXPORTED);
        if (!AppUpdate.enabled(getFilesDir())) return;
        new Thread(() -> {
            AppUpdate.Offer o = AppUpdate.check();
            // The broadcast is sent even when no offer was found (null), which RunApp.launch
            // relies on to know the check ended; setPackage limits delivery to this app.
            Intent done = new Intent(AppUpdate.ACTION_STATUS).setPackage(getPackageName());
            if (o != null) done.putExtra("sha", o.sha).putExtra("size", o.size).putExtra("url", o.url);
            sendBroadcast(done);
        }, "update-check").start();
    }

    private void offer(Intent update) {
        Uri url = Uri.parse(update.getStringExtra("url"));
        new AlertDialog.Builder(this)
                .setTitle("Update available")
                .setMessage("Build " + update.getStringExtra("sha") + ", "
                        + update.getLongExtra("size", 0) + " bytes")
                .setPositiveButton("Download", (d, w) -> startActivity(new Intent(Intent.ACTION_VIEW, url)))
                .setNegativeButton("Never", (d, w) -> AppUpdate.disable(getFilesDir()))
                .show();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(status);
        super.onDestroy();
    }
}
