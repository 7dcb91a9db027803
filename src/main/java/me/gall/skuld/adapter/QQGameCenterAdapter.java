/*
 * Connects the platform calls to the WebNetInterface SDK and runs SMS billing through a small
 * confirmation screen. init registers this object as the SDK's event listener. For a type 1
 * billing, updateBilling stores the callback and billing, asks the SDK for the fee text and starts
 * SMSPaymentActivity with that text and the billing id. The activity's confirm button sends the
 * SMS billing, and the outcome reaches the stored callback through onSMSBillingResult; cancel or
 * back report an error at once. Scores, achievements and view launches go directly to SDK calls.
 */
package me.gall.skuld.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.tencent.webnet.PreSMSReturn;
import com.tencent.webnet.WebNetEvent;
import com.tencent.webnet.WebNetInterface;

import java.io.FileNotFoundException;
import java.util.Map;

import me.gall.skuld.SNSPlatformManager;

import org.ixbefen.models.skuld.Achievement;
import org.ixbefen.models.skuld.Billing;
import org.ixbefen.models.skuld.Score;

public class QQGameCenterAdapter extends AbstractSNSPlatformAdapter implements
		WebNetEvent {

	/**
	 * Static so that the static nested SMSPaymentActivity, which holds no adapter instance, can
	 * report a cancellation through it. One billing can be pending at a time, because each new
	 * type 1 billing replaces the stored callback.
	 */
	private static AsyncResultCallback<Billing> billingCallback;
	/**
	 * onSMSBillingResult hands this object to onSuccess.
	 */
	private Billing pendingBilling;
	/**
	 * Set once WebNetInterface.Init returns; onDestroy calls Destroy only when it is true.
	 */
	private boolean initialized;

	/**
	 * Maps an SDK result code to its name, logs that name as a warning and returns it. For
	 * example, -101 gives NET_NOT_AVAILABLE, and any code not listed gives "Unknown error".
	 */
	private String describeError(int code) {
		String describe = "Unknown error";
		switch (code) {
		case -103:
			describe = "FUNCTION_NA";
			break;
		case 1041:
			describe = "SendSMS_Event_Error";
			break;
		case 1042:
			describe = "SendSMS_Event_Generic_Failure";
			break;
		case 1045:
			describe = "SendSMS_Event_INIT_ERROR";
			break;
		case 1044:
			describe = "SendSMS_Event_NULL_PDU";
			break;
		case 1043:
			describe = "SendSMS_Event_Radio_Off";
			break;
		case -104:
			describe = "Error_Type_Connect";
			break;
		case -106:
			describe = "Error_Type_Rec";
			break;
		case -105:
			describe = "Error_Type_Send";
			break;
		case -107:
			describe = "Error_Type_Sys";
			break;
		case 1031:
			describe = "BillingPoint_Event_Error";
			break;
		case -101:
			describe = "NET_NOT_AVAILABLE";
			break;
		case -102:
			describe = "NOT_LOGIN";
			break;
		}
		Log.w(getName(), describe);
		return describe;
	}

	@Override
	public void updateAchievement(Achievement achievement,
			AsyncResultCallback<Achievement> callback) {
		// The achievement id must be a decimal integer string, or parseInt throws
		// NumberFormatException.
		WebNetInterface.UpdateAchievement(Integer.parseInt(achievement.getId()));
	}

	@Override
	public void updateBilling(final Billing billing,
			AsyncResultCallback<Billing> callback) {
		Log.d(getName(), "=========Start Billing========");
		// Only type 1 is handled as an SMS billing; for any other type the billing is logged and
		// the callback is not called.
		if (billing.type == 1) {
			Log.d(getName(), "=========It is a SMS Billing========");
			Log.d(getName(), "Get the sms desp.");
			// The callback and billing are stored before the request because the result comes back
			// later through onSMSBillingResult().
			QQGameCenterAdapter.billingCallback = callback;

			pendingBilling = billing;

			// The billing id is parsed as an integer here, and again by the payment screen when
			// the user confirms.
			PreSMSReturn smsinfo = WebNetInterface.PreSMSBillingPoint(Integer
					.parseInt(billing.getId()));
			// On success, the fee text and billing id go to the payment screen as the TEXT and
			// BILLINGID extras; on failure, the error goes to the callback at once.
			if (smsinfo.m_bSuccess) {
				Log.d(getName(), "Pre SMS Billing:" + smsinfo.m_contents);
				Intent intent = new Intent();
				intent.setClass(SNSPlatformManager.getActivity(),
						SMSPaymentActivity.class);
				intent.putExtra("TEXT", smsinfo.m_contents);
				intent.putExtra("BILLINGID", billing.getId());
				SNSPlatformManager.getActivity().startActivity(intent);
			} else {
				Log.w(getName(), "Fail Pre SMS Billing." + smsinfo.m_contents);
				callback.error("Could not get fee description.");
			}
		} else {
			Log.d(getName(), "Not support update normal billing.");
			Log.d(getName(), "Normal Billing:" + billing.getId());
		}
	}

	@Override
	public void updateScore(Score score, AsyncResultCallback<Score> callback) {
		// The leaderboard id and score go to the SDK unchanged.
		WebNetInterface.UpdateScore(score.leaderboardId, score.score);
	}

	@Override
	public void init(Map<String, String> keys) {
		super.init(keys);
		// Registers this object as the SDK's event listener, using the activity that
		// SNSPlatformManager.init stored.
		WebNetInterface.Init(SNSPlatformManager.getActivity(), this);
		initialized = true;
	}

	@Override
	public void launchView(final int viewType) {
		// Posts the SDK call to the activity's UI thread, so callers on other threads can use this
		// method.
		SNSPlatformManager.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// LAUNCH_DASHBOARD uses the one-argument StartWeb; any other value is passed on as
				// is, so LAUNCH_GAME_LEADERBOARD calls StartWeb(activity, 2).
				if (viewType == LAUNCH_DASHBOARD) {
					WebNetInterface.StartWeb(SNSPlatformManager.getActivity());
				} else {
					WebNetInterface.StartWeb(SNSPlatformManager.getActivity(),
							viewType);
				}
			}
		});
	}

	@Override
	public void showOverlay(int viewType) {
	}

	@Override
	public String getName() {
		return this.getClass().getName();
	}

	@Override
	public Bitmap getIcon() {
		return null;
	}

	@Override
	public Bitmap getBanner() {
		return null;
	}

	/**
	 * Result 1040 with a stored billing reports success with that billing. Any other result, or
	 * 1040 with no stored billing, goes to error with the name describeError returns. The static
	 * callback must already have been set by updateBilling.
	 */
	public boolean onSMSBillingResult(int result, String mark) {
		Log.d(getName(), "Result mark:" + mark);
		// 1040 marks a successful SMS billing
		if (result == 1040 && pendingBilling != null) {
			billingCallback.onSuccess(pendingBilling);
		} else {
			describeError(result);
			billingCallback.error(describeError(result));
		}
		return false;
	}

	public boolean j(int result, String mark) {
		return false;
	}

	@Override
	public void reset() {

	}

	@Override
	public String getCurrentChallengeId() {
		return null;
	}

	@Override
	public String getCurrentChallengeCrossId() {
		return null;
	}

	@Override
	public void onDestroy() {
		if (initialized) {
			WebNetInterface.Destroy();
		}
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {
		// Points the SDK at the manager's activity again each time the host resumes.
		WebNetInterface.SetCurActivity(SNSPlatformManager.getActivity());
	}

	/**
	 * Shows the fee text with confirm and cancel buttons. Views are looked up by resource name at
	 * run time, so the layout skuld_layout_main and the ids skuld_view_content, skuld_view_confirm
	 * and skuld_view_cancel must exist in the host app's resources.
	 */
	public static class SMSPaymentActivity extends Activity implements Handler.Callback {

		private static final int SHOW_PROCESSING_DIALOG = 1;
		private static final int HIDE_PROCESSING_DIALOG = 2;

		private static final String LOG = "SMSPaymentActivity";
		private ProgressDialog processingDialog;
		private ViewGroup rootView;
		private Handler handler;
		private String billingId;

		public static final View findViewByName(Context context, View v,
				String name) {
			return v.findViewById(getViewIdentifier(context, name));
		}

		/**
		 * Resources.getIdentifier returns 0 when no resource matches, and that becomes a
		 * FileNotFoundException naming the folder, for example "skuld_layout_main is not found in
		 * res/layout/."
		 */
		public static final int getIdentifier(Context context, String name,
				String type) throws FileNotFoundException {
			int id = context.getResources().getIdentifier(name, type,
					context.getPackageName());
			if (id == 0) {
				throw new FileNotFoundException(name
						+ " is not found in res/" + type + "/.");
			}
			return id;
		}

		public static final int getLayoutIdentifier(Context context,
				String name) throws FileNotFoundException {
			return getIdentifier(context, name, "layout");
		}

		/**
		 * Rethrows the checked exception as NullPointerException, so callers of findViewByName
		 * need no try block.
		 */
		public static final int getViewIdentifier(Context context, String name) {
			try {
				return getIdentifier(context, name, "id");
			} catch (FileNotFoundException e) {
				throw new NullPointerException(name + " is not found.");
			}
		}

		public static final View inflateView(Context context, String name)
				throws FileNotFoundException {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent; setContentView attaches it afterwards.
			return inflater.inflate(
					getLayoutIdentifier(context, name),
					null);
		}

		/**
		 * Both helpers go through the handler, so the dialog is touched only in handleMessage, on
		 * the thread that created the handler in onCreate.
		 */
		private void showProcessing() {
			handler.sendEmptyMessage(SHOW_PROCESSING_DIALOG);
		}

		private void hideProcessing() {
			handler.sendEmptyMessage(HIDE_PROCESSING_DIALOG);
		}

		private void finishPayment() {
			hideProcessing();
			finish();
		}

		/**
		 * SHOW builds the non-cancelable progress dialog on first use and shows it only while the
		 * window is active; HIDE hides it if it is showing. Returning false lets the Handler run
		 * its own handleMessage as well.
		 */
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_PROCESSING_DIALOG:
				if (getWindow().isActive()) {
					if (processingDialog == null) {
						processingDialog = new ProgressDialog(
								SMSPaymentActivity.this);
						processingDialog.setMessage("请稍候");
						processingDialog.setCancelable(false);
					}
					if (!processingDialog.isShowing()) {
						processingDialog.show();
					}
				}
				break;

			case HIDE_PROCESSING_DIALOG:
				if (processingDialog != null && processingDialog.isShowing()) {
					processingDialog.hide();
				}
				break;
			}

			return false;
		}

		@Override
		public void onBackPressed() {
			// Back cancels the billing, as the cancel button does.
			if (billingCallback != null) {
				billingCallback.error("用户取消计费");
			}
			finishPayment();
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// The no-title feature is requested before setContentView, because Android only
			// accepts window features before content is set.
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);

			Intent intent = getIntent();
			handler = new Handler(this);

			// The text stays null when the TEXT extra is absent, which leaves the content view
			// empty.
			String text = null;
			if (intent.hasExtra("TEXT")) {
				text = intent.getStringExtra("TEXT");
			}

			billingId = intent.getStringExtra("BILLINGID");

			try {
				rootView = (ViewGroup) inflateView(this, "skuld_layout_main");
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			setContentView(rootView);
			final TextView contentView = (TextView) findViewByName(this,
					rootView, "skuld_view_content");
			Log.d(LOG, "TEXT:" + text);
			contentView.setText(text);
			Button btn = (Button) findViewByName(this, rootView,
					"skuld_view_confirm");
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showProcessing();
					// The mark joins a fixed prefix with the current time in milliseconds, so
					// sends made in different milliseconds carry different marks.
					String mark = "SMS_TECENT_BILLING_MARK:"
							+ System.currentTimeMillis();
					Log.d(LOG, "Sending :" + billingId + " mark:" + mark);
					WebNetInterface.SMSBillingPoint(Integer.parseInt(billingId), mark);
					// The screen closes after 5000 ms whether or not a result has arrived; the
					// outcome is reported through onSMSBillingResult().
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							finishPayment();
						}
					}, 5000);
				}
			});

			btn = (Button) findViewByName(this, rootView, "skuld_view_cancel");
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Reports the cancellation to the stored callback before closing; the callback
					// is null only while no type 1 billing has been started.
					if (billingCallback != null) {
						billingCallback.error("用户取消计费");
					}
					finishPayment();
				}
			});
		}

		@Override
		public void onDestroy() {
			// Dismisses the dialog so it does not outlive the activity's window, since
			// finishPayment only hides it and leaves it attached.
			if (processingDialog != null) {
				processingDialog.dismiss();
			}
			processingDialog = null;
			super.onDestroy();
		}
	}
}
