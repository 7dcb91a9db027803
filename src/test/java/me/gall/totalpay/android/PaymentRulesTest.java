/*
 * Checks three rules of the payment code, with the app started under MidpTestRunner: how a
 * PaymentDetail reads a charge's JSON, which stored charges an offline SMS payment sends, and that
 * a billing plug-in is kept only when its download matches the listed MD5. The two later tests
 * write the app's private files before anything reads them. They then drive the app through
 * TotalpayTest's helpers (startApp, pay, waitFor, server), so they share that class's static
 * result list and message listener. Each test points HTTP away from the billing server, so each
 * ends by starting it again.
 */
package me.gall.totalpay.android;

import static me.gall.totalpay.android.TotalpayTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import billing.BillingServer;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import pellezo.az.MidpTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

/** The rules the payment jobs rest on. */
@RunWith(MidpTestRunner.class)
public class PaymentRulesTest {

    /**
     * Runs after each test, because the offline test sets the proxy port to 1 and the plug-in test
     * opens a server of its own; the next test should start from BillingServer.start() again.
     */
    @After
    public void restoreServer() throws Exception {
        BillingServer.start();
    }

    @Test
    public void aPaymentDetailReadsTheServersJsonAndAnEmptyOneReadsAsNothing() throws Exception {
        // The second constructor argument is read back as the mode, and params is a nested object
        // whose keys getParam reads one by one.
        PaymentDetail detail = new PaymentDetail(new JSONObject(
                "{\"id\":\"7\",\"type\":\"sms\",\"price\":400,\"remark\":\"r\",\"params\":{\"address\":\"106\"}}"), 1);
        // Traced: id "7", type "sms", price 400, remark "r", mode 1, address "106". The content
        // key is absent from params, so it reads null.
        assertEquals("7 sms 400 r 1 106 null", detail.getId() + " " + detail.getType() + " " + detail.getPrice() + " "
                + detail.getRemark() + " " + detail.getMode() + " " + detail.getParam("address") + " " + detail.getParam("content"));
        // With no fields at all the detail still builds: the id reads as no text, the price as 0
        // and any param as null, so a partial server answer needs no guard.
        PaymentDetail empty = new PaymentDetail(new JSONObject(), 0);
        assertEquals("|0", empty.getId() + "|" + empty.getPrice());
        assertNull(empty.getParam("address"));
    }

    /**
     * Builds one SMS charge as JSON text. The id is also the message content, so the first letter
     * of each sent SMS tells which charge paid. The more argument is spliced in after the price to
     * add fields such as carrier or repeatable. Each piece ends with a comma so pieces can be
     * joined straight into the array text.
     */
    static String charge(String id, int price, String more) {
        return "{\"id\":\"" + id + "\",\"type\":\"sms\",\"price\":" + price + more
                + ",\"params\":{\"address\":\"1066\",\"content\":\"" + id + "\"}},";
    }

    /**
     * Offline, the stored charges of this carrier that are not used up are packed greedily up to
     * the price, and paid one SMS after the other.
     */
    @Test
    public void offlineTheStoredChargesArePackedToThePriceAndPaidInTurn() throws Exception {
        BillingServer.start();
        // Points the HTTP proxy port at 1, where none of these tests listens, so the payment
        // cannot reach a server and falls back to the charges stored on the phone.
        System.setProperty("http.proxyPort", "1");
        Application app = RuntimeEnvironment.getApplication();
        // SMS charges are offered only with both permissions and a SIM operator, as in payBySms.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperator("46000");
        // The pay request asks 600. Packing greedily: A 200 (total 200); B is skipped because it
        // names carrier 2; C 300 (500); D is skipped because it is already paid and not
        // repeatable; E 100 (600); F is left because the price is reached. Hence "ACE".
        String conf = "[" + charge("A", 200, "") + charge("B", 100, ",\"carrier\":2") + charge("C", 300, "")
                + charge("D", 100, ",\"repeatable\":false") + charge("E", 100, "") + charge("F", 100, "") + "]";
        // Written before startApp, so the app finds this charge list already in place.
        OutputStream out = app.openFileOutput("totalpay.conf", Context.MODE_PRIVATE);
        out.write(conf.getBytes("UTF-8"));
        out.close();
        // Records charge D as paid once, which together with its repeatable false marks it used
        // up.
        PayRecorder.getInstance(app).record("0", new PaymentDetail(new JSONObject("{\"id\":\"D\"}"), 0), new JSONObject(), null);
        TotalpayTest.startApp();
        TotalpayTest.pay(PaymentActivity.class);
        StringBuilder sent = new StringBuilder();
        // One round per expected SMS: wait for it, clear it so the next wait sees only a new one,
        // and answer its sent intent with RESULT_OK so the next charge is sent.
        for (int i = 0; i < 3; i++) {
            waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
            ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
            shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
            // The content is the charge id, so its first letter names the charge.
            sent.append(sms.getText().charAt(0));
            app.sendOrderedBroadcast(shadowOf(sms.getSentIntent()).getSavedIntent(), null, null, null, Activity.RESULT_OK, null, null);
        }
        // The result arrives only after the last SMS is answered; these tests see 15391745 after a
        // completed payment.
        waitFor(() -> !TotalpayTest.results.isEmpty());
        assertEquals("ACE [15391745]", sent + " " + TotalpayTest.results);
    }

    /** A billing plug-in is stored only when what was downloaded has the MD5 that the plug-in list gives. */
    @Test
    public void aDownloadedPluginIsNotStoredUnlessItsMd5Matches() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // One plug-in entry with a listed MD5 and a download URL.
        String list = "[{\"billingType\":\"mmsms\",\"fileMD5\":\"0123456789abcdef0123456789abcdef\","
                + "\"downloadFileUrl\":\"http://pay.example/mmsms.jar\"}]";
        // Stored as the current list so updateBillingPlugins has a plug-in to fetch.
        OutputStream out = app.openFileOutput("billing-plugins.conf", Context.MODE_PRIVATE);
        out.write(list.getBytes("UTF-8"));
        out.close();
        // the server answers the plug-in list and the plug-in alike
        ServerSocket server = TotalpayTest.server(0, "HTTP/1.0 200 OK\r\n\r\n" + list);
        // Starts the list and download requests; the outcome is checked through the file
        // afterwards, not through a return value.
        ConfigUpdater.getInstance(app).updateBillingPlugins();
        File plugin = new File(Util.getBillingPluginsDir(app), "mmsms.jar");
        // Ends as soon as the file shows up or a network failure is logged, rather than waiting
        // out waitFor's 30 seconds.
        waitFor(() -> plugin.exists() || TotalpayTest.logged("Network problem"));
        // Closing the socket makes accept throw, which ends the serving thread's loop.
        server.close();
        assertFalse(plugin.exists());
    }
}
