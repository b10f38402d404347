package org.jivesoftware.smack;

import android.content.Context;

/**
 * Stand-in for aSmack's SmackAndroid, which Smack 3.2.1 lacks: on a JVM Smack needs no Android
 * set-up, so init does nothing.
 */
public class SmackAndroid {
    public static void init(Context context) {
    }
}
