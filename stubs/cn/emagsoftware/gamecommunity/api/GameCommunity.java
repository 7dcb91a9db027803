// Stand-in for the China Mobile game-community SDK (cn.emagsoftware.gamecommunity), not the real
// SDK. The community is not rebuilt: this answers as an unreachable service would. Calls are logged
// under the tag "GameCommunity", nothing is uploaded or shown, and no user is signed in, so no
// challenge is current.
package cn.emagsoftware.gamecommunity.api;

import android.app.Activity;
import android.util.Log;

public class GameCommunity {

	private static final String TAG = "GameCommunity";

	public static void initializeSDK(Activity activity, String appId, String key,
			String secret, String id, String pkg) {
		Log.i(TAG, "initializeSDK " + appId + " " + key + " " + id + " " + pkg);
	}

	public static void openAchievement(String achievementId) {
		Log.i(TAG, "openAchievement " + achievementId + ": not sent, no network");
	}

	public static void commitScore(String leaderboardId, int score) {
		Log.i(TAG, "commitScore " + leaderboardId + " " + score + ": not sent, no network");
	}

	public static void launchGameCommunity(Activity activity) {
		Log.i(TAG, "launchGameCommunity: not shown, no network");
	}

	public static void launchGameRecommend(Activity activity) {
		Log.i(TAG, "launchGameRecommend: not shown, no network");
	}

	public static String getCurrentChallengeId() {
		return null;
	}

	public static String getCurrentChallengeCrossId() {
		return null;
	}

	public static void exit() {
	}
}
