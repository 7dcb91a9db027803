/*
 * Holds one process-wide platform adapter, plus the host activity and app id it runs against, all
 * in static fields. init stores the activity and app id, then createAdapter picks the adapter
 * class from a manifest meta-data value, creates it reflectively and calls its init with the keys.
 * The initialized flag is set only after that succeeds. getAdapter and the lifecycle forwarders
 * check that flag, so they belong after init.
 */
package me.gall.skuld;

import android.app.Activity;
import android.util.Log;

import java.util.Map;

import me.gall.skuld.adapter.SNSPlatformAdapter;
import me.gall.skuld.util.Configuration;

public final class SNSPlatformManager {

	public static final String META_TAG_SKULD_ADAPTER_NAME = "SKULD_ADAPTER_NAME";
	private static final String TAG = "SNSPlatformManager";

	private static Activity activity;
	private static boolean initialized;

	private static SNSPlatformAdapter adapter;
	private static String appId;

	/**
	 * The activity and app id are assigned before createAdapter because it reads the activity to
	 * find the manifest value, and the adapters read both during their own init. Any exception is
	 * logged and leaves initialized false.
	 */
	public static void init(Activity activity, String appId,
			Map<String, String> keys) {
		SNSPlatformManager.activity = activity;
		SNSPlatformManager.appId = appId;
		try {
			createAdapter(keys);
			initialized = true;
			Log.i(TAG, "Skuld is initilized. Everything has been prepared.");
		} catch (Exception e) {
			Log.e(TAG,
					"The SDK is not initilized because of " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Builds the class name from the meta value: QQGameCenter, for example, becomes
	 * me.gall.skuld.adapter.QQGameCenterAdapter. The class needs an accessible no-argument
	 * constructor for newInstance and must implement SNSPlatformAdapter, or the cast throws
	 * ClassCastException. This method does not set initialized.
	 */
	public static void createAdapter(Map<String, String> keys)
			throws ClassNotFoundException, IllegalAccessException,
			InstantiationException {
		StringBuilder sb = new StringBuilder();
		sb.append("me.gall.skuld.adapter.")
				.append(Configuration.getManifestMetaValue(activity,
						META_TAG_SKULD_ADAPTER_NAME)).append("Adapter");
		Class<?> klass = Class.forName(sb.toString());
		Log.i(META_TAG_SKULD_ADAPTER_NAME, klass.getName());
		adapter = (SNSPlatformAdapter) klass.newInstance();
		adapter.init(keys);
		Log.i(TAG, "Skuld is created.");
	}

	/**
	 * Throws NullPointerException, rather than returning null, until init has succeeded.
	 */
	public static SNSPlatformAdapter getAdapter() {
		if (!initialized) {
			throw new NullPointerException(
					"SNSPlatformAdapter has not initilized. May be "
							+ META_TAG_SKULD_ADAPTER_NAME
							+ " in the manifest is wrong spelled or check the log for detail.");
		}
		return adapter;
	}

	public static Activity getActivity() {
		return activity;
	}

	public static String getAppId() {
		return appId;
	}

	/**
	 * Like onPause and onResume, this does nothing but log a warning when init has not succeeded.
	 */
	public final static void onDestroy() {
		if (initialized) {
			adapter.onDestroy();
			Log.i(TAG, "Skuld is destroyed.");
		} else {
			Log.w(TAG, "Skuld is not initilized yet.");
		}
	}

	public final static void onPause() {
		if (initialized) {
			adapter.onPause();
			Log.i(TAG, "Skuld is paused.");
		} else {
			Log.w(TAG, "Skuld is not initilized yet.");
		}
	}

	public final static void onResume() {
		if (initialized) {
			adapter.onResume();
			Log.i(TAG, "Skuld is resumed.");
		} else {
			Log.w(TAG, "Skuld is not initilized yet.");
		}
	}

}
