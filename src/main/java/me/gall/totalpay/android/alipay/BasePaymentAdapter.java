/*
 * Adapts a subclass's pay() to the Payment interface. startPayment calls pay and, when
 * isRecordable is true, wraps the listener so each success or failure is first written to
 * PayRecorder as "0" or "1" and then passed on. getPaymentType and requiresActivity forward to
 * getChannelType and requiresNetwork, and the lifecycle hooks do nothing by default.
 */
package me.gall.totalpay.android.alipay;

import android.content.Intent;

import me.gall.totalpay.android.PayRecorder;
import me.gall.totalpay.android.PaymentContext;
import me.gall.totalpay.android.PaymentDetail;
import me.gall.totalpay.android.TotalPayManager;

/**
 * Base of the charges payments (SMS and the billing plug-ins): they implement pay() and say
 * whether they need the network and whether their results are recorded here.
 */
public abstract class BasePaymentAdapter implements Payment {

    /**
     * Does nothing by default, so a subclass that does not override it never calls the listener.
     */
    public void pay(PaymentContext context, PaymentDetail detail, TotalPayManager.TotalPayListener listener) {
    }

    public boolean requiresNetwork() {
        return false;
    }

    public int getChannelType() {
        return PAYMENT_TYPE_CHARGES;
    }

    public boolean isRecordable() {
        return true;
    }

    @Override
    public void startPayment(final PaymentContext context, PaymentDetail detail, final TotalPayManager.TotalPayListener listener) {
        if (!isRecordable()) {
            // A non-recordable payment gets the caller's listener unwrapped, so nothing is written
            // to PayRecorder.
            pay(context, detail, listener);
            return;
        }
        pay(context, detail, new TotalPayManager.TotalPayListener() {
            @Override
            public void onCancel() {
                listener.onCancel();
            }

            @Override
            public void onComplete(int totalPaid) {
                listener.onComplete(totalPaid);
            }

            @Override
            public void onFail(String reason, PaymentDetail d) {
                // Recorded before forwarding, so the listener already finds the outcome stored.
                PayRecorder.getInstance(context.getContext()).record("1", d, context.getBilling(), reason);
                listener.onFail(reason, d);
            }

            @Override
            public void onSuccess(PaymentDetail d) {
                // A "0" record is what later makes isConsumed true for a non-repeatable point.
                PayRecorder.getInstance(context.getContext()).record("0", d, context.getBilling(), null);
                listener.onSuccess(d);
            }
        });
    }

    @Override
    public int getPaymentType() {
        return getChannelType();
    }

    @Override
    public boolean requiresActivity() {
        // An adapter needing the network is the one that needs an activity.
        return requiresNetwork();
    }

    @Override
    public boolean isLocalPayment() {
        return true;
    }

    @Override
    public void handleIntent(Intent intent) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }
}
