package com.lanvotro.port;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;

/**
 * Starts the game again: waits until the process with the given pid is gone, then launches the
 * game's main activity in a new task and ends its own process.
 */
public class RestartActivity extends Activity {

    static final String EXTRA_PID = "pid";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Without the extra the pid is -1, and the wait below is skipped.
        final int pid = getIntent().getIntExtra(EXTRA_PID, -1);
        //wait up to 5 s for the old process to exit
        new Thread(() -> {
            File proc = new File("/proc/" + pid);
            // 100 polls of 50 ms is at most 5 s. /proc/<pid> exists only while that process lives.
            for (int i = 0; i < 100 && pid > 0 && proc.exists(); i++) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ignored) {
                }
            }
            runOnUiThread(() -> {
                Intent main = getPackageManager().getLaunchIntentForPackage(getPackageName());
                if (main != null) {
                    // CLEAR_TASK with NEW_TASK starts the game in a fresh task instead of on top
                    // of an old one.
                    main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(main);
                }
                finish();
                // Ends this process too, so the relaunched game does not share it.
                android.os.Process.killProcess(android.os.Process.myPid());
            });
        }, "cotl-restart").start();
    }
}
