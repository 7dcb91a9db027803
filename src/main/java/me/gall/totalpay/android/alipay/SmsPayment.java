/*
 * Pays a charge by sending one SMS whose destination and text come from the payment detail, then
 * reports the outcome to the pay listener. pay hands sendSms a callback. sendSms registers two
 * receivers for this send, each keyed by an action prefix plus address plus send time, sends the
 * text with matching sent and delivered pending intents, and arms an 18-second timer. Whichever
 * comes first decides the result: the sent broadcast cancels the timer, and the timer unregisters
 * both receivers. Each outcome is recorded through the pay recorder before the listener hears
 * success or failure.
 */
package me.gall.totalpay.android.alipay;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;

import me.gall.totalpay.android.PayRecorder;
import me.gall.totalpay.android.PaymentContext;
import me.gall.totalpay.android.PaymentDetail;
import me.gall.totalpay.android.TotalPayManager;
import me.gall.totalpay.android.Util;
import me.gall.totalpay.android.common.Logger;

import org.json.JSONObject;

public class SmsPayment extends BasePaymentAdapter {

    private static final String SMS_TIMEOUT_COUNT = "SMS_TIMEOUT_COUNT";
    /**
     * One timer thread, shared by every instance, runs all timeout tasks. Each instance keeps only
     * the task of its latest send in the field below.
     */
    private static final Timer timer = new Timer(SMS_TIMEOUT_COUNT);
    /**
     * Pending timeout of this instance's latest send. startTimeout replaces it and cancelTimeout
     * clears it.
     */
    private TimerTask timeoutTask;
    /**
     * 短信发送
     *
     * @param address 目标号码
     * @param content 短信内容
     */
    public void sendSms(final Context context, final String address, final String content, final SMSCallback callback) {
        // The send time in milliseconds is appended to each broadcast action, so two sends to one
        // address get distinct actions. For example, address "12345" at time 1000 gives the sent
        // action prefix followed by "123451000".
        final long at = System.currentTimeMillis();
        try {
            // Receivers are registered before the message goes out, so an early sent broadcast is
            // not missed. A missing permission throws here, before any SMS is sent, and lands in
            // the catch below.
            registerSMSReceivers(context, address, content, at, callback);
            Util.sendTextMessage(context, address, content, buildSentIntent(context, address, at), buildDeliveredIntent(context, address, at));
            // The timer starts only after sending and uses the same address-plus-time string, so
            // its task unregisters only this send's receivers.
            startTimeout(context, address + at, callback);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while registering or sending reaches the callback as the exception
            // message, which may be null.
            if (callback != null) callback.error(e.getMessage());
        }
    }

    private void registerSMSReceivers(final Context context, final String address, final String content, final long at, final SMSCallback callback) {

        // This cancels the pending timeout of any earlier send on this instance before throwing.
        // The timer for this send has not been started yet.
        if (context.checkCallingOrSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            cancelTimeout();
            throw new SecurityException("Not have the SEND_SMS permission.");
        }

        BroadcastReceiver smsSentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // Broadcasts whose action does not match this send are ignored, apart from the
                // debug log at the end.
                if (intent.getAction().equals(SMS_SENT_ACTION + address + at)) {

                    // Cancelling first lets a sent result that arrives within 18 seconds win over
                    // the timeout. Unregistering ensures each send reports only once.
                    cancelTimeout();
                    Util.unregisterReceiver(ctx, intent.getAction());

                    // Any result code other than RESULT_OK is passed to the callback as its number
                    // in text.
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            Logger.d(Util.getLogName(getClass()), "Sent Success!");
                            // 成功回调在后台任务中执行
                            Util.executeTask(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) callback.onSent();
                                }
                            });

                            break;
                        default:
                            Logger.w(Util.getLogName(getClass()), "Sent ResultCode:" + getResultCode());
                            if (callback != null) callback.error(String.valueOf(getResultCode()));
                            break;
                    }
                }

                Logger.d(Util.getLogName(getClass()), "Sent?" + intent.getAction() + " code=" + getResultCode() + " data=" + getResultData());
            }
        };

        BroadcastReceiver smsDeliveredReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // Delivery reports are only logged and unregistered and never reach the callback,
                // so payment success rests on the sent result alone.
                if (intent.getAction().equals(SMS_DELIEVERED_ACTION + address + at)) {

                    Util.unregisterReceiver(ctx, intent.getAction());

                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            Logger.d(Util.getLogName(getClass()), "Delieved Success!");
                            break;
                        default:
                            Logger.w(Util.getLogName(getClass()), "Delieved ResultCode:" + getResultCode());
                            break;
                    }
                }
                Logger.d(Util.getLogName(getClass()), "Delieved?" + intent.getAction() + " code=" + getResultCode() + " data=" + getResultData());
            }
        };

        // Both receivers are registered under the same per-send action strings that the pending
        // intents carry.
        Util.registerReceiver(context, SMS_SENT_ACTION + address + at, smsSentReceiver);
        Util.registerReceiver(context, SMS_DELIEVERED_ACTION + address + at, smsDeliveredReceiver);
    }

    /**
     * Can be called when no task is pending. Clearing the field leaves nothing to cancel on the
     * next call.
     */
    private void cancelTimeout() {
        if (timeoutTask != null) timeoutTask.cancel();
        timeoutTask = null;
    }

    /**
     * Any earlier pending timeout on this instance is cancelled first, so only one send per
     * instance is timed at a time.
     */
    private void startTimeout(final Context context, final String id, final SMSCallback callback) {
        cancelTimeout();
        timeoutTask = new TimerTask() {
            @Override
            public void run() {
                // 超时后不再接收发送/送达结果，迟到的发送成功不再算作成功
                Util.unregisterReceiver(context, SMS_SENT_ACTION + id);
                Util.unregisterReceiver(context, SMS_DELIEVERED_ACTION + id);
                if (callback != null) callback.onTimeout();
            }
        };
        // The delay is in milliseconds, so the task fires 18 seconds after scheduling unless the
        // sent receiver cancels it first.
        timer.schedule(timeoutTask, 18000);
    }

    private PendingIntent buildSentIntent(Context context, String address, long at) {
        // Request code 0 is shared, but the action differs per send, so each send gets its own
        // pending intent. FLAG_IMMUTABLE stops the wrapped intent from being altered.
        return PendingIntent.getBroadcast(context, 0, new Intent(SMS_SENT_ACTION + address + at), PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent buildDeliveredIntent(Context context, String address, long at) {
        return PendingIntent.getBroadcast(context, 0, new Intent(SMS_DELIEVERED_ACTION + address + at), PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The sent receiver calls onSent or error, the catch in sendSms calls error, and the timer
     * thread calls onTimeout.
     */
    public interface SMSCallback {
        void onTimeout();

        void onSent();

        void error(String errorMsg);
    }

    /**
     * These prefixes get the address and send time appended to form each send's own action.
     */
    public static final String SMS_SENT_ACTION = "me.gall.totalpay.sms_sent";
    public static final String SMS_DELIEVERED_ACTION = "me.gall.totalpay.sms_delievered";

    @Override
    public boolean requiresNetwork() {
        return false;
    }

    @Override
    public int getChannelType() {
        return PAYMENT_TYPE_CHARGES;
    }

    @Override
    public boolean isRecordable() {
        return false;
    }

    /**
     * 记录短信支付失败并通知支付失败
     */
    public void onSmsNotPermitted(Context context, JSONObject billingMeta, PaymentDetail paymentDetail, TotalPayManager.TotalPayListener totalPayListener, Exception e) {
        // Used by pay for the timeout path. It records status "1" with the exception message and
        // fails the payment with that same message.
        Logger.d(Util.getLogName(getClass()), "smsNotPermitted");
        PayRecorder.getInstance(context).record("1", paymentDetail, billingMeta, e.getMessage());

        totalPayListener.onFail(e.getMessage(), paymentDetail);
    }

    /**
     * 短信发送成功后记录本次支付并通知支付成功
     */
    public void handleSmsSuccess(Context context, JSONObject billingDetail, final TotalPayManager.TotalPayListener totalPayListener, PaymentDetail paymentDetail) {
        // 记录支付详情，"0" 表示成功，"1" 表示失败

        PayRecorder.getInstance(context).record("0", paymentDetail, billingDetail, null);

        // 3 为电信运营商
        if (Util.getCurrentCarrier() == 3) {
            // The sleep blocks the calling thread for 20 seconds before success is reported. Via
            // onSent, that thread is the background task started by the sent receiver.
            Logger.d(Util.getLogName(getClass()), "sigh, cold down extra 20s because of telecom!");
            SystemClock.sleep(20000);
        }

        // 通知支付成功
        if (totalPayListener != null && paymentDetail != null) {
            // The success record above is written regardless, but the listener is told only when
            // both it and the detail are present.
            totalPayListener.onSuccess(paymentDetail);
        }
    }

    /**
     * 记录短信支付错误并通知支付失败
     *
     * @param errorMsg 错误信息
     */
    public void onSmsError(Context context, JSONObject billingDetail, final TotalPayManager.TotalPayListener totalPayListener, PaymentDetail paymentDetail, String errorMsg) {
        // The listener gets the raw code wrapped in text, so a result code "2" from the sent
        // receiver becomes 错误代码(2).
        Logger.d(Util.getLogName(getClass()), "notifySMSError");

        PayRecorder.getInstance(context).record("1", paymentDetail, billingDetail, errorMsg);

        // 通知支付失败
        if (totalPayListener != null)
            totalPayListener.onFail("错误代码(" + errorMsg + ")", paymentDetail);
    }

    @Override
    public void pay(final PaymentContext paymentContext, final PaymentDetail paymentDetail, final TotalPayManager.TotalPayListener listener) {
        // If one specific security package is installed, this fails at once with a request to
        // uninstall it, and no SMS is sent.
        if (Util.isApplicationInstalled(paymentContext.getContext(), "com.lbe.security")) {
            Logger.d(Util.getLogName(getClass()), "Oooops,lbe is installed.Fail at once." + paymentDetail.getId());
            listener.onFail("请先卸载LBE安全大师，该软件会导致支付功能异常", paymentDetail);
            return;
        }

        // The "address" and "content" params of the payment detail give the SMS destination and
        // text.
        final String smsDest = paymentDetail.getParam("address");
        final String smsContent = paymentDetail.getParam("content");
        // Each callback forwards to its handler with the context's billing metadata. A timeout is
        // reported as a TimeoutException through onSmsNotPermitted.
        sendSms(paymentContext.getContext(), smsDest, smsContent, new SMSCallback() {
            @Override
            public void onTimeout() {
                onSmsNotPermitted(paymentContext.getContext(), paymentContext.getBilling(), paymentDetail, listener, new TimeoutException("发送短信超时"));
            }

            @Override
            public void onSent() {
                handleSmsSuccess(paymentContext.getContext(), paymentContext.getBilling(), listener, paymentDetail);
            }

            @Override
            public void error(String errorMsg) {
                onSmsError(paymentContext.getContext(), paymentContext.getBilling(), listener, paymentDetail, errorMsg);
            }
        });
    }
}
