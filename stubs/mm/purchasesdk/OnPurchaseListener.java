// Stand-in for the China Mobile MM in-app purchase SDK's listener, not the real thing: only the
// interface that PaymentActivity instantiates. The real use is in the mmiap billing plug-in.
package mm.purchasesdk;

import java.util.HashMap;

public interface OnPurchaseListener {
    void onBillingFinish(int code, HashMap info);

    void onQueryFinish(int code, HashMap info);

    void onInitFinish(int code);

    void onUnsubscribeFinish(int code);

    void onBeforeApply();

    void onAfterApply();

    void onBeforeDownload();

    void onAfterDownload();
}
