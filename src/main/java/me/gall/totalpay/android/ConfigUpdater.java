/*
 * Keeps local copies of server-side configuration files and billing plugin jars up to date for the
 * payment code. updateLocalCache drives one refresh round: it fetches the channel, plugin-list,
 * escrow and blacklist files through download, which wraps each request in a FileDownloader that
 * runs either inline or via Util.executeTask. Files are saved in app-private storage and read back
 * through openConfigStream, which falls back to bundled assets. Each successful save records a
 * timestamp in shared preferences, and later requests send that value as since. Plugin jars are
 * compared by MD5 against the downloaded list and fetched to full paths in the plugins directory.
 */
package me.gall.totalpay.android;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.Calendar;

import me.gall.totalpay.android.common.ConfigManager;
import me.gall.totalpay.android.common.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigUpdater {

    /**
     * Shared instance, created on the first getInstance call.
     */
    private static ConfigUpdater instance;
    private Context context;

    static final String CHANNEL_CONF_FILE = "channel.conf";
    static final String ESCROW_CONF_FILE = "escrow.conf";
    static final String SMS_BLACKLIST_FILE = "blacklist.conf";
    static final String CHARGES_CONF_FILE = "totalpay.conf";
    static final String BILLING_PLUGINS_FILE = "billing-plugins.conf";
    static final String TP_LAST_UPDATE_TIMESTAMP = "TP_LAST_UPDATE_TIMESTAMP";

    private ConfigUpdater(Context context) {
        this.context = context;
    }

    /**
     * Every call replaces the stored context with the one passed, so downloads and preference
     * access started afterwards use the latest context.
     */
    public static ConfigUpdater getInstance(Context context) {
        if (ConfigUpdater.instance == null) {
            ConfigUpdater.instance = new ConfigUpdater(context);
        }
        ConfigUpdater.instance.context = context;
        return ConfigUpdater.instance;
    }

    /**
     * Runs one refresh round for a carrier; a null or empty carrier does nothing. Only the channel
     * config download blocks and the other three are queued, so the counter is raised when the
     * round starts, not when the files arrive. With counts 0, 1 and 2 a call proceeds; at 3 it
     * returns unless force is set, and a forced call still raises the count.
     */
    public void updateLocalCache(String carrier, boolean force) {
        Logger.d(Util.getLogName(ConfigUpdater.class), "updateLocalCache");

        if (carrier == null || carrier.length() <= 0) {
            return;
        }

        // 每天最多自动更新 3 次，force 为 true 时不受限制
        int updated = ConfigManager.getPreferences(context).getInt(getDateKey(), 0);
        if (updated > 2 && !force) {
            Logger.d(Util.getLogName(getClass()), getDateKey() + " already update " + updated + " times.");
            return;
        }

        // The channel config is fetched synchronously, so it has been attempted before any of the
        // queued downloads are started.
        updateChannelConfig();
        updateBillingPlugins();
        updateEscrow(carrier);
        updateBlacklist(carrier);
        updated++;
        ConfigManager.getPreferences(context).edit().putInt(getDateKey(), updated).commit();

    }

    /**
     * Builds the daily counter key from the year and the day of year without padding, so day 37
     * gives a key ending in "-37". Each new day gets a new key, and getInt defaults it to 0, which
     * restarts the count.
     */
    private String getDateKey() {
        final Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR);
        int day = today.get(Calendar.DAY_OF_YEAR);
        return year + "-" + day;
    }

    /**
     * Compares each plugin jar in the cached plugin list with its expected MD5 and queues a
     * download to the jar's full path when the file is missing or differs. The work runs as a task
     * through Util.executeTask. If reading the list fails, an empty list is parsed. Any exception
     * while handling one entry, such as a missing key, ends the loop for all later entries.
     */
    private void checkBillingPlugins() {
        Logger.d(Util.getLogName(ConfigUpdater.class), "checkAndUpdateBillingPlugins");
        Util.executeTask(new Runnable() {
            @Override
            public void run() {
                //需要下载的插件配置
                InputStream inputStream = getInstance(context).openConfigStream(BILLING_PLUGINS_FILE);
                String billingPluginInfos = "[]";
                try {
                    billingPluginInfos = Util.consumeStream(inputStream);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    JSONArray array = new JSONArray(billingPluginInfos);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        String billingType = object.getString("billingType");
                        //远端的md5
                        String md5 = object.getString("fileMD5");
                        Logger.d(Util.getLogName(ConfigUpdater.class), billingType + " fileMD5：" + md5);
                        String downloadFileUrl = object.getString("downloadFileUrl");

                        // Each jar is named after its billingType inside the plugins directory.
                        // The canonical check below skips names that resolve elsewhere, for
                        // example one containing "../".
                        String localPath = Util.getBillingPluginsDir(context) + File.separator + billingType + ".jar";
                        File pluginFile = new File(localPath);
                        if (!isInsideDir(new File(Util.getBillingPluginsDir(context)), pluginFile)) {
                            Logger.d(Util.getLogName(ConfigUpdater.class), billingType + " is not a valid plugin name, skipped.");
                            continue;
                        }
                        if (pluginFile.exists()) {
                            FileInputStream fis = new FileInputStream(pluginFile);
                            // The whole file is memory-mapped and hashed; a null hash also counts
                            // as a mismatch and triggers a download.
                            String localMD5 = Util.getMD5Msg(fis.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, pluginFile.length()));
                            fis.close();
                            Logger.d(Util.getLogName(ConfigUpdater.class), billingType + " getMD5Msg：" + localMD5);
                            //md5检验
                            if (localMD5 == null || !localMD5.equals(md5)) {
                                Logger.d(Util.getLogName(ConfigUpdater.class), localPath + " md5 check faild,download newest file");
                                startDownload(downloadFileUrl, localPath, false, true, md5);
                            }
                        } else {
                            startDownload(downloadFileUrl, localPath, false, true, md5);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The trailing separator
     * stops a directory "/d/plugins" from accepting "/d/plugins2/a.jar": the base becomes
     * "/d/plugins/", and that prefix does not match.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Asks only for changes after the last saved blacklist timestamp; since is 0 before the first
     * successful save.
     */
    private void updateBlacklist(String carrier) {
        download(BillingService.getHostUrl(context) + "blacklist?since=" + getLastUpdateTime(SMS_BLACKLIST_FILE) + "&cid=" + carrier, SMS_BLACKLIST_FILE, false);
    }

    private void updateEscrow(String carrier) {
        download(BillingService.getHostUrl(context) + "escrow/" + carrier + "?carrier=" + Util.getCurrentCarrier(), ESCROW_CONF_FILE, false);
    }

    private void updateChannelConfig() {
        download(BillingService.getHostUrl(context) + "channel/" + TotalPayManager.getChannelId(context), CHANNEL_CONF_FILE, true);
    }

    /**
     * Uses the same since scheme as the blacklist, keyed on the charges file, and adds the
     * device's unique id.
     */
    public void updatePayments(String deviceId) {
        download(BillingService.getHostUrl(context) + "payments/" + deviceId + "/@all" + "?uid=" + Util.getDeviceUniqueID(context) + "&since=" + getLastUpdateTime(CHARGES_CONF_FILE), CHARGES_CONF_FILE, false);
    }

    /**
     * @param url      下载地址
     * @param filename 保存到应用私有目录的文件名
     * @param wait     是否阻塞
     */
    public void download(String url, String filename, boolean wait) {
        // Plain downloads go to app-private storage with no MD5 check.
        startDownload(url, filename, wait, false, null);
    }

    /**
     * Copies each asset under plugins into the plugins directory unless a file of that name
     * already exists, so downloaded or earlier copies are not overwritten. An IO error deletes the
     * partial copy and is rethrown to the outer catch, which stops copying the remaining assets.
     */
    public void copyBundledPlugins() {
        Logger.d(Util.getLogName(ConfigUpdater.class), "copyExistBillingPlugins");
        try {
            String[] files = context.getAssets().list("plugins");
            for (String file : files) {
                Logger.d(Util.getLogName(ConfigUpdater.class), "Find plugin:" + file);
                File localCopy = new File(Util.getBillingPluginsDir(context) + File.separator + file);
                if (!localCopy.exists()) {
                    Logger.d(Util.getLogName(ConfigUpdater.class), "Not exists,copy plugin:" + file);
                    FileOutputStream out = new FileOutputStream(localCopy);
                    InputStream fileIs = null;
                    try {
                        fileIs = context.getAssets().open("plugins/" + file);
                        byte[] buf = new byte[1024];
                        int len = 0;
                        while ((len = fileIs.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                    } catch (IOException e) {
                        // 不留下不完整的插件
                        localCopy.delete();
                        throw e;
                    } finally {
                        if (fileIs != null) {
                            fileIs.close();
                        }
                        out.close();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * The plugin-list download and the jar check are both queued; checkBillingPlugins reads
     * whatever plugin list is cached when its task runs.
     */
    public void updateBillingPlugins() {
        Logger.d(Util.getLogName(ConfigUpdater.class), "updateBillingPluginsInfo");
        download(BillingService.getHostUrl(context) + "carrier/" + Util.getCurrentCarrier() + "/billingType-plugins", BILLING_PLUGINS_FILE, false);
        checkBillingPlugins();
    }

    /**
     * @param url            下载地址
     * @param filename       保存的文件
     * @param wait           是否阻塞
     * @param saveExternal 为 true 时 filename 是完整路径，否则保存到应用私有目录
     * @param md5            下载内容应有的 md5，不为 null 时不符则不保存
     */
    public void startDownload(String url, String filename, boolean wait, boolean saveExternal, String md5) {
        // With wait set, the download runs on the calling thread and returns only after it
        // finishes; otherwise it is handed to Util.executeTask.
        FileDownloader downloader = new FileDownloader(context, url, filename, saveExternal, md5);
        if (wait) {
            downloader.run();
        } else {
            Util.executeTask(downloader);
        }
    }

    /**
     * Update serviceTime for file in millis.
     *
     * @param serviceTime milliseconds
     */
    public void saveUpdateTimestamp(String filename, long serviceTime) {
        // The key is the filename plus a suffix. For plugin jars the filename is the full path, so
        // each jar gets its own key.
        ConfigManager.getPreferences(context).edit().putLong(filename + "_" + TP_LAST_UPDATE_TIMESTAMP, serviceTime).commit();
    }

    /**
     * Prefers the copy saved by a download in private storage, then the bundled asset of the same
     * name, and returns null if neither opens. The caller owns the returned stream and must close
     * it.
     */
    public InputStream openConfigStream(String filename) {
        InputStream is = null;
        //查找本地缓存
        try {
            is = context.openFileInput(filename);
        } catch (Exception e) {
            Logger.d(Util.getLogName(getClass()), "Updated " + filename + " not found. Try default one." + e);
            try {
                is = context.getAssets().open(filename);
            } catch (IOException e2) {
                Logger.d(Util.getLogName(getClass()), "Offline " + filename + " not found in assets. " + e2);
            }
        }

        return is;
    }

    public long getLastUpdateTime(String filename) {
        return ConfigManager.getPreferences(context).getLong(filename + "_" + TP_LAST_UPDATE_TIMESTAMP, 0L);
    }

    /**
     * Performs one GET and saves the body. It extends Thread, but startDownload either calls its
     * run() directly or passes it to Util.executeTask.
     */
    private class FileDownloader extends Thread {
        private boolean saveExternal;
        private String url;
        private String filename;
        private Context context;
        private String md5;

        public FileDownloader(Context context, String url, String filename, boolean saveExternal, String md5) {
            this.context = context;
            this.url = url;
            this.filename = filename;
            this.saveExternal = saveExternal;
            this.md5 = md5;
        }

        @Override
        public void run() {

            HttpURLConnection connection = null;
            try {
                URL u = new URL(url);
                Logger.d(Util.getLogName(getClass()), "FILE:" + u.toString());
                connection = (HttpURLConnection) u.openConnection();
                connection.setDoInput(true);
                connection.setConnectTimeout(1000 * 10);
                connection.setRequestMethod("GET");
                connection.connect();
                int responseCode = connection.getResponseCode();
                Logger.d(Util.getLogName(getClass()), "ResponseCode:" + responseCode);
                // A 304 response leaves the local file and its timestamp untouched.
                if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    Logger.d(Util.getLogName(getClass()), "Nothing to update.");
                } else if (responseCode == HttpURLConnection.HTTP_OK) {
                    Logger.d(Util.getLogName(getClass()), "Ready to update.");
                    // 先写到临时文件，完整下载（且 md5 相符）后才替换原文件
                    OutputStream out = null;
                    File saved;
                    if (saveExternal) {
                        saved = new File(filename);
                        out = new FileOutputStream(saved.getPath() + ".tmp");
                    } else {
                        // getFileStreamPath points into the same private directory that
                        // openFileOutput writes to, so temp below names the file just opened.
                        saved = context.getFileStreamPath(filename);
                        out = context.openFileOutput(filename + ".tmp", Context.MODE_PRIVATE);
                    }
                    File temp = new File(saved.getPath() + ".tmp");
                    try {
                        Util.copy(connection.getInputStream(), out);
                    } finally {
                        out.close();
                    }
                    // The hash is checked on the complete temp file, so a mismatched download
                    // never replaces the existing one.
                    if (md5 != null) {
                        FileInputStream in = new FileInputStream(temp);
                        String downloadedMD5 = Util.getMD5Msg(in.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, temp.length()));
                        in.close();
                        if (!md5.equals(downloadedMD5)) {
                            temp.delete();
                            throw new Exception(filename + " md5 check faild:" + downloadedMD5);
                        }
                    }
                    // The saved file is replaced only after a full copy and a passing hash check.
                    if (!temp.renameTo(saved)) {
                        throw new IOException("Can not rename " + temp);
                    }
                    // The timestamp is the device clock at completion, not a server time. It is
                    // what getLastUpdateTime returns for the since parameter.
                    long serviceTime = System.currentTimeMillis();
                    saveUpdateTimestamp(filename, serviceTime);
                    Logger.d(Util.getLogName(getClass()), "Update complete at " + serviceTime);
                } else {
                    // Any other status is turned into an exception, so it is logged with the
                    // network errors and fetched again on a later round.
                    throw new Exception("responseCode:" + responseCode);
                }
            } catch (Exception e) {
                Logger.d(Util.getLogName(getClass()), "Network problem:" + e + ". Will try it next time.");
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

    }

}
