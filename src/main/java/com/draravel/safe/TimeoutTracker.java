/*
 * Stores the time of the last check in the shared preference file and decides whether the idle
 * span, in seconds, has passed. isTimeout both reads and overwrites the stored time, so each call
 * starts a new interval. startTrack stamps the current time, and clearTrack stores -1 so the next
 * check reports no timeout.
 */
package com.draravel.safe;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Use this to track the timeout.
 * 
 */
public class TimeoutTracker {
    public static boolean isTimeout(Context context) {
        boolean return_flag = false;
        SharedPreferences sp = context.getSharedPreferences(Constants.PREF_FILE,
                Context.MODE_PRIVATE);
        long lastTrackTime = sp.getLong(Constants.PREF_TIME_OUT_TRACK, -1);
        int timeoutSpan = sp.getInt(Constants.PREF_TIMEOUT_SPAN, 20);
        // A span of -1 turns the timeout off; returning here also leaves the stored time
        // untouched.
        if (timeoutSpan == -1) {
            return false;
        }
        long currentTime = System.currentTimeMillis();
        try {
            if (lastTrackTime != -1) {
                // Converts milliseconds to whole seconds: a last track of 1000 ms and a current
                // time of 22500 ms give a span of 21, which exceeds the default 20 and reports a
                // timeout.
                long span = (currentTime - lastTrackTime) / 1000;
                return_flag = span > timeoutSpan;
            }
        } finally {
            // The current time is stored on every path past the -1 check, so the first call, with
            // no time tracked, only starts tracking and returns false.
            sp.edit().putLong(Constants.PREF_TIME_OUT_TRACK, currentTime).commit();
        }

        return return_flag;
    }

    public static void startTrack(Context context) {
        SharedPreferences sp = context.getSharedPreferences(Constants.PREF_FILE,
                Context.MODE_PRIVATE);
        sp.edit().putLong(Constants.PREF_TIME_OUT_TRACK, System.currentTimeMillis()).commit();
    }

    public static void clearTrack(Context context) {
        SharedPreferences sp = context.getSharedPreferences(Constants.PREF_FILE,
                Context.MODE_PRIVATE);
        sp.edit().putLong(Constants.PREF_TIME_OUT_TRACK, -1).commit();
    }
}
