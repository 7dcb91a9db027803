// Stand-in for the Tencent game-centre SDK (com.tencent.webnet), not the real SDK. The game centre is
// not rebuilt: this answers as an unreachable service would. Calls are logged under the tag
// "WebNetInterface", nothing is uploaded or shown; only the fee text of a billing point is given
// (made from its id, so the payment screen can show), and an SMS billing always ends in
// NET_NOT_AVAILABLE (-101) through WebNetEvent.onSMSBillingResult, so nothing is ever billed.
package com.tencent.webnet;

import android.app.Activity;
import android.util.Log;

public class WebNetInterface {

	private static final String TAG = "WebNetInterface";
	private static final int NET_NOT_AVAILABLE = -101;

	private static WebNetEvent event;

	public static void Init(Activity activity, WebNetEvent ev) {
		event = ev;
		Log.i(TAG, "Init " + activity.getPackageName());
	}

	public static void SetCurActivity(Activity activity) {
	}

	public static void Destroy() {
		event = null;
	}

	public static void UpdateAchievement(int id) {
		Log.i(TAG, "UpdateAchievement " + id + ": not sent, no network");
	}

	public static void UpdateScore(int boardId, int score) {
		Log.i(TAG, "UpdateScore " + boardId + " " + score + ": not sent, no network");
	}

	/** The fee text is the billing point itself; the price is only known to the service. */
	public static PreSMSReturn PreSMSBillingPoint(int pointId) {
		PreSMSReturn r = new PreSMSReturn();
		r.m_bSuccess = true;
		r.m_contents = "计费点" + pointId + "，将发送短信计费";
		return r;
	}

	public static void SMSBillingPoint(int pointId, String mark) {
		Log.i(TAG, "SMSBillingPoint " + pointId + ": not billed, no network");
		if (event != null) {
			event.onSMSBillingResult(NET_NOT_AVAILABLE, mark);
		}
	}

	public static void StartWeb(Activity activity) {
		StartWeb(activity, 0);
	}

	public static void StartWeb(Activity activity, int page) {
		Log.i(TAG, "StartWeb " + page + ": not shown, no network");
	}
}
