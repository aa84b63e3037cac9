/*
 * Stand-in for the statistics service, which can't be had here: it keeps the events it is sent,
 * one line each, in place of sending them.
 */
package com.bradarel.pipeline.stat;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatManager {
    private static final List<String> events = new CopyOnWriteArrayList<String>();

    public static void onInit(String key, Context c) {
        record("init", c);
    }

    public static void onPause(String key, Context c) {
        record("pause", c);
    }

    public static void onResume(String key, Context c) {
        record("resume", c);
    }

    private static void record(String event, Context c) {
        events.add(event + " " + c.getClass().getSimpleName());
    }

    /** The events sent so far, such as "pause Puzzle". */
    public static List<String> getEvents() {
        return events;
    }
}
