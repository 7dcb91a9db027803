/*
 * Declares the operations every platform adapter provides, the view-type codes launchView takes
 * and the callback types for asynchronous results. Most update methods come in a plain form and a
 * form that takes an AsyncResultCallback. SkuldAsyncTask runs a callback's work in doInBackground
 * on a worker thread, then hands the result to onSuccess or error in onPostExecute on the UI
 * thread.
 */
package me.gall.skuld.adapter;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.util.Map;

import org.ixbefen.models.AppData;
import org.ixbefen.models.skuld.Achievement;
import org.ixbefen.models.skuld.Application;
import org.ixbefen.models.skuld.Billing;
import org.ixbefen.models.skuld.Challenge;
import org.ixbefen.models.skuld.Lobby;
import org.ixbefen.models.skuld.Player;
import org.ixbefen.models.skuld.Score;

/**
 * Interface for different SNSPlatform
 */
public interface SNSPlatformAdapter {

	/**
	 * QQGameCenterAdapter passes any value other than LAUNCH_DASHBOARD to its SDK unchanged, so
	 * these numbers matter.
	 */
	int LAUNCH_DASHBOARD = 0;
	int LAUNCH_GAME_DETAIL = 1;
	int LAUNCH_GAME_LEADERBOARD = 2;
	int LAUNCH_GAME_ARCHIEVEMENT = 3;
	int LAUNCH_GAME_OTHER = 4;

	/**
	 * Receives asynchronous results: onSuccess gets a result, and error gets a message on failure
	 * or cancellation.
	 */
	interface AsyncResultCallback<R> {
		void onSuccess(R r);

		void onOption(R r);

		void error(String message);
	}

	/**
	 * Adds the work step that SkuldAsyncTask runs on the background thread; a null return from
	 * work counts as failure.
	 */
	interface AsyncWorkerAndResultCallback<R> extends AsyncResultCallback<R> {

		R work();
	}

	public static class SkuldAsyncTask<R> extends
			AsyncTask<Void, Void, R> {

		/**
		 * Read in doWork on the worker thread and again in onPostExecute on the UI thread, so
		 * replacing it through setCallback while the task runs changes which object gets the
		 * result.
		 */
		private AsyncWorkerAndResultCallback<R> callback;
		/**
		 * Set by doWork when work throws, or by setErrorMessage, and passed to error when the
		 * result is null.
		 */
		private String errorMessage;

		public SkuldAsyncTask(AsyncWorkerAndResultCallback<R> callback) {
			this.callback = callback;
		}

		/**
		 * A null callback or an exception thrown by work is printed and returns null, which then
		 * leads to error in onPostExecute with the exception as its message.
		 */
		protected R doWork(Void... params) {
			R r = null;
			try {
				if (callback != null) {
					r = callback.work();
				} else {
					throw new Exception("AsyncResultCallback could not be null");
				}
			} catch (Exception e) {
				e.printStackTrace();
				errorMessage = e.toString();
			}
			return r;
		}

		@Override
		protected void onPreExecute() {

		}

		public void setCallback(AsyncWorkerAndResultCallback<R> callback) {
			this.callback = callback;
		}

		public void setErrorMessage(String errorMessage) {
			this.errorMessage = errorMessage;
		}

		/**
		 * Delegates to doWork, which holds the exception handling.
		 */
		@Override
		protected R doInBackground(Void... params) {
			return doWork(params);
		}

		public AsyncWorkerAndResultCallback<R> getCallback() {
			return callback;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		/**
		 * A null result is reported as an error using errorMessage, which stays null unless
		 * setErrorMessage was called or work threw. This step also needs callback to be set.
		 */
		@Override
		protected void onPostExecute(R result) {
			if (result != null) {

				callback.onSuccess(result);
			} else {
				callback.error(errorMessage);
			}

		}

	}

	/**
	 * SNSPlatformManager.createAdapter calls this once, right after creating the adapter, with the
	 * keys given to SNSPlatformManager.init.
	 */
	void init(Map<String, String> keys);

	Player getPlayer(boolean forceLogin);

	Application getApplication();

	AppData getAppData(Player player);

	void updateAppData(AppData appData);

	void updateAppData(AppData appData, AsyncResultCallback<AppData> callback);

	void uploadImage(String msg, Bitmap bitmap);

	Lobby getLobby();

	Player[] getLobbyPlayers(Lobby lobby, int type);

	Player getPlayerDetail(Player player);

	/**
	 * Takes one of the LAUNCH_ codes declared above.
	 */
	void launchView(int viewType);

	void showOverlay(int viewType);

	void updateAchievement(Achievement achievement);

	void updateBilling(Billing billing);

	void updateChallenge(Challenge challenge);

	void updateScore(Score score);

	String getName();

	Bitmap getIcon();

	Bitmap getBanner();

	String getCurrentChallengeId();

	String getCurrentChallengeCrossId();

	void reset();

	void onDestroy();

	void onPause();

	void onResume();

	boolean isLoggedIn();

	void updateAchievement(Achievement achievement,
			AsyncResultCallback<Achievement> callback);

	void updateScore(Score score, AsyncResultCallback<Score> callback);

	void updateBilling(Billing billing, AsyncResultCallback<Billing> callback);

	void updateChallenge(Challenge challenge,
			AsyncResultCallback<Challenge> callback);
}
