/*
 * Static helpers shared across the SDK. The detected SIM carrier sits in a static field that
 * detectCarrier sets and the carrier getters and isPaymentAvailableForCurrentCarrier read, so
 * detectCarrier, which TotalPayManager.init calls, has to run first. It also holds one background
 * executor, a registry of broadcast receivers keyed by action, blocking probes of the billing
 * host, device ids that fall back to "" and resource lookups by name.
 */
package me.gall.totalpay.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.gall.totalpay.android.common.Logger;

public class Util {

    /** 0 none, 1 China Mobile, 2 China Unicom, 3 China Telecom. */
    private static int carrier = 0;
    /**
     * Indexed by carrier, so it needs one entry for each value detectCarrier can set, 0 to 3.
     */
    private static final String[] carrierNames = {"无", "中国移动", "中国联通", "中国电信"};
    private static boolean appRunning;
    /**
     * Cached pool: idle threads are reused and new ones made on demand, so tasks passed to
     * executeTask run concurrently with no order between them.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Maps each action to its receiver so it can later be unregistered by action alone; every
     * access synchronizes on the map.
     */
    private static final Map<String, BroadcastReceiver> receivers = new HashMap<String, BroadcastReceiver>();

    /**
     * Keeps the name after the last dot, e.g. me.gall.totalpay.android.Util becomes TP.Util.
     */
    public static String getLogName(Class<?> c) {
        return "TP." + c.getName().substring(c.getName().lastIndexOf('.') + 1);
    }

    /**
     * Reads the whole stream into memory and decodes it as UTF-8; a null stream raises
     * IOException, and the stream is closed even when copying fails.
     */
    public static String consumeStream(InputStream is) throws IOException {
        if (is == null) {
            throw new IOException("No stream.");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            copy(is, out);
        } finally {
            is.close();
        }
        return out.toString("UTF-8");
    }

    /**
     * Copies in 4 KB chunks until read stops returning bytes; neither stream is closed here.
     */
    public static void copy(InputStream is, OutputStream os) throws IOException {
        byte[] buf = new byte[4096];
        int len;
        while ((len = is.read(buf)) > 0) {
            os.write(buf, 0, len);
        }
    }

    public static void executeTask(Runnable task) {
        executor.execute(task);
    }

    public static String getBillingPluginsDir(Context context) {
        return context.getDir("plugins", Context.MODE_PRIVATE).getAbsolutePath();
    }

    /**
     * Digests the buffer's remaining bytes, which moves its position to its limit, and returns 32
     * lowercase hex digits, or null when MD5 is unavailable.
     */
    public static String getMD5Msg(MappedByteBuffer buffer) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(buffer);
            return toHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff makes a negative byte such as -1 print as ff rather than
            // sign-extended.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Matches the SIM operator code against three patterns; e.g. 46001 fits 4600[169] and gives 2.
     * A null code, an empty code or one matching no pattern leaves 0.
     */
    public static void detectCarrier(Context context) {
        String op = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
        // Reset first so a code that matches nothing does not keep an earlier result.
        carrier = 0;
        if (op == null) {
            return;
        } else if (op.matches("4600[0247]|46008")) {
            carrier = 1;
        } else if (op.matches("4600[169]")) {
            carrier = 2;
        } else if (op.matches("4600[35]|46011")) {
            carrier = 3;
        }
    }

    public static int getCurrentCarrier() {
        return carrier;
    }

    public static String getCarrierName() {
        // The index stays within 0 to 3 because only detectCarrier writes carrier.
        return carrierNames[carrier];
    }

    public static void setAppRunning(boolean running) {
        appRunning = running;
    }

    /**
     * The receiver is stored under its action, then registered on the application context, so it
     * outlives the calling activity and is unregistered through that same context.
     */
    public static void registerReceiver(Context context, String action, BroadcastReceiver receiver) {
        synchronized (receivers) {
            receivers.put(action, receiver);
        }
        // The SMS results come from the phone process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.getApplicationContext().registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_EXPORTED);
        } else {
            context.getApplicationContext().registerReceiver(receiver, new IntentFilter(action));
        }
    }

    public static void unregisterReceiver(Context context, String action) {
        BroadcastReceiver receiver;
        synchronized (receivers) {
            // Removal happens under the lock and the unregister call outside it; an action never
            // registered or already removed is ignored.
            receiver = receivers.remove(action);
        }
        if (receiver != null) {
            context.getApplicationContext().unregisterReceiver(receiver);
        }
    }

    public static void clearReceivers(Context context) {
        synchronized (receivers) {
            // Unregisters every tracked receiver and empties the map in one locked step.
            for (BroadcastReceiver receiver : receivers.values()) {
                context.getApplicationContext().unregisterReceiver(receiver);
            }
            receivers.clear();
        }
    }

    public static void sendTextMessage(Context context, String address, String body, PendingIntent sent, PendingIntent delivered) {
        // A null service centre address lets the platform use its default; the sent and delivered
        // intents fire once the message is sent and delivered.
        SmsManager.getDefault().sendTextMessage(address, null, body, sent, delivered);
    }

    public static boolean isApplicationInstalled(Context context, String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isPaymentAvailableForCurrentCarrier(PaymentDetail detail) {
        // A point with carrier 0 fits any SIM; otherwise it must equal the detected carrier, so
        // with none detected only carrier-0 points pass. E.g. a point for carrier 2 on a SIM
        // detected as 1 gives false.
        return detail.getCarrier() == 0 || detail.getCarrier() == carrier;
    }

    /** Whether the billing server answers at all. */
    public static boolean testConnection(Context context) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(BillingService.getHostUrl(context)).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Any HTTP status counts as an answer, a 500 included, while getResponseCode gives -1
            // for a reply that is not valid HTTP; both timeouts are 10 s.
            return conn.getResponseCode() > 0;
        } catch (IOException e) {
            Logger.d(getLogName(Util.class), "No connection:" + e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Blocks the caller: up to tries probes with a one-second pause after each failure, then
     * exactly one callback. E.g. tries 3 with no server waits 3 s plus the probes' timeouts before
     * onConnectionFailed; tries 0 calls it at once.
     */
    public static void testConnection(Context context, int tries, NetworkCallback callback) {
        for (int i = 0; i < tries; i++) {
            if (testConnection(context)) {
                callback.onConnected();
                return;
            }
            SystemClock.sleep(1000);
        }
        callback.onConnectionFailed();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    /**
     * True while a network is still connecting, unlike the Wi-Fi and mobile checks below, which
     * need it fully connected.
     */
    public static boolean isConnectedOrConnecting(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnectedOrConnecting();
    }

    public static boolean isWifiConnect(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileConnect(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static String getDataConnectionNetworkInfo(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Null when there is no active network.
        return info == null ? null : info.getSubtypeName();
    }

    public static String getDeviceUniqueID(Context context) {
        return orEmpty(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    private static TelephonyManager getTelephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Turns the platform's null into "" so each id getter below returns a string.
     */
    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    // The ids below need permissions that newer Androids keep from apps: "" when refused.
    public static String getDeviceICCID(Context context) {
        try {
            return orEmpty(getTelephony(context).getSimSerialNumber());
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getDeviceIMEI(Context context) {
        try {
            return orEmpty(getTelephony(context).getDeviceId());
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getDeviceIMSI(Context context) {
        try {
            return orEmpty(getTelephony(context).getSubscriberId());
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getDevicePhonenumber(Context context) {
        try {
            return orEmpty(getTelephony(context).getLine1Number());
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getMacAddress(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return orEmpty(wifi.getConnectionInfo().getMacAddress());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /** MD5 of the app's signing certificate. */
    public static String gainSignature(Context context) throws NoSuchAlgorithmException, PackageManager.NameNotFoundException {
        Signature[] signatures = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
        // A package without signatures gives ""; otherwise only the first certificate is hashed,
        // to 32 hex digits.
        if (signatures == null || signatures.length == 0) {
            return "";
        }
        return toHex(MessageDigest.getInstance("MD5").digest(signatures[0].toByteArray()));
    }

    public static String convertPriceIntoString(int cents) {
        // Splits cents into whole and two-digit parts, e.g. 1234 gives 12.34 and 5 gives 0.05.
        return String.format("%d.%02d", cents / 100, cents % 100);
    }

    public static String getDefaultProductName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static View inflateView(Context context, String layout) throws FileNotFoundException {
        // Inflated without a parent, so the root's layout parameters apply only once it is added
        // to one.
        return LayoutInflater.from(context).inflate(getLayoutIdentifier(context, layout), null);
    }

    public static View findViewByName(Activity activity, View root, String id) {
        return root.findViewById(getViewIdentifier(activity, id));
    }

    private static int getIdentifier(Context context, String name, String type) throws FileNotFoundException {
        // Resources.getIdentifier gives 0 for an unknown name; that becomes a
        // FileNotFoundException naming type and name, e.g. "layout tp_progress_dialog not found."
        int id = context.getResources().getIdentifier(name, type, context.getPackageName());
        if (id == 0) {
            throw new FileNotFoundException(type + " " + name + " not found.");
        }
        return id;
    }

    public static int getLayoutIdentifier(Context context, String name) throws FileNotFoundException {
        return getIdentifier(context, name, "layout");
    }

    public static int getStringIdentifier(Context context, String name) throws FileNotFoundException {
        return getIdentifier(context, name, "string");
    }

    public static int getDrawableIdentifier(Context context, String name) throws FileNotFoundException {
        return getIdentifier(context, name, "drawable");
    }

    /**
     * Unlike the other lookups, an unknown id gives 0 instead of an exception.
     */
    public static int getViewIdentifier(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}
