/*
 * Drives AppActivity under Robolectric with an intent that carries upgrade extras, then checks the
 * dialog it shows: its texts, the download and installer intent, the network-error toast, and
 * closing. start builds the activity and fetches the dialog by its upgrade tag. waitFor lets
 * background work finish by sleeping and draining the main looper, where results from other
 * threads land.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jiankang.fandian.R;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.cocos2dx.javascript.fragment.DownloadTaskDialogFragment;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    /** Idles the main thread until done, for work that other threads hand to it. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean ok;
        // The condition is checked before each sleep, so there are at most 201 checks and 200
        // sleeps of 50 ms, about 10 seconds. If done first holds on the third check, the loop has
        // slept twice.
        for (int i = 0; !(ok = done.getAsBoolean()) && i < 200; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // ok keeps the last check, so a condition still false after the 200th sleep fails the test
        // here.
        assertTrue(ok);
    }

    @Before
    public void setUp() throws Exception {
        // the report at start goes to a local port where nothing listens
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).mkdirs();
    }

    private DownloadTaskDialogFragment start(String url, String size) {
        // The remark holds a backslash followed by n, not a newline; the first test expects the
        // dialog to show a real line break there.
        Intent intent = new Intent()
                .putExtra("versionName", "1.0.1")
                .putExtra("remark", "修复问题\\n提升速度")
                .putExtra("url", url)
                .putExtra("title", "发现新版本")
                .putExtra("size", size);
        // setup() drives the activity through onCreate to onResume, so the dialog is shown before
        // the tag lookup.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class, intent).setup().get();
        return (DownloadTaskDialogFragment) activity.getFragmentManager().findFragmentByTag("upgrade");
    }

    private static String text(DownloadTaskDialogFragment dialog, int id) {
        return ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsUpgradeDialogAndSendsReport() throws Exception {
        DownloadTaskDialogFragment dialog = start("http://127.0.0.1/app.apk", "12.5M");

        assertTrue(dialog.getDialog().isShowing());
        assertEquals("发现新版本", text(dialog, R.id.textView1));
        assertEquals("12.5M", text(dialog, R.id.textView2));
        assertEquals("修复问题\n提升速度", text(dialog, R.id.textView3));
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.progressBar).getVisibility());
        // The first ReportUtil log must carry Action=Upgrade, so the dialog's event is expected
        // before any other event is logged.
        assertTrue(ShadowLog.getLogsForTag("ReportUtil").get(0).msg.contains("Action=Upgrade"));
        // The launch report goes to the port set in setUp, where nothing listens, so it is
        // expected to fail and log its error.
        waitFor(() -> ShadowLog.getLogsForTag("AplnReportUtil").stream()
                .anyMatch(log -> log.type == Log.ERROR && log.msg.startsWith("归因上报失败:")));
    }

    @Test
    public void emptySizeIsHidden() {
        DownloadTaskDialogFragment dialog = start("http://127.0.0.1/app.apk", "");

        assertEquals(View.GONE, dialog.getView().findViewById(R.id.textView2).getVisibility());
    }

    @Test
    public void upgradeDownloadsAndStartsInstaller() throws Exception {
        byte[] apk = new byte[10000];
        // The last byte is 7, so a short or zero-filled file fails the byte comparison below.
        apk[9999] = 7;
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
            server.start();
            DownloadTaskDialogFragment dialog = start(server.url("/app.apk").toString(), "10K");
            View view = dialog.getView();

            view.findViewById(R.id.button).performClick();

            assertEquals(View.GONE, view.findViewById(R.id.button).getVisibility());
            assertEquals(View.VISIBLE, view.findViewById(R.id.button2).getVisibility());
            Intent[] install = new Intent[1];
            // The array slot lets the lambda keep the intent it finds, since a captured local must
            // be effectively final.
            waitFor(() -> (install[0] = shadowOf(dialog.getActivity()).getNextStartedActivity()) != null);
            waitFor(() -> "安装中，请稍后...".equals(text(dialog, R.id.textView4)));
            assertEquals(100, ((ProgressBar) view.findViewById(R.id.progressBar)).getProgress());

            File file = new File(Environment.getExternalStorageDirectory(), "Download/updateDemo.apk");
            assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
            assertEquals(Intent.ACTION_VIEW, install[0].getAction());
            assertEquals("application/vnd.android.package-archive", install[0].getType());
            // The installer must get a content URI from the app's file provider with a read grant,
            // not a file path.
            assertEquals("com.jiankang.fandian.fileprovider", install[0].getData().getAuthority());
            assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }
    }

    @Test
    public void failedDownloadShowsNetworkToast() throws Exception {
        int port;
        // This uses a port that has just been freed, so connecting to it is refused at once
        // instead of timing out.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        DownloadTaskDialogFragment dialog = start("http://127.0.0.1:" + port + "/app.apk", "10K");

        dialog.getView().findViewById(R.id.button).performClick();

        waitFor(() -> "网络异常！请重新下载！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.button).getVisibility());
    }

    @Test
    public void downloadBrokenMidwayShowsNetworkToast() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // The server drops the connection partway through 100000 bytes, so the failure comes
            // after some data has been written.
            server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[100000]))
                    .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
            server.start();
            DownloadTaskDialogFragment dialog = start(server.url("/app.apk").toString(), "100K");

            dialog.getView().findViewById(R.id.button).performClick();

            waitFor(() -> "网络异常！请重新下载！".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.button).getVisibility());
        }
    }

    @Test
    public void closeDismissesAndTellsListener() {
        DownloadTaskDialogFragment dialog = start("http://127.0.0.1/app.apk", "10K");
        AtomicBoolean closed = new AtomicBoolean();
        dialog.setBtnClickListener(() -> closed.set(true));

        dialog.getView().findViewById(R.id.button2).performClick();
        // Dismissal runs as a fragment transaction on the main looper, so the looper is drained
        // before isAdded is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(closed.get());
        assertFalse(dialog.isAdded());
    }
}
