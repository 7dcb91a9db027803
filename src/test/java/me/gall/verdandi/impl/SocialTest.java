/*
 * Exercises Social through the ISocial interface under MidpTestRunner: sharing, opening URLs,
 * notifications, hashing, event reports, and the score, achievement and billing calls. Those last
 * calls reach a platform adapter chosen by the SKULD_ADAPTER_NAME manifest value. setUp starts
 * AppActivity and copies every MessageManager message into messages, so tests can read what Social
 * posted. The started and sent helpers idle the main looper first so posted work has run. Results
 * are read from started intents, toasts, logs under a tag, and Robolectric's shadow alarm and
 * notification managers.
 */
package me.gall.verdandi.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import me.gall.skuld.adapter.QQGameCenterAdapter;
import me.gall.skuld.util.Configuration;
import me.gall.verdandi.ISocial;
import me.gall.verdandi.NotSuchTargetException;

import org.briviro.core.MessageManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import pellezo.az.AppActivity;
import pellezo.az.MidpTestRunner;

@RunWith(MidpTestRunner.class)
public class SocialTest {

	/**
	 * The running AppActivity, whose shadow records the activities Social starts.
	 */
	private Activity activity;
	private final List<Message> messages = new ArrayList<Message>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		MessageManager.register(new MessageManager.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// Copied with Message.obtain because the message passed in is recycled once
				// dispatch ends, which would clear its what and obj.
				messages.add(Message.obtain(msg));
				return false;
			}
		});
	}

	private ISocial social() {
		// Each call gives a new Social, so tests that make several calls on one instance keep it
		// in a local.
		return new Social();
	}

	private Intent started() {
		// Idles first because Social may post the start to the main looper.
		ShadowLooper.idleMainLooper();
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Returns the latest captured message with that what, or null if none came.
	 */
	private Message sent(int what) {
		ShadowLooper.idleMainLooper();
		Message last = null;
		for (Message m : messages) {
			if (m.what == what) {
				last = m;
			}
		}
		return last;
	}

	private String log(String tag) {
		// The tag's log entries joined into one string, so tests check them with contains.
		return ShadowLog.getLogsForTag(tag).toString();
	}

	@Test
	public void shareCarriesTextAndScreenshot() {
		ResolveInfo target = new ResolveInfo();
		target.activityInfo = new ActivityInfo();
		target.activityInfo.packageName = "com.example.share";
		target.activityInfo.name = "Share";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).setType("image/*"), target);
		ISocial social = social();
		social.shareText("hello");
		// The started intent wraps the share intent in EXTRA_INTENT, as a chooser does.
		Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("hello", share.getStringExtra(Intent.EXTRA_TEXT));
		social.shareScreenshot("look");
		share = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("look", share.getStringExtra(Intent.EXTRA_TEXT));
		// The screenshot share carries the saved image as its stream.
		assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
		// the next image saved (id 2) cannot be written, as on a full storage: the text goes alone
		shadowOf(activity.getContentResolver()).registerOutputStream(
				Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/2"), new OutputStream() {
					@Override
					public void write(int b) throws IOException {
						throw new IOException("full");
					}

					@Override
					public void close() throws IOException {
						throw new IOException("full");
					}
				});
		// The failing write leaves this share with text only.
		social.shareScreenshot("again");
		share = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("again", share.getStringExtra(Intent.EXTRA_TEXT));
		assertNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void shareWithoutTargetToastsAndThrows() {
		try {
			// No activity handles the share here, so shareText throws.
			social().shareText("hello");
			fail();
		} catch (NotSuchTargetException e) {
			// Idled so the toast posted with the exception has shown; its text is the exception's
			// message.
			ShadowLooper.idleMainLooper();
			assertEquals(e.getMessage(), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void viewUrlOpensUrl() {
		// A null client opens the URL with whatever handles it, while naming a client that no app
		// matches throws.
		social().viewUrl("http://example.com/", null);
		assertEquals(Uri.parse("http://example.com/"), started().getData());
		try {
			social().viewUrl("http://example.com/", "noclient");
			fail();
		} catch (NotSuchTargetException expected) {
		}
	}

	@Test
	public void notificationIsPostedByAlarmAndCancelled() throws Exception {
		ISocial social = social();
		social.scheduleNotification("title", "content", null);
		AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// Fires the scheduled alarm's PendingIntent at once rather than waiting for its time.
		shadowOf(am).peekNextScheduledAlarm().operation.send();
		ShadowLooper.idleMainLooper();
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());
		// The posted notification must carry a nonzero icon.
		assertTrue(shadowOf(nm).getAllNotifications().get(0).icon != 0);
		// Cancelling id 0 must also drop the alarm set above, which stays scheduled until then.
		social.cancelNotification(0);
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
	}

	@Test
	public void encryptStringGivesHex() {
		// Gives the digest as lower-case hex, and "abc" yields the well-known MD5 shown. An
		// algorithm name the platform does not know gives null rather than an exception.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", social().encryptString("abc", "MD5"));
		assertNull(social().encryptString("abc", "NOPE"));
	}

	@Test
	public void reportEventSendsMessage() {
		social().reportEvent("levelUp");
		// The event name travels as the message's obj under what 0x88888888.
		assertEquals("levelUp", sent(0x88888888).obj);
	}

	@Test
	public void qqAchievementAndScoreReachService() {
		ISocial social = social();
		social.uploadAchievement("7");
		social.uploadScore("3", 100);
		// With the manifest's default adapter these calls are logged under WebNetInterface with
		// their arguments, for example UpdateScore 3 100.
		assertTrue(log("WebNetInterface").contains("UpdateAchievement 7"));
		assertTrue(log("WebNetInterface").contains("UpdateScore 3 100"));
	}

	@Test
	public void qqSmsBillingFailsOnConfirmAndErrsOnCancel() {
		// An array so the anonymous listener can set a flag the test reads.
		final boolean[] failed = new boolean[1];
		ISocial.BillingResultListener listener = new ISocial.BillingResultListener() {
			public void billingOK(String id) {
				fail();
			}

			public void billingFail() {
				failed[0] = true;
			}
		};
		ISocial social = social();
		// Opens the adapter's SMS payment screen; each round builds it from the started intent.
		social.requestBillingWithListener("user", "12", 100, listener);
		Intent pay = started();
		Activity screen = Robolectric.buildActivity(QQGameCenterAdapter.SMSPaymentActivity.class, pay).setup().get();
		// Confirm must end in billingFail; billingOK would fail the test.
		click(screen, "skuld_view_confirm");
		assertTrue(failed[0]);
		social.requestBillingWithListener("user", "12", 100, listener);
		screen = Robolectric.buildActivity(QQGameCenterAdapter.SMSPaymentActivity.class, started()).setup().get();
		click(screen, "skuld_view_cancel");
		// Cancel posts message 47887 with a String[] whose third entry is "用户取消计费" (user cancelled
		// billing).
		assertEquals("用户取消计费", ((String[]) sent(47887).obj)[2]);
		// Reset so the back key alone must set it again.
		failed[0] = false;
		social.requestBillingWithListener("user", "12", 100, listener);
		// Back also ends in billingFail.
		Robolectric.buildActivity(QQGameCenterAdapter.SMSPaymentActivity.class, started()).setup().get().onBackPressed();
		assertTrue(failed[0]);
	}

	@Test
	public void qqServiceIsReleasedWhenTheActivityIsDestroyed() {
		final boolean[] answered = new boolean[1];
		ISocial social = social();
		social.requestBillingWithListener("user", "12", 100, new ISocial.BillingResultListener() {
			public void billingOK(String id) {
				answered[0] = true;
			}

			public void billingFail() {
				answered[0] = true;
			}
		});
		Intent pay = started();
		MessageManager.sendEmptyMessage(40968); // the activity's onDestroy
		// Idled so the destroy message is handled before the screen is used.
		ShadowLooper.idleMainLooper();
		// The screen is built from the intent taken before the destroy, so its confirm reaches a
		// service that has already been released.
		click(Robolectric.buildActivity(QQGameCenterAdapter.SMSPaymentActivity.class, pay).setup().get(),
				"skuld_view_confirm");
		// a released service holds no listener to answer
		assertFalse(answered[0]);
	}

	@Test
	public void manifestValuesAndDeviceIdFallback() {
		// With no metadata bundle at all, the lookup returns null instead of failing.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("pellezo.az").applicationInfo.metaData = null;
		assertNull(Configuration.getManifestMetaValue(activity, "SKULD_ADAPTER_NAME"));
		// without the phone permission the id comes from each device's ANDROID_ID
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		// Two different ANDROID_ID values must give two different ids.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "1111");
		String one = Configuration.getDeviceId(activity);
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "2222");
		assertNotEquals(one, Configuration.getDeviceId(activity));
	}

	private void click(Activity screen, String id) {
		// Looks the view up by name in the pellezo.az package and clicks it.
		screen.findViewById(screen.getResources().getIdentifier(id, "id", "pellezo.az")).performClick();
	}

	@Test
	public void cmccAchievementScoreAndLaunchReachService() throws Exception {
		// Naming this adapter in the metadata sends the calls below to the GameCommunity log tag.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("pellezo.az").applicationInfo.metaData
				.putString("SKULD_ADAPTER_NAME", "CMCCGameCommunity");
		ISocial social = social();
		social.uploadAchievement("a1");
		social.uploadScore("2", 50);
		// launch is logged too, as launchGameCommunity.
		social.launch();
		assertTrue(log("GameCommunity").contains("openAchievement a1"));
		assertTrue(log("GameCommunity").contains("commitScore 2 50"));
		assertTrue(log("GameCommunity").contains("launchGameCommunity"));
	}
}
