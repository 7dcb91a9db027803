// Stand-in for the Alipay secure-pay client, not the real thing: no payment service is reached,
// so it answers every order as refused (resultStatus 4000), the way the client posts a result:
// from a thread of its own, after pay has returned.
package com.alipay.android;

import android.app.Activity;
import android.os.Handler;

public class MobileSecurePayer {

    public boolean a(String orderInfo, final Handler handler, final int what, Activity activity) {
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
                handler.sendMessage(handler.obtainMessage(what, "resultStatus={4000};memo={订单支付失败};result={}"));
            }
        }.start();
        return true;
    }
}
