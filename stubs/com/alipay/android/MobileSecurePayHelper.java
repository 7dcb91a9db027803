// Stand-in for the Alipay secure-pay client's installer check, not the real thing: its client
// (MobileSecurePayer) counts as installed.
package com.alipay.android;

import android.content.Context;

import me.gall.totalpay.android.alipay.AlipayPayment;

public class MobileSecurePayHelper {

    public MobileSecurePayHelper(Context context) {
    }

    public void detectPlugin(AlipayPayment.PluginCallback callback) {
        callback.onPluginInstalled();
    }

    public boolean isPluginInstalled() {
        return true;
    }
}
