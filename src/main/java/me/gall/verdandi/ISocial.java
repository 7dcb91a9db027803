/*
 * Declares the operations a game calls on its platform: sign-out, notifications, billing,
 * achievements, scores, sharing and list queries. Billing can be requested without or with a
 * BillingResultListener, which receives billingOK with an id or billingFail.
 */
package me.gall.verdandi;

import java.util.Vector;

/**
 * 游戏运营平台接口：分享、通知、计费、成就与排行榜
 */
public interface ISocial {

	/**
	 * 计费结果监听
	 */
	interface BillingResultListener {
		void billingOK(String id);

		void billingFail();
	}

	void logout();

	boolean isFeatureEnabled(int feature);

	void launch();

	void scheduleNotification(String title, String content, String url);

	/**
	 * The overloads add a time string and an interval, then an id, the same kind of int that
	 * cancelNotification takes.
	 */
	void scheduleNotification(String title, String content, String url,
			String time, long timeInterval);

	void scheduleNotification(String title, String content, String url,
			String time, long timeInterval, int id);

	void cancelNotification(int id);

	long nextWeekdayMillis(int day, String time);

	long currentWeekdayMillis(int day, String time);

	void setPlatformOption(int flags);

	void requestBilling(String username, String orderId, int amountOfCent);

	void uploadAchievement(String id);

	void uploadScore(String leaderboardId, int increment);

	void shareText(String title);

	void shareScreenshot(String text);

	void setShareFlags(int flags);

	void openPlatform(int flag);

	/**
	 * Same billing request as requestBilling, but with a listener for its outcome.
	 */
	void requestBillingWithListener(String username, String orderId,
			int amountOfCent, BillingResultListener listener);

	void resetSession();

	String encryptString(String source, String type);

	void viewUrl(String url, String clientName);

	/**
	 * These getters return raw Vectors, so callers cast each element themselves.
	 */
	Vector getLeaderboardList();

	Vector getAchievementList();

	Vector getFriendsList();

	Vector getScoreList();

	Vector getBillingList();

	Vector getRankingList(int id);

	Vector getUserList();

	Vector getGameList();

	Vector getNewsList();

	Vector getRankingsList(int userId, int leaderboardId, int pageNum);

	Vector getFriendList(int id, int pageId);

	String getUserId();

	String getAccessToken();

	void reportEvent(String event_name);
}
