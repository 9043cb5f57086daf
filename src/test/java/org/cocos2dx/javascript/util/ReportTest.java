/*
 * Checks the attribution reports sent by AdReportUtil and AplnReportUtil. setUp makes the
 * MockWebServer the https proxy: it answers the tunnel CONNECT, then serves TLS with a certificate
 * the client trusts, so each test enqueues only the report's answer. signedReport rebuilds the
 * expected signature from the body, and logged reads the lines the answer callback writes later on
 * the main looper, hence waitFor.
 */
package org.cocos2dx.javascript.util;

import static org.cocos2dx.javascript.AppActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.provider.Settings;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    private static final String PATH = "/growth_dispatcher/api/attribution_callback_self_built/YOUR_CALLBACK_ID/android";

    private final MockWebServer server = new MockWebServer();

    /** The server stands in for the report's host: a proxy tunnel, then TLS with a certificate trusted here. */
    @Before
    public void setUp() throws Exception {
        // The certificate names the report's host, so hostname checks pass once the tunnel is
        // open.
        HeldCertificate host = new HeldCertificate.Builder().addSubjectAlternativeName("www.csjplatform.com").build();
        // Passing true makes the server first answer as a proxy, then switch to TLS after the
        // CONNECT.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(host).build().sslSocketFactory(), true);
        // This replaces the process-wide default for HttpsURLConnection, so connections made
        // afterwards trust this certificate only.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(host.certificate()).build().sslSocketFactory());
        // This response answers the CONNECT; each test's own enqueued response then serves as the
        // report's answer, in that order.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END));
        server.start();
        System.setProperty("https.proxyHost", server.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        // A fixed ANDROID_ID makes android_id_md5 and unique_id predictable.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // Signum 1 reads the digest as positive and %032x pads leading zeros, giving the same 32
        // lowercase digits as XRDigestUtils by a separate route.
        return String.format("%032x", new BigInteger(1, digest));
    }

    /** Reads the POST, checks the md5s and the signature, and returns its body. */
    private JsonObject signedReport(String appKey) throws Exception {
        assertEquals("CONNECT", server.takeRequest(10, TimeUnit.SECONDS).getMethod());
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        assertEquals("application/json", request.getHeader("Content-Type"));
        JsonObject body = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
        assertEquals("com.jiankang.fandian", body.get("package").getAsString());
        assertFalse(body.has("package1"));
        assertEquals(md5("a1b2c3d4"), body.get("android_id_md5").getAsString());
        assertEquals(md5("oaid-9"), body.get("oaid_md5").getAsString());
        assertEquals("a1b2c3d4oaid-9", body.get("unique_id").getAsString());

        // Keys are sorted by the TreeMap, empty values are skipped, and each pair is written as
        // key=value& before secretKey=appKey is appended. For a=1, b=2, an empty c and key-1, the
        // text is a=1&b=2&secretKey=key-1. Numbers such as time_ts enter as their decimal text.
        String signed = "";
        for (Map.Entry<String, JsonElement> param : new TreeMap<>(body.asMap()).entrySet()) {
            if (!param.getValue().getAsString().isEmpty()) {
                signed += param.getKey() + "=" + param.getValue().getAsString() + "&";
            }
        }
        // The site id and the signature travel in the query, not the body.
        assertEquals(PATH + "?pg_site_id=YOUR_SITE_ID&signature=" + md5(signed + "secretKey=" + appKey),
                request.getPath());
        return body;
    }

    private static boolean logged(int type, String start) {
        return ShadowLog.getLogsForTag("AplnReportUtil").stream()
                .anyMatch(log -> log.type == type && log.msg.startsWith(start));
    }

    @Test
    public void adReportSendsSignedDeviceAndAdDetails() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":0}"));
        AdReportUtil.appKey = "key-1";
        // This is empty, so advertiser_id drops out of the signed text.
        AdReportUtil.advertiserId = "";
        AdReportUtil.oaid = "oaid-9";
        AdReportUtil.ad_id = "1001";
        AdReportUtil.campaign_name = "spring";
        AdReportUtil.initBaseInfo();
        // This is set after initBaseInfo yet expected in the body, so the report reads the field
        // when it is sent.
        AdReportUtil.imei = "865166023456789";

        AdReportUtil.reportGrowth_dispatcher();

        JsonObject body = signedReport("key-1");
        assertEquals(md5("865166023456789"), body.get("imei_md5").getAsString());
        assertEquals("1001", body.get("ad_id").getAsString());
        assertEquals("spring", body.get("campaign_name").getAsString());
        // ad_name is never set, so the key is expected to be absent rather than empty.
        assertFalse(body.has("ad_name"));
        // Both utilities are expected to log under the AplnReportUtil tag, the only tag that
        // logged reads.
        waitFor(() -> logged(Log.DEBUG, "归因上报：{\"code\":0}"));
    }

    @Test
    public void aplnReportSendsSignedDeviceDetails() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        AplnReportUtil.appKey = "key-2";
        AplnReportUtil.advertiserId = "adv-7";
        AplnReportUtil.oaid = "oaid-9";

        AplnReportUtil.reportGrowth_dispatcher();

        assertEquals("adv-7", signedReport("key-2").get("advertiser_id").getAsString());
        waitFor(() -> logged(Log.DEBUG, "归因上报：ok"));
    }

    @Test
    public void reportErrorIsLogged() throws Exception {
        // A 500 status takes the failure path, which is expected to log its prefix followed by the
        // server's body.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("busy"));
        AdReportUtil.oaid = "oaid-9";

        AdReportUtil.reportGrowth_dispatcher();

        waitFor(() -> logged(Log.ERROR, "归因上报失败:busy"));
    }
}
