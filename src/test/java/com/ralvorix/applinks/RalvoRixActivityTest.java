/*
 * Drives RalvoRixActivity and AppLinkActivity under Robolectric and checks what they report to
 * Unity. Messages to Unity appear as log entries under the tag UnityPlayer. sent() collects them,
 * and the tests compare them as whole lists, so any extra or missing message fails. Most tests set
 * up the activity and call InitPlayer, then call the activity's static entry points. They run the
 * main looper with idle() so posted work finishes before asserting. Web view tests reach the
 * page's JavaScript bridge through the object registered as ChromiumJSClient.
 */
package com.ralvorix.applinks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RalvoRixActivityTest {
    /**
     * Page the web view tests open; they compare it with the last loaded URL and with the begin
     * and finish load messages.
     */
    private static final String CHAT = "http://127.0.0.1/chat.html";

    /**
     * A fresh folder for each test, passed to InitPlayer as the directory the local server serves.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Built for each test instance; setup() drives the activity through create, start and resume
     * before its static methods are used.
     */
    private final ActivityController<RalvoRixActivity> controller = Robolectric.buildActivity(RalvoRixActivity.class);

    /**
     * Returns the text of every UnityPlayer log entry in order, giving the exact sequence sent to
     * Unity since the last ShadowLog.clear().
     */
    private static List<String> sent() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Polls up to 50 times at 100 ms, about five seconds, for a message sent from another thread.
     * It then requires that message to be the only one sent; a timeout fails through the final
     * assertEquals rather than an exception.
     */
    private static void awaitSent(String message) throws InterruptedException {
        for (int i = 0; i < 50 && !sent().contains(message); i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of(message), sent());
    }

    /**
     * Runs every task already due on the main looper, such as fragment transactions and posted
     * runnables.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Uses port 0 and the temp folder, opens the chat page in the given frame, and idles so the
     * fragment transaction commits before the lookup by tag. The lookup yields null if no fragment
     * was added.
     */
    private P4FWebViewFragment launchWebView(int x, int y, int w, int h) throws Exception {
        RalvoRixActivity.InitPlayer(controller.setup().get(), 0, tmp.getRoot().getPath());
        RalvoRixActivity.LaunchWebView(CHAT, x, y, w, h);
        idle();
        return (P4FWebViewFragment) controller.get().getFragmentManager().findFragmentByTag("webview_fragment");
    }

    /**
     * Calling methods on the returned object acts like a call made from the page's JavaScript.
     */
    private static P4FWebViewFragment.JavaScriptInterface page(P4FWebViewFragment fragment) {
        return (P4FWebViewFragment.JavaScriptInterface) shadowOf(fragment.mWebView).getJavascriptInterface("ChromiumJSClient");
    }

    @Test
    public void launcherStartsUnityActivityAsMainActivity() {
        PackageManager pm = controller.get().getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage(controller.get().getPackageName());
        // The launcher intent must name RalvoRixActivity, and starting it must store that instance
        // in the static field mainActivity, which is read by reflection.
        assertEquals(RalvoRixActivity.class.getName(), launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(RalvoRixActivity.class, launch).setup().get();
        assertSame(activity, ReflectionHelpers.getStaticField(RalvoRixActivity.class, "mainActivity"));
    }

    @Test
    public void deepLinkStartsMainActivityWithUrlInClearedTask() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("ralvorix://lobby/room?id=7"));
        PackageManager pm = controller.get().getPackageManager();
        // The ralvorix scheme must resolve to AppLinkActivity through the manifest's intent
        // filters.
        assertEquals(AppLinkActivity.class.getName(), pm.resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);

        // Only create() runs, so AppLinkActivity must forward the link and finish within onCreate.
        AppLinkActivity link = Robolectric.buildActivity(AppLinkActivity.class, view).create().get();
        Intent main = shadowOf(link).getNextStartedActivity();
        assertEquals("ralvorix://lobby/room?id=7", main.getStringExtra("url"));
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking keeps just the two checked flags, so other flags on the intent don't affect the
        // result.
        assertEquals(flags, main.getFlags() & flags);
        assertEquals(RalvoRixActivity.class.getName(), pm.resolveActivity(main, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        assertTrue(link.isFinishing());
    }

    @Test
    public void localServerServesFilesOfItsFolderOnly() throws Exception {
        Files.writeString(tmp.newFile("index.html").toPath(), "<p>lobby</p>");
        int port;
        // Port 0 lets the system pick a free port, which is read and released so the server can
        // bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The request below needs the server listening as soon as InitPlayer returns.
        RalvoRixActivity.InitPlayer(controller.setup().get(), port, tmp.getRoot().getPath());

        HttpURLConnection page = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/index.html").openConnection();
        try (InputStream in = page.getInputStream()) {
            assertEquals("<p>lobby</p>", new String(in.readAllBytes()));
        }
        HttpURLConnection missing = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/missing.html").openConnection();
        // A file absent from the served folder must answer 404.
        assertEquals(404, missing.getResponseCode());
    }

    @Test
    public void webViewShowsChatInFrameAndReportsLoadsAndPopups() throws Exception {
        P4FWebViewFragment fragment = launchWebView(100, 200, 400, 300);
        // LaunchWebView's arguments must place the msgLayout frame at x=100, y=200 and size it 400
        // by 300, with the fragment's view inside it.
        View frame = controller.get().findViewById(R.id.msgLayout);
        assertEquals(100f, frame.getX(), 0);
        assertEquals(200f, frame.getY(), 0);
        assertEquals(400, frame.getLayoutParams().width);
        assertEquals(300, frame.getLayoutParams().height);
        assertSame(frame, fragment.getView().getParent());

        WebView web = fragment.mWebView;
        ShadowWebView shadow = shadowOf(web);
        assertEquals(CHAT, shadow.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // The test fires the client's start and finish callbacks itself. They must yield begin and
        // then finish messages that carry the URL.
        shadow.getWebViewClient().onPageStarted(web, CHAT, null);
        shadow.getWebViewClient().onPageFinished(web, CHAT);
        assertEquals(List.of("WebViewBridge.WebViewBeginLoadHandler(" + CHAT + ")",
                "WebViewBridge.WebViewFinishLoadHandler(" + CHAT + ")"), sent());

        ViewGroup container = (ViewGroup) web.getParent();
        // The transport is an inner class of WebView, so it is created from the main web view
        // instance.
        WebView.WebViewTransport transport = web.new WebViewTransport();
        // A popup request must hand back a new WebView through the transport, added to the main
        // view's container. Closing it must detach it and leave one child.
        shadow.getWebChromeClient().onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        assertSame(container, transport.getWebView().getParent());
        shadow.getWebChromeClient().onCloseWindow(transport.getWebView());
        assertNull(transport.getWebView().getParent());
        assertEquals(1, container.getChildCount());
    }

    @Test
    public void screenshotRequestReachesUnityAndAnswersReachPageEscaped() throws Exception {
        P4FWebViewFragment fragment = launchWebView(0, 0, 400, 300);
        // The page's screenshot request reaches Unity with an empty argument.
        page(fragment).lc_capture_screenshot();
        assertEquals(List.of("WebViewBridge.CaptureScreenShotHandler()"), sent());

        // Quotes and backslashes must be backslash-escaped so the value stays one JavaScript
        // string literal. For example, shot'1\.png becomes shot\'1\\.png inside
        // SendCapturedURL('...');.
        RalvoRixActivity.SendUrlToLiveChat("https://cdn/shot'1\\.png");
        assertEquals("javascript:SendCapturedURL('https://cdn/shot\\'1\\\\.png');", shadowOf(fragment.mWebView).getLastLoadedUrl());
        // Errors go to CaptureFail, whose expected call has no trailing semicolon, unlike
        // SendCapturedURL.
        RalvoRixActivity.SendErrorToLiveChat("can't");
        assertEquals("javascript:CaptureFail('can\\'t')", shadowOf(fragment.mWebView).getLastLoadedUrl());
    }

    @Test
    public void closingChatTellsUnityOnceAndRemovesFragment() throws Exception {
        P4FWebViewFragment fragment = launchWebView(0, 0, 400, 300);
        // Closing from the page must notify Unity once and remove the fragment once the looper
        // runs.
        page(fragment).lc_close_live_chat();
        idle();
        assertEquals(List.of("WebViewBridge.WebViewCloseHandler()"), sent());
        assertFalse(fragment.isAdded());

        // After the log is cleared, closing again and sending to a closed chat must send nothing
        // and throw nothing.
        ShadowLog.clear();
        RalvoRixActivity.CloseWebView();
        RalvoRixActivity.SendUrlToLiveChat("https://cdn/late.png");
        idle();
        assertEquals(List.of(), sent());
    }

    @Test
    public void installAsksUserToConfirmAndReportsOutcome() throws Exception {
        RalvoRixActivity activity = controller.setup().get();
        // A name with no file in the external files directory must report Failed.
        RalvoRixActivity.InstallUpdate("missing.apk");
        idle();
        assertEquals(List.of("VersionChecker.OnUpdateInstall(Failed)"), sent());
        ShadowLog.clear();
        // Three arbitrary bytes suffice, since only the install flow is checked, not the package
        // contents.
        Files.write(new File(activity.getExternalFilesDir(""), "lobby.apk").toPath(), new byte[] {1, 2, 3});
        RalvoRixActivity.InstallUpdate("lobby.apk");
        idle();
        // Robolectric sends the committed status PendingIntent at once; the system would add the status.
        ShadowActivity shadow = shadowOf(activity);
        // Committing the session must start RalvoRixActivity for a result through its status
        // PendingIntent.
        Intent committed = shadow.getNextStartedActivityForResult().intent;
        assertEquals(RalvoRixActivity.class.getName(), committed.getComponent().getClassName());

        Intent own = new Intent().setClassName(activity, RalvoRixActivity.class.getName());
        controller.newIntent(new Intent(committed).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, own));
        // A pending-user-action status whose confirm intent points back at this app must start
        // nothing.
        assertNull(shadow.getNextStartedActivityForResult());

        ComponentName confirmer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(confirmer);
        IntentFilter filter = new IntentFilter("android.content.pm.action.CONFIRM_INSTALL");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers a system installer activity answering CONFIRM_INSTALL so the confirm intent
        // resolves to it.
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(confirmer, filter);
        Intent status = new Intent(committed).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, new Intent(filter.getAction(0)));

        // Never past 0.85 progress: the install failed.
        controller.newIntent(status);
        ShadowActivity.IntentForResult confirm = shadow.getNextStartedActivityForResult();
        assertEquals(confirmer, confirm.intent.getComponent());
        // The confirmation must be launched with this request code; receiveResult below routes the
        // user's answer back under it.
        assertEquals(6969, confirm.requestCode);
        // A cancelled prompt must be reported as Failed; awaitSent allows that report to arrive
        // from another thread.
        shadow.receiveResult(confirm.intent, Activity.RESULT_CANCELED, null);
        awaitSent("VersionChecker.OnUpdateInstall(Failed)");

        ShadowLog.clear();
        // A device reports progress before the session finishes; Robolectric finishes it at commit.
        RalvoRixActivity.InstallUpdate("lobby.apk");
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        // Takes the largest session id as the session the install just created.
        int session = installer.getAllSessions().stream().mapToInt(PackageInstaller.SessionInfo::getSessionId).max().getAsInt();
        // Progress 0.9 passes the 0.85 mark, which must make Unity reset its install error count.
        shadowOf(installer).setSessionProgress(session, 0.9f);
        idle();
        assertEquals(List.of("VersionChecker.ResetCountInstallError()"), sent());
        ShadowLog.clear();
        // Discards the start-for-result left by this commit, so the next read returns the
        // confirmation.
        shadow.getNextStartedActivityForResult();
        controller.newIntent(status);
        confirm = shadow.getNextStartedActivityForResult();
        // Accepting the prompt must report Success.
        shadow.receiveResult(confirm.intent, Activity.RESULT_OK, null);
        awaitSent("VersionChecker.OnUpdateInstall(Success)");
    }
}
