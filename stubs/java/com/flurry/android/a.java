// Stand-in for the analytics SDK (com.flurry.android, obfuscated names): keeps events in memory,
// sends nothing. Only the members the app calls, plus a(b) that the app's start uses to hand it
// the launch listener.
package com.flurry.android;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class a {

    /** Recorded events in order, each "name {key=value, ...}" with the keys sorted. */
    public static final List<String> events = new ArrayList<String>();
    /** Session properties set through a(String, String). */
    public static final Map<String, String> properties = new LinkedHashMap<String, String>();
    /** Sessions started; the listener is told when this goes from 0 to 1. */
    public static int sessions;

    private static b listener;

    private a() {
    }

    /** Initialises the analytics; listener is told when the first session starts. */
    public static synchronized void a(b launchListener) {
        listener = launchListener;
    }

    /** Whether analytics is enabled, i.e. initialised. */
    public static synchronized boolean a() {
        return listener != null;
    }

    /** Starts a session. */
    public static synchronized void b() {
        sessions++;
        if (sessions == 1 && listener != null) {
            listener.a();
        }
    }

    /** Records an event. */
    public static synchronized void a(String event, Map<String, String> params) {
        events.add(event + " " + new TreeMap<String, String>(params));
    }

    /** Records a session property. */
    public static synchronized void a(String key, String value) {
        properties.put(key, value);
    }
}
