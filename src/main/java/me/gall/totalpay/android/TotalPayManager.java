package me.gall.totalpay.android;

import android.content.Context;
import android.content.Intent;

import me.gall.totalpay.android.common.ConfigManager;
import me.gall.totalpay.android.common.Logger;

import org.json.JSONObject;

/**
 * Entry point of the SDK: settings, the start-up updates and the payment request.
 */
public class TotalPayManager {

    private static final String CHANNEL_ID = "TP_CHANNEL_ID";
    private static final String TEST_MODE = "TP_TEST_MODE";
    private static final String BLACKLIST_ENABLE = "TP_BLACKLIST_ENABLE";

    /** Set once the channel's settings (NOTIFICATION_*) are read; PaymentActivity waits for it. */
    public static volatile boolean popMsgChecked = false;
    private static boolean forceOnline;
    private static Context context;
    private static TotalPayListener listener;

    public interface TotalPayListener {
        void onCancel();

        /** Once, at the end, with the amount paid in cents. */
        void onComplete(int totalPaid);

        void onFail(String reason, PaymentDetail detail);

        /** Once for each payment point paid. */
        void onSuccess(PaymentDetail detail);
    }

    /**
     * Updates the cached configuration files from the billing server, uploads the results still
     * saved, then reads the channel's settings from channel.conf, whose download has ended.
     */
    public static void init(final Context ctx) {
        context = ctx;
        // Detected on the calling thread before the task starts, so the carrier is known before
        // the first pay.
        Util.detectCarrier(ctx);
        // The steps below run in order on a pool thread; init returns at once.
        Util.executeTask(new Runnable() {
            @Override
            public void run() {
                ConfigUpdater updater = ConfigUpdater.getInstance(ctx);
                updater.copyBundledPlugins();
                updater.updateLocalCache(getChannelId(ctx), false);
                updater.updatePayments(Util.getDeviceUniqueID(ctx));
                BillingService.getInstance(ctx).uploadSavedBillings();
                try {
                    // A missing or unreadable channel.conf lands in the catch, and the settings
                    // and forceOnline keep their earlier values.
                    JSONObject conf = new JSONObject(Util.consumeStream(updater.openConfigStream(ConfigUpdater.CHANNEL_CONF_FILE)));
                    ConfigManager.getSetting(ctx).edit()
                            .putBoolean("NOTIFICATION_ENABLE", conf.optBoolean("NOTIFICATION_ENABLE", true))
                            .putString("NOTIFICATION_TEXT", conf.optString("NOTIFICATION_TEXT")).commit();
                    ConfigManager.getPreferences(ctx).edit()
                            .putString("tp_msg_costom_service", conf.optString("tp_msg_costom_service")).commit();
                    forceOnline = conf.optBoolean("FORCE_ONLINE");
                    Logger.d(Util.getLogName(TotalPayManager.class), "Channel config read: " + conf);
                } catch (Exception e) {
                    Logger.d(Util.getLogName(TotalPayManager.class), "No channel config yet." + e);
                }
                // Set after either outcome, so a wait on it ends even without a config. volatile
                // makes the write visible to other threads.
                popMsgChecked = true;
            }
        });
    }

    public static void destroy() {
        listener = null;
        // pay uses context, so init must run again before the next pay.
        context = null;
    }

    /**
     * Opens the payment screen. type "charges" offers carrier payments only, "escrow" third
     * parties only, anything else both.
     */
    public static void pay(int price, String product, String type, String text, TotalPayListener listener) {
        // Each pay replaces the listener; only the latest request's listener is reached.
        TotalPayManager.listener = listener;
        Intent intent = new Intent(context, PaymentActivity.class);
        intent.putExtra("PRICE", price);
        intent.putExtra("PRODUCT", product);
        // null means "all", both carrier and third-party payments.
        intent.putExtra("TYPE", type == null ? "all" : type);
        intent.putExtra("TEXT", text);
        context.startActivity(intent);
    }

    public static TotalPayListener getListener() {
        return listener;
    }

    /**
     * Same listener as getListener.
     */
    public static TotalPayListener getPaymentListener() {
        return listener;
    }

    public static boolean isForceOnline() {
        return forceOnline;
    }

    public static void setChannelId(Context ctx, String cid) {
        ConfigManager.getPreferences(ctx).edit().putString(CHANNEL_ID, cid).commit();
    }

    /** Numeric: the billing sends it as an int. */
    public static String getChannelId(Context ctx) {
        // "0" until setChannelId is called.
        return ConfigManager.getPreferences(ctx).getString(CHANNEL_ID, "0");
    }

    public static void setTestMode(Context ctx, boolean test) {
        ConfigManager.getPreferences(ctx).edit().putBoolean(TEST_MODE, test).commit();
    }

    public static boolean isTestMode(Context ctx) {
        return ConfigManager.getPreferences(ctx).getBoolean(TEST_MODE, false);
    }

    public static void disableBlacklist(Context ctx) {
        ConfigManager.getPreferences(ctx).edit().putBoolean(BLACKLIST_ENABLE, false).commit();
    }
}
