/*
 * Pays an order through the Alipay secure payment plugin. startPayment stores the context,
 * listener, detail and billing, then asks MobileSecurePayHelper to detect the plugin. Once the
 * plugin is present, BillingService is asked for an order id, with this object as its
 * PaymentCallback. payWithOrder builds the order string, signs it with the rsa_private parameter,
 * hands it to MobileSecurePayer and shows progress. The result comes back as a message to
 * mHandler, which checks it with rsa_public and calls the listener. If installing the plugin takes
 * the user out of the app, onResume picks the flow up again.
 */
package me.gall.totalpay.android.alipay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.alipay.android.BaseHelper;
import com.alipay.android.MobileSecurePayHelper;
import com.alipay.android.MobileSecurePayer;
import com.alipay.android.ResultChecker;
import com.alipay.android.Rsa;

import java.net.URLEncoder;

import me.gall.totalpay.android.BillingService;
import me.gall.totalpay.android.PaymentContext;
import me.gall.totalpay.android.PaymentDetail;
import me.gall.totalpay.android.TotalPayManager;
import me.gall.totalpay.android.Util;
import me.gall.totalpay.android.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AlipayPayment extends BasePayment {
    /**
     * Message codes handled by mHandler; they only need to differ from the result code 1 passed to
     * the payer.
     */
    private static final int SHOW_PAYING_MSG = 65317;
    private static final int SHOW_PLUGIN_NOT_INSTALLED_TOAST = 65318;
    /**
     * Set when the plugin install flow leaves the app; onResume clears it and checks the plugin
     * once more.
     */
    private boolean pluginLeft;
    private Context context;
    private String orderId;
    private JSONObject billing;
    private TotalPayManager.TotalPayListener listener;
    private PaymentDetail paymentDetail;
    private MobileSecurePayHelper payHelper;
    private ProgressDialog mProgress = null;

    @Override
    public boolean isLocalPayment() {
        return false;
    }

    @Override
    public int getPaymentType() {
        return PAYMENT_TYPE_ALIPAYWS;
    }

    @Override
    public boolean requiresActivity() {
        return true;
    }

    /**
     * SIGN A BILLING WITH RSA PRIVATE KEY. The sign type is not used.
     */
    String sign(String signType, String content) {
        return Rsa.sign(content, paymentDetail.getParam("rsa_private"));
    }

    /**
     * SIGN TYPE PARAM STRING WITHIN ORDER INFO
     */
    String getSignTypeParam() {
        return "sign_type=\"RSA\"";
    }

    String getCharset() {
        return "charset=\"utf-8\"";
    }

    /**
     * Get notification Url for alipay async notification.
     */
    private String getNotifyUrl() {
        String url = "";
        // Test mode picks the test host; both hosts share the same result path.
        if (TotalPayManager.isTestMode(context)) {
            url = "http://test.server.example";
        } else {
            url = "http://pay.server.example";
        }
        return url + "/totalpayserver/escrow/5/order/result";
    }

    /**
     * ORDERINFO, built from the payment detail, the order id and the billing.
     * If a parameter is missing, the part built so far is returned.
     */
    String buildOrderInfo() {
        String orderInfo = null;
        try {
            //签约合作者身份ID
            orderInfo = "partner=\"" + paymentDetail.getParam("partner") + "\"";

            //签约卖家支付宝账号
            orderInfo += "&";
            orderInfo += "seller=\"" + paymentDetail.getParam("seller") + "\"";

            //商户网站唯一订单号
            orderInfo += "&";
            orderInfo += "out_trade_no=\"" + orderId + "\"";

            //商品名称
            orderInfo += "&";
            orderInfo += "subject=\"" + BillingService.getProductName(billing) + "\"";

            //商品详情
            orderInfo += "&";
            orderInfo += "body=\"" + BillingService.getProductName(billing) + "\"";

            //商品金额
            orderInfo += "&";
            // The price is in hundredths, so a price of 600 becomes total_fee "6.0".
            orderInfo += "total_fee=\"" + (paymentDetail.getPrice() / 100f) + "\"";

            //服务器异步通知页面路径
            orderInfo += "&";
            orderInfo += "notify_url=\"" + getNotifyUrl() + "\"";

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return orderInfo;
    }

    /**
     * Created together with the object, so it dispatches on the looper of the constructing thread.
     * It handles both the progress and toast codes and the result code 1 given in payWithOrder.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (msg.what == SHOW_PLUGIN_NOT_INSTALLED_TOAST) {
                    Toast.makeText(context, "安装支付宝快捷支付插件失败", Toast.LENGTH_LONG).show();
                } else if (msg.what == SHOW_PAYING_MSG) {
                    closeProgress();
                    // Any earlier dialog is dismissed first, so mProgress only ever holds one
                    // progress dialog.
                    mProgress = BaseHelper.showProgress(context, null, "正在支付", false, true);
                } else if (msg.what == 1) {
                    // 支付结果
                    String strRet = (String) msg.obj;
                    Logger.e(Util.getLogName(getClass()), strRet);
                    closeProgress();
                    try {
                        // The status is the text between "resultStatus={" and "};memo=", so
                        // "resultStatus={9000};memo={}" yields "9000". A missing marker makes
                        // substring throw, and that is reported through onFail.
                        int beginindex = strRet.indexOf("resultStatus=");
                        int endindex = strRet.indexOf("};memo=");
                        String status = strRet.substring(beginindex + "resultStatus={".length(), endindex);

                        // 解析 strRet 支付返回包，判断 sign 是否成功
                        ResultChecker resultChecker = new ResultChecker(strRet);
                        int retVal = resultChecker.Z(paymentDetail.getParam("rsa_public"));

                        // sign 验证失败时弹出提示，否则按支付状态处理
                        if (retVal == 1) {
                            // This branch calls no listener method, so the listener gets no result
                            // for this payment.
                            BaseHelper.showDialog((Activity) context, "提示", context.getString(Util.getStringIdentifier(context, "check_sign_failed")), android.R.drawable.ic_dialog_alert);
                        } else {
                            // Only "9000" reaches onSuccess; any other status string is passed to
                            // onFail as its message.
                            if (status.equals("9000")) {
                                if (listener != null) {
                                    listener.onSuccess(paymentDetail);
                                }
                            } else {
                                Logger.d(Util.getLogName(getClass()), status);
                                listener.onFail(status, paymentDetail);
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.d(Util.getLogName(getClass()), strRet);
                        Logger.d(Util.getLogName(getClass()), "Fail to pay billing.");
                        listener.onFail(e.getMessage(), paymentDetail);
                    }
                }

                // Messages with other codes only reach the base handler.
                super.handleMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.d(Util.getLogName(getClass()), "Fail to pay billing.");
                listener.onFail(e.getMessage(), paymentDetail);
            }
        }

        ;
    };

    @Override
    public void handleIntent(Intent intent) {
    }

    @Override
    public void onError(Exception e) {
        // Called when the order request fails; the exception message becomes the onFail reason.
        Logger.failure(Util.getLogName(getClass()), "Fail to create billing." + e);
        listener.onFail(e.getMessage(), paymentDetail);
    }

    /**
     * Does nothing when no dialog is showing; exceptions from dismiss are only printed.
     */
    void closeProgress() {
        try {
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the created order from BillingService. The orderid key is required, and a missing
     * key throws before any payment starts.
     */
    @Override
    public void payWithOrder(JSONObject order) throws JSONException {
        orderId = order.getString("orderid");
        try {
            /**
             *
             * 完整的符合支付宝参数规范的订单信息
             */
            String orderInfo = buildOrderInfo();
            String sign = sign(getSignTypeParam(), orderInfo);
            Logger.trace("sign:", sign);
            // The signature is URL-encoded before it is quoted into the order string. sign_type is
            // appended after signing, so it is not part of the signed content.
            sign = URLEncoder.encode(sign);
            orderInfo += "&sign=" + "\"" + sign + "\"" + "&" + getSignTypeParam();
            Logger.trace("orderInfo:", orderInfo);

            // start the pay.
            MobileSecurePayer msp = new MobileSecurePayer();

            // The 1 passed here is the what code that handleMessage treats as the payment result.
            // The context must be an Activity for this cast.
            boolean bRet = msp.a(orderInfo, mHandler, 1, (Activity) context);

            if (bRet) {
                // show the progress bar to indicate loading message.
                mHandler.sendEmptyMessage(SHOW_PAYING_MSG);
            } else {
                Logger.failure(Util.getLogName(getClass()), "Fail to start billing.");
                listener.onFail("Start Billing Error", paymentDetail);
            }


        } catch (Exception e) {
            e.printStackTrace();
            Logger.failure(Util.getLogName(getClass()), "Fail to call plugin.");
            listener.onFail(e.getMessage(), paymentDetail);
        }
    }

    /**
     * Outcomes of plugin detection: the plugin is installed, the app was left to install it, or
     * the user cancelled.
     */
    public interface PluginCallback {
        void onPluginInstalled();

        void onPluginLeft();

        void cancel();
    }

    @Override
    public void startPayment(PaymentContext context, final PaymentDetail detail, TotalPayManager.TotalPayListener listener) {
        this.context = context.getContext();
        this.listener = listener;
        this.paymentDetail = detail;
        this.billing = context.getBilling();
        BillingService billingService = BillingService.getInstance(this.context);
        // The package name is added as the appid extra parameter before the order request that
        // follows.
        billingService.addExtraParam("appid", this.context.getPackageName());
        payHelper = new MobileSecurePayHelper(this.context);
        // A final copy lets the anonymous callback use the listener.
        final TotalPayManager.TotalPayListener finalListener = listener;

        payHelper.detectPlugin(new PluginCallback() {
            @Override
            public void onPluginInstalled() {
                // This object is passed as the PaymentCallback for the order request.
                BillingService.getInstance(AlipayPayment.this.context).requestBillingOrderId(detail, AlipayPayment.this, billing);
            }

            @Override
            public void onPluginLeft() {
                pluginLeft = true;
            }

            @Override
            public void cancel() {
                mHandler.sendEmptyMessage(SHOW_PLUGIN_NOT_INSTALLED_TOAST);
                finalListener.onCancel();
            }
        });
    }

    @Override
    public void onResume() {
        // Runs only once per departure: the flag is cleared before checking, so a later resume
        // does nothing.
        if (pluginLeft) {
            pluginLeft = false;
            if (payHelper != null) {
                if (payHelper.isPluginInstalled()) {
                    // 确保安装成功
                    BillingService.getInstance(context).requestBillingOrderId(paymentDetail, this, billing);
                } else {
                    mHandler.sendEmptyMessage(SHOW_PLUGIN_NOT_INSTALLED_TOAST);
                    // A plugin that is still missing after the user returns is treated as a
                    // cancel, after the toast.
                    listener.onCancel();
                }
            }
        }

    }
}
