/*
 * Names the SDK's four private SharedPreferences files. The static getters take a context on each
 * call; the instance getters use the singleton's context, which getInstance replaces with the
 * caller's on every call, so the latest caller's context opens the files.
 */
package me.gall.totalpay.android.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's preference files: general state, the channel's settings, the billings still to upload
 * and the records of the payments made.
 */
public class ConfigManager {

    private static ConfigManager instance;
    private Context context;

    private ConfigManager(Context context) {
        this.context = context;
    }

    public static ConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigManager(context);
        }
        instance.context = context;
        return instance;
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("tp_preferences", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getSetting(Context context) {
        return context.getSharedPreferences("tp_setting", Context.MODE_PRIVATE);
    }

    public SharedPreferences getPreferences() {
        return getPreferences(context);
    }

    /**
     * Holds the billings still to upload.
     */
    public SharedPreferences getBillingPreferences() {
        return context.getSharedPreferences("tp_billings", Context.MODE_PRIVATE);
    }

    /**
     * Holds PayRecorder's JSON records, keyed orderid-fid-time.
     */
    public SharedPreferences getResultPreferences() {
        return context.getSharedPreferences("tp_results", Context.MODE_PRIVATE);
    }
}
