/*
 * Checks at startup that the app is signed with an expected key, and reacts later through the
 * message bus. init hashes the first signing certificate with SHA-1 and Base64-encodes it. It
 * compares the result with each ';'-separated entry of the SIGN config value, then registers for
 * messages. On message 47872 with no match, it shows a warning dialog whose button exits the app,
 * logs the hash and sends a 47887 event carrying the app name and hash. A match clears all four
 * flags, so handleMessage then returns false for both codes. printCertificate is a standalone
 * helper that logs certificate fields.
 */
package org.briviro.plugin.feature;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Message;
import android.util.Log;

import com.app.base.plugin.Plugin;
import com.app.base.util.Base64Util;
import com.app.base.util.Builder;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

import org.briviro.core.ApplicationManager;
import org.briviro.core.MessageManager;
import org.briviro.core.ScreenManager;

public class SignatureCheck implements Plugin, MessageManager.Callback {

    /**
     * Message code this class listens for; when it is received while exitPending is true, the app
     * exits.
     */
    public static final int MSG_SIGNATURE_ERROR = 0x66666666;

    /**
     * All four flags start in the unverified state. init sets all of them together only when an
     * entry in SIGN matches, and no other method here writes them.
     */
    private boolean trusted = false;
    private boolean signatureVerified = false;
    private boolean reportPending = true;
    private boolean exitPending = true;
    /**
     * Base64 text of the SHA-1 digest. It stays null if anything in init throws, and that null is
     * then what handleMessage logs and puts in the event.
     */
    private String signatureHash;

    /**
     * Parses the bytes as an X.509 certificate and logs its version, public key, serial, validity
     * dates as yyyy/MM/dd, issuer DN and signature algorithm. A parse failure is printed, not
     * thrown.
     */
    public void printCertificate(byte[] data) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) cf
                    .generateCertificate(new ByteArrayInputStream(data));
            int version = cert.getVersion();
            String pKey = cert.getPublicKey().toString();
            String signNumber = cert.getSerialNumber().toString();
            String effectiveDate = sdf.format(cert.getNotBefore());
            String expireData = sdf.format(cert.getNotAfter());
            String author = cert.getIssuerDN().getName();
            String algorithm = cert.getSigAlgName();

            Log.d(getName(), "证书版本 = " + version + "\r\n" + "公钥 = " + pKey
                    + "\r\n" + "序列号 = " + signNumber + "\r\n" + " 有效期 = "
                    + effectiveDate + "\r\n" + "失效日期 = " + expireData + "\r\n"
                    + "作者 = " + author + "\r\n" + "算法名称" + algorithm);

        } catch (CertificateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getName() {
        return SignatureCheck.class.getSimpleName();
    }

    @Override
    public void init(String config) {
        Builder cb = new Builder(config);

        String signature = cb.getValue("SIGN");

        try {
            // Only the first entry of the returned signatures array is hashed.
            Signature[] s = ApplicationManager.getActivity().getPackageManager()
                    .getPackageInfo(ApplicationManager.getActivity().getPackageName(),
                            PackageManager.GET_SIGNATURES).signatures;
            // SHA-1 of the signing certificate, compared against the ';'-separated SIGN list
            signatureHash = Base64Util.encodeBytes(MessageDigest.getInstance("SHA-1").digest(s[0].toByteArray()));

            // Matching is exact string equality, so each entry must be the same Base64 text with
            // no padding spaces; for example "A;B" is tried as "A", then "B".
            for (String str : signature.split(";")) {
                if (str.equals(signatureHash)) {
                    trusted = true;
                    signatureVerified = true;
                    reportPending = false;
                    exitPending = false;

                }
            }
        } catch (Exception e) {
            // Any exception in the lookup, hashing or split lands here and leaves every flag in
            // its unverified state.
            e.printStackTrace();
        }
        // Registration happens whether or not the check passed, because handleMessage is where a
        // failure is acted on.
        MessageManager.register((MessageManager.Callback) this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 47872) {
            if (!trusted) {
                ScreenManager.showMessageDialog("警告", "您正在使用破解版产品，该产品可能会侵害您的利益，"
                        + "请打客服电话010-55550123举报。", "退出",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                ApplicationManager.exit();
                            }
                        });
                Log.d(getName(), "Invalid signature:" + signatureHash);
            }
            // This branch returns true after sending the event, so the reportPending step below
            // runs only when signatureVerified is true.
            if (!signatureVerified) {
                MessageManager.sendEvent(47887, new String[]{"SignatureCheckError",
                    "应用名称", ApplicationManager.getAppName(), "sign", signatureHash});
                return true;
            }
            if (reportPending) {
                MessageManager.sendEmptyMessage(MSG_SIGNATURE_ERROR);
                return true;
            }
        } else if (msg.what == MSG_SIGNATURE_ERROR && exitPending) {
            ApplicationManager.exit();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
    }
}
