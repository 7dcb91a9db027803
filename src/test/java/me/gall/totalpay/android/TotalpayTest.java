/*
 * Drives the payment flow end to end under MidpTestRunner. Each test starts the app, sends the pay
 * request message a game would send, and works the started activities through Robolectric shadows:
 * it answers SMS sent intents and clicks views and dialogs found by resource name. Results come
 * back as MessageManager messages collected in the static results list, and uploads are checked
 * through BillingServer.requests(). A test that needs other answers opens its own server(), which
 * takes over HTTP until the test closes it and calls BillingServer.start() again. All waiting goes
 * through waitFor, which idles the main looper between polls.
 */
package me.gall.totalpay.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import billing.BillingServer;

import com.app.base.messaging.SmsMessage;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import me.gall.totalpay.android.alipay.SmsPayment;

import org.briviro.core.ApplicationManager;
import org.briviro.core.MessageManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import pellezo.az.AppActivity;
import pellezo.az.MidpTestRunner;

/** The payment jobs, started as the app starts them, against the billing server's stand-in. */
@RunWith(MidpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TotalpayTest {

    /**
     * Holds the codes 15391745 and 15391746 seen since the last startApp. In these tests the first
     * follows a completed payment and the second a refused or cancelled one. It is a copy-on-write
     * list because the message listener fills it while the test thread reads it.
     */
    static final List<Integer> results = new CopyOnWriteArrayList<Integer>();
    /**
     * Static, so the listener is registered only once even though startApp runs before every test.
     * Without it, each test would add another listener and each result would be counted once per
     * listener.
     */
    static boolean listening;

    @Before
    public void start() throws Exception {
        // Started first so the fetches the app makes at startup reach the billing server.
        BillingServer.start();
        startApp();
    }

    static void startApp() {
        // Cleared on each start so a test sees only the results of its own payments.
        results.clear();
        if (!listening) {
            listening = true;
            MessageManager.register(msg -> {
                if (msg.what == 15391745 || msg.what == 15391746) {
                    results.add(msg.what);
                }
                return false;
            });
        }
        // setup() takes AppActivity through create, start and resume, which starts the app.
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    /**
     * Polls up to 600 times with a 50 ms sleep each, about 30 seconds, idling the main looper each
     * time so posted work and broadcasts run. A final idle and check fail the test if the
     * condition never held.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    static View find(Activity activity, String id) {
        // getIdentifier gives 0 for a name the package does not define, and findViewById(0) gives
        // null. So this returns null both for unknown names and for views not yet inflated, which
        // lets waitFor poll on it.
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", "pellezo.az"));
    }

    /** Sends the game's pay request, as the runtime passes on a J2ME SMS, and starts what it starts. */
    static <T extends Activity> T pay(Class<T> type) {
        // The body carries fields split by ":::": product, a second field "all", description and
        // price 600. The payment screen shows these as 宝剑, 一把好剑 and 6.00元, the price divided by
        // 100.
        MessageManager.sendMessage(15391744, new SmsMessage("sms://10660000", "宝剑:::all:::一把好剑:::600"));
        // Idling delivers the message, so the activity start it triggers is recorded before next
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return next(type);
    }

    static <T extends Activity> T next(Class<T> type) {
        // Takes the oldest unread started intent, so each call consumes one start; the assertion
        // fails if the app started some other activity.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The payment screen once it lists the payments. */
    static PaymentActivity openPaymentScreen() throws InterruptedException {
        final PaymentActivity screen = pay(PaymentActivity.class);
        // The list view exists only once the payment choices are shown, so find returns null until
        // then.
        waitFor(() -> find(screen, "tp_list_content") != null);
        return screen;
    }

    static boolean uploaded(int cliState) {
        // Matches a recorded request such as a POST to /payserver/tpbilling/12 whose body holds
        // "cliState":4. In these tests 1 is uploaded after a completed SMS payment and 4 after a
        // refused one.
        return BillingServer.requests().stream().anyMatch(r -> r.matches("POST /payserver/tpbilling/\\d+ .*\"cliState\":" + cliState + ".*"));
    }

    static String text(Activity activity, String id) {
        return ((TextView) find(activity, id)).getText().toString();
    }

    static void choose(PaymentActivity screen, int item) {
        ListView list = (ListView) find(screen, "tp_list_content");
        // A null view is enough for the list's item listener as used here; the position and the id
        // are both the item index.
        list.performItemClick(null, item, item);
    }

    @Test
    public void payRequestOpensThePaymentScreenWithProductAndPrice() throws Exception {
        // The logcat recorder checked below writes only to mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PaymentActivity screen = openPaymentScreen();
        assertEquals("宝剑", text(screen, "tp_intro_product"));
        assertEquals("6.00元", text(screen, "tp_intro_price"));
        assertEquals("一把好剑", text(screen, "tp_intro_msg"));
        // no SIM: Alipay, card recharge and the QR proxy
        assertEquals(3, ((ListView) find(screen, "tp_list_content")).getAdapter().getCount());
        // the payment screen starts the logcat recorder, which writes to the external storage
        waitFor(() -> new File(Environment.getExternalStorageDirectory(), "Totalpay/TPLogcat0.log").exists());
    }

    /** Gives the phone a SIM and the SMS permissions, pays and answers each SMS sent with the next result given. */
    static PaymentActivity payBySms(int... results) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without both permissions and a SIM operator no SMS charge is offered, as the no-SIM test
        // shows.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS);
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        shadowOf(phone).setSimOperator("46000");
        shadowOf(phone).setSubscriberId("460001234567890");
        // The screen is returned as soon as it is built; the SMS rounds below run while it works.
        PaymentActivity screen = pay(PaymentActivity.class);
        for (int result : results) {
            // Each round waits for a new SMS and clears it so the next round cannot see it again.
            // It checks the SMS goes to 10660000 with a text like TP123-1, then answers its sent
            // intent with the given result code.
            waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
            ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
            shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
            assertTrue(sms.getText(), (sms.getDestinationAddress() + " " + sms.getText()).matches("10660000 TP\\d+-\\d"));
            // Sent as an ordered broadcast with its result code set, which the app's sent receiver
            // reads as the outcome of the send.
            app.sendOrderedBroadcast(shadowOf(sms.getSentIntent()).getSavedIntent(), null, null, null, result, null, null);
        }
        return screen;
    }

    @Test
    public void smsPaymentEndsFailedAndTheOtherPaymentsAreOffered() throws Exception {
        // with a SIM, the carrier's SMS charge is tried first
        final PaymentActivity screen = payBySms(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        // After the failed SMS the payment list is shown in its place.
        waitFor(() -> find(screen, "tp_list_content") != null);
        // the SMS charges left, Alipay, card recharge and the QR proxy
        assertEquals(4, ((ListView) find(screen, "tp_list_content")).getAdapter().getCount());
    }

    @Test
    public void smsChargesAddingUpToTheAmountCompleteThePayment() throws Exception {
        // Three OK reports, one for each SMS the charges for 600 take.
        payBySms(Activity.RESULT_OK, Activity.RESULT_OK, Activity.RESULT_OK);
        // Done only when the payment is reported and an upload with cliState 1 carries
        // paymentActAmt 600, the full price.
        waitFor(() -> results.contains(15391745) && BillingServer.requests().stream()
                .anyMatch(r -> r.matches(".*\"cliState\":1.*") && r.matches(".*\"paymentActAmt\":600.*")));
    }

    /** The phone does not report the SMS sent within the time allowed: the payment fails and a late report is not taken. */
    @Test
    public void anSmsNotReportedInTimeFailsAndItsLateReportIsHeardByNoOne() throws Exception {
        // No results are passed, so the SMS is sent but never answered.
        final PaymentActivity screen = payBySms();
        waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
        // The intent the app waits to receive for this SMS, kept so the test can check afterwards
        // that nothing listens for it.
        Intent sent = shadowOf(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent()).getSavedIntent();
        // Reflection reaches the payment in progress on the screen and its timeout task, instead
        // of waiting out the real timer.
        Field adapter = PaymentActivity.class.getDeclaredField("paymentAdapter");
        Field timeout = SmsPayment.class.getDeclaredField("timeoutTask");
        adapter.setAccessible(true);
        timeout.setAccessible(true);
        TimerTask task = (TimerTask) timeout.get(adapter.get(screen));
        // Cancelled first so the timer does not run it a second time; run then performs the
        // timeout immediately.
        task.cancel();
        task.run(); // its 18 seconds are up
        waitFor(() -> find(screen, "tp_list_content") != null);
        // The sent receiver has been removed, so a late report for this SMS would reach nothing.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(sent));
    }

    /** The billing request gets an answer that cannot be read: a retry asks again and pays only what the new answer lists. */
    @Test
    public void aRetriedBillingRequestDropsTheChargesOfTheAnswerThatFailed() throws Exception {
        // A 201 answer with a charge list, which the test expects the payment to treat as a failed
        // request and answer with the retry dialog. Its charge content X would show in a sent SMS
        // if its charges were kept.
        ServerSocket broken = server(0, "HTTP/1.0 201 Created\r\n\r\n{\"id\":1,\"charges\":[{\"id\":\"9\",\"type\":\"sms\",\"price\":600,"
                + "\"params\":{\"address\":\"10660000\",\"content\":\"X\"}}]}");
        PaymentActivity screen = payBySms();
        // In this flow the alert's left button retries.
        waitFor(() -> inDialog(screen, "tp_alert_left_btn") != null);
        broken.close();
        // The retry reaches the billing server again, whose charges give texts like TP123-1.
        BillingServer.start();
        inDialog(screen, "tp_alert_left_btn").performClick();
        waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
        // A text of X would mean the failed answer's charge was paid.
        assertTrue(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText().matches("TP\\d+-1"));
    }

    /** The billing server refuses the billing request and the player cancels, with the result uploaded before the end (FORCE_ONLINE) or after. */
    @Test
    public void cancellingAfterARefusedBillingRequestEndsThePaymentOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Waits for the startup read of channel settings so it cannot overlap the first payment.
        waitFor(() -> logged("Channel config read"));
        ServerSocket refusing = server(0, "HTTP/1.0 500 Error\r\n\r\n");
        // Round one runs with the channel settings fetched at startup. Round two runs with
        // FORCE_ONLINE true written to channel.conf and the manager initialised again.
        for (int i = 0; i < 2; i++) {
            results.clear();
            final PaymentActivity screen = pay(PaymentActivity.class);
            // With the request refused, the payment shows an alert whose right button cancels.
            waitFor(() -> inDialog(screen, "tp_alert_right_btn") != null);
            inDialog(screen, "tp_alert_right_btn").performClick();
            // Each round must report exactly one failure code by the time the screen is finishing.
            waitFor(() -> screen.isFinishing() && !results.isEmpty());
            assertEquals("[15391746]", results.toString());
            OutputStream out = app.openFileOutput("channel.conf", Context.MODE_PRIVATE);
            out.write("{\"FORCE_ONLINE\":true}".getBytes("UTF-8"));
            out.close();
            // Cleared so the wait below sees the read done by this init, not the earlier one.
            ShadowLog.clear();
            TotalPayManager.init(ApplicationManager.getActivity());
            waitFor(() -> logged("Channel config read"));
        }
        // Closing the refusing server and starting the billing server returns HTTP to it before
        // the manager reads its settings once more.
        refusing.close();
        BillingServer.start();
        ShadowLog.clear();
        TotalPayManager.init(ApplicationManager.getActivity());
        waitFor(() -> logged("Channel config read"));
    }

    @Test
    public void alipayEndsRefusedAndTheFailureIsUploadedAndReported() throws Exception {
        PaymentActivity screen = openPaymentScreen();
        // Item 0 is Alipay, the first of the three choices offered without a SIM.
        choose(screen, 0);
        // Waits for both the failure code and an upload with cliState 4.
        waitFor(() -> results.contains(15391746) && uploaded(4));
        assertEquals("[15391746]", results.toString());
        assertTrue(screen.isFinishing());
        // the "paying" dialog came before the client's answer and is gone with it
        assertTrue(ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cardRechargeRefusesAnEmptyCardNumberAndItsPollEndsOnTheFailPage() throws Exception {
        final PaymentActivity screen = openPaymentScreen();
        // Item 1 is card recharge.
        choose(screen, 1);
        waitFor(() -> find(screen, "tp_yeepaycp_confirm_button") != null);
        ((Spinner) find(screen, "tp_yeepaycp_cardtype")).setSelection(1);
        // Idling lets the spinner's selection listener run before the form is submitted.
        shadowOf(Looper.getMainLooper()).idle();
        // With no card number typed, the form stops at the toast "卡号未填写" (card number not filled
        // in) before any request is made.
        find(screen, "tp_yeepaycp_confirm_button").performClick();
        assertEquals("卡号未填写", ShadowToast.getTextOfLatestToast());
        ((EditText) find(screen, "tp_yeepaycp_cardno")).setText("12345678901234567");
        ((EditText) find(screen, "tp_yeepaycp_cardpwd")).setText("123456789012345678");
        // A 17-digit number and an 18-digit password pass the form. Once polling ends, the result
        // page shows the refusal "卡号或密码错误" (card number or password wrong).
        find(screen, "tp_yeepaycp_confirm_button").performClick();
        waitFor(() -> find(screen, "tp_yeepaycp_fail_reason") != null);
        assertTrue(text(screen, "tp_yeepaycp_fail_reason"), text(screen, "tp_yeepaycp_fail_reason").contains("卡号或密码错误"));
        // Leaving the fail page ends the payment, which is reported as failed and uploaded with
        // cliState 4.
        find(screen, "tp_yeepaycp_back_button").performClick();
        waitFor(() -> results.contains(15391746) && uploaded(4));
    }

    @Test
    public void qrProxyShowsItsQrCodeAndEndsUnpaid() throws Exception {
        PaymentActivity screen = openPaymentScreen();
        // Item 2 is the QR proxy, which finishes the payment screen and starts
        // MobileProxyActivity.
        choose(screen, 2);
        assertTrue(screen.isFinishing());
        final MobileProxyActivity proxy = next(MobileProxyActivity.class);
        assertEquals("6.00元", text(proxy, "tp_intro_price"));
        // Two clicks on the same button move through two steps to the QR code.
        find(proxy, "tp_mobilepay_btn_1").performClick();
        find(proxy, "tp_mobilepay_btn_1").performClick();
        Bitmap qr = ((BitmapDrawable) ((ImageView) find(proxy, "tp_proxypay_code_img")).getDrawable()).getBitmap();
        // Read as 600 by 600 pixels; getPixels throws if the bitmap is smaller than that.
        int[] pixels = new int[600 * 600];
        qr.getPixels(pixels, 0, 600, 0, 0, 600, 600);
        // The code must hold both an opaque blue pixel (0xff0000ff) and a fully transparent one
        // (0).
        assertTrue(IntStream.of(pixels).anyMatch(p -> p == 0xff0000ff) && IntStream.of(pixels).anyMatch(p -> p == 0));
        // This button hides the code image, which the wait below checks.
        find(proxy, "tp_mobilepay_btn_2_2").performClick();
        waitFor(() -> find(proxy, "tp_proxypay_code_img").getVisibility() == View.GONE);
        // Closing without paying reports the failure code.
        find(proxy, "tp_mobileproxy_close_btn").performClick();
        waitFor(() -> results.contains(15391746));
    }

    /** The third step waits for the late random code off the UI thread, behind a progress dialog; back and OK leave once. */
    @Test
    public void qrProxyWaitsForItsCodeBehindAProgressDialogAndItsBackKeyCancelsOnce() throws Exception {
        // Picks the QR proxy; its activity is built below by hand so the controller can destroy it
        // later.
        choose(openPaymentScreen(), 2);
        // Answers each call after 1000 ms with the random code 123456.
        ServerSocket slow = server(1000, "HTTP/1.0 200 OK\r\n\r\n123456");
        ActivityController<MobileProxyActivity> controller = Robolectric.buildActivity(MobileProxyActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        MobileProxyActivity proxy = controller.get();
        find(proxy, "tp_mobilepay_btn_1").performClick();
        find(proxy, "tp_mobilepay_btn_1").performClick();
        // The second click starts the slow request, and idling shows the progress dialog before
        // the answer can arrive.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Done once the code is logged as received and the progress dialog is gone, so the request
        // ran off the main thread while the dialog showed.
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("\"randomCode\":\"123456\""))
                && !ShadowDialog.getLatestDialog().isShowing());
        slow.close();
        // The back key raises a confirm alert, and its left button leaves.
        proxy.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        inDialog(proxy, "tp_alert_left_btn").performClick();
        assertTrue(proxy.isFinishing());
        // Destroying the finished activity must not report a second result, which the exact list
        // check below proves.
        controller.destroy();
        waitFor(() -> !results.isEmpty());
        assertEquals("[15391746]", results.toString());
    }

    @Test
    public void configFilesAreFetchedFromTheBillingServerAndStored() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Each of the five settings files is written once the startup fetches end.
        waitFor(() -> Stream.of("channel.conf", "billing-plugins.conf", "escrow.conf", "blacklist.conf", "totalpay.conf")
                .allMatch(f -> app.getFileStreamPath(f).exists()));
        // The recorded request line for the channel settings; the trailing space follows the path.
        assertTrue(BillingServer.requests().contains("GET /payserver/channel/1000 "));
    }

    /** A billing server in the stand-in's place that answers each call, after the delay given, with the response given. */
    static ServerSocket server(long delay, String response) throws Exception {
        // Port 0 picks a free port; the server is bound to loopback with a backlog of 50.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // One thread serves the calls one after another.
        new Thread(() -> {
            try {
                while (true) {
                    Socket call = server.accept();
                    String head = "";
                    // Reads the request head byte by byte until the blank line that ends it, or
                    // until end of stream.
                    for (int c; !head.endsWith("\r\n\r\n") && (c = call.getInputStream().read()) >= 0; ) {
                        head += (char) c;
                    }
                    // When Content-Length gives a body, it is read in full before answering; for
                    // example, Content-Length: 42 reads 42 bytes. Without the header nothing more
                    // is read.
                    Matcher length = Pattern.compile("(?i)content-length: *(\\d+)").matcher(head);
                    call.getInputStream().readNBytes(length.find() ? Integer.parseInt(length.group(1)) : 0);
                    // The delay comes after the request is read, so the client waits this long for
                    // its answer.
                    Thread.sleep(delay);
                    call.getOutputStream().write(response.getBytes("UTF-8"));
                    // Every call gets the same response and is then closed, so the client reads to
                    // end of stream.
                    call.close();
                }
            } catch (Exception e) {
                // the test has ended
            }
        }).start();
        // The app's HTTP goes through this port from now on, until something sets the property
        // again; tests call BillingServer.start() after closing this server.
        System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
        return server;
    }

    static View inDialog(Activity activity, String id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null while no dialog is showing, so waitFor can poll for a dialog's button.
        return dialog == null || !dialog.isShowing() ? null : dialog.findViewById(activity.getResources().getIdentifier(id, "id", "pellezo.az"));
    }

    static boolean logged(String text) {
        // A prefix match on the message, so "Channel config read" also matches longer lines that
        // begin with it.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith(text));
    }

    @Test
    public void channelSettingsAreReadOnceTheirDownloadHasEnded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The startup read is awaited first, so the read waited for below is the only one in the
        // cleared log.
        waitFor(() -> logged("Channel config read"));
        // a new install on a network where each answer takes a second
        ServerSocket slow = server(1000, "HTTP/1.0 200 OK\r\n\r\n{}");
        // Removing the stored settings forces init to download them before it can read them.
        app.deleteFile("channel.conf");
        ShadowLog.clear();
        TotalPayManager.init(app);
        // Either message ends the wait. The assertion below then requires that the read came,
        // meaning init waited for the slow download instead of reporting no settings.
        waitFor(() -> logged("Channel config read") || logged("No channel config yet"));
        slow.close();
        BillingServer.start();
        assertTrue(logged("Channel config read"));
    }
}
