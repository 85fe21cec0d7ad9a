// Stand-in for the analytics SDK (com.flurry.android, obfuscated names): keeps events in memory,
// sends nothing. Only the members the app calls.
package com.flurry.android;

/** Told once, when the first session starts. */
public interface b {
    void a();
}
