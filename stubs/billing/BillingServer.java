// Stand-in for the totalpay billing server (pay.example, www.payserver.example), not the real
// thing: a small HTTP server on 127.0.0.1 that the app reaches through the JVM's http.proxyHost
// and http.proxyPort. It answers the SDK's calls so that every payment it decides ends unpaid or
// refused (an SMS charge is decided by the phone that sends it), and serves no billing plug-in code.
package billing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BillingServer {

    private static HttpServer server;
    private static final AtomicInteger ids = new AtomicInteger();
    private static final List<String> requests = new ArrayList<String>();
    private static String escrows;

    /** Starts the server once, points the JVM's HTTP proxy at it and returns its port. */
    public static synchronized int start() throws Exception {
        if (server == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            KeyPair keys = generator.generateKeyPair();
            escrows = "[{\"id\":\"201\",\"type\":\"alipayws\",\"remark\":\"支付宝\",\"params\":{\"partner\":\"2088000000000000\","
                    + "\"seller\":\"pay@pay.example\",\"rsa_private\":\"" + Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded())
                    + "\",\"rsa_public\":\"" + Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()) + "\"}},"
                    + "{\"id\":\"202\",\"type\":\"yeepaycp\",\"remark\":\"充值卡\",\"params\":{\"MerId\":\"10000000\",\"MerKey\":\"key\"}},"
                    + "{\"id\":\"203\",\"type\":\"agent\",\"remark\":\"代付\"}]";
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", BillingServer::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server.getAddress().getPort();
    }

    /** The calls received so far, each "METHOD path?query body". */
    public static List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    // The SMS charges for a device with a SIM (its billing has an IMSI): one SMS a unit of 2 yuan
    // (200 fen), adding up to the amount the billing names.
    private static String charges(String billing, int id) {
        Matcher amount = Pattern.compile("\"paymentamt\":(\\d+)").matcher(billing);
        int left = amount.find() && !billing.contains("\"imsi\":\"\"") ? Integer.parseInt(amount.group(1)) : 0;
        StringBuilder charges = new StringBuilder("[");
        for (int n = 1; left > 0; left -= 200, n++) {
            charges.append(n > 1 ? "," : "").append("{\"id\":\"").append(100 + n).append("\",\"type\":\"sms\",\"price\":")
                    .append(Math.min(left, 200)).append(",\"remark\":\"短信\",\"params\":{\"address\":\"10660000\",\"content\":\"TP")
                    .append(id).append('-').append(n).append("\"}}");
        }
        return charges.append(']').toString();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        synchronized (requests) {
            requests.add(method + " " + path + (exchange.getRequestURI().getQuery() == null ? "" : "?" + exchange.getRequestURI().getQuery())
                    + " " + body);
        }
        String call = path.replaceFirst("^/payserver/", "");
        int code = 200;
        String reply;
        if (call.equals("tpbilling") && method.equals("POST")) {
            code = 201;
            int id = ids.incrementAndGet();
            reply = body.contains("\"cliState\"") ? "{\"id\":" + id + "}"
                    : "{\"id\":" + id + ",\"charges\":" + charges(body, id) + ",\"escrows\":" + escrows + "}";
        } else if (call.matches("tpbilling/\\d+") && method.equals("POST")) {
            reply = body.contains("\"cliState\":6") ? "{\"orderid\":\"tp" + call.substring(10) + "-" + System.nanoTime() + "\"}" : "{}";
        } else if (call.matches("tpbilling/\\d+")) {
            reply = "{\"serState\":\"2\",\"failRemark\":\"卡号或密码错误\"}";
        } else if (call.equals("mobileProxy/randomCode")) {
            reply = String.valueOf(100000 + new Random().nextInt(900000));
        } else if (call.matches("mobileProxy/.+/order")) {
            reply = "{\"cliState\":0,\"paymentActAmt\":0}";
        } else if (call.startsWith("channel/")) {
            reply = "{}";
        } else if (call.startsWith("escrow/")) {
            reply = escrows;
        } else if (call.startsWith("payments/") || call.startsWith("carrier/") || call.equals("blacklist")) {
            reply = "[]";
        } else if (path.equals("/cardpro/req.jsp")) {
            reply = "订单的提交状态[r1_Code：1]";
        } else {
            code = 404;
            reply = "";
        }
        byte[] bytes = reply.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
