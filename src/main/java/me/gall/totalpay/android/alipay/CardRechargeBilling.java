/*
 * Runs a prepaid phone-card payment: startPayment posts the main page, where the user picks a card
 * type and face value and enters the card number and password. The confirm button fills the
 * merchant and order fields, validates the form and asks BillingService for an order id, passing
 * this instance as the callback. payWithOrder then sends every field as one GET query and reads a
 * result code out of the response text. Code 1 starts pollResult, which reads the billing state
 * until it succeeds, fails or runs out of attempts. Worker threads never touch views; they post
 * message codes to the handler, which swaps pages on the thread that owns it and records the last
 * code in state.
 */
package me.gall.totalpay.android.alipay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.gall.totalpay.android.BillingService;
import me.gall.totalpay.android.PaymentContext;
import me.gall.totalpay.android.PaymentDetail;
import me.gall.totalpay.android.TotalPayManager;
import me.gall.totalpay.android.Util;
import me.gall.totalpay.android.common.Logger;
import me.gall.totalpay.android.ui.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class CardRechargeBilling extends BasePayment {

	/**
	 * SharedPreferences file that maps each device unique id to the registration time first stored
	 * for it.
	 */
	private static final String TP_YEEPAY_USERS = "TP_YEEPAY_USERS";

	/**
	 * Message codes for the handler; each one, whatever it does, is also written to state.
	 */
	private static final int SHOW_PROCESSING_DIALOG = 1;

	private static final int HIDE_PROCESSING_DIALOG = 2;

	private static final int SHOW_YEEPAYINFO = 3;

	private static final int SHOW_YEEPAYMAIN = 4;

	private static final int SHOW_YEEPAYFAIL = 5;

	private static final int SHOW_YEEPAYSUCCESS = 6;

	private static final int SHOW_ERROR_TOAST = 7;

	/**
	 * Spinner labels, kept index-aligned with frpIdValues.
	 */
	private static final String[] cardTypeLabels = new String[] { "请选择充值卡类型", "移动卡", "联通卡", "电信卡" };

	// Index 0 is the prompt entry and maps to no card type
	private static final String[] frpIdValues = new String[] { null, "SZX", "UNICOM", "TELECOM" };

	/**
	 * Face values offered; the chosen one is sent as pa7_cardAmt and checked by validateForm.
	 */
	private static final String[] cardAmountOptions = new String[] { "50", "100" };

	private TotalPayManager.TotalPayListener listener;

	private PaymentDetail paymentDetail;

	private JSONObject billing;

	private String orderId;

	private String merchantId;

	private String amount;

	private String verifyAmount;

	private String pid;

	private String category;

	private String description;

	private String callbackUrl;

	private String frpId;

	private String cardAmount;

	private String cardNo;

	private String cardPwd;

	private String userId;

	private String userRegTime;

	private String merKey;

	private Context context;

	private LoadingDialog progressDialog;

	/**
	 * Holds the what of the most recent handler message, including dialog show and hide codes, so
	 * isLocalPayment reads true only while showing the main page was the last thing posted.
	 */
	private int state;

	/**
	 * Bound to the looper of the thread that builds this object, so page changes requested from
	 * worker threads run there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			state = msg.what;
			switch (msg.what) {
			case SHOW_PROCESSING_DIALOG:
				// The dialog is created once and reused; later show messages only replace its text
				// when msg.obj is non-null.
				if (progressDialog == null) {
					progressDialog = new LoadingDialog(context);
					progressDialog.setMessage("请稍候");
					progressDialog.setCancelable(false);
				}
				if (msg.obj != null) {
					progressDialog.setMessage((String) msg.obj);
				}
				progressDialog.show();
				Logger.d(Util.getLogName(getClass()), "SHOW_PROCESSING_DIALOG");
				break;
			case HIDE_PROCESSING_DIALOG:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					Logger.d(Util.getLogName(getClass()), "HIDE_PROCESSING_DIALOG");
				}
				break;
			case SHOW_YEEPAYINFO:
				showInfoPage();
				break;
			case SHOW_YEEPAYMAIN:
				showMainPage();
				break;
			case SHOW_YEEPAYFAIL:
				showFailPage((String) msg.obj);
				break;
			case SHOW_YEEPAYSUCCESS:
				showSuccessPage((String) msg.obj);
				break;
			case SHOW_ERROR_TOAST:
				Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT);
				break;
			}
		}
	};

	/**
	 * The back button posts SHOW_YEEPAYMAIN, which inflates a new main page rather than returning
	 * to the previous view.
	 */
	private void showInfoPage() {
		final Activity activity = (Activity) context;
		ViewGroup infoPage;

		try {
			infoPage = (ViewGroup) Util.inflateView(activity, "tp_yeepaycp_info");
			activity.setContentView(infoPage);
			final Button backButton = (Button) Util.findViewByName(activity, infoPage, "tp_yeepaycp_back_button");
			backButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					handler.sendEmptyMessage(SHOW_YEEPAYMAIN);
				}
			});
			TextView textView = (TextView) Util.findViewByName(activity, infoPage, "tp_yeepaycp_info_text");
			textView.setText(Html.fromHtml(context.getString(Util.getStringIdentifier(context, "tp_yeepaycp_info_detail"))));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showMainPage() {

		try {
			final Activity activity = (Activity) context;
			final ViewGroup mainPage = (ViewGroup) Util.inflateView(activity, "tp_yeepaycp_main");

			final Spinner cardTypeSpinner = (Spinner) Util.findViewByName(activity, mainPage, "tp_yeepaycp_cardtype");
			ArrayAdapter<String> cardTypeAdapter = new ArrayAdapter<String>(activity,
					Util.getLayoutIdentifier(context, "tp_layout_spinner"), cardTypeLabels);
			cardTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			cardTypeSpinner.setAdapter(cardTypeAdapter);
			cardTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> spinner, View view, int idx, long id) {
					// Index 0 is the prompt entry, which yields null and makes validateForm reject
					// the form.
					frpId = frpIdValues[idx];
				}

				@Override
				public void onNothingSelected(AdapterView<?> spinner) {
					frpId = null;
				}
			});

			final Spinner cardAmountSpinner = (Spinner) Util.findViewByName(activity, mainPage, "tp_yeepaycp_cardamt");
			ArrayAdapter<String> cardAmountAdapter = new ArrayAdapter<String>(activity,
					Util.getLayoutIdentifier(context, "tp_layout_spinner"), cardAmountOptions);
			cardAmountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			cardAmountSpinner.setAdapter(cardAmountAdapter);
			cardAmountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> spinner, View view, int idx, long id) {
					cardAmount = cardAmountOptions[idx];
				}

				@Override
				public void onNothingSelected(AdapterView<?> spinner) {
					cardAmount = null;
				}
			});

			// The page is installed only after both spinners have their adapters and listeners.
			activity.setContentView(mainPage);

			final Button confirmButton = (Button) Util.findViewByName(activity, mainPage, "tp_yeepaycp_confirm_button");
			confirmButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(android.view.View v) {
					// Every order field is recomputed on each click, so values always reflect the
					// current form and payment detail.
					merchantId = paymentDetail.getParam("MerId");
					merKey = paymentDetail.getParam("MerKey");
					int priceInCent = paymentDetail.getPrice();
					// Price is in cents with a floor of 10; for example 250 becomes 2.5, 5 is
					// raised to 10 and becomes 0.1, and 100 becomes 1.0 through
					// String.valueOf(float).
					int payValue = priceInCent < 10 ? 10 : priceInCent;
					amount = String.valueOf(payValue / 100f);
					verifyAmount = "true";
					try {
						pid = BillingService.getProductName(billing);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					category = "手机游戏";
					description = Build.MANUFACTURER + " " + Build.MODEL;
					callbackUrl = buildResultUrl();
					cardNo = ((EditText) Util.findViewByName(activity, mainPage, "tp_yeepaycp_cardno")).getText().toString();
					cardPwd = ((EditText) Util.findViewByName(activity, mainPage, "tp_yeepaycp_cardpwd")).getText()
							.toString();
					userId = Util.getDeviceUniqueID(context);
					// The registration time is the first time this device id paid here; it is
					// stored once and the same value is sent on later payments.
					userRegTime = getSavedRegTime(activity, userId);
					if (userRegTime == null) {
						userRegTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
						saveUserRegTime(context, userId, userRegTime);
					}
					if (validateForm()) {
						// The button is disabled before the order request so a second tap cannot
						// request another order id.
						confirmButton.setEnabled(false);
						InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
						if (activity.getCurrentFocus() != null) {
							imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
						}
						showWaiting();
						// The appid extra is set before the order-id request is made.
						BillingService.getInstance(context).addExtraParam("appid", merchantId);
						BillingService.getInstance(context).requestBillingOrderId(paymentDetail, CardRechargeBilling.this, billing);
					}
				}
			});
			final TextView infoLink = (TextView) Util.findViewByName(activity, mainPage, "tp_yeepaycp_info");
			infoLink.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					handler.sendEmptyMessage(SHOW_YEEPAYINFO);
				}
			});
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks run in a fixed order and the first failure shows its toast and returns false: card
	 * type chosen, face value parsable within 0 to 1000, card number 1 to 20 characters, password
	 * 1 to 19 characters. For example, type index 2, amount "100", a 17-character number and a
	 * 15-character password give true.
	 */
	private boolean validateForm() {
		boolean success = false;
		if (frpId == null) {
			Toast.makeText(context, "充值卡类型未选择", Toast.LENGTH_SHORT).show();
		} else if (cardAmount.length() > 0) {
			int faceValue = -1;
			try {
				faceValue = Integer.parseInt(cardAmount);
				if (faceValue < 0 || faceValue > 1000) {
					throw new NumberFormatException();
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
				Toast.makeText(context, "非法的充值卡面额" + cardAmount, Toast.LENGTH_SHORT).show();
				return success;
			}
			if (cardNo.length() <= 0) {
				Toast.makeText(context, "卡号未填写", Toast.LENGTH_SHORT).show();
			} else if (cardNo.length() > 20) {
				Toast.makeText(context, "卡号非法", Toast.LENGTH_SHORT).show();
			} else if (cardPwd.length() <= 0) {
				Toast.makeText(context, "卡密未填写", Toast.LENGTH_SHORT).show();
			} else if (cardPwd.length() > 19) {
				Toast.makeText(context, "卡密非法", Toast.LENGTH_SHORT).show();
			} else {
				success = true;
			}
		} else {
			Toast.makeText(context, "面额未填写", Toast.LENGTH_SHORT).show();
		}

		return success;
	}

	/**
	 * The host depends on test mode; the path is the card request endpoint used by payWithOrder.
	 */
	private String getCreateEndpoint() {
		StringBuilder builder = new StringBuilder(TotalPayManager.isTestMode(context) ? "http://test.payserver.example"
				: "http://www.payserver.example").append("/cardpro/req.jsp");
		return builder.toString();
	}

	/**
	 * Callback URL sent as p8_Url; the payment type code forms part of its path.
	 */
	private String buildResultUrl() {
		StringBuilder urlBuilder = new StringBuilder(TotalPayManager.isTestMode(context) ? "http://test.payserver.example" : "http://www.payserver.example");
		urlBuilder.append("/totalpayserver/escrow/").append(getPaymentType()).append("/order/result");
		return urlBuilder.toString();
	}

	/**
	 * Values are appended without escaping and pa_MP is sent empty; toSafeUrl escapes the whole
	 * string afterwards.
	 */
	private String buildCreateQuery() {
		StringBuilder builder = new StringBuilder().append("?p1_MerId=").append(merchantId);
		builder.append("&p2_Order=").append(orderId);
		builder.append("&p3_Amt=").append(amount);
		builder.append("&p4_verifyAmt=").append(verifyAmount);
		builder.append("&p5_Pid=").append(pid);
		builder.append("&p6_Pcat=").append(category);
		builder.append("&p7_Pdesc=").append(description);
		builder.append("&p8_Url=").append(callbackUrl);
		builder.append("&pa_MP=");
		builder.append("&pa7_cardAmt=").append(cardAmount);
		builder.append("&pa8_cardNo=").append(cardNo);
		builder.append("&pa9_cardPwd=").append(cardPwd);
		builder.append("&pd_FrpId=").append(frpId);
		builder.append("&pz_userId=").append(userId);
		builder.append("&pz1_userRegTime=").append(userRegTime);
		builder.append("&MerKey=").append(merKey);
		return builder.toString();
	}

	/**
	 * Returns HTML with the order id in bold, for display through Html.fromHtml on the fail page.
	 */
	private String buildIncompleteMessage() {
		StringBuilder msgBuilder = new StringBuilder("支付未完成，您的订单号码为：<b>").append(orderId);
		msgBuilder.append("</b>，请牢记订单号码，致电客服解决问题，客服电话：010-55550100。");
		return msgBuilder.toString();
	}

	private void hideProcessing() {
		handler.sendEmptyMessage(HIDE_PROCESSING_DIALOG);
	}

	private String getSavedRegTime(Context context, String userId) {
		SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(TP_YEEPAY_USERS,
				Context.MODE_PRIVATE);
		// Returns null when no time has been saved for this id, which tells the caller to create
		// and save one.
		return sharedPreferences.getString(userId, null);
	}

	// Polls the billing state; retried every 30 seconds until the fourth attempt
	private void pollResult(final int attempt) {
		// Runs on a worker thread, so the result reaches the UI only through handler messages.
		Util.executeTask(new Runnable() {

			@Override
			public void run() {
				HttpURLConnection urlConnection = null;
				// serState stays 0 on any network error, non-200 reply or parse failure, and 0
				// means the result is still pending.
				int serState = 0;
				String message = "网络错误";
				String balance = "0";
				try {
					StringBuilder builder = new StringBuilder(String.valueOf(BillingService.getHostUrl(context))).append("tpbilling/");
					builder.append(billing.getInt("id"));
					URL url = toSafeUrl(builder.toString());
					Logger.d(Util.getLogName(getClass()), "GET:" + url);
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setRequestMethod("GET");
					urlConnection.setConnectTimeout(10000);
					urlConnection.connect();
					int code = urlConnection.getResponseCode();
					Logger.d(Util.getLogName(getClass()), "RESPONSE:" + code);
					if (code == HttpURLConnection.HTTP_OK) {
						String content = Util.consumeStream(urlConnection.getInputStream());
						Logger.d(Util.getLogName(getClass()), "RESPONSE:" + content);
						JSONObject response = new JSONObject(content);
						// 1 means paid and carries the remaining balance; any value above 1 is a
						// failure with a remark; anything else counts as pending.
						serState = Integer.parseInt(response.getString("serState"));
						if (serState == 1) {
							balance = response.getString("balanceamt");
						} else {
							message = response.getString("failRemark");
						}
					} else {
						throw new Exception("ResponseCode:" + code);
					}
				} catch (Exception e) {
					Logger.error(Util.getLogName(getClass()), e.getMessage());

				} finally {
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
					// The decision sits in finally so that exceptions also reach the retry or
					// give-up logic.
					if (serState == 1) {
						hideProcessing();
						handler.sendMessage(handler.obtainMessage(SHOW_YEEPAYSUCCESS, "支付成功，本次支付金额为"
								+ amount + "元，卡内余额" + balance + "元<br /><b>余额有效期为1个月<b/>，在有效期内您可以多次使用直至余额为0，谢谢"));
					} else if (serState > 1) {
						hideProcessing();
						handler.sendMessage(handler.obtainMessage(SHOW_YEEPAYFAIL,
								"很遗憾，本次支付失败，您可以返回重新进行支付。<br />失败原因：" + message));
					} else {
						// Worked trace: payWithOrder waits 12 seconds and calls pollResult(0);
						// pending results at attempts 0, 1 and 2 each sleep 30 seconds and retry,
						// and a pending result at attempt 3 shows the incomplete-order message,
						// about 102 seconds after submission.
						if (attempt > 2) {
							hideProcessing();
							handler.sendMessage(handler.obtainMessage(SHOW_YEEPAYFAIL, buildIncompleteMessage()));
						} else {
							// The sleep blocks this worker thread, and the retry is queued as a
							// new task from here.
							SystemClock.sleep(30000L);
							pollResult(attempt + 1);
						}
					}
				}

			}
		});
	}

	private void showProcessing(String message) {
		handler.sendMessage(handler.obtainMessage(SHOW_PROCESSING_DIALOG, message));
	}

	/**
	 * Shows the HTML message; the back button reports failure to the listener, if one is set,
	 * instead of returning to the form.
	 */
	private void showFailPage(final String message) {
		hideProcessing();
		final Activity activity = (Activity) context;
		ViewGroup failPage;
		try {
			failPage = (ViewGroup) Util.inflateView(activity, "tp_yeepaycp_fail");
			activity.setContentView(failPage);
			TextView reasonView = (TextView) Util.findViewByName(activity, failPage, "tp_yeepaycp_fail_reason");
			reasonView.setText(Html.fromHtml(message));
			Button backButton = (Button) Util.findViewByName(activity, failPage, "tp_yeepaycp_back_button");
			backButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onFail("Billing fail", paymentDetail);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showWaiting() {
		showProcessing(null);
	}

	/**
	 * Shows the HTML success message; the back button reports success to the listener, if one is
	 * set.
	 */
	private void showSuccessPage(final String message) {
		hideProcessing();
		final Activity activity = (Activity) context;
		ViewGroup successPage;
		try {
			successPage = (ViewGroup) Util.inflateView(activity, "tp_yeepaycp_success");
			activity.setContentView(successPage);
			TextView successView = (TextView) Util.findViewByName(activity, successPage, "tp_yeepaycp_success_info");
			successView.setText(Html.fromHtml(message));
			Button backButton = (Button) Util.findViewByName(activity, successPage, "tp_yeepaycp_back_button");
			backButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onSuccess(paymentDetail);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Rebuilds the URL through URI so that path and query get escaped
	private URL toSafeUrl(String urlString) throws MalformedURLException, URISyntaxException {
		URL url = new URL(urlString);
		// The multi-argument URI constructor quotes characters that are illegal in each component,
		// and toASCIIString percent-encodes non-ASCII text, so the category text and the space in
		// the manufacturer-model description become legal URL characters.
		return new URL(new URI(url.getProtocol(), url.getAuthority(), url.getPath(), url.getQuery(), url.getRef()).toASCIIString());
	}

	/**
	 * commit writes synchronously, so the value is on disk before the order request begins.
	 */
	private void saveUserRegTime(Context context, String userId, String regTime) {
		SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(
				TP_YEEPAY_USERS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(userId, regTime);
		editor.commit();
	}

	/**
	 * True only when the main form page was the last page requested.
	 */
	@Override
	public boolean isLocalPayment() {
		return state == SHOW_YEEPAYMAIN;
	}

	@Override
	public void handleIntent(Intent intent) {

	}

	/**
	 * Called with an exception from the order request; it logs it and reports failure to the
	 * listener.
	 */
	@Override
	public void onError(Exception e) {
		Logger.error(Util.getLogName(getClass()), "Fail to create billing." + e);
		listener.onFail("Create Billing Error", paymentDetail);
	}

	@Override
	public void payWithOrder(JSONObject billing) throws JSONException {
		// orderId must be set before the task runs, because buildCreateQuery and
		// buildIncompleteMessage both read it.
		orderId = billing.getString("orderid");
		Util.executeTask(new Runnable() {

			@Override
			public void run() {
				HttpURLConnection urlConnection = null;
				try {
					URL url = toSafeUrl(getCreateEndpoint() + buildCreateQuery());
					// Logs only the endpoint, not the query string.
					Logger.d(Util.getLogName(getClass()), "Create:" + getCreateEndpoint());
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setConnectTimeout(10000);
					urlConnection.setRequestMethod("GET");
					urlConnection.connect();
					int code = urlConnection.getResponseCode();
					Logger.d(Util.getLogName(getClass()), "RESPONSE:" + code);
					if (code == HttpURLConnection.HTTP_OK) {
						String content = Util.consumeStream(urlConnection.getInputStream());
						Logger.d(Util.getLogName(getClass()), "RESPONSE:" + content);
						// The reply is parsed as text: first it looks for this tag with the code
						// ending at ']', then for "errorCode:" with the code ending at ';'. For
						// example, "...errorCode:-1;..." yields -1; with neither tag present the
						// order is rejected.
						String codeTag = "订单的提交状态[r1_Code：";
						int start = content.indexOf(codeTag);
						int end = -1;
						if (start == -1) {
							codeTag = "errorCode:";
							start = content.indexOf(codeTag);
							if(start == -1){
								throw new Exception("非法订单");
							}
							end = content.indexOf(";", start);
						} else {
							end = content.indexOf("]", start);
						}
						if (end == -1) {
							throw new Exception("未知错误" + content);
						}
						// A non-numeric code throws NumberFormatException, which the catch below
						// turns into a fail page like the other errors.
						int yeepayCode = Integer.parseInt(content.substring(start + codeTag.length(), end));
						switch (yeepayCode) {
						case 1:
							// Code 1 means the card was accepted; the dialog text changes, and
							// after 12 seconds this same worker starts polling. The return still
							// runs the finally that disconnects.
							showProcessing("正在获取支付结果，该过程可能需要2分钟，请耐心等待");
							SystemClock.sleep(12000L);
							pollResult(0);
							return;
						case 2:
							throw new Exception("卡密成功处理过或者提交卡号过于频繁");
						case 5:
							throw new Exception("卡数量过多，目前最多支持10张卡");
						case 8001:
							throw new Exception("卡面额组填写错误");
						case 8002:
							throw new Exception("卡号密码为空或者数量不相等（使用组合支付时）");
						case 11:
							throw new Exception("订单号重复");
						case 66:
							throw new Exception("支付金额有误");
						case 95:
							throw new Exception("支付方式未开通");
						case 112:
							throw new Exception("业务状态不可用，未开通此类卡业务");
						case -1:
							throw new Exception("签名较验失败或未知错误");
						default:
							throw new Exception("未知错误" + content);
						}
					} else {
						throw new Exception("响应码错误:" + code);
					}
				} catch (Exception e) {
					// The message of every exception, from network or protocol errors alike,
					// becomes the fail page text.
					handler.sendMessage(handler.obtainMessage(SHOW_YEEPAYFAIL, e.getMessage()));
					Logger.error(Util.getLogName(getClass()), "Validate Billing Error" + e.getMessage());
				} finally {
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
				}
			}
		});
	}

	@Override
	public void startPayment(PaymentContext paymentContext, PaymentDetail paymentDetail, TotalPayManager.TotalPayListener listener) {
		// The context must be an Activity, because every page method casts it; requiresActivity
		// returns true to match.
		this.context = paymentContext.getContext();
		this.billing = paymentContext.getBilling();
		this.listener = listener;
		this.paymentDetail = paymentDetail;
		// Nothing is shown directly here; the main page is built when the handler processes this
		// message.
		handler.sendEmptyMessage(SHOW_YEEPAYMAIN);

	}

	@Override
	public boolean requiresActivity() {
		return true;
	}

	@Override
	public int getPaymentType() {
		return PAYMENT_TYPE_YEEPAYCP;
	}
}
