/*
 * Implements ISocial by routing platform calls (session reset, dashboard, achievements, scores,
 * billing, user ids) through a lazily created SNS platform adapter, and handles sharing,
 * alarm-based notifications, URL viewing and string hashing directly with Android APIs. The first
 * call that needs the adapter initialises the platform manager and registers with MessageManager,
 * after which handleMessage passes resume, pause and destroy on to it. Sharing depends on
 * shareFlags: setShareFlags rebuilds the keyword list and display-name map that share uses to pick
 * target apps. Notifications are scheduled as AlarmManager broadcasts to AlarmReceiver, keyed by a
 * request-code id that cancelNotification must reuse.
 */
package me.gall.verdandi.impl;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import me.gall.skuld.SNSPlatformManager;
import me.gall.skuld.adapter.FeatureNotSupportException;
import me.gall.skuld.adapter.SNSPlatformAdapter;
import me.gall.verdandi.ISocial;
import me.gall.verdandi.NotSuchTargetException;

import org.briviro.core.ApplicationManager;
import org.briviro.core.DeviceManager;
import org.briviro.core.ScreenManager;
import org.briviro.core.MessageManager;
import org.briviro.plugin.vd.ScreenWidget;
import org.ixbefen.models.skuld.Achievement;
import org.ixbefen.models.skuld.Billing;
import org.ixbefen.models.skuld.Score;

/**
 * 游戏运营平台接入实现类 以ISocial为基础
 * 
 */
public final class Social implements DialogInterface.OnClickListener,
		ISocial, MessageManager.Callback {

	private static final String LOG = "Social";

	/**
	 * 自动分享目标标识，默认为1
	 */
	private int shareFlags = 1;

	/**
	 * 自动分享目标名称缩写
	 */
	private List<String> shareKeywords = new ArrayList<String>();

	/**
	 * 自动分享目标名称 启动器服务名称 -> 可读名称
	 */
	private Map<String, String> shareTargetNames = new HashMap<String, String>();

	/**
	 * Created on first use by getAdapter; every platform call goes through that method rather than
	 * reading this field.
	 */
	private SNSPlatformAdapter platformAdapter;

	/**
	 * 分享文字或图像
	 * 
	 * @param text
	 *            文字，允许为null
	 * @param imageUri
	 *            URI，允许为null
	 */
	private void share(String text, Uri imageUri) {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		final List<ResolveInfo> activities = ApplicationManager.getActivity()
				.getPackageManager().queryIntentActivities(intent, 0);

		// With no receiving app at all, the user sees a toast and the caller gets
		// NotSuchTargetException; the same pairing of toast and exception is used for the failures
		// below.
		if (activities.isEmpty()) {
			ApplicationManager.showToast("手机内没有安装可用的分享组件", Toast.LENGTH_SHORT);
			throw new NotSuchTargetException("手机内没有安装可用的分享组件");
		}

		// Bit 1 of shareFlags selects the system chooser below; with it clear, only apps matching
		// the keywords from rebuildShareTargets are offered. For example, flags 0x0A clears bit 1
		// and sets bits 2 and 8, so only packages containing those two blocks' keywords qualify.
		if ((shareFlags & 1) == 0) {

			List<Intent> targets = new ArrayList<Intent>();
			for (ResolveInfo info : activities) {
				ActivityInfo activity = info.activityInfo;
				// Matching is a case-insensitive substring test on the package name, and one
				// intent is added per matching keyword.
				for (int i = 0; i < shareKeywords.size(); i++) {
					if (activity.packageName.toLowerCase().contains(
							shareKeywords.get(i).toLowerCase())) {
						final Intent targeted = new Intent(Intent.ACTION_SEND);
						targeted.setType("image/*");
						if (imageUri != null) {
							targeted.putExtra(Intent.EXTRA_STREAM, imageUri);
						}
						if (text != null) {
							targeted.putExtra(Intent.EXTRA_TEXT, text);
							targeted.putExtra("sms_body", text);
						}
						targeted.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						targeted.setPackage(activity.packageName);
						targets.add(targeted);
						Log.d(LOG, activity.packageName
								+ " has added into share targets.");
					}

				}
			}

			Log.d(LOG, "There are " + targets.size() + " targets in all.");

			if (targets.isEmpty()) {
				ApplicationManager.showToast("找不到指定的分享组件", Toast.LENGTH_SHORT);
				throw new NotSuchTargetException("找不到指定的分享组件");
			} else if (targets.size() == 1) {
				// A single match is launched directly without asking the user.
				ApplicationManager.getActivity().startActivity(targets.get(0));
				return;
			} else {
				try {
					// Dialog labels are looked up in shareTargetNames by each target's package and
					// kept in the same order as targets, so the clicked index selects the matching
					// intent.
					String[] names = new String[targets.size()];
					for (int i = 0; i < names.length; ++i) {
						names[i] = shareTargetNames.get(targets.get(i)
								.getPackage());
					}
					ScreenManager.showListDialog("请选择分享方式", null, names,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									ApplicationManager.getActivity().startActivity(
											targets.get(which));
								}
							}, false);
				} catch (Exception e) {
					// Any failure while building or showing the dialog is reported as
					// NotSuchTargetException.
					ApplicationManager.showToast("分享错误", Toast.LENGTH_SHORT);
					throw new NotSuchTargetException("分享错误");
				}
				return;
			}
		}

		// Reached only when bit 1 is set: the extras go on the query intent itself and the system
		// chooser is shown.
		if (imageUri != null) {
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, imageUri);
		}
		if (text != null) {
			intent.putExtra(Intent.EXTRA_TEXT, text);
			intent.putExtra("sms_body", text);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ApplicationManager.getActivity().startActivity(
				Intent.createChooser(intent, "请选择分享方式"));

	}

	/**
	 * 获取SNS平台适配器
	 */
	private SNSPlatformAdapter getAdapter() {
		// The platform manager is set up once with the activity and config, and this object
		// registers with MessageManager here, so handleMessage starts receiving events only after
		// the first platform call.
		if (this.platformAdapter == null) {
			Map<String, String> params = new HashMap<String, String>();
			SNSPlatformManager.init(ApplicationManager.getActivity(), ApplicationManager.getConfig(), params);
			this.platformAdapter = SNSPlatformManager.getAdapter();
			MessageManager.register(this);
		}

		return this.platformAdapter;
	}

	/**
	 * 截屏
	 * 
	 * @return 屏幕捕获，可能为null
	 */
	private Bitmap captureScreenshot() {
		// Null when the virtual device has no screen widget or the widget has no bitmap;
		// shareScreenshot then shares text only.
		ScreenWidget screenWidget = DeviceManager.virtualDevice.getScreenWidget();
		Bitmap screenshot = null;
		if (screenWidget != null && (screenshot = screenWidget.getBitmap()) != null) {
			return screenshot;
		}
		return null;
	}

	/**
	 * 重建分享捕获缩写
	 */
	private void rebuildShareTargets() {
		// Both collections are cleared first so flags that were turned off drop their targets. Bit
		// 1 adds nothing here; it only switches share to the system chooser.
		shareKeywords.clear();
		shareTargetNames.clear();

		if ((shareFlags & 2) != 0) {
			shareKeywords.add("com.sina.weibo");
			shareTargetNames.put("com.sina.weibo", "新浪微博");
		}
		if ((shareFlags & 4) != 0) {
			shareKeywords.add("com.uc.browser");
			// Some flags add two keywords; each keyword maps to the same display name so either
			// matching package gets a label.
			shareKeywords.add("com.UCMobile");
			shareTargetNames.put("com.uc.browser", "UC浏览器");
			shareTargetNames.put("com.UCMobile", "UC浏览器");
		}
		if ((shareFlags & 0x10) != 0) {
			shareKeywords.add("com.tencent.microblog");
			shareKeywords.add("com.tencent.WBlog");
			shareTargetNames.put("com.tencent.microblog", "腾讯微博");
			shareTargetNames.put("com.tencent.WBlog", "腾讯微博");
		}
		if ((shareFlags & 8) != 0) {
			shareKeywords.add("com.tencent.mm");
			shareTargetNames.put("com.tencent.mm", "微信");
		}
		if ((shareFlags & 0x20) != 0) {
			shareKeywords.add("com.renren.mobile");
			shareTargetNames.put("com.renren.mobile", "人人网");
		}
		if ((shareFlags & 0x40) != 0) {
			shareKeywords.add("com.kaixin001.activity");
			shareTargetNames.put("com.kaixin001.activity", "开心网");
		}
		if ((shareFlags & 0x80) != 0) {
			shareKeywords.add("com.facebook.katana");
			shareTargetNames.put("com.facebook.katana", "Facebook");
		}
		if ((shareFlags & 0x100) != 0) {
			shareKeywords.add("com.twitter.android");
			shareTargetNames.put("com.twitter.android", "Twitter");
		}
		if ((shareFlags & 0x200) != 0) {
			shareKeywords.add("com.google.android.apps.plus");
			shareTargetNames.put("com.google.android.apps.plus", "Google+");
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// 将应用生命周期事件转发给SNS平台
		if (msg.what == 40961) {
			SNSPlatformManager.onResume();
		} else if (msg.what == 40960) {
			SNSPlatformManager.onPause();
		} else if (msg.what == 40968) {
			SNSPlatformManager.onDestroy();
		}
		// Returns false for every message after forwarding; message codes other than the three
		// handled are ignored.
		return false;
	}

	@Override
	public void logout() {
		// logout and resetSession both just reset the adapter, creating it first if needed.
		this.getAdapter().reset();
	}

	@Override
	public boolean isFeatureEnabled(int feature) {
		// No feature is ever reported as enabled.
		return false;
	}

	@Override
	public void launch() {

		try {
			// FeatureNotSupportException is only printed, so the caller gets no signal when the
			// dashboard is unavailable.
			this.getAdapter().launchView(SNSPlatformAdapter.LAUNCH_DASHBOARD);
		} catch (FeatureNotSupportException e) {
			e.printStackTrace();
		}
	}

	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button opens the platform.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			launch();
		}
	}

	@Override
	public void scheduleNotification(String title, String content, String url) {
		// An interval of -1 means a one-shot alarm, a null time means now, and the delegate then
		// uses request code 0.
		scheduleNotification(title, content, url, null, -1);
	}

	/**
	 * TIME 2011-12-31 HH：MM：SS 以 “-“ 为分隔符
	 */
	@Override
	public void scheduleNotification(String title, String content, String url,
			String time, long timeInterval) {
		// Delegates with request code 0, so alarms scheduled through this overload replace one
		// another.
		scheduleNotification(title, content, url, time, timeInterval, 0);
	}

	@Override
	public void scheduleNotification(String title, String content, String url,
			String time, long timeInterval, int id) {

		// With a null time the alarm is set for the current instant.
		long sTime = System.currentTimeMillis(); // 获取当前时间毫秒数

		if (time != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				// First format: absolute "yyyy-MM-dd HH:mm:ss" in the default time zone.
				sTime = sdf.parse(time).getTime();
			} catch (ParseException ex) {
				try {
					// 检测是否是周\时 : 分格式
					String[] temp = time.split("-");
					// Second format is "day-HH:mm:ss" with day 1 for Monday through 7 for Sunday,
					// e.g. "5-20:00:00" gives temp[0] "5" and temp[1] "20:00:00".
					int week = Integer.parseInt(temp[0]);
					String timeString = temp[1];
					// If this week's occurrence is now or already past, the same weekday and time
					// next week is used instead.
					if (currentWeekdayMillis(week, timeString) <= System
							.currentTimeMillis()) {
						// 如果指定时间在今天已经过去,获取下个星期的week的时间毫秒数
						sTime = nextWeekdayMillis(week, timeString);
					} else {
						// 获取本周星期week的时间毫秒数
						sTime = currentWeekdayMillis(week, timeString);
					}
					// 0 means the time part did not parse.
					if (sTime == 0) {
						throw new IllegalArgumentException();
					}
				} catch (Exception e2) {
					Log.e("formateTimeStr", "Convert exception!");
					// Any failure of the weekday format, including a missing part or a non-numeric
					// day, surfaces as IllegalArgumentException.
					throw new IllegalArgumentException();
				}
			}

		}

		// The extras carry everything AlarmReceiver needs to build the notification, since it runs
		// later without this object.
		Intent intent = new Intent(ApplicationManager.getActivity(),
				AlarmReceiver.class);
		intent.putExtra("iconID", ApplicationManager.getIconId());
		intent.putExtra("title", title);
		intent.putExtra("content", content);
		intent.putExtra("url", url);
		// The request code id identifies the alarm; FLAG_UPDATE_CURRENT keeps an existing
		// PendingIntent for the same id and replaces its extras.
		PendingIntent sender = PendingIntent.getBroadcast(ApplicationManager.getActivity(), id,
				intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		alarmManager = (AlarmManager) ApplicationManager.getActivity().getSystemService(
				Context.ALARM_SERVICE);

		Log.d(LOG,
				"starttime:"
						+ sTime
						+ " "
						+ new SimpleDateFormat().format(new Date(sTime))
						+ " timeInterval:" + timeInterval);
		// timeInterval is in seconds and is multiplied by 1000 for the repeating alarm; only
		// exactly -1 gives a one-shot alarm.
		if (timeInterval == -1) {
			alarmManager.set(AlarmManager.RTC_WAKEUP, sTime, sender);
		}

		else {
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, sTime,
					1000 * timeInterval, sender);
		}

	}

	/**
	 * Runs when a scheduled alarm fires and posts a notification built from the extras that
	 * scheduleNotification put on the intent.
	 */
	public static class AlarmReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			NotificationManager notifManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// The icon id must be present, since unboxing a missing extra fails.
			int iconId = (Integer) intent.getExtras().get("iconID");
			CharSequence title = (CharSequence) intent.getExtras().get("title");
			CharSequence content = (CharSequence) intent.getExtras().get(
					"content");
			String url = (String) intent.getExtras().get("url");

			Notification notif = new Notification();

			notif.icon = iconId;

			Intent notificationIntent = null;
			// With a url, tapping the notification opens it with ACTION_VIEW; otherwise the tap
			// starts this app's launcher activity.
			if (url != null) {
				notificationIntent = new Intent("android.intent.action.VIEW",
						Uri.parse(url));

			} else {

				notificationIntent = new Intent();
				PackageManager packageManager = context.getPackageManager();
				try {
					PackageInfo packageInfo = packageManager.getPackageInfo(
							context.getPackageName(), 0);
					Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
					resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					resolveIntent.setPackage(packageInfo.packageName);
					List<ResolveInfo> resolveInfoList = context
							.getPackageManager().queryIntentActivities(
									resolveIntent, 0);
					// Takes the first launcher activity found for this package.
					ResolveInfo resolveinfo = resolveInfoList.iterator().next();
					if (resolveinfo != null) {
						String packageName = resolveinfo.activityInfo.packageName;
						String className = resolveinfo.activityInfo.name;

						notificationIntent = new Intent(Intent.ACTION_MAIN);
						notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

						ComponentName cn = new ComponentName(packageName,
								className);
						notificationIntent.setComponent(cn);
					}

				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

			}

			PendingIntent contentIntent = PendingIntent.getActivity(context,
					0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			notif.setLatestEventInfo(context, title, content, contentIntent);
			// Notification id 1 is fixed, so each new notification replaces the one shown before,
			// whatever alarm id produced it.
			notifManager.notify(1, notif);

		}
	}

	/**
	 * Looked up again in each schedule and cancel call, so neither depends on the other having
	 * run.
	 */
	private AlarmManager alarmManager = null;

	@Override
	public void cancelNotification(int id) {
		alarmManager = (AlarmManager) ApplicationManager.getActivity().getSystemService(
				Context.ALARM_SERVICE);
		// The intent must match the scheduled one (same receiver class) with the same id for the
		// cancel to find the alarm; extras take no part in the match.
		Intent intent = new Intent(ApplicationManager.getActivity(),
				AlarmReceiver.class);

		PendingIntent sender = PendingIntent.getBroadcast(ApplicationManager.getActivity(), id,
				intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		alarmManager.cancel(sender);
	}

	@Override
	public long nextWeekdayMillis(int day, String time) {
		int weekOffset = getWeekOffset();
		GregorianCalendar gc = new GregorianCalendar();
		// Moves from today to this week's Monday, adds seven days, then day - 1. On Wednesday
		// (offset -2), day 5 adds -2 + 7 + 4 = 9 days, next week's Friday.
		gc.add(Calendar.DAY_OF_MONTH, weekOffset + 7 + day - 1);
		Date d = gc.getTime();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String ymd = sdf.format(d);
		// time must be "HH:mm:ss"; if the combined string fails to parse, 0 is returned, which
		// scheduleNotification treats as an error.
		String ymdhms = ymd + " " + time;
		long timeMills = 0;
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			timeMills = sdf2.parse(ymdhms).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return timeMills;
	}

	@Override
	public long currentWeekdayMillis(int day, String time) {
		int weekOffset = getWeekOffset();
		GregorianCalendar gc = new GregorianCalendar();
		// Same arithmetic without the extra week: on Wednesday, day 5 adds -2 + 4 = 2 days, this
		// Friday, while day 1 adds -2 days, this Monday, which is already past.
		gc.add(Calendar.DAY_OF_MONTH, weekOffset + day - 1);
		Date d = gc.getTime();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String ymd = sdf.format(d);
		String ymdhms = ymd + " " + time;
		long timeMills = 0;
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			timeMills = sdf2.parse(ymdhms).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return timeMills;
	}

	/**
	 * Days from today back to this week's Monday, counting Monday as the first day of the week.
	 */
	private int getWeekOffset() {
		Calendar calendar = Calendar.getInstance();
		int w = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		// 1 - w moves the date back to Monday. On Wednesday, w is 3, so the offset is -2.
		int weekOffset = 1 - w;
		// Sunday, w 0, ends the week, so its Monday is six days back.
		if (w == 0) {
			weekOffset = -6;
		}
		return weekOffset;

	}

	@Override
	public void setPlatformOption(int flags) {
		// The flags are passed straight to the adapter's showOverlay.
		getAdapter().showOverlay(flags);

	}

	@Override
	public void requestBilling(String username, String orderId,
			int amountOfCent) {
		// No listener is passed, so no billing result message or callback is produced.
		requestBillingWithListener(username, orderId, amountOfCent, null);

	}

	@Override
	public void uploadAchievement(String id) {
		Log.d(LOG, "Upload achievementId:" + id);
		Achievement achievement = new Achievement();
		// Only the id is set on the achievement; an unsupported feature is printed and ignored.
		achievement.setId(id);
		try {
			this.getAdapter().updateAchievement(achievement);
		} catch (FeatureNotSupportException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void uploadScore(String leaderboardId, int increment) {

		Log.d(LOG, "Upload score:" + increment + " in leadboard:"
				+ leaderboardId);
		Score score = new Score();
		score.setScore(increment);
		
		// A leaderboard id that is not an integer is logged and sent as 0.
		int leaderId=0;
		try {
			 leaderId=Integer.parseInt(leaderboardId);
		} catch (Exception e) {
			Log.e(LOG, "uploadScore()  leadboardId  转int出错"+e.getMessage());
		}
		score.setLeaderboardId(leaderId);
		try {
			this.getAdapter().updateScore(score);
		} catch (FeatureNotSupportException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void shareText(String title) {
		// The parameter is shared as text with no image.
		share(title, null);
	}

	@Override
	public void shareScreenshot(String text) {
		final Bitmap screenshot = captureScreenshot();
		Uri uri = null;
		if (screenshot != null) {
			// null when the image could not be saved; then the text is shared alone.
			String saved = MediaStore.Images.Media.insertImage(ApplicationManager
					.getActivity().getContentResolver(), screenshot,
					null, null);
			if (saved != null) {
				uri = Uri.parse(saved);
			}
		}
		share(text, uri);
	}

	@Override
	public void setShareFlags(int flags) {
		// share reads both the flags and the rebuilt keywords, so they are updated together here.
		this.shareFlags = flags;
		this.rebuildShareTargets();
	}

	@Override
	public void openPlatform(int flag) {
		try {
			this.getAdapter().launchView(flag);
		} catch (FeatureNotSupportException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void requestBillingWithListener(String username, String orderId,
			int amountOfCent, final BillingResultListener listener) {

		final Billing billing = new Billing();
		// Each request is sent as billing type 1 with the order id and the amount in cents.
		billing.setType(1);
		billing.setId(orderId);
		billing.setAmount(amountOfCent);

		try {
			this.getAdapter().updateBilling(billing,
					new SNSPlatformAdapter.AsyncResultCallback() {

						@Override
						public void onOption(Object option) {
							Log.d(LOG, "BillingResultListener:option");

						}

						@Override
						public void onSuccess(Object result) {
							Billing data = (Billing) result;
							// Results are broadcast on MessageManager and passed to the listener
							// only when a listener exists; without one the outcome is dropped.
							if (listener != null) {
								MessageManager
										.sendMessage(
												47887,
												new String[] { "BillingSuccess",
														"id", data.getId() });
								listener.billingOK(data.getId());
							}

						}

						@Override
						public void error(String errorInfo) {
							if (listener != null) {
								Log.d(LOG, "BillingResultListener:" + errorInfo);
								MessageManager.sendMessage(47887, new String[] {
										"BillingFail", "error", errorInfo });
								listener.billingFail();
							}

						}
					});
		} catch (FeatureNotSupportException e) {
			e.printStackTrace();
			// An unsupported billing feature is reported to the listener as a failure.
			if (listener != null) {
				Log.d(LOG, "BillingResultListener:" + e);
				listener.billingFail();
			}
		}
	}

	@Override
	public void resetSession() {
		this.getAdapter().reset();
	}

	/**
	 * SHA加密 Type:"SHA" "MD5"
	 */
	@Override
	public String encryptString(String source, String type) {
		// 创建加密对象 并传入加密类型
		MessageDigest messageDigest;
		String result = null;
		try {
			// The type is upper-cased before lookup, so "md5" and "MD5" both work; an unknown
			// algorithm leaves result null.
			messageDigest = MessageDigest.getInstance(type.toUpperCase());

			messageDigest.reset();
			// 加密字符串
			messageDigest.update(source.getBytes("UTF-8"));
			byte[] btResult = messageDigest.digest();

			// 返回结果
			StringBuffer sb = new StringBuffer();
			// Each byte becomes two lowercase hex digits, with a leading zero below 16, e.g. 0x0A
			// becomes "0a", so the output is twice the digest length.
			for (int offset = 0; offset < btResult.length; offset++) {
				if (Integer.toHexString(0xFF & btResult[offset]).length() == 1) {
					sb
							.append("0")
							.append(Integer.toHexString(0xFF & btResult[offset]));
				} else {
					sb.append(Integer.toHexString(0xFF & btResult[offset]));
				}
			}
			result = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// 返回 String

		return result;
	}

	@Override
	public void viewUrl(String url, String clientName) {

		Intent launchBrowser = new Intent(Intent.ACTION_VIEW);
		launchBrowser.setData(Uri.parse(url));

		// With a client name, only an app whose lower-cased package name contains it is used, and
		// the first match wins; the name itself is not lower-cased, so it must be given in lower
		// case to match.
		if (clientName != null) {
			final List<ResolveInfo> activities = ApplicationManager.getActivity()
					.getPackageManager().queryIntentActivities(launchBrowser, 0);
			boolean found = false;

			for (ResolveInfo info : activities) {
				ActivityInfo activity = info.activityInfo;
				if (activity.packageName.toLowerCase().contains(clientName)) {
					found = true;
					launchBrowser.setPackage(activity.packageName);
					break;
				}
			}
			if (!found) {
				// No matching app raises NotSuchTargetException without a toast, unlike share.
				throw new NotSuchTargetException("找不到目标客户端" + clientName);
			}
		}
		ApplicationManager.getActivity().startActivity(launchBrowser);
	}

	@Override
	public Vector getLeaderboardList() {
		// These list getters return null.
		return null;
	}

	@Override
	public Vector getAchievementList() {
		return null;
	}

	@Override
	public Vector getFriendsList() {
		return null;
	}

	@Override
	public Vector getScoreList() {
		return null;
	}

	@Override
	public Vector getBillingList() {
		return null;
	}

	@Override
	public Vector getRankingList(int id) {
		return null;
	}

	@Override
	public Vector getUserList() {
		return null;
	}

	@Override
	public Vector getGameList() {
		return null;
	}

	@Override
	public Vector getNewsList() {
		return null;
	}

	@Override
	public Vector getRankingsList(int userId, int leaderboardId, int pageNum) {
		return null;
	}

	@Override
	public Vector getFriendList(int id, int pageId) {
		return null;
	}

	@Override
	public String getUserId() {
		// Both identity getters create the adapter if needed and return its current challenge id
		// or challenge cross id.
		return this.getAdapter().getCurrentChallengeId();
	}

	@Override
	public String getAccessToken() {
		return this.getAdapter().getCurrentChallengeCrossId();
	}

	@Override
	public void reportEvent(String event_name) {
		// The event name is only forwarded as a message; nothing else is done with it here.
		MessageManager.sendMessage(-2004318072, event_name);
	}

}
