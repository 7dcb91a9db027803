package org.briviro.plugin.feature;

import com.app.base.plugin.Plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the payment plug-ins: it sends message 61697 with itself, and each payment plug-in
 * answers with addPayment. A payment reports 61698 when complete and 61699 when it failed.
 */
public abstract class AbstractPaymentManager {

    /**
     * Payments are kept in the order they were added; the same payment added twice is listed
     * twice.
     */
    protected final List<Payment> payments = new ArrayList<Payment>();

    public interface Payment extends Plugin {
        String getPaymentName();

        void pay();
    }

    public void addPayment(Payment payment) {
        payments.add(payment);
    }
}
