/*
 * Wraps one payment point's JSON in typed getters that read the JSON on each call, except price,
 * which is copied once so setPrice can change it without touching the JSON.
 */
package me.gall.totalpay.android;

import org.json.JSONObject;

/**
 * One payment point (FID), read from the server's JSON:
 * {"id","type","price" (cents),"remark","carrier" (0 any, 1 CMCC, 2 Unicom, 3 Telecom),
 * "repeatable" (default true),"params":{...}}. Mode 0 is charges, 1 escrow, 2 disabled.
 */
public class PaymentDetail {

    private JSONObject json;
    private int mode;
    private int price;

    public PaymentDetail(JSONObject json, int mode) {
        this.json = json;
        this.mode = mode;
        this.price = json.optInt("price");
    }

    public String getId() {
        return json.optString("id");
    }

    public String getRemark() {
        // Null rather than "" when the JSON has no remark.
        return json.optString("remark", null);
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getMode() {
        return mode;
    }

    public String getType() {
        return json.optString("type");
    }

    public String getParam(String key) {
        JSONObject params = json.optJSONObject("params");
        // Null both when there is no params object and when it lacks the key.
        return params == null ? null : params.optString(key, null);
    }

    int getCarrier() {
        return json.optInt("carrier");
    }

    boolean isRepeatable() {
        // A point without the flag counts as repeatable, so PayRecorder never marks it consumed.
        return json.optBoolean("repeatable", true);
    }
}
