/*
 * Defines what each payment method provides: starting a payment with its context, detail and
 * listener, handling a returned Intent, reporting its type code, and saying whether it needs an
 * Activity or is local. It also follows the activity's resume and pause.
 */
package me.gall.totalpay.android.alipay;

import android.content.Intent;

import me.gall.totalpay.android.PaymentContext;
import me.gall.totalpay.android.PaymentDetail;
import me.gall.totalpay.android.TotalPayManager;

import org.json.JSONException;
import org.json.JSONObject;

public interface Payment {
    public static final int PAYMENT_TYPE_ALIPAYWS = 5;

    public static final int PAYMENT_TYPE_NOT_SET = 0;
    public static final int PAYMENT_TYPE_LTHJ = 1;
    public static final int PAYMENT_TYPE_UPPAY = 2;
    public static final int PAYMENT_TYPE_YEEPAYHC = 3;
    public static final int PAYMENT_TYPE_YEEPAYCP = 4;
    public static final int PAYMENT_TYPE_CHARGES = 6;
    public static final int PAYMENT_TYPE_PROXY = 7;

    public void startPayment(PaymentContext context, PaymentDetail tp, TotalPayManager.TotalPayListener listener);

    public void handleIntent(Intent intent);

    public int getPaymentType();

    public boolean requiresActivity();

    public boolean isLocalPayment();

    public void onResume();

    public void onPause();

    /**
     * Receives the result of an order request: either the order JSON to pay, or the error that
     * stopped it.
     */
    public static interface PaymentCallback {
        public void payWithOrder(JSONObject order) throws JSONException;

        public void onError(Exception e);
    }

}
