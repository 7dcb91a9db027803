/*
 * Creates, signs and reports payment orders against a billing server. A caller builds an order
 * JSON from device and product data with buildBilling or createProxyBilling. It then gets a server
 * order id through requestBillingOrderId and reports the outcome with updateClientState, which
 * saves the order to preferences before uploading it on a background task. Every request carries
 * an Auth header that computeAuthSignature derives from fields set by buildBilling, so the JSON
 * passed between these methods must keep them. An order whose upload fails stays in preferences
 * under its orderid until uploadSavedBillings resends it successfully.
 */
package me.gall.totalpay.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.gall.totalpay.android.alipay.Payment;
import me.gall.totalpay.android.common.ConfigManager;
import me.gall.totalpay.android.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance serves the process; its background tasks read the context field when they
 * run, not when they are queued.
 */
public class BillingService {
	/**
	 * Client states sent to the server as cliState: updateClientState reports outcomes, and
	 * requestBillingOrderId sends BILLING_STATE_REQUEST.
	 */
	public static final int BILLING_STATE_START = 0;
	public static final int BILLING_STATE_COMPLETE = 1;
	public static final int BILLING_STATE_REQUEST_FAIL = 2;
	public static final int BILLING_STATE_SIGN_FAIL = 3;
	public static final int BILLING_STATE_PAY_FAIL = 4;
	public static final int BILLING_STATE_CANCEL = 5;
	public static final int BILLING_STATE_REQUEST = 6;
	private static final String HOST_PRODUCTION = "http://pay.example/payserver/";
	private static final String HOST_TEST = "http://pay-test.example/payserver/";
	/**
	 * Created lazily by getInstance.
	 */
	private static BillingService instance;
	private Context context;
	/**
	 * Name/value pairs merged into the order-id request body; null until the first addExtraParam,
	 * and kept for later requests because nothing here clears them.
	 */
	private Map<String, String> extraParams;

	private BillingService(Context context) {
		super();
		this.context = context;
	}

	public static int getId(JSONObject billing) throws JSONException {
		return billing.getInt("id");
	}

	public static BillingService getInstance(Context context) {
		if (instance == null) {
			instance = new BillingService(context);
		}
		// Reassigned even when the instance already exists, so every later request uses the
		// context of the most recent caller.
		instance.context = context;
		return instance;
	}

	public static String getHostUrl(Context context) {
		if (TotalPayManager.isTestMode(context)) {
			return HOST_TEST;
		} else {
			return HOST_PRODUCTION;
		}
	}

	public static String getProductName(JSONObject billing) throws JSONException {
		return billing.getString("productname");
	}

	public static String getProductType(JSONObject billing) throws JSONException {
		return billing.getString("producttype");
	}

	private String generateTempOrderId() {
		// The prefix marks a locally generated id, used as orderid and preferences key until
		// requestBillingOrderId stores the server's orderid.
		return "tplocal-" + UUID.randomUUID().toString();

	}

	private void removeBilling(JSONObject billing) {
		try {
			// A missing orderid throws JSONException, caught below, so a removal problem never
			// escapes the upload task.
			String orderId = billing.getString("orderid");
			Logger.d(Util.getLogName(this.getClass()), "Remove billing by orderid:" + orderId);
			if (ConfigManager.getInstance(context).getBillingPreferences().contains(orderId)) {
				ConfigManager.getInstance(context).getBillingPreferences().edit().remove(orderId).commit();
			}

		} catch (Exception error) {
			error.printStackTrace();
		}

	}

	/**
	 * 代理支付接口
	 */
	public JSONObject createProxyBilling(int paymentamt, String cid, String productname, String producttype, String merOrderId) {
		JSONObject json = this.buildBilling(paymentamt, cid, productname, producttype, merOrderId);
		try {
			// The flag travels in the body sent by postBilling or by uploadBilling's create path,
			// but it is not one of the signed fields.
			json.put("isProxy", true);
		} catch (JSONException error) {
			error.printStackTrace();
		}
		return json;
	}

	/**
	 * Creates the order on the server. Only 201 is accepted: its id is written back into billing
	 * so later calls can address tpbilling/{id}. Any other code throws IllegalArgumentException,
	 * and the connection is disconnected in finally either way.
	 */
	public JSONObject postBilling(JSONObject billing, String randomCode) throws IOException, NoSuchAlgorithmException, JSONException {
		HttpURLConnection conn = null;
		try {
			URL url = new URL(BillingService.getHostUrl(context) + "tpbilling");
			Logger.d(Util.getLogName(this.getClass()), "CREATE:" + url.toString());
			conn = (HttpURLConnection) url.openConnection();
			conn.addRequestProperty("content-type", "application/json");

			// The signature depends only on billing fields, not on randomCode or the body text.
			String authSignature = getInstance(this.context).computeAuthSignature(billing);
			conn.addRequestProperty("Auth", authSignature);
			Logger.d(Util.getLogName(BillingService.class), "auth:" + authSignature);
			// A null randomCode is sent as an empty header value.
			conn.addRequestProperty("randomCode", randomCode == null ? "" : randomCode);

			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(10000);
			OutputStream os = conn.getOutputStream();
			Logger.d(Util.getLogName(this.getClass()), "CONTENT:" + billing.toString());
			os.write(billing.toString().getBytes("utf-8"));
			os.flush();
			os.close();
			conn.connect();
			int responseCode = conn.getResponseCode();
			Logger.d(Util.getLogName(this.getClass()), "ResponseCode:" + responseCode);
			JSONObject response;
			if (responseCode == 201) {
				response = new JSONObject(Util.consumeStream(conn.getInputStream()));
				billing.put("id", response.getInt("id"));
			} else {
				throw new IllegalArgumentException("responseCode:" + responseCode);
			}

			return response;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

	}

	public void addExtraParam(String name, String value) {
		// The map is allocated on first use; a repeated name replaces its earlier value.
		if (extraParams == null) {
			extraParams = new HashMap<String, String>();
		}
		extraParams.put(name, value);
	}

	/**
	 * Runs on a background task. It makes sure the order exists on the server, then asks
	 * tpbilling/{id} for a server order id. On 200, that orderid replaces the temporary one in
	 * billing and callback.payWithOrder receives the same object. Any exception, including a
	 * non-200 code, goes to callback.onError instead.
	 */
	public void requestBillingOrderId(final PaymentDetail detail, final Payment.PaymentCallback callback, final JSONObject billing) {
		Logger.d(Util.getLogName(this.getClass()), "requestBillingOrderId");
		Util.executeTask(new Thread() {
			public void run() {
				HttpURLConnection conn = null;
				try {
					// An id that is absent or 0 means the order was never created; postBilling
					// then fills in id, which the URL below needs.
					if (!billing.has("id") || (billing.has("id") && billing.getInt("id") == 0)) {
						postBilling(billing);
					}
					URL url = new URL(getHostUrl(context) + "tpbilling/" + BillingService.getId(billing));
					Logger.d(Util.getLogName(this.getClass()), "REQUEST:" + url);
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("POST");
					conn.addRequestProperty("content-type", "application/json");
					conn.addRequestProperty("Auth", getInstance(context).computeAuthSignature(billing));
					conn.setDoOutput(true);
					conn.setConnectTimeout(10000);
					JSONObject data = new JSONObject();
					// paymenttype must already be in billing, otherwise the JSONException goes to
					// onError.
					data.put("paymenttype", billing.getInt("paymenttype"));
					data.put("cliState", BillingService.BILLING_STATE_REQUEST);
					if (extraParams != null) {
						// Extra params are written after the fixed keys, so a param named
						// paymenttype or cliState overrides them.
						for (String name : extraParams.keySet()) {
							data.put(name, extraParams.get(name));
						}
					}
					OutputStream os = conn.getOutputStream();
					os.write(data.toString().getBytes("utf-8"));
					os.flush();
					os.close();
					Logger.d(Util.getLogName(this.getClass()), "DATA:" + data.toString());
					conn.connect();
					int responseCode = conn.getResponseCode();
					Logger.d(Util.getLogName(this.getClass()), "RESPONSE:" + responseCode);
					if (responseCode == 200) {
						String ret = Util.consumeStream(conn.getInputStream());
						JSONObject json = new JSONObject(ret);
						billing.put("orderid", json.getString("orderid"));
						callback.payWithOrder(billing);
					} else {
						throw new Exception("ResponseCode:" + responseCode);
					}
				} catch (Exception error) {
					callback.onError(error);
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		});
	}

	/**
	 * These overloads default paymentActAmount to 0 and failRemark and callback to null.
	 */
	public void updateClientState(JSONObject billing, int cliState) {
		updateClientState(billing, cliState, 0, null);
	}

	public void updateClientState(JSONObject billing, int cliState, int paymentActAmount) {
		updateClientState(billing, cliState, paymentActAmount, null);
	}

	public void updateClientState(JSONObject billing, int cliState, int paymentActAmount, String failRemark) {
		updateClientState(billing, cliState, paymentActAmount, failRemark, null);
	}

	/**
	 * 更新订单状态，并上传到服务器
	 */
	public void updateClientState(JSONObject billing, int cliState, int paymentActAmount, String failRemark, PaymentActivity.ResultCallback callback) {
		// The checks below throw to the caller before billing is touched; only what follows them
		// is guarded by the catch.
		Logger.e(Util.getLogName(this.getClass()), "updateBillingClientState:" + "billing:" + billing.toString());
		if (cliState <= BILLING_STATE_START && cliState >= BILLING_STATE_REQUEST) {
			throw new IllegalStateException("cliState could not be " + cliState);
		}
		// Both keys are required because uploadBilling stores the order by orderid and sends
		// paymenttype in its update body.
		if (!billing.has("paymenttype")) throw new IllegalArgumentException("paymenttype has not be setting.");
		if (!billing.has("orderid")) throw new IllegalArgumentException("orderid has not be setting.");
		// Example: COMPLETE with an amount of 0 throws, while CANCEL with the default 0 passes.
		if (cliState == BILLING_STATE_COMPLETE && paymentActAmount <= 0) {
			throw new IllegalArgumentException("paymentActAmt could not be " + paymentActAmount);
		}
		// Fields are written into the caller's own billing object. Exceptions from here on are
		// printed, not rethrown, so the upload outcome is reported only through callback.
		try {
			billing.put("cliState", cliState);
			billing.put("paymentActAmt", paymentActAmount);
			if (failRemark != null) {
				billing.put("failRemark", failRemark);
			}
			this.uploadBilling(billing, callback);
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	public void updateClientState(JSONObject billing, int cliState, String failRemark) {
		updateClientState(billing, cliState, 0, failRemark);

	}

	/**
	 * 上报结果到服务器
	 */
	public void uploadBilling(final JSONObject billing, final PaymentActivity.ResultCallback callback) {
		// The order is saved before the network check, so an offline or failed attempt leaves it
		// for uploadSavedBillings. Saving the same orderid again overwrites the earlier entry.
		this.saveBilling(billing);
		if (Util.isConnectedOrConnecting(context)) {
			Util.executeTask(new Thread() {
				public void run() {
					HttpURLConnection conn = null;
					try {
						JSONObject data;
						URL url;
						// A positive id means the server already has the order, so only the
						// changed fields go to tpbilling/{id}. Otherwise the whole billing is
						// posted to tpbilling to create it, and a 201 returns the new id.
						if (billing.has("id") && billing.getInt("id") > 0) {
							url = new URL(getHostUrl(context) + "tpbilling/" + billing.getInt("id"));
							Logger.d(Util.getLogName(BillingService.class), "UPDATE:" + url.toString());
							data = new JSONObject();
							int state = billing.getInt("cliState");
							data.put("paymenttype", billing.getInt("paymenttype"));
							data.put("paymentActAmt", billing.getInt("paymentActAmt"));
							data.put("cliState", state);
							data.put("orderid", billing.getString("orderid"));

						} else {
							url = new URL(getHostUrl(context) + "tpbilling");
							Logger.d(Util.getLogName(BillingService.class), "CREATE:" + url.toString());
							data = billing;
						}
						conn = (HttpURLConnection) url.openConnection();
						Logger.d(Util.getLogName(BillingService.class), "CONTENT:" + data.toString());
						conn.setConnectTimeout(10000);
						conn.setReadTimeout(10000);
						conn.addRequestProperty("content-type", "application/json");
						// The signature comes from billing rather than data, because the reduced
						// update body lacks the signed fields.
						conn.addRequestProperty("Auth", computeAuthSignature(billing));
						// No method is set here; HttpURLConnection switches to POST when the
						// output stream is requested.
						conn.setDoOutput(true);
						OutputStream os = conn.getOutputStream();
						os.write(data.toString().getBytes("utf-8"));
						os.flush();
						os.close();
						conn.connect();
						int responseCode = conn.getResponseCode();
						Logger.d(Util.getLogName(BillingService.class), "ResponseCode:" + responseCode);
						// 200 answers an update and 201 answers a create; both count as success.
						if (responseCode == 200 || responseCode == 201) {
							if (responseCode == 201) {
								JSONObject response = new JSONObject(Util.consumeStream(conn.getInputStream()));
								billing.put("id", response.getInt("id"));
								Logger.d(Util.getLogName(BillingService.class), "It is a offline billing." + billing.getInt("id"));
							}
							Logger.d(Util.getLogName(BillingService.class), "Result is uploaded.");
							if (callback != null) callback.onUploadSuccess();
							// The saved copy is removed only after success, looked up by the
							// current orderid.
							removeBilling(billing);
						} else {
							throw new Exception("Not valid response:" + responseCode);
						}
					} catch (Exception error) {
						// The saved copy is kept, so a later uploadSavedBillings retries it.
						if (callback != null) callback.onUploadFailure();
						Logger.d(Util.getLogName(this.getClass()), "Upload fail:" + error);
					} finally {
						if (conn != null) {
							conn.disconnect();
						}
					}
				}
			});
		} else {
			// No task is started while offline, and the order saved above stays stored.
			if (callback != null) callback.onNetworkError();
			Logger.d(Util.getLogName(this.getClass()), "Network disable.");
		}

	}

	/**
	 * 建立订单
	 */
	public JSONObject buildBilling(int paymentamt, String cid, String productname, String producttype, String merOrderId) {
		// Checked errors from the helpers are printed and the partly filled object is returned, so
		// a later computeAuthSignature can fail on a missing field. A non-numeric cid throws
		// NumberFormatException to the caller, because that exception is not caught here.
		JSONObject json = new JSONObject();
		try {
			// The field starts empty; postBilling sends its own randomCode as a header, not from
			// this field.
			json.put("randomCode", "");
			json.put("paymentamt", paymentamt);
			json.put("productname", productname);
			json.put("producttype", producttype);
			json.put("uid", Util.getDeviceUniqueID(context));
			// cid is stored as an int because computeAuthSignature reads it with getInt.
			json.put("cid", Integer.parseInt(cid));
			json.put("app", context.getPackageName());
			json.put("sign", Util.gainSignature(context));
			json.put("iccid", Util.getDeviceICCID(context));
			json.put("imei", Util.getDeviceIMEI(context));
			json.put("mac", Util.getMacAddress(context));
			json.put("imsi", Util.getDeviceIMSI(context));
			json.put("phonenumber", Util.getDevicePhonenumber(context));
			json.put("osVersion", Util.getOSVersion());
			json.put("brand", android.os.Build.MANUFACTURER);
			json.put("model", android.os.Build.MODEL);
			json.put("merOrderId", (merOrderId == null ? "" : merOrderId));
			json.put("createtime", System.currentTimeMillis());
			String orderid = this.generateTempOrderId();
			Logger.d(Util.getLogName(this.getClass()), "tempOrderId:" + orderid);
			json.put("orderid", orderid);
			// Example: on Wi-Fi the value is "wifi". On mobile data it is the connection info, or
			// "unknown" when that is null. With neither connection it is "none".
			String networkType = null;
			if (Util.isWifiConnect(context)) {
				networkType = "wifi";
			} else {
				if (Util.isMobileConnect(context)) {
					networkType = Util.getDataConnectionNetworkInfo(context);
				} else {
					networkType = "none";
				}
				networkType = (networkType == null ? "unknown" : networkType);
			}
			json.put("network", networkType);
		} catch (JSONException error) {
			error.printStackTrace();
		} catch (NoSuchAlgorithmException error) {
			error.printStackTrace();
		} catch (PackageManager.NameNotFoundException error) {
			error.printStackTrace();
		}
		Logger.d(Util.getLogName(this.getClass()), json.toString());
		return json;
	}

	/**
	 * Sends an empty randomCode header.
	 */
	public JSONObject postBilling(JSONObject billing) throws IOException, NoSuchAlgorithmException, JSONException {
		return postBilling(billing, "");

	}

	/**
	 * 上传SharePerference里的保留的订单
	 */
	public void uploadSavedBillings() {
		// Each stored value is an order JSON string keyed by orderid.
		Map<String, ?> billings = ConfigManager.getInstance(context).getBillingPreferences().getAll();
		Logger.d(Util.getLogName(this.getClass()), "Remain:" + billings.size());
		for (String key : billings.keySet()) {
			try {
				// A value that is not a String or not valid JSON is skipped by the catch and the
				// loop goes on. Each valid entry starts its own upload task, which removes the
				// entry on success.
				uploadBilling(new JSONObject((String) billings.get(key)));
			} catch (Exception error) {
				error.printStackTrace();
			}
		}
	}

	public void saveBilling(JSONObject billing) {
		try {
			// commit writes synchronously, so the entry exists before uploadBilling's network
			// check.
			ConfigManager.getInstance(context).getBillingPreferences().edit().putString(billing.getString("orderid"), billing.toString()).commit();
			Logger.d(Util.getLogName(this.getClass()), "Save billing " + billing.getString("orderid") + " at first.");
		} catch (JSONException error) {
			error.printStackTrace();
		}
	}

	public void uploadBilling(JSONObject billing) {
		this.uploadBilling(billing, null);
	}

	/**
	 * Produces a 32-character lowercase hex string in two MD5 passes. It joins fourteen order
	 * fields with ":::" in a fixed order, for example "100:::7:::…" for paymentamt 100 and cid 7.
	 * It hashes that string, then hashes the hex result followed by a fixed key string. Any
	 * missing field throws JSONException, and changing the field order changes every signature.
	 */
	public String computeAuthSignature(JSONObject billing) throws UnsupportedEncodingException, NoSuchAlgorithmException, JSONException {
		// 原始签名串 ：
		// paymentamt+":::"+cid+":::"+uid+":::"+imsi+":::"+merOrderId+":::"+sign+":::"+app+":::"+iccid+":::"+imei+":::"+mac+":::"+phonenumber+":::"+osVersion+":::"+brand+":::"+model
		StringBuffer sb = new StringBuffer();
		sb.append(billing.getInt("paymentamt"));
		sb.append(":::");

		sb.append(billing.getInt("cid"));
		sb.append(":::");

		sb.append(billing.getString("uid"));
		sb.append(":::");

		sb.append(billing.getString("imsi"));
		sb.append(":::");

		sb.append(billing.getString("merOrderId"));
		sb.append(":::");

		sb.append(billing.getString("sign"));
		sb.append(":::");

		sb.append(billing.getString("app"));
		sb.append(":::");

		sb.append(billing.getString("iccid"));
		sb.append(":::");

		sb.append(billing.getString("imei"));
		sb.append(":::");

		sb.append(billing.getString("mac"));
		sb.append(":::");

		sb.append(billing.getString("phonenumber"));
		sb.append(":::");

		sb.append(billing.getString("osVersion"));
		sb.append(":::");

		sb.append(billing.getString("brand"));
		sb.append(":::");

		sb.append(billing.getString("model"));
		String originSign = sb.toString();

		// MD5 yields 16 bytes, each written as two hex digits. The zero padding keeps a byte such
		// as 0x0a as "0a" rather than "a", so the text is always 32 characters.
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.reset();
		md.update(originSign.getBytes("UTF-8"));
		byte[] byteArray = md.digest();
		StringBuffer md5StrBuff = new StringBuffer();
		for (int i = 0; i < byteArray.length; i++) {
			if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
				md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
			else
				md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
		}

		// 签名结果 = MD5（ MD5（原始签名串） + 系统密钥串 ）
		originSign = md5StrBuff.toString() + "YOUR_AUTH_SECRET";
		// reset clears the digest state before md is reused for the second pass.
		md.reset();
		md.update(originSign.getBytes("UTF-8"));
		byte[] byteArray2 = md.digest();
		StringBuffer md5StrBuff2 = new StringBuffer();
		for (int i = 0; i < byteArray2.length; i++) {
			if (Integer.toHexString(0xFF & byteArray2[i]).length() == 1)
				md5StrBuff2.append("0").append(Integer.toHexString(0xFF & byteArray2[i]));
			else
				md5StrBuff2.append(Integer.toHexString(0xFF & byteArray2[i]));
		}
		// This value goes in the Auth header of each request above.
		return md5StrBuff2.toString();
	}

}
