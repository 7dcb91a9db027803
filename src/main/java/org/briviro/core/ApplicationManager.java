package org.briviro.core;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

/**
 * The host facade: the running activity, its UI-thread handler and the app's own facts. BriviroActivity
 * sets the activity when it is created.
 */
public final class ApplicationManager {

    /**
     * BriviroActivity.onCreate sets this. Every method but getHandler and getDeviceModel needs it
     * set first.
     */
    static BriviroActivity activity;
    /**
     * Bound to the main looper, so whatever is posted here runs on the UI thread, whichever thread
     * posts it.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static Activity getActivity() {
        return activity;
    }

    public static Handler getHandler() {
        return handler;
    }

    public static void vibrate(int ms) {
        ((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(ms);
    }

    public static InputMethodManager getInputMethodManager() {
        return (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static void showToast(final String text, final int duration) {
        // Posted, so any thread may call. The activity is read when the toast is made, not when
        // this is called.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, duration).show();
            }
        });
    }

    /**
     * The app's id for the social SDK: the Config value of res/raw/device.
     */
    public static String getConfig() {
        return activity.config.getValue("Config");
    }

    public static int getIconId() {
        return activity.getResources().getIdentifier("icon", "drawable", activity.getPackageName());
    }

    /**
     * Destroys the MIDlet and the plug-ins, then finishes the activity.
     */
    public static void exit() {
        // The MIDlet and plug-ins go before finish(). The onDestroy that follows calls destroyApp
        // again, and that call finds nothing left.
        activity.destroyApp();
        activity.finish();
    }

    public static String getAppName() {
        return activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Null when the device id may not be read.
     */
    public static String getIMEI() {
        try {
            // getDeviceId throws SecurityException without the phone-state permission.
            return ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }
}
