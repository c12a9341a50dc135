/*
 * Posts each toast to the main looper, because a Toast needs a looper thread. A caller on a worker
 * thread returns at once, and the toast appears later.
 */
package com.dortano.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows messages to the user from any thread.
 */
public class EventHandler {

    /**
     * Bound to the main looper once, when the class loads.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void showToast(final Context context, final String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
