/*
 * Holds a payment id set from outside and gives empty onResume and onPause, so subclasses need not
 * handle the activity lifecycle.
 */
package me.gall.totalpay.android.alipay;

public abstract class BasePayment implements Payment, Payment.PaymentCallback {
    private String paymentId;

    public String getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

}
