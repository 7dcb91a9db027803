/*
 * Runs one purchase from launch to result. onCreate reads the price, type, product and order
 * extras, then startBillingRequest builds a billing record and loads payment options, from the
 * server when a connection test passes or from local config files when it fails and online mode is
 * not forced. Options split into charges (mode 0, paid one after another until the price is
 * covered) and escrows (mode 1, each paying the whole remaining price). decideNextStep starts
 * charges, starts the single escrow, or shows a picker list. Every dialog and toast goes through a
 * main-looper Handler dispatched in handleMessage, and outcomes end in updateClientState, a call
 * to the TotalPayManager listener when one is set, and finish(); in force-online mode the outcome
 * is first uploaded through FORCE_UPLOAD_BILLING_RESULT.
 */
package me.gall.totalpay.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.gall.totalpay.android.alipay.AlipayPayment;
import me.gall.totalpay.android.alipay.BasePaymentAdapter;
import me.gall.totalpay.android.alipay.CardRechargeBilling;
import me.gall.totalpay.android.alipay.Payment;
import me.gall.totalpay.android.alipay.SmsPayment;
import me.gall.totalpay.android.common.ConfigManager;
import me.gall.totalpay.android.common.LogcatRecorder;
import me.gall.totalpay.android.common.Logger;
import me.gall.totalpay.android.ui.AlertDialogHelper;
import me.gall.totalpay.android.ui.LoadingDialog;

import mm.purchasesdk.OnPurchaseListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passed to payment adapters as their PaymentContext, so they can read the billing record and post
 * UI messages through sendUIMessage.
 */
public class PaymentActivity extends Activity implements Handler.Callback,PaymentContext{
	/**
	 * Set by the first back press and cleared by the second, which cancels the payment.
	 */
	private boolean exitPending = false;
	/**
	 * Built anew by each startBillingRequest; its "paymenttype" key is overwritten before an
	 * adapter starts or when the payment is cancelled, and it is the record every
	 * updateClientState call reports.
	 */
	private JSONObject billing;
	/**
	 * Bound to the main looper in onCreate; worker code posts here instead of touching views, and
	 * handleMessage does the UI work.
	 */
	private Handler handler;
	/**
	 * Indexed by Util.getCurrentCarrier() to pick the charges row icon in the multipay list;
	 * element 0 is the literal name "null".
	 */
	private static final String[] carrierImageNames = {"null", "tp_img_cmcc","tp_img_unicom","tp_img_telecom"}; 
	
	/**
	 * Entries carry "billingType" and "className"; loaded in onCreate from billing-plugins.conf
	 * and read again in getBillingClassName if still null.
	 */
	private JSONArray billingPlugins;
	
	/**
	 * From the TYPE extra; "escrow" keeps charges out of every branch, "charges" keeps escrows out
	 * of the picker and the single-escrow branch.
	 */
	private String paymentType;
	/**
	 * Set when the user leaves for the wireless settings screen, so onResume knows to recheck the
	 * network once.
	 */
	private boolean awaitingNetworkSettings;
	/**
	 * Last callback passed to checkNetwork; the connect dialog's back button and the onResume
	 * check call it.
	 */
	private NetworkCallback networkCallback;
	private LoadingDialog processingDialog;
	/**
	 * Starts as the PRICE extra; decideNextStep subtracts paidAmount each time it runs, and an
	 * escrow's price is set to this value before it starts.
	 */
	private int totalPrice;
	private String productName;
	private String productType;
	private String merchantOrderId;
	/**
	 * Adapter for the payment in progress; lifecycle, result and new-intent callbacks are
	 * forwarded to it while it is non-null.
	 */
	private Payment paymentAdapter;
	/**
	 * Queue of charges still to try; startChargesPayment removes its head, so it is always a copy
	 * and chargesList stays intact for retries.
	 */
	private List<PaymentDetail> currentPayments;
	/**
	 * Public so that code holding this activity as PaymentContext can pass these codes to
	 * sendUIMessage.
	 */
	public static final int SHOW_PROCESSING_DIALOG = 1;
	public static final int HIDE_PROCESSING_DIALOG = 2;
	/**
	 * The entry being paid; the retry dialog's cancel button reports failure against it.
	 */
	private PaymentDetail currentPayment; 
	/**
	 * Description for the multipay screen and the proxy activity: the NOTIFICATION_TEXT setting
	 * when non-empty, otherwise the TEXT extra.
	 */
	private String text;
	private static final int SHOW_MULTIPAY_UI = 3;
	private static final int PAY_SUCCESS_TOAST = 4;
	private static final int PAY_FAIL_TOAST = 5;
	private static final int PAY_CANCEL_TOAST = 6;
	private static final int SHOW_RETRY_DIALOG = 7;
	private static final int SHOW_CONNECT_DIALOG = 9;
	/**
	 * From the DISABLETOAST extra; suppresses only the success, fail and cancel toasts, not
	 * dialogs.
	 */
	private boolean toastDisabled;
	/**
	 * When true, decideNextStep starts charges even if escrows exist. Cleared after a charges
	 * failure while escrows remain, or when no adapter can be built for a charge.
	 */
	private boolean chargesFirstAuto = false;
	/**
	 * RANDOMCODE extra, sent along with the billing record to postBilling.
	 */
	private String randomCode = null;
	/**
	 * True when row 0 of the multipay list stands for all charges, which shifts escrow rows down
	 * by one.
	 */
	private boolean chargesListed;
	/**
	 * Every charge found for this request, left unchanged so the queue can be rebuilt on retry.
	 */
	private ArrayList<PaymentDetail> chargesList = new ArrayList<PaymentDetail>();
	private ArrayList<PaymentDetail> escrowList = new ArrayList<PaymentDetail>();
	/**
	 * Sum of the prices of payments that succeeded in this request; reset by startBillingRequest.
	 */
	private int paidAmount = 0;
	/**
	 * msg.obj carries the result code as an Integer: 1 on success paths, 4 on failure paths, 5 on
	 * cancel paths.
	 */
	private static final int FORCE_UPLOAD_BILLING_RESULT = 10;
	
	/**
	 * Runs the escrow adapter chosen by startEscrowPayment. Its listener maps success, failure and
	 * cancel to codes 1, 4 and 5; in force-online mode only the upload message is sent, otherwise
	 * the state is recorded, a toast is queued, the listener is notified and the activity
	 * finishes.
	 */
	private void startAdapterPayment() {
		TotalPayManager.TotalPayListener billingPaymentListener = new TotalPayManager.TotalPayListener() {
			@Override
			public void onComplete(int totalPaied) {
				// Totals are reported by this activity after onSuccess, so a direct onComplete
				// from the adapter is only logged.
				Logger.e(Util.getLogName(getClass()),"Should not call onComplete directly!");
			}
			@Override
			public void onCancel() {
				Logger.d(Util.getLogName(getClass()), "billingPaymentListener onCancel.");
				hideProcessing();
				if(TotalPayManager.isForceOnline()){
					Message msg = new Message();
					msg.what = FORCE_UPLOAD_BILLING_RESULT;
					msg.obj = 5;
					handler.sendMessage(msg);
				} else{
					sendCancelMessage(null);
					BillingService.getInstance(PaymentActivity.this).updateClientState(billing, 5, paidAmount);
					if(TotalPayManager.getListener() != null){
						TotalPayManager.getListener().onCancel();
					}
					finish();
				}
			}
			@Override
			public void onFail(String reason, final PaymentDetail detail) {
				hideProcessing();
				Logger.d(Util.getLogName(getClass()), "billingPaymentListener onFail:"+detail.getId());
				if(TotalPayManager.isForceOnline()){
					Message msg = new Message();
					msg.what = FORCE_UPLOAD_BILLING_RESULT;
					msg.obj = 4;
					handler.sendMessage(msg);
				} else{
					sendFailMessage(reason);
					BillingService.getInstance(PaymentActivity.this).updateClientState(billing, 4, paidAmount, reason);
					if(TotalPayManager.getListener() != null){
						TotalPayManager.getListener().onFail(reason, detail);
					}
					finish();
				}
			}
			@Override
			public void onSuccess(PaymentDetail detail) {
				Logger.d(Util.getLogName(getClass()), "billingPaymentListener onSuccess:"+detail.getId());
				// The escrow's price was set to totalPrice, so with nothing paid before, a 600
				// escrow makes onComplete report 600.
				paidAmount += detail.getPrice();
				hideProcessing();
				if(TotalPayManager.isForceOnline()){
					Message msg = new Message();
					msg.what = FORCE_UPLOAD_BILLING_RESULT;
					msg.obj = 1;
					handler.sendMessage(msg);
				} else {
					sendSuccessMessage();
					BillingService.getInstance(PaymentActivity.this).updateClientState(billing, 1, paidAmount);
					if(TotalPayManager.getListener() != null){
						TotalPayManager.getListener().onSuccess(detail);
						TotalPayManager.getListener().onComplete(paidAmount);
					}
					finish();
				}
			}
		};
		// Records which method paid so the uploaded result carries it; a failed put is only
		// printed and the payment still starts.
		try {
			billing.put("paymenttype", paymentAdapter.getPaymentType());
		} catch (Exception e) {
			e.printStackTrace();
		}
		paymentAdapter.startPayment(this, currentPayment, billingPaymentListener);
	}
	/**
	 * Finishes a charges run that paid something. onSuccess was already sent per item by the
	 * charges listener, so only onComplete with the summed paidAmount is sent here.
	 */
	private void completeWithSuccess() {
		if(TotalPayManager.isForceOnline()){
			Message msg = new Message();
			msg.what = FORCE_UPLOAD_BILLING_RESULT;
			msg.obj = 1;
			handler.sendMessage(msg);
		} else {
			BillingService.getInstance(this).updateClientState(billing, 1, paidAmount);
			sendSuccessMessage();
			if(TotalPayManager.getListener() != null){
				TotalPayManager.getListener().onComplete(paidAmount);
			}
			finish();
		}
	}
	@SuppressWarnings("deprecation")
	private List<PaymentDetail> loadOfflinePayments(){
		Logger.d(Util.getLogName(getClass()), "Init offline payments.");
		List<PaymentDetail> availList = new ArrayList<PaymentDetail>();
		InputStream tpconfStream = ConfigUpdater.getInstance(this).openConfigStream("totalpay.conf");
		try {
			JSONArray payments = new JSONArray(Util.consumeStream(tpconfStream));
			Logger.d(Util.getLogName(getClass()), "There are "+payments.length()+" payments in all.");
			for(int i=0;i<payments.length();i++){
				JSONObject detail = payments.getJSONObject(i);
				PaymentDetail paymentDetail = new PaymentDetail(detail,0);
				if(!Util.isPaymentAvailableForCurrentCarrier(paymentDetail)){
					Logger.d(Util.getLogName(getClass()), 
							"FID["+paymentDetail.getId()+"]:"+paymentDetail.getRemark()+" is not available current carrier or network.");
				} else {
					availList.add(paymentDetail);
					Logger.d(Util.getLogName(getClass()), "FID["+paymentDetail.getId()+"]:"+paymentDetail.getRemark()+" has added.");
				}
			}
			Logger.d(Util.getLogName(getClass()), "Init totalpay.conf complete.");
		} catch (Exception e) {
			Logger.fatal(Util.getLogName(getClass()), "Init totalpay.conf error."+e);
		}
		try {
			InputStream escrowStream = ConfigUpdater.getInstance(this).openConfigStream("escrow.conf");
			JSONArray payments = new JSONArray(Util.consumeStream(escrowStream));
			Logger.d(Util.getLogName(getClass()), "There are "+payments.length()+" payments in all.");
			for(int i=0;i<payments.length();i++){
				JSONObject detail = payments.getJSONObject(i);
				PaymentDetail paymentDetail = new PaymentDetail(detail,1);
				availList.add(paymentDetail);
			}
			Logger.d(Util.getLogName(getClass()), "Init escrow.conf complete.");
		} catch (Exception e) {
			Logger.fatal(Util.getLogName(getClass()), "Init escrow.conf error."+e);
		}
		return availList;
	}
	/**
	 * Copies mode 1 entries straight into the escrowList field; the list it returns stays empty.
	 */
	private List<PaymentDetail> filterEscrowPayments(List<PaymentDetail> src) {
		Logger.d(Util.getLogName(getClass()), "Filter src "+src.size()+" escrow payments. ");
		ArrayList<PaymentDetail> passList = new ArrayList<PaymentDetail>();
		for(PaymentDetail detail:src){
			if(detail.getMode() == 1){
				Logger.d(Util.getLogName(getClass()), "Escrow:"+detail.getId());
				escrowList.add(detail);
			}
		}
		return passList;
	}
	/**
	 * Greedy pass in list order over mode 0 entries that PayRecorder does not mark consumed: an
	 * entry is kept when its price fits in what is left of the amount. Example with amount 600 and
	 * prices 200, 500, 400, 300: 200 kept (400 left), 500 skipped, 400 kept (0 left), 300 skipped,
	 * giving 200 and 400.
	 */
	private List<PaymentDetail> filterChargesPayments(List<PaymentDetail> src,int amount) {
		Logger.d(Util.getLogName(getClass()), "Filter src "+src.size()+" charges payments by "+amount);
		List<PaymentDetail> passList = new ArrayList<PaymentDetail>();
		for(PaymentDetail detail:src){
			if(detail.getMode() != 0) continue;
			if(PayRecorder.getInstance(this).isConsumed(detail)) {
				Logger.d(Util.getLogName(getClass()), 
						"SKIP FID["+detail.getId()+"]:"+detail.getRemark()+" is not repeatable and consumed.");
				continue;
			}
			if(detail.getPrice() == amount){
				passList.add(detail);
				amount -= detail.getPrice();
				Logger.d(Util.getLogName(getClass()), "HIT:"+detail.getId()+" "+detail.getPrice());
			} else if(detail.getPrice() < amount) {
				passList.add(detail);
				amount -= detail.getPrice();
				Logger.d(Util.getLogName(getClass()), "ADD:"+detail.getId()+" "+detail.getPrice());
				Logger.d(Util.getLogName(getClass()), "price left:"+amount);
			} else {
				Logger.d(Util.getLogName(getClass()), "SKIP:"+detail.getId()+" "+detail.getPrice()+
						"  because of exceed target price.");
			}
		}
		return passList;
	}
	/**
	 * Resets per-request state and builds the billing record on the calling thread, then hands
	 * network work to Util.executeTask. That task waits for the popup check, decides
	 * chargesFirstAuto, tests the connection and chooses the online, force-online or offline path.
	 */
	private void startBillingRequest(final int amount,final String type){
		Logger.d(Util.getLogName(getClass()), "Start a new billing request.");
		chargesList.clear();
		escrowList.clear();
		paidAmount = 0;
		billing = BillingService.getInstance(this).buildBilling(
				amount, TotalPayManager.getChannelId(this), productName,productType, merchantOrderId);
	    Util.executeTask(new Runnable() {
			@Override
			public void run() {
				Logger.d(Util.getLogName(PaymentActivity.class), "check network");
				sendProcessingMessage("正在检查网络");
				Logger.e("twtw","TPSharedPreferencesManager.getSetting(PaymentActivity.this).getBoolean(TotalPayManager.PAY_CHARGES_FIRST, true):"
			                    + ConfigManager.getSetting(PaymentActivity.this).getBoolean("NOTIFICATION_ENABLE",true));
			            Logger.e("twtw", "text:" + PaymentActivity.this.text);
			            // Polls in 100 ms steps, so at most 100 polls over about 10 seconds; after
			            // that the code goes on whether or not the flag was set.
			            int waittime = 10 * 1000;
			            while(TotalPayManager.popMsgChecked == false && waittime > 0){
			                waittime = waittime - 100;
			                try {
			                    Logger.d(Util.getLogName(PaymentActivity.class), "wait for mPopMsgChecked");
			                    Thread.sleep(100);
			                } catch (InterruptedException e) {
			                    e.printStackTrace();
			                }
			            }

			            PaymentActivity.this.text = ConfigManager.getSetting(PaymentActivity.this).getString("NOTIFICATION_TEXT", "");
			            PaymentActivity.this.text =PaymentActivity.this.text.equals("")? getIntent().getStringExtra("TEXT"):PaymentActivity.this.text;
			            // Charges go first automatically only when notifications are enabled,
			            // Util.getCurrentCarrier() is not 0 and the request is not escrow-only.
			            if (ConfigManager.getSetting(PaymentActivity.this).getBoolean("NOTIFICATION_ENABLE",true)) {
			                if(Util.getCurrentCarrier() != 0 && !paymentType.equals("escrow")){
			                    chargesFirstAuto = true;
			                    Logger.d(Util.getLogName(PaymentActivity.class),
			                            "payChargesFirstAutoTry:" + chargesFirstAuto);
			                }
			            }
			            Logger.e("twtw","TPSharedPreferencesManager.getSetting(PaymentActivity.this).getBoolean(TotalPayManager.PAY_CHARGES_FIRST, true):"
			                    + ConfigManager.getSetting(PaymentActivity.this).getBoolean("NOTIFICATION_ENABLE",true));
			            Logger.e("twtw", "text:" + PaymentActivity.this.text);
				// The processing dialog is hidden before branching so the next step can show its
				// own dialog.
				boolean connected = Util.testConnection(PaymentActivity.this);
				hideProcessing();
				if(connected){
					loadOnlinePayments(type, amount);
				} else if(TotalPayManager.isForceOnline()){
					// Force-online never falls back to offline: each failed check calls
					// checkNetwork(this) again, showing the dialog until the network connects or
					// the user cancels.
					checkNetwork(new NetworkCallback() {
						@Override
						public void onConnected() {
							hideProcessing();
							// Goes through the handler and then Util.executeTask so the reload
							// runs the same way as the first loadOnlinePayments call.
							handler.post(new Runnable() {
								@Override
								public void run() {
									Util.executeTask(new Runnable() {
										@Override
										public void run() {
											loadOnlinePayments(type, amount);
										}
									});
								}
							});
						}
						@Override
						public void onConnectionFailed() {
							checkNetwork(this);
						}
						@Override
						public void cancel() {
							cancelPayment("网络连接不可用");
						}
					});
				} else {
					startOfflineRequest(amount);
				}
			}
		});
	}
	/**
	 * Posts the billing record with randomCode and expects "charges" and "escrows" arrays in the
	 * reply, appending them as mode 0 and mode 1 entries. Any exception, whether from the network
	 * or a missing key, leads to a retry or cancel dialog shown through the handler.
	 */
	private void loadOnlinePayments(final String type, final int amount) {
		sendProcessingMessage("正在获取支付信息");
		Logger.d(Util.getLogName(getClass()), "Online requesting...");
		JSONObject result;
		try {
			result = BillingService.getInstance(this).postBilling(billing, randomCode);
			JSONArray chargeArray = result.getJSONArray("charges");
			Logger.d(Util.getLogName(getClass()), "There are "+chargeArray.length()+" charges in all.");
			for (int i = 0; i < chargeArray.length(); i++) {
				JSONObject detail;
				PaymentDetail paymentDetail;
				detail = chargeArray.getJSONObject(i);
				paymentDetail = new PaymentDetail(detail, 0);
				chargesList.add(paymentDetail);
			}
			JSONArray escrowArray = result.getJSONArray("escrows");
			Logger.d(Util.getLogName(getClass()), "There are "+escrowArray.length()+" escrow in all.");
			for (int i = 0; i < escrowArray.length(); i++) {
				JSONObject detail;
				PaymentDetail paymentDetail;
				detail = escrowArray.getJSONObject(i);
				paymentDetail = new PaymentDetail(detail, 1);
				escrowList.add(paymentDetail);
			}
			// Online charges are used as the server returned them, with no price or consumed
			// filtering.
			currentPayments = new  ArrayList<PaymentDetail>(chargesList);
			decideNextStep();
		} catch (final Exception e1) {
			// Arrays parsed before the failure stay in the lists, so the retry below clears them
			// first.
			handler.post(new Runnable() {
				@Override
				public void run() {
					Logger.d(Util.getLogName(getClass()), "Create billing request failed."+e1);
					final AlertDialogHelper dialog = AlertDialogHelper.getInstance(PaymentActivity.this);
					dialog.setTitle("支付失败");
					dialog.setAppendService(true);
					dialog.setServiceMessage("");
					dialog.setMessage("网络通讯错误");
					dialog.setLeftButton("重试", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							Util.executeTask(new Runnable() {
								@Override
								public void run() {
									// 丢弃上次未解析完的结果
									chargesList.clear();
									escrowList.clear();
									loadOnlinePayments(type, amount);
								}
							});
						}
					});
					dialog.setRightButton("取消", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							hideProcessing();
							dialog.dismiss();
							cancelWithoutReason();
						}
					});
					dialog.setCancelable(false);
					dialog.show();
					Logger.d(Util.getLogName(getClass()), "网络通讯错误");
				}
			});
		}
	}
	/**
	 * Queues the fail toast before the force-online check, so in that mode the toast appears as
	 * well as the upload. The reported paid amount is 0.
	 */
	private void notifyChargesFailure(String reason, PaymentDetail detail) {
		Logger.d(Util.getLogName(getClass()), "notifyChargesPaymentFailure");
		 sendFailMessage(reason);
		 if(TotalPayManager.isForceOnline()){
			 Message msg = new Message();
			 msg.what = FORCE_UPLOAD_BILLING_RESULT;
			 msg.obj = 4;
			 handler.sendMessage(msg);
		 } else {
			 BillingService.getInstance(this).updateClientState(billing, 4, 0, reason);
			 if(TotalPayManager.getListener() != null){
				 TotalPayManager.getListener().onFail(reason, detail);
			 }
			 finish();
		 }
	}
	/**
	 * Offline path: charges are matched to the requested amount by filterChargesPayments, and
	 * escrows come from escrow.conf.
	 */
	private void startOfflineRequest(int amount) {
		Logger.d(Util.getLogName(getClass()), "Offline requesting...");
		List<PaymentDetail> payments = loadOfflinePayments();
		List<PaymentDetail> matchedChargesList = filterChargesPayments(payments, amount);
		chargesList.addAll(matchedChargesList);
		List<PaymentDetail> matchedEscrowList = filterEscrowPayments(payments);
		escrowList.addAll(matchedEscrowList);
		currentPayments = new  ArrayList<PaymentDetail>(chargesList);
		decideNextStep();
	}
	/**
	 * Only used to choose the charges row icon in the multipay list.
	 */
	private boolean hasMmiapCharge(List<PaymentDetail> ls){
		for(PaymentDetail detail:ls){
			if(detail.getMode() == 0 && detail.getType().equals("mmiap")){
				return true;
			}
		}
		return false;
	}
	/**
	 * Rebuilds the charge queue for a remaining amount from all charges. Example: with 200 paid of
	 * 600, calling it with 400 keeps charges that fit in 400.
	 */
	private void filterChargesByPrice(int amount) {
		List<PaymentDetail> matchedChargesList = filterChargesPayments(chargesList,amount);
		currentPayments = new  ArrayList<PaymentDetail>(matchedChargesList); 
	}
	/**
	 * Worker code can call this because the dialog is only touched in handleMessage; a null string
	 * shows the default text.
	 */
	private void sendProcessingMessage(String string) {
		handler.sendMessage(handler.obtainMessage(SHOW_PROCESSING_DIALOG, string));
	}
	private void sendFailMessage(String reason) {
		if(!toastDisabled){
			handler.sendMessage(handler.obtainMessage(PAY_FAIL_TOAST, reason));
		}
	}
	private void sendRetryMessage(String reason) {
		handler.sendMessage(handler.obtainMessage(SHOW_RETRY_DIALOG, reason));
	}
	/**
	 * Resets "paymenttype" to not set, because no method finished, before reporting code 5 without
	 * an amount.
	 */
	private void cancelPayment(String reason) {
		hideProcessing();
		try {
			billing.put("paymenttype", Payment.PAYMENT_TYPE_NOT_SET);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(TotalPayManager.isForceOnline()){
			Message msg = new Message();
			msg.what = FORCE_UPLOAD_BILLING_RESULT;
			msg.obj = 5;
			handler.sendMessage(msg);
		} else {
			sendCancelMessage(reason);
			BillingService.getInstance(this).updateClientState(billing, 5);
			if(TotalPayManager.getListener() != null){
				TotalPayManager.getListener().onCancel();
			}
			this.finish();
		}
	}
	/**
	 * A null reason gives a toast with no suffix.
	 */
	private void sendCancelMessage(String reason) {
		if(!toastDisabled){
			handler.sendMessage(handler.obtainMessage(PAY_CANCEL_TOAST, reason));
		}
	}
	/**
	 * GETs agentbilling with the random code as a query parameter. A non-200 code is thrown and
	 * caught like any other failure, so the caller gets an empty JSONObject whenever the request
	 * or parsing fails; the connection is disconnected in finally whenever it was opened.
	 */
	private JSONObject fetchBillingByRandomCode(String randomCode){
		Logger.d(Util.getLogName(getClass()), "getBillingByRandomCode:"+randomCode);
		JSONObject billing = new JSONObject();
		HttpURLConnection conn = null;
		try {
			URL url = new URL(BillingService.getHostUrl(this)+"agentbilling?mRandomCode="+randomCode);
			conn = (HttpURLConnection) url.openConnection();
			conn.addRequestProperty("content-type", "application/json");
			conn.setDoOutput(true);
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(10000);
			int responseCode = conn.getResponseCode();
			Logger.d(Util.getLogName(getClass()), "ResponseCode:"+responseCode);
			if(responseCode != 200) {
				throw new IllegalArgumentException("responseCode:"+responseCode);
			}
			String response = Util.consumeStream(conn.getInputStream());
			billing = new JSONObject(response);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(conn != null) {
				conn.disconnect();
			}
		}
		return billing;
	}
	/**
	 * Maps a payment type to the plugin class name. It reloads billing-plugins.conf if needed,
	 * falls back to five fixed names when that still fails, and otherwise returns the className of
	 * the first entry whose trimmed billingType equals type.
	 */
	private String getBillingClassName(String type) {
		Logger.d(Util.getLogName(PaymentActivity.class), "getBillingClassName");
		if(billingPlugins == null){
			Logger.d(Util.getLogName(PaymentActivity.class), "getBillingClassName error,billingPlugins is null!");
			InputStream localPlugins = ConfigUpdater.getInstance(this).
					openConfigStream("billing-plugins.conf");
			try {
				billingPlugins = new JSONArray(Util.consumeStream(localPlugins));
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
			if(billingPlugins ==null){
				Logger.d(Util.getLogName(PaymentActivity.class), "billingPlugins is null,type is:"+type);
				if(type.equals("mmiap")){
					return "me.gall.totalpay.android.adapter.MMIAPPaymentAdapter";
				}else if (type.equals("mmsms")) {
					return "me.gall.totalpay.android.adapter.MMSMSPaymentAdapter";
				}else if (type.equals("cmbilling")) {
					return "me.gall.totalpay.android.adapter.CMBillingPaymentAdapter";
				}else if (type.equals("vacsms")) {
					return "me.gall.totalpay.android.adapter.VacsmsPaymentAdapter";
				}else if (type.equals("linkpay")) {
					return "me.gall.totalpay.android.adapter.LinkSMSPaymentAdapter";
				}
			}
		}
		// If billingPlugins is still null and type is not one of the five, length() throws and the
		// catch below makes the method return null.
		try {
			for (int i = 0; i < billingPlugins.length(); i++) {
				JSONObject plugin = billingPlugins.getJSONObject(i);
				String billingType =  plugin.getString("billingType");
				if (billingType.trim().equals(type)) {
					return plugin.getString("className").trim();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	private void showDefaultProcessing() {
		sendProcessingMessage(null);
	}
	private void hideProcessing() {
		handler.sendEmptyMessage(HIDE_PROCESSING_DIALOG);
	}
	/**
	 * Cancels with a null reason, so the cancel toast shows no suffix.
	 */
	private void cancelWithoutReason() {
		cancelPayment(null);
	}
	private void sendSuccessMessage() {
		if(!toastDisabled){
			handler.sendEmptyMessage(PAY_SUCCESS_TOAST);
		}
	}
	
	/**
	 * Chooses the next step in order: nothing available leads to a network prompt or a cancel;
	 * charges-first starts charges; charges alone start charges; exactly one escrow and no charges
	 * starts that escrow; anything else shows the picker. Example: two escrows and no charges fall
	 * through to the picker.
	 */
	private void decideNextStep() {
		// Runs on every call, so the amount already paid is subtracted from the remaining price
		// each time.
		totalPrice -= paidAmount;
		hideProcessing();
		// With no options at all: when offline, the user is asked to connect and options are
		// reloaded online for the remaining price; when connected, there is nothing to offer and
		// the payment is cancelled.
		if(currentPayments.isEmpty() && escrowList.isEmpty()){
			if(!Util.isConnectedOrConnecting(this)){
				checkNetwork(new NetworkCallback() {
					@Override
					public void onConnected() {
						loadOnlinePayments(paymentType, totalPrice);
					}
					@Override
					public void onConnectionFailed() {
						checkNetwork(this);
					}
					@Override
					public void cancel() {
							cancelPayment("网络连接不可用");
					}
				});
			} else {
				cancelPayment("无可用计费");
			}
		} else if(chargesFirstAuto && !currentPayments.isEmpty() && !paymentType.equals("escrow")) {
			Logger.d(Util.getLogName(getClass()), "Charges payment first.");
			// Posted so the charge starts on the main looper, whatever thread decided.
			handler.post(new Runnable() {
				@Override
				public void run() {
					startChargesPayment();
				}
			});
		} else if(!currentPayments.isEmpty() && escrowList.isEmpty() && !paymentType.equals("escrow")){
			Logger.d(Util.getLogName(getClass()), "Only charges payment available.");
			handler.post(new Runnable() {
				@Override
				public void run() {
					startChargesPayment();
				}
			});
		} else if(currentPayments.isEmpty() && escrowList.size() == 1 && !paymentType.equals("charges")){
			Logger.d(Util.getLogName(getClass()), "Only escrow payment available.");
			handler.post(new Runnable() {
				@Override
				public void run() {
					startEscrowPayment(0);
				}
			});
		} else {
			showMultipayUi();
		}
	}
	private void showMultipayUi() {
		handler.sendEmptyMessage(SHOW_MULTIPAY_UI);
	}
	/**
	 * Pays the head of currentPayments, which must not be empty. Its listener chains the next
	 * charge after each success until the queue empties, then completes. Example: with queue 200
	 * and 400 both succeeding, paidAmount goes 200, then 600, and completeWithSuccess reports 600.
	 */
	public void startChargesPayment() {
		Logger.d(Util.getLogName(getClass()), "payChargesMode");
		currentPayment = currentPayments.remove(0);
		// 支付回调
        TotalPayManager.TotalPayListener chargesPaymentListener = new TotalPayManager.TotalPayListener() {
        	@Override
        	public void onComplete(int totalPaied) {
        		Logger.e(Util.getLogName(getClass()),"Should not call onComplete directly!");
        	}
        	@Override
        	public void onCancel() {
        		Logger.d(Util.getLogName(getClass()), "chargesPaymentListener onCancel.");
        		cancelWithoutReason();
        	}

            @Override
            public void onFail(String reason, final PaymentDetail detail) {
            	hideProcessing();
            	Logger.d(Util.getLogName(PaymentActivity.class), "chargesPaymentListener onFail:" + reason+" id:"+detail.getId());
            	
            	// After a mode 0 failure: with charges-first on and escrows available,
            	// charges-first is turned off and the choice is redone; otherwise the next charge
            	// is tried, and when none remain the outcome depends on whether anything was paid
            	// and on the type.
            	if (detail.getMode() == 0){
            		if(chargesFirstAuto && !escrowList.isEmpty()){
            			chargesFirstAuto = false;
            			// The queue is rebuilt only when part of the price is already paid, so
            			// already-paid charges are not offered again.
            			if(paidAmount>0)filterChargesByPrice(totalPrice-paidAmount);
						decideNextStep();
            		} else if(!currentPayments.isEmpty()){
            			Logger.d(Util.getLogName(getClass()), "skip and start next payment:"+currentPayments.get(0).getRemark());
            			startChargesPayment();
            		} else {
            			Logger.d(Util.getLogName(getClass()), "Because of partical pay "+paidAmount+" and no more current payments.");
            			// A partial payment counts as success; with nothing paid, non-mmiap types
            			// get a retry dialog and mmiap fails at once.
            			if(paidAmount >0){
            				Logger.d(Util.getLogName(getClass()), "Force to success.");
            				completeWithSuccess();
            			} else if(!currentPayment.getType().equals("mmiap")){
            				sendRetryMessage(reason);
            			} else {
							notifyChargesFailure(reason,currentPayment);
            			}
            		}
               	} else {
               		Logger.fatal(Util.getLogName(getClass()), "Not a charges mode payment:"+detail.getId());
               		notifyChargesFailure("不支持的计费点类型",detail);
               	}
            }

            @Override
            public void onSuccess(PaymentDetail detail) {
            	Logger.d(Util.getLogName(getClass()), "chargesPaymentListener onSuccess:"+detail.getId());
            	// Each charge is reported to the listener as it succeeds, before the next one
            	// starts.
            	if(TotalPayManager.getListener() != null){
            		TotalPayManager.getListener().onSuccess(detail);
            	}
            	if (detail.getMode() == 0){
            		paidAmount += detail.getPrice();
            		if (!currentPayments.isEmpty()) {
            			Logger.d(Util.getLogName(getClass()), "chargesPaymentListener start next payment:"+currentPayments.get(0).getRemark());
                		startChargesPayment();
                	} else {
                		completeWithSuccess();
                	}
            	} 
            }
        };
        String type = currentPayment.getType();
        Logger.d(Util.getLogName(PaymentActivity.class), "【type】 is:"+type);
        // Any put failure is ignored; the charge still starts.
        try {
			billing.put("paymenttype", Payment.PAYMENT_TYPE_CHARGES);
		} catch (JSONException e) {
		}
        paymentAdapter = null;
        Logger.d(Util.getLogName(getClass()), "Type:"+type); 
        // "sms" uses the built-in adapter; any other type needs a class loaded from a downloaded
        // plugin jar.
        if(type.equals("sms")){
        	paymentAdapter = new SmsPayment();
        } else {
        	try {
        		Logger.d(Util.getLogName(PaymentActivity.class), "use super class");
        		// 仅创建实例，不保存引用
					new OnPurchaseListener() {
						@Override
						public void onUnsubscribeFinish(int code) {
						}
						@Override
						public void onQueryFinish(int code, HashMap info) {
						}
						@Override
						public void onInitFinish(int code) {
						}
						@Override
						public void onBillingFinish(int code, HashMap info) {
						}
						@Override
						public void onBeforeDownload() {
						}
						@Override
						public void onBeforeApply() {
						}
						@Override
						public void onAfterDownload() {
						}
						@Override
						public void onAfterApply() {
						}
					};
        		new BasePaymentAdapter() {
					@Override
					public boolean requiresActivity() {
						return false;
					}
					@Override
					public boolean isLocalPayment() {
						return false;
					}
					@Override
					public void startPayment(PaymentContext context, PaymentDetail detail,
							TotalPayManager.TotalPayListener listener) {
					}
					@Override
					public int getPaymentType() {
						return PAYMENT_TYPE_NOT_SET;
					}
				};
				
				 // Path is the plugins directory, a separator, then the type and ".jar"; for type
				 // "mmsms" that is <plugins dir>/mmsms.jar.
				 File pluginFile = new File(new StringBuilder()
				   .append(Util.getBillingPluginsDir(this))
				   .append(File.separator).append(type).append(".jar")
				   .toString());
				 // At most three downloads are attempted, with the progress text shown only on the
				 // first; the loop stops early once the file exists.
				 int retry = 3;
				 while(!pluginFile.exists() && retry>0){
					 Log.d(Util.getLogName(PaymentActivity.class), "while");
					 if (retry==3) {
						 sendProcessingMessage("更新计费插件，请稍候。。。");
					 } 
					 Logger.d(Util.getLogName(PaymentActivity.class),
								type + ".jar was not found." + "retry :"
										+ retry);
					 retry --;
					ConfigUpdater.getInstance(this).updateBillingPlugins();
				}
				 hideProcessing();
				 if (!pluginFile.exists()) {
					 Log.e(Util.getLogName(PaymentActivity.class),
						    "No billing plugins "+type+" was found,and can not download from server,cancel pay");
				 } else {
					 Logger.d(Util.getLogName(PaymentActivity.class),
								type + ".jar was found.");
				  // The optimized dex goes to the same plugins directory, and this activity's
				  // class loader is the parent, so the plugin resolves Payment and the SDK classes
				  // from the app.
				  DexClassLoader dexClassLoader = new DexClassLoader(pluginFile.getAbsolutePath(),//已有jar的路径
				    Util.getBillingPluginsDir(this),//构件生成的dex和libs存放的路径
				    null,//Lib存放的路径，默认null 
				    getClassLoader() );
				  
				   // The loaded class must have an accessible no-argument constructor and
				   // implement Payment; a failure to create it leaves paymentAdapter null.
				   String  className = getBillingClassName(type);
					   
				   if (className!=null) {
					   Class<?> billingClass = dexClassLoader.loadClass(className);
					   try {
						   paymentAdapter = (Payment) billingClass.newInstance();
					    } catch (IllegalAccessException e) {
					    e.printStackTrace();
					    } catch (InstantiationException e) {
					    e.printStackTrace();
					    }
				  }else {
					  Logger.d(Util.getLogName(PaymentActivity.class),
								"billingClass is null");
				  }
				 }
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
        }
        sendProcessingMessage("正在进行支付，请勿强行退出");
        if (paymentAdapter!=null) {
        	paymentAdapter.startPayment(PaymentActivity.this, currentPayment, chargesPaymentListener);
            } 
            else {
        	// With no adapter: under charges-first the flow drops to the normal choice, which can
        	// still offer escrows; otherwise the payment is cancelled with the type in the reason.
        	if(chargesFirstAuto){
        		chargesFirstAuto = false;
        		decideNextStep();
        	} else {
    			Logger.d(Util.getLogName(getClass()), "Unkown payment type:"+type);
    			cancelPayment("不支持的计费类型"+type);
        	}
        }
	}
	/**
	 * Sets the list height to the sum of measured rows, dividers between rows, and 5 extra pixels,
	 * so the list shows every row inside the ScrollView. Example: 3 rows of 60 px with 2 px
	 * dividers give 180 + 4 + 5 = 189.
	 */
	public void fitListViewHeight(ListView lv){
		ListAdapter listAdapter = lv.getAdapter();
		if(listAdapter == null) return;
		int totalHeight=0;
		for(int i=0;i<listAdapter.getCount();i++){
			View listitem = listAdapter.getView(i, null, lv);
			listitem.measure(0,0);
			totalHeight+=listitem.getMeasuredHeight();
		}
		android.view.ViewGroup.LayoutParams layoutParams = lv.getLayoutParams();
		layoutParams.height=totalHeight+(lv.getDividerHeight()*(listAdapter.getCount()-1));
		layoutParams.height+=5;
		lv.setLayoutParams(layoutParams);
	}
	/**
	 * Stores the callback and shows the connect dialog. The callback is called later by the
	 * dialog's back button (cancel) or by onResume after the user returns from settings.
	 */
	public void checkNetwork(NetworkCallback callback){
		Logger.d(Util.getLogName(getClass()), "Checking network.");
		hideProcessing();
		networkCallback = callback;
		handler.sendMessage(handler.obtainMessage(SHOW_CONNECT_DIALOG));
	}
	/**
	 * An index outside escrowList falls back to 0, so escrowList must hold at least one entry.
	 * Known types get a built-in adapter, "agent" hands off to MobileProxyActivity, and any other
	 * type cancels.
	 */
	public void startEscrowPayment(int index){
		int idx = index;
		
		if(idx <0 || idx >= escrowList.size()){
			idx = 0;
		}
		currentPayment = escrowList.get(idx);
        if(currentPayment.getMode() == 1){
        	// An escrow pays the whole remaining price in one step.
        	currentPayment.setPrice(totalPrice);
        }
        String type = currentPayment.getType();
        paymentAdapter = null;
        Logger.d(Util.getLogName(getClass()), "Type:"+type);
		if(type.equals("yeepaycp")){
			paymentAdapter = new CardRechargeBilling();
		} else if(type.equals("alipayws")){
			paymentAdapter = new AlipayPayment();
		} else if(type.equals("agent")){
			// another phone pays for this one through MobileProxyActivity, which tells the listener
			Intent proxy = new Intent(this, MobileProxyActivity.class);
			// The proxy receives the remaining price, product and description text; this activity
			// finishes without reporting a result itself.
			proxy.putExtra("PRICE", totalPrice);
			proxy.putExtra("PRODUCT", productName);
			proxy.putExtra("TEXT", text);
			startActivity(proxy);
			finish();
			return;
		}
		if(paymentAdapter != null){
			// An adapter that needs the activity waits until the network is up; after the user
			// connects, it starts through the handler.
			if(paymentAdapter.requiresActivity() && !Util.isConnectedOrConnecting(this)){
				checkNetwork(new NetworkCallback() {
					@Override
					public void onConnected() {
						hideProcessing();
						handler.post(new Runnable() {
							@Override
							public void run() {
								startAdapterPayment();
							}
						});
					}
					@Override
					public void onConnectionFailed() {
						checkNetwork(this);
					}
					@Override
					public void cancel() {
							cancelPayment("网络连接不可用");
					}
				});
			} else {
				startAdapterPayment();
			}
        } else {
			Logger.d(Util.getLogName(getClass()), "Unkown payment type:"+type);
			cancelPayment("不支持的计费类型"+type);
        }
	}
	/**
	 * Lets adapters read and add fields to the billing record that is later reported.
	 */
	@Override
	public JSONObject getBilling() {
		return billing;
	}
	@Override
	public Context getContext() {
		return this;
	}
	@Override
	public boolean handleMessage(final Message msg) {
		final int resultCode;
		switch(msg.what){
		case FORCE_UPLOAD_BILLING_RESULT:
			// The failure dialog is prepared up front but shown only when uploading a success
			// result fails.
			resultCode = (Integer)msg.obj;
			sendProcessingMessage("正在上传结果，请稍候。。。");
			final AlertDialogHelper dialog = AlertDialogHelper.getInstance(this);
			dialog.setTitle("上传失败");
			dialog.setMessage("上传计费结果失败!");
			dialog.setLeftButton("重试", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					completeWithSuccess();
				}
			});
			dialog.setRightButton("取消", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(TotalPayManager.getListener() != null){
						TotalPayManager.getListener().onFail("上传计费结果失败!", null);
					}
					finish();
				}
			});
			dialog.setCancelable(false);
			// The upload outcome decides the listener call: success maps code 1, 5 and 4 to
			// onComplete, onCancel and onFail; a network error asks to connect and resends the
			// same code; a failure offers a retry only for code 1.
			BillingService.getInstance(this).updateClientState(billing, resultCode, paidAmount, null,new ResultCallback() {
				@Override
				public void onUploadSuccess() {
					hideProcessing();
					if(TotalPayManager.getListener() != null){
	            		if(resultCode == 1){
	            			sendSuccessMessage();
	            			TotalPayManager.getListener().onComplete(paidAmount);
	            		} else if(resultCode == 5) {
	            			TotalPayManager.getListener().onCancel();
	            		} else if(resultCode == 4){
	            			TotalPayManager.getListener().onFail(null, null);
	            		}
					}
					finish();
				}
				@Override
				public void onNetworkError() {
					hideProcessing();
					checkNetwork(new NetworkCallback() {
						@Override
						public void onConnected() {
							hideProcessing();
							handler.post(new Runnable() {
								@Override
								public void run() {
									// Resends the same result code so the upload restarts from the
									// top of this case.
									handler.sendMessage(handler.obtainMessage(FORCE_UPLOAD_BILLING_RESULT, resultCode));
								}
							});
						}
						@Override
						public void onConnectionFailed() {
							checkNetwork(this);
						}
						@Override
						public void cancel() {
							sendCancelMessage("网络异常");
							BillingService.getInstance(PaymentActivity.this).updateClientState(billing, 5);
							if(TotalPayManager.getListener() != null){
			            		TotalPayManager.getListener().onCancel();
							}
							finish();
						}
					});
				}
				@Override
				public void onUploadFailure() {
					hideProcessing();
					// Only a success gets a retry dialog; cancel and failure are reported as they
					// are and the activity finishes.
					if(resultCode == 1){
						handler.post(new Runnable() {
							@Override
							public void run() {
								dialog.show();
							}
						});
	            	} else {
	            		if(resultCode == 5 && TotalPayManager.getListener() != null) {
	            			TotalPayManager.getListener().onCancel();
	            		} else if(resultCode == 4 && TotalPayManager.getListener() != null){
	            			TotalPayManager.getListener().onFail(null, null);
	            		}
	            		finish();
	            	}
				}
			});
			break;
		case SHOW_PROCESSING_DIALOG:
			// Created once and reused; later messages only change its text.
			if(processingDialog == null){
				processingDialog = new LoadingDialog(this);
				processingDialog.setCancelable(false);
				Logger.d(Util.getLogName(PaymentActivity.class), "SHOW_PROCESSING_DIALOG,dialog is Null，create it" );
			}
			processingDialog.setMessage(msg.obj==null?"请稍候":(String)msg.obj);
			processingDialog.show();
			Logger.d(Util.getLogName(getClass()), "SHOW_PROCESSING_DIALOG");
			break;
		case HIDE_PROCESSING_DIALOG:
			if(processingDialog != null && processingDialog.isShowing()) {
				processingDialog.dismiss();
				Logger.d(Util.getLogName(getClass()), "HIDE_PROCESSING_DIALOG");
			}
			break;
		case PAY_SUCCESS_TOAST:
			Toast.makeText(this, "计费成功", Toast.LENGTH_LONG).show();
			break;
		case PAY_CANCEL_TOAST:
			String cancelReason = (String) msg.obj;
			Toast.makeText(this, "计费取消"+(cancelReason==null?"":":"+cancelReason), Toast.LENGTH_LONG).show();
			break;
		case PAY_FAIL_TOAST:
			String failReason = (String) msg.obj;
			Toast.makeText(this, "计费失败"+(failReason==null?"":":"+failReason), Toast.LENGTH_LONG).show();
			break;
		// Offered when charges ran out with nothing paid and the type is not mmiap. Retry rebuilds
		// the queue and runs decideNextStep again; cancel reports failure for the last charge.
		case SHOW_RETRY_DIALOG:
			final String reason = (String) msg.obj;
			final AlertDialogHelper retryDialog = AlertDialogHelper.getInstance(this);
			retryDialog.setTitle("支付失败");
			retryDialog.setAppendService(true);
			retryDialog.setServiceMessage("");
			retryDialog.setMessage(reason==null?"其他原因":reason);
			retryDialog.setLeftButton("重试", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					retryDialog.dismiss();
					Logger.d(Util.getLogName(getClass()), "Retry:Restart payments.");

					// A partial payment retries only the remaining amount; with nothing paid, the
					// full queue comes back.
					if(paidAmount >0){
						filterChargesByPrice(totalPrice-paidAmount);
					} else {
						currentPayments = new  ArrayList<PaymentDetail>(chargesList);
						//如果有重复的billing被删除了
						SharedPreferences settings = ConfigManager.getInstance(PaymentActivity.this).getResultPreferences();
				        // Removes every stored result whose "orderid" equals this billing's, so
				        // the retried order does not leave the old entry behind; entries that fail
				        // to parse are skipped.
				        Map<String, ?> allInfo = settings.getAll();
				        Iterator<?> iterator = allInfo.entrySet().iterator();
				        while (iterator.hasNext()) {
				            Map.Entry<String, ?> billingmap = (Map.Entry<String, ?>) iterator.next();
				            JSONObject infoJsonObject;
				            try {
				                infoJsonObject = new JSONObject((String) billingmap.getValue());
				                String orderidString = infoJsonObject.getString("orderid");
				                Logger.d(Util.getLogName(PaymentActivity.class), "retry:orderid is "+orderidString);
				                Logger.d(Util.getLogName(PaymentActivity.class), "retry:billing.getString orderid "+billing.getString("orderid"));
				                if (orderidString.equals(billing.getString("orderid"))) {
				                    Logger.d(Util.getLogName(PaymentActivity.class), "retry:delete the old result ,because we'll retry it");
				                    settings.edit().remove(billingmap.getKey()).commit();
				                }
				            } catch (JSONException e) {
				                e.printStackTrace();
				            }
				        }
					}
					decideNextStep();
				}
			});
			retryDialog.setRightButton("取消", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					retryDialog.dismiss();
					Logger.d(Util.getLogName(getClass()), "Retry:Cancel payments.");
					notifyChargesFailure(reason,currentPayment);
				}
			});
			retryDialog.setCancelable(false);
			retryDialog.show();
			Logger.d(Util.getLogName(getClass()), "SHOW_RETRY_DIALOG");
			break;
		case SHOW_CONNECT_DIALOG:
			final AlertDialogHelper connectDialog = AlertDialogHelper.getInstance(this);
			connectDialog.setMessage("无法连接网络，请检查您的网络设置");
			connectDialog.setTitle("无网络");
			// Records that settings were opened, so onResume runs the network check when the user
			// comes back.
			connectDialog.setLeftButton("设置网络", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					connectDialog.dismiss();
					awaitingNetworkSettings = true;
					Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
					PaymentActivity.this.startActivity(intent);
				}
			});
			connectDialog.setRightButton("返回", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.d(Util.getLogName(getClass()), "Network setting cancel.");
					// The back button only calls the callback's cancel; the callbacks in this
					// activity cancel the payment there.
					if(networkCallback != null){
						networkCallback.cancel();
					}
				}
			});
			connectDialog.setCancelable(false);
			connectDialog.show();
			Logger.d(Util.getLogName(getClass()), "SHOW_CONNECT_DIALOG");
			break;
		case SHOW_MULTIPAY_UI:
			Logger.d(Util.getLogName(getClass()), "SHOW_MULTIPAY_UI");
			try {
				// Builds the picker from resources looked up by name. Each exception, for example
				// a missing layout or view, is printed and the picker is not completed.
				ViewGroup ui = (ViewGroup) Util.inflateView(this, "tp_layout_multipay");
				setContentView(ui);
				if(text != null) {
					((TextView)Util.findViewByName(this, ui, "tp_intro_msg_label")).
						setText(getString(Util.getStringIdentifier(this, "tp_label_description")));
					((TextView)Util.findViewByName(this, ui, "tp_intro_msg")).setText(text);
				}
				if(productName != null) {
					((TextView)Util.findViewByName(this, ui, "tp_intro_product_label")).
						setText(getString(Util.getStringIdentifier(this, "tp_label_product")));
					((TextView)Util.findViewByName(this, ui, "tp_intro_product")).setText(productName);
				}
				((TextView)Util.findViewByName(this, ui, "tp_intro_price_label")).
					setText(getString(Util.getStringIdentifier(this, "tp_label_price")));
				((TextView)Util.findViewByName(this, ui, "tp_intro_price")).
					setText(Util.convertPriceIntoString(totalPrice)+getString(Util.getStringIdentifier(this, "tp_label_price_unit")));
				ListView listContent = (ListView) Util.findViewByName(this, ui, "tp_list_content");
				List<Integer> imgList = new ArrayList<Integer>();
				chargesListed = false;
				// All charges share one row, which gets the mmiap icon when
				// Util.getCurrentCarrier() is 1 and a charge is mmiap, and otherwise the carrier
				// icon.
				if(!currentPayments.isEmpty() && !paymentType.equals("escrow")){
					if(Util.getCurrentCarrier() == 1 && hasMmiapCharge(currentPayments)){
						imgList.add(Util.getDrawableIdentifier(this, "tp_img_mmiap"));
					} else {
						imgList.add(Util.getDrawableIdentifier(this, carrierImageNames[Util.getCurrentCarrier()]));
					}
					chargesListed = true;
				}
				// Each escrow gets its own row with the drawable named "tp_img_" plus its type.
				if(!paymentType.equals("charges")){
					for(PaymentDetail detail:escrowList){
						imgList.add(Util.getDrawableIdentifier(this, "tp_img_"+detail.getType()));
					}
				}
				Logger.d(Util.getLogName(getClass()),"All showing payment "+imgList.size());
				// Items are drawable resource ids; each row is an ImageView inflated from
				// tp_layout_listitem_img unless a recycled view is given.
				listContent.setAdapter(new ArrayAdapter<Integer>(this, 
						Util.getLayoutIdentifier(this, "tp_layout_listitem_img"), imgList){
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View listitem = convertView;
						if(listitem == null){
							try {
								listitem = Util.inflateView(PaymentActivity.this, "tp_layout_listitem_img");
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
						}
						((ImageView)listitem).setImageResource(getItem(position));
						return listitem;
					}
				});
				listContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view,
							int pos, long id) {
						Logger.d(Util.getLogName(PaymentActivity.class), "select index :"+pos+" chargesCurrentPaying.size:"+currentPayments.size());
						// Example: charges plus two escrows make three rows; row 0 starts charges
						// and row 2 starts escrow index 1.
						if(chargesListed){
							if(pos == 0){
								startChargesPayment();
							} else {
								startEscrowPayment(pos-1);
							}
						} else {
							startEscrowPayment(pos);
						}
					}
				});
				fitListViewHeight(listContent);
				ScrollView scrollView = (ScrollView) Util.findViewByName(this, ui, "tp_main_scrollview");
				// Scrolls to the top so the product and price header is visible first.
				scrollView.computeScroll();
				scrollView.fullScroll(ScrollView.FOCUS_UP);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		return false;
	}

	/**
	 * Forwards results from activities the adapter launched; the request code is not checked.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Logger.d(Util.getLogName(getClass()), "onActivityResult:"+(intent == null ? null : intent.getAction()));
		if(paymentAdapter != null){
			paymentAdapter.handleIntent(intent);
		}
	}
	@Override
	public void onBackPressed() {
		// The first press only shows a toast; the second press cancels with no reason.
		if(exitPending){
			exitPending = false;
			cancelWithoutReason();
		} else {
			exitPending = true;
			try {
				Toast.makeText(PaymentActivity.this
						, Util.getStringIdentifier(this, "tp_string_exit_notify"), Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Reapplies the shared alert dialog's state when the configuration changes without
		// recreating the activity.
		AlertDialogHelper.getInstance(this).refresh();
		super.onConfigurationChanged(newConfig);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (TotalPayManager.isForceOnline()) {
			// Must run before any content is set, which Android requires for window features.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		super.onCreate(savedInstanceState);
		Util.setAppRunning(true);
		LogcatRecorder.getInstance().start();
		Util.detectCarrier(this);
		Intent intent = getIntent();
		text = null;
		totalPrice = 0;
		paymentType = null;
		// Created before any code that sends messages runs.
		handler = new Handler(Looper.getMainLooper(),this);
		totalPrice = intent.getIntExtra("PRICE", 0);
		paymentType = intent.getStringExtra("TYPE");
		productName = intent.getStringExtra("PRODUCT");
		if(productName == null) {
			productName = Util.getDefaultProductName(this);
		}
		randomCode = intent.getStringExtra("RANDOMCODE");
		productType = intent.getStringExtra("PRODUCTTYPE");
		if(productType==null) productType="app";
		merchantOrderId = intent.getStringExtra("MERCHANTORDERID");
		toastDisabled = intent.getBooleanExtra("DISABLETOAST", false);
		// Loaded here so getBillingClassName normally finds it; parse or read errors leave it null
		// for the lazy reload.
		InputStream localPlugins = ConfigUpdater.getInstance(this).
				openConfigStream("billing-plugins.conf");
		try {
			billingPlugins = new JSONArray(Util.consumeStream(localPlugins));
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		// Starts the flow as the last step of onCreate, after every field it reads has been set.
		startBillingRequest(totalPrice, paymentType);
	}
	@Override
	public void onDestroy(){
		// Dismisses the processing dialog before the window goes away and drops the reference.
		if(processingDialog != null) {
			processingDialog.dismiss();
		}
		processingDialog = null;
		Util.clearReceivers(this);
		Util.setAppRunning(false);
		LogcatRecorder.getInstance().stop();		
		super.onDestroy();
	}
	@Override
	public void onNewIntent(Intent intent) {
		Logger.d(Util.getLogName(getClass()), "onNewIntent:"+intent.getAction());
		// Passes redelivered intents to the current adapter.
		if(paymentAdapter != null){
			paymentAdapter.handleIntent(intent);
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		if(paymentAdapter != null){
			paymentAdapter.onPause();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Runs only once per visit to the settings screen. When connected, it waits 3 seconds and
		// passes networkCallback to Util.testConnection; otherwise it reports failure, and each
		// callback in this activity then shows the connect dialog again.
		if(awaitingNetworkSettings){
			awaitingNetworkSettings = false;
			if(Util.isConnectedOrConnecting(this)){
				sendProcessingMessage("正在检查网络");
				Util.executeTask(new Runnable() {
					@Override
					public void run() {
						SystemClock.sleep(3000);
						Util.testConnection(PaymentActivity.this,10,networkCallback);
					}
				});
			} else {
				networkCallback.onConnectionFailed();
			}
		} else {
			Logger.d(Util.getLogName(getClass()), "No need to check network.");
		}
		if(paymentAdapter != null){
			paymentAdapter.onResume();
		}
	}
	/**
	 * Lets adapters post any handler code with a string payload, such as SHOW_PROCESSING_DIALOG
	 * with a message.
	 */
	@Override
	public void sendUIMessage(int what, String str){
		handler.sendMessage(handler.obtainMessage(what,str));
	}
	/**
	 * Outcome of uploading a result in force-online mode: uploaded, no network, or rejected.
	 */
	interface ResultCallback {
		void onUploadSuccess();
		void onNetworkError();
		void onUploadFailure();
	}
}
