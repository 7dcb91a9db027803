/*
 * Connects the platform calls to the GameCommunity SDK. init pads the key and starts the SDK with
 * the manager's activity and app id. Scores and achievements go straight to SDK calls, while
 * launchView, the dialog click handler and onDestroy open or close SDK screens. updateChallenge,
 * showOverlay, reset, onPause and onResume are empty, and no icon or banner is provided.
 */
package me.gall.skuld.adapter;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;

import cn.emagsoftware.gamecommunity.api.GameCommunity;

import java.util.Map;

import me.gall.skuld.SNSPlatformManager;

import org.ixbefen.models.skuld.Achievement;
import org.ixbefen.models.skuld.Challenge;
import org.ixbefen.models.skuld.Score;

public class CMCCGameCommunityAdapter extends AbstractSNSPlatformAdapter
		implements DialogInterface.OnClickListener {

	@Override
	public void updateAchievement(Achievement achievement) {
		Log.d(getName(), "Update Achievement:" + achievement.getId());
		GameCommunity.openAchievement(achievement.getId());
	}

	@Override
	public void updateChallenge(Challenge challenge) {
	}

	@Override
	public void updateScore(Score score) {
		Log.d(getName(), "Update Score:" + score.leaderboardId + "|" + score.score);
		// The numeric leaderboard id is handed to the SDK as a string.
		GameCommunity.commitScore(String.valueOf(score.leaderboardId), score.score);
	}

	@Override
	public void init(Map<String, String> keys) {
		// The base init runs first, before the key is read and padded below.
		super.init(keys);

		Log.d(getName(), "Key:" + getKey() + " Id:" + getId());

		// The platform expects a 12-character key, left-padded with zeros
		if (getKey().length() < 12) {
			// Prepends 12 minus the key length zeros: key "12345" (5 characters) gets 7 zeros and
			// becomes "000000012345". Keys of 12 or more characters are left unchanged.
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < 12 - getKey().length(); i++) {
				sb.append('0');
			}
			setKey(sb.append(getKey()).toString());
			Log.d(getName(), "Fix key:" + getKey());
		}

		// SNSPlatformManager.init must already have stored the activity, whose package name is the
		// last SDK argument.
		GameCommunity.initializeSDK(SNSPlatformManager.getActivity(),
				SNSPlatformManager.getAppId(), getKey(), getAppSecret(),
				getId(), SNSPlatformManager.getActivity().getPackageName());

	}

	@Override
	public void launchView(int viewType) {
		// Only LAUNCH_DASHBOARD and LAUNCH_GAME_DETAIL open screens; any other view type only logs
		// an error.
		if (viewType == LAUNCH_DASHBOARD) {
			GameCommunity.launchGameCommunity(SNSPlatformManager.getActivity());
		} else if (viewType == LAUNCH_GAME_DETAIL) {
			GameCommunity.launchGameRecommend(SNSPlatformManager.getActivity());
		} else {
			Log.e(getName(), "启动游戏平台失败, 没有这个参数:" + viewType);
		}

	}

	@Override
	public void showOverlay(int viewType) {

	}

	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}

	@Override
	public Bitmap getIcon() {
		return null;
	}

	@Override
	public Bitmap getBanner() {
		return null;
	}

	@Override
	public String getCurrentChallengeId() {
		return GameCommunity.getCurrentChallengeId();
	}

	@Override
	public String getCurrentChallengeCrossId() {
		return GameCommunity.getCurrentChallengeCrossId();
	}

	@Override
	public void reset() {

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The positive button opens the dashboard; any other button dismisses the dialog.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			launchView(LAUNCH_DASHBOARD);
		} else {
			dialog.dismiss();
		}
	}

	@Override
	public void onDestroy() {
		GameCommunity.exit();
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {

	}

}
