package com.garveren;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * Decides whether debug logging is on, from the log.tag.ProvenanceEF2 system property.
 */
public final class LogGate {

    /** Tag whose log level gates raw debug logcat. */
    private static final String TAG = "ProvenanceEF2";

    /**
     * Null until the first on() call; after that, changes to the property take effect only in a
     * new process.
     */
    private static Boolean sArmed;

    private LogGate() {}

    /**
     * True iff raw debug logcat is armed. Cached after the first read.
     */
    public static boolean on() {
        Boolean a = sArmed;
        if (a == null) {
            a = readArm();
            sArmed = a;
        }
        return a.booleanValue();
    }

    /**
     * The raw {@code log.tag.ProvenanceEF2} value (null when unset or unreadable).
     */
    public static String value() {
        try {
            Class<?> sp = Class.forName("android.os.SystemProperties");
            Method get = sp.getMethod("get", String.class, String.class);
            String v = (String) get.invoke(null, "log." + "tag." + TAG, "");
            // An empty string means the property is unset.
            return (v == null || v.length() == 0) ? null : v;
        } catch (Throwable t) {
            return null;
        }
    }

    /** reflective read; falls back to a normal {@code Log.isLoggable} probe. */
    private static boolean readArm() {
        try {
            Class<?> sp = Class.forName("android.os.SystemProperties");
            Method get = sp.getMethod("get", String.class, String.class);
            String v = (String) get.invoke(null, "log." + "tag." + TAG, "");
            // Any non-empty value other than "0" or "false" (any case) turns logging on, e.g. "1"
            // or "V".
            return v != null && v.length() > 0 && !v.equalsIgnoreCase("0") && !v.equalsIgnoreCase("false");
        } catch (Throwable t) {
            // Used when SystemProperties cannot be reached by reflection.
            return Log.isLoggable(TAG, Log.VERBOSE);
        }
    }
}
