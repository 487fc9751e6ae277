/*
 * Shows an update message, then 250 ms after creation kills the process passed as oldPid, waits
 * 700 ms more, relaunches the app's launcher activity in a fresh task, finishes itself, and kills
 * its own process one second later.
 */
package com.velranex.delivery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.Gravity;
import android.widget.TextView;

public final class HotRestartActivity extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        TextView message = new TextView(this);
        message.setText("업데이트를 적용하고 있어요");
        message.setGravity(Gravity.CENTER);
        message.setTextSize(20f);
        setContentView(message);
        int oldProcess = getIntent().getIntExtra("oldPid", -1);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            // The kill is skipped when the extra is missing (-1) or names this same process.
            if (oldProcess > 0 && oldProcess != Process.myPid()) {
                Process.killProcess(oldProcess);
            }
            handler.postDelayed(() -> {
                Intent launch = getPackageManager()
                        .getLaunchIntentForPackage(getPackageName());
                if (launch != null) {
                    startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                            | Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                finishAndRemoveTask();
                // This process is killed one second after the relaunch is requested and the task
                // is removed.
                handler.postDelayed(() -> Process.killProcess(Process.myPid()), 1000L);
            }, 700L);
        }, 250L);
    }
}
