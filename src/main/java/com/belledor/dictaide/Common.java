/*
 * Holds shared string constants: a log tag, two preference keys and one broadcast action name.
 */
package com.belledor.dictaide;

public class Common {
    public static final String TAG = "DICTAIDE";
    public static final String PREF_STORAGE_PATH = "storage_path";
    public static final String PREF_NAV_STARTUP = "nav_startup";
    public static final String NOTIFY_ADAPTER_SETTINGS_DICT = "com.belledor.dictaide.intent.action.NOTIFY_ADAPTER_DICT";
}
