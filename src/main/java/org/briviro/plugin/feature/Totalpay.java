/*
 * Connects the app's message bus to TotalPayManager for payments. init copies optional config keys
 * into fields or manager settings, initializes the manager and registers for messages. Message
 * 15391744 starts pay(), optionally after overriding the request fields from an SmsMessage;
 * message 61697 adds this object to an AbstractPaymentManager. Cancel and fail callbacks post
 * 15391746 and 61699, and complete posts 15391745 and 61698. Every callback except onSuccess with
 * a detail-less result also sends a 47887 event with app name and carrier, and onSuccess sends its
 * own event either way. The fields hold the last request and result across calls.
 */
package org.briviro.plugin.feature;

import android.os.Message;
import android.util.Log;

import com.app.base.messaging.SmsMessage;
import com.app.base.util.Builder;

import me.gall.totalpay.android.PaymentDetail;
import me.gall.totalpay.android.TotalPayManager;
import me.gall.totalpay.android.Util;

import org.briviro.core.ApplicationManager;
import org.briviro.core.MessageManager;

public class Totalpay implements TotalPayManager.TotalPayListener, MessageManager.Callback, AbstractPaymentManager.Payment {

    /**
     * A value of 0 means unset; pay() replaces it with 400.
     */
    private int price;
    private String productName;
    private String type;
    private String message;
    private String orderId;
    private String remark;
    private int paidPrice;
    private String carrierName;
    /**
     * Indexed by PaymentDetail.getMode(): phone bill, third-party payment, disabled.
     */
    private static final String[] modeNames = new String[]{"话费", "第三方支付", "禁用"};

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public String getPaymentName() {
        return getName();
    }

    @Override
    public void init(String config) {
        // Every key is optional and an absent key leaves the field or setting as it was. A
        // non-numeric PRICE throws out of init before the manager is initialized or registered.
        Builder values = new Builder(config);
        String value = values.getValue("PRICE");
        if (value != null) {
            price = Integer.parseInt(value);
        }
        value = values.getValue("CID");
        if (value != null) {
            TotalPayManager.setChannelId(ApplicationManager.getActivity(), value);
        }
        value = values.getValue("PRODUCT");
        if (value != null) {
            productName = value;
        }
        value = values.getValue("TYPE");
        if (value != null) {
            type = value;
        }
        value = values.getValue("MSG");
        if (value != null) {
            message = value;
        }
        value = values.getValue("TEST");
        if (value != null) {
            // Channel id and test mode are both applied before TotalPayManager.init is called.
            TotalPayManager.setTestMode(ApplicationManager.getActivity(), Boolean.parseBoolean(value));
        }
        try {
            TotalPayManager.init(ApplicationManager.getActivity());
        } catch (Exception e) {
            // A failed manager init is only printed; blacklist handling and registration still
            // run.
            e.printStackTrace();
        }
        value = values.getValue("BLACKLIST");
        // Blacklisting is disabled only when the key is present and parses as false, so any text
        // other than "true" (any case), such as "no", disables it.
        if ((value != null) && (!Boolean.parseBoolean(value))) {
            TotalPayManager.disableBlacklist(ApplicationManager.getActivity());
        }

        MessageManager.register(this);
    }

    @Override
    public void onDestroy() {
        TotalPayManager.destroy();
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 15391744) {
            // With no SMS object the payment uses the fields as they currently stand.
            if (msg.obj == null) {
                pay();
            } else {
                SmsMessage sms = (SmsMessage) msg.obj;
                String number = sms.getAddress();
                if (number.startsWith("sms://")) {
                    number = number.substring(6);
                }
                if (number.startsWith("+86")) {
                    number = number.substring(3);
                }
                // Messages to ordinary mobile numbers are not handled here
                if ((number.length() == 11)
                        && ((number.startsWith("13")) || (number.startsWith("15"))
                        || (number.startsWith("18")) || (number.startsWith("14")))) {
                    return false;
                }
                String content = sms.getText();
                try {
                    // Either "product:::type:::message:::price" or a bare price
                    if (content.contains(":::")) {
                        // With fewer than four parts the index error is caught below, but earlier
                        // fields keep their new values; "Gem:::1:::hi" sets productName, type and
                        // message, then fails on fields[3].
                        String[] fields = content.split(":::");
                        productName = fields[0];
                        type = fields[1];
                        message = fields[2];
                        price = Integer.parseInt(fields[3]);
                    } else {
                        price = Integer.parseInt(content);
                    }
                } catch (Exception e) {
                    // After a parse failure, pay() still runs with the previous price and fields.
                    Log.w(getName(), "Sms content is not valid price no[" + sms.getText() + "]." + e);
                }
                pay();
            }
            return true;
        } else if (msg.what == 61697) {
            ((AbstractPaymentManager) msg.obj).addPayment(this);
        }
        // Message 61697 also ends here, so false is returned even after this object has been
        // added.
        return false;
    }

    @Override
    public void pay() {
        // Defaults are written back into the fields, so they persist for later calls.
        if (price == 0) {
            price = 400;
        }
        if (productName == null) {
            productName = ApplicationManager.getAppName();
        }
        try {
            // The carrier is captured per attempt so that every callback reports the carrier of
            // the current payment.
            carrierName = Util.getCarrierName();
            TotalPayManager.pay(price, productName, type, message, this);
        } catch (Exception e) {
            e.printStackTrace();
            // A payment that throws is reported exactly like a user cancel.
            onCancel();
        }
    }

    @Override
    public void onCancel() {
        MessageManager.sendMessage(MessageManager.obtainMessage(15391746, null));
        // The obj is this instance, unlike the first message, which carries null.
        MessageManager.sendMessage(MessageManager.obtainMessage(61699, this));
        MessageManager.sendEvent(47887, new String[]{"TotalpayCancel", "应用名称", ApplicationManager.getAppName(),
            "运营商", carrierName});
        Log.d(getName(), "Totalpay cancel." + orderId);
    }

    @Override
    public void onComplete(int totalPaid) {
        MessageManager.sendMessage(MessageManager.obtainMessage(15391745, null));
        MessageManager.sendMessage(MessageManager.obtainMessage(61698, this));
        // The "total" value joins app name and totalPaid with an underscore, for example app "X"
        // and 400 give "X_400", while "总价" reports the requested price, not totalPaid.
        MessageManager.sendEvent(47887, new String[]{"TotalpayComplete", "total",
            (ApplicationManager.getAppName() + "_") + totalPaid, "应用名称", ApplicationManager.getAppName(), "运营商", carrierName,
            "总价", String.valueOf(price)});
    }

    @Override
    public void onFail(String msg, PaymentDetail paymentDetail) {
        // Without details the fields get placeholders "-1", unknown and 0, and the type is
        // reported as unknown.
        if (paymentDetail == null) {
            orderId = "-1";
            remark = "未知";
            paidPrice = 0;
        } else {
            orderId = paymentDetail.getId();
            remark = paymentDetail.getRemark();
            if (remark == null) {
                remark = "";
            }
            paidPrice = paymentDetail.getPrice();
        }
        MessageManager.sendMessage(MessageManager.obtainMessage(15391746, null));
        MessageManager.sendMessage(MessageManager.obtainMessage(61699, this));
        MessageManager.sendEvent(47887, new String[]{"TotalpayFail", "应用名称", ApplicationManager.getAppName(),
            "fid", orderId, "价格", String.valueOf(paidPrice), "运营商",
            carrierName, "类型", paymentDetail == null ? "未知" : modeNames[paymentDetail.getMode()]});
        Log.d(getName(), "Totalpay fail..." + orderId);
    }

    @Override
    public void onSuccess(PaymentDetail paymentDetail) {
        if (paymentDetail == null) {
            // Success sends no bus messages; a detail-less result gets its own event with device
            // model and IMEI.
            MessageManager.sendEvent(47887,
                new String[]{"TotalpayEmpty", "应用名称", ApplicationManager.getAppName(), "运营商",
                carrierName, "机型", ApplicationManager.getDeviceModel(), "IMEI", ApplicationManager.getIMEI()});
        } else {
            orderId = paymentDetail.getId();
            remark = paymentDetail.getRemark();
            if (remark == null) {
                remark = "";
            }
            paidPrice = paymentDetail.getPrice();
            // A detail whose type is "mercury" is reported with a price of 0.
            if (paymentDetail.getType().equals("mercury")) {
                paidPrice = 0;
            }
            MessageManager.sendEvent(47887,
                new String[]{"TotalpaySuccess", "应用名称", ApplicationManager.getAppName(), "fid",
                orderId, "价格", String.valueOf(paidPrice), "运营商", carrierName,
                "类型", modeNames[paymentDetail.getMode()]});
        }
        // When the detail was null, orderId still holds the value from an earlier callback.
        Log.d(getName(), "Totalpay success." + orderId);
    }
}
