/*
 * Keeps one JSON string per payment outcome in the results preferences and answers whether a
 * non-repeatable payment point has already been paid. record writes the status, point id, price,
 * order id, error and time; isConsumed scans every stored string for a "0" status with the same
 * point id.
 */
package me.gall.totalpay.android;

import android.content.Context;
import android.content.SharedPreferences;

import me.gall.totalpay.android.common.ConfigManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records every charges payment ("0" paid, "1" failed) so that a payment point that is not
 * repeatable is not offered again once paid.
 */
public class PayRecorder {

    private static PayRecorder instance;
    private Context context;

    public static PayRecorder getInstance(Context context) {
        if (instance == null) {
            instance = new PayRecorder();
        }
        // The context is replaced on every call, so the preference file is opened with the latest
        // caller's context.
        instance.context = context;
        return instance;
    }

    private SharedPreferences getResults() {
        return ConfigManager.getInstance(context).getResultPreferences();
    }

    public boolean isConsumed(PaymentDetail detail) {
        if (detail.isRepeatable()) {
            return false;
        }
        // The scan covers every stored record; an entry that does not parse is logged and skipped.
        for (Object value : getResults().getAll().values()) {
            try {
                JSONObject record = new JSONObject((String) value);
                if ("0".equals(record.getString("status")) && detail.getId().equals(record.getString("fid"))) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public void record(String status, PaymentDetail detail, JSONObject billing, String error) {
        try {
            JSONObject record = new JSONObject();
            record.put("status", status);
            record.put("fid", detail.getId());
            record.put("price", detail.getPrice());
            record.put("orderid", billing.optString("orderid"));
            // A null error removes the key, so successful records carry no error field.
            record.put("error", error);
            long time = System.currentTimeMillis();
            record.put("time", time);
            // The key joins order id, point id and time, so outcomes for the same order and point
            // at different moments are stored apart; a billing without an order id gives a key
            // starting with "-".
            getResults().edit().putString(record.getString("orderid") + "-" + detail.getId() + "-" + time, record.toString()).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
