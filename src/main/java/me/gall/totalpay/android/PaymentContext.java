/*
 * Gives a payment adapter the billing JSON, an Android context and UI messages.
 */
package me.gall.totalpay.android;

import android.content.Context;

import org.json.JSONObject;

public interface PaymentContext {
    JSONObject getBilling();

    Context getContext();

    void sendUIMessage(int what, String str);
}
