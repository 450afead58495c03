/*
 * Connects a Unity game to native Android features: a live-chat web view, a local server, and
 * in-app installation of an APK update. Unity calls the static methods, and these use static
 * fields set earlier, so InitPlayer must run before any web-view call, and onCreate must run
 * before InstallUpdate. LaunchWebView lays a P4FWebViewFragment over the Unity view, and that
 * fragment's events come back through the static callbacks to Unity GameObjects. InstallUpdate
 * commits a PackageInstaller session whose status returns to onNewIntent, and the confirmation
 * result reaches onActivityResult, which tells Unity whether the update went ahead.
 */
package com.ralvorix.applinks;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvorix.applinks.server.RalvoRixLocalServer;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RalvoRixActivity extends UnityPlayerActivity {
    /**
     * context is the activity passed to InitPlayer, whose UI thread and fragment manager host the
     * web view; mainActivity is this activity, set in onCreate, and is used for installing.
     */
    private static Activity context;
    private static Activity mainActivity;

    /**
     * InitPlayer assigns it from the port and directory that Unity passes, and a second call
     * replaces the reference.
     */
    private static RalvoRixLocalServer server;
    /**
     * These hold the frame's size and position, copied from LaunchWebView's arguments so that its
     * UI-thread Runnable can read them.
     */
    private static int width;
    private static int height;
    private static int X;
    private static int Y;
    private static String imgURL;
    private static String errMsg;
    /**
     * This action is put on the session's status intent so that onNewIntent can tell
     * install-status deliveries apart from other intents.
     */
    private static final String PACKAGE_INSTALLED_ACTION =
            "com.example.android.apis.content.SESSION_API_PACKAGE_INSTALLED";
    /**
     * onActivityResult reacts only to results returned under this request code.
     */
    private static int INSTALL_REQUEST_CODE = 6969;

    /**
     * It is reset to false at the start of InstallUpdate and set to true once session progress
     * passes 0.85, and onActivityResult reads it to choose Success or Failed.
     */
    private static boolean isAcceptInstall =  false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored statically so that the static InstallUpdate can reach the package manager and the
        // UI thread.
        mainActivity = this;
        Logger.d("Unity ","On start app");
    }

    /**
     * These are the fragment and host frame currently shown; a null webview means no web view is
     * open, which CloseWebView and the live-chat senders check.
     */
    private static P4FWebViewFragment webview = null;
    private static FrameLayout frame = null;

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        try {
            Bundle extras = intent.getExtras();

            // Only install-status intents are handled. Any exception in this block, such as from
            // missing extras, is caught and logged.
            if (PACKAGE_INSTALLED_ACTION.equals(intent.getAction())) {
                // The switch acts only on STATUS_PENDING_USER_ACTION, and every other status is
                // ignored here.
                int status = extras.getInt(PackageInstaller.EXTRA_STATUS);
                switch (status) {
                    case PackageInstaller.STATUS_PENDING_USER_ACTION:
                        // The app isn't privileged, so the user has to confirm the install.
                        Intent confirmIntent = (Intent) extras.get(Intent.EXTRA_INTENT);
                        // The installer's confirmation intent is resolved to a concrete activity;
                        // if the intent is missing or nothing handles it, target is null and
                        // nothing starts.
                        ComponentName target = confirmIntent != null
                                ? confirmIntent.resolveActivity(getPackageManager()) : null;
                        // The intent starts only when the resolved component belongs to another
                        // package. It is then pinned to that component and stripped of URI grant
                        // flags, so starting it grants no access to this app's URIs.
                        if (target != null && !getPackageName().equals(target.getPackageName())) {
                            confirmIntent.setComponent(target);
                            confirmIntent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                            // It is started for a result, so when the confirmation screen closes,
                            // accepted or not, control lands in onActivityResult with
                            // INSTALL_REQUEST_CODE.
                            startActivityForResult(confirmIntent, INSTALL_REQUEST_CODE);
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            Logger.e("Unity", "Error when new intent " + e.getMessage());
        }
        Logger.d("Unity ", "On start New Intent");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not read here, because the outcome comes from isAcceptInstall.
        if(requestCode == INSTALL_REQUEST_CODE){
            Thread t = new Thread(new Runnable() {
                @Override
                public void run(){
                    try {
                        // A background thread waits one second so the session's progress callback
                        // can set isAcceptInstall before it is read, and an interrupt during the
                        // wait reports Failed.
                        Thread.sleep(1000);
                        Log.e("Unity", "Start install update");

                        if (isAcceptInstall){
                            UnityPlayer.UnitySendMessage("VersionChecker", "OnUpdateInstall", "Success");
                        }
                        else{
                           InstallUpdateFalse();
                        }
                    }
                    catch (InterruptedException e){
                        InstallUpdateFalse();
                       Logger.w("Unity", "Install False");
                    }
                }
            });
            t.start();

        }
    }

    /**
     * Tells the Unity object VersionChecker that the update did not install, through its
     * OnUpdateInstall method.
     */
    public void InstallUpdateFalse(){
        UnityPlayer.UnitySendMessage("VersionChecker", "OnUpdateInstall", "Failed");
    }

    /**
     * This must run before any web-view or live-chat call, since those use context; the local
     * server is also built here.
     */
    public static void InitPlayer(Activity context, int port, String dir){
        Logger.d("Unity ","Initialize Player");
        RalvoRixActivity.context = context;
        RalvoRixActivity.server = new RalvoRixLocalServer(port, dir);
    }

    /**
     * This and the three callbacks below forward web-view events to the Unity object
     * WebViewBridge. The load callbacks pass the URL, and the others pass an empty string.
     */
    public static void WebViewCloseCallBack(){
        Logger.d("Unity ","WebView Close callback");
        UnityPlayer.UnitySendMessage("WebViewBridge","WebViewCloseHandler","");
    }

    public static void WebViewBeginLoadCallBack(String url){
        Logger.d("Unity ","Webview Begin Load " + url);
        UnityPlayer.UnitySendMessage("WebViewBridge","WebViewBeginLoadHandler",url);
    }

    public static void CaptureScreenShotCallBack(){
        Logger.d("Unity ","Capture Screenshot ");
        UnityPlayer.UnitySendMessage("WebViewBridge","CaptureScreenShotHandler","");
    }

    public static void WebViewFinishLoadCallBack(String url){
        Logger.d("Unity ","Webview Finish Load " + url);
        UnityPlayer.UnitySendMessage("WebViewBridge","WebViewFinishLoadHandler",url);
    }

    /**
     * Installs the file apkName from mainActivity's external files directory, on its UI thread.
     * For example, "update.apk" is read from that directory joined with "/update.apk".
     */
    public static void InstallUpdate(final String apkName){
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                PackageInstaller.Session session = null;
                // Cleared before each install so that progress from an earlier session cannot
                // count for this one.
                isAcceptInstall = false;
                try {
                    // Create an install session
                    final PackageInstaller packageInstaller = mainActivity.getPackageManager().getPackageInstaller();
                    PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                    final int sessionId = packageInstaller.createSession(params);
                    // The callback is registered before the session is opened and committed. It
                    // checks the session id because events for other sessions can also arrive.
                    packageInstaller.registerSessionCallback(new PackageInstaller.SessionCallback() {
                        @Override
                        public void onCreated(int sessionId) {
                        }
                        @Override
                        public void onBadgingChanged(int sessionId) {
                        }
                        @Override
                        public void onActiveChanged(int sessionId, boolean active) {
                        }
                        @Override
                        public void onProgressChanged(int id, float progress) {
                            // Progress above 0.85 counts as accepted, so Unity's install-error
                            // count is reset and isAcceptInstall is set for onActivityResult.
                            if (id == sessionId && progress > 0.85){
                                UnityPlayer.UnitySendMessage("VersionChecker", "ResetCountInstallError", "");
                                isAcceptInstall = true; // Accept install;
                            }
                        }
                        @Override
                        public void onFinished(int id, boolean success) {
                            // The callback unregisters itself once its own session finishes,
                            // whether it succeeded or not, so callbacks do not build up over
                            // repeated installs.
                            if (id == sessionId) {
                                packageInstaller.unregisterSessionCallback(this);
                            }
                        }
                    });

                    session = packageInstaller.openSession(sessionId);

                    // Add the APK file to the install session
                    Uri apkUri = Uri.fromFile(new File(mainActivity.getExternalFilesDir("")+ "/" + apkName));
                    // Copies the file into the session; an IOException here or at commit leads to
                    // the abandon path below.
                    addApkToInstallSession(mainActivity, apkUri, session);

                    // Set up the callback
                    Intent intent = new Intent(mainActivity, mainActivity.getClass());
                    // The status intent targets this activity class and carries
                    // PACKAGE_INSTALLED_ACTION, which onNewIntent checks.
                    intent.setAction(PACKAGE_INSTALLED_ACTION);
                    PendingIntent pendingIntent = PendingIntent.getActivity(mainActivity, 0, intent, 0);


                    IntentSender statusReceiver = pendingIntent.getIntentSender();

                    // Commit the session (this actually installs it.)
                    session.commit(statusReceiver);
                    // Closing releases only this handle, and the committed install goes on to
                    // report through statusReceiver.
                    session.close();
                } catch (IOException e) {
                    // On an I/O failure, the session is abandoned if it was opened, and Unity is
                    // told Failed.
                    if (session != null) {
                        session.abandon();
                    }
                    Logger.e("Unity", "Couldn't install package " + e.getMessage());
                    ((RalvoRixActivity) mainActivity).InstallUpdateFalse();
                } catch (RuntimeException e) {
                    if (session != null) {
                        session.abandon();
                    }
                    // On any runtime failure, the session is abandoned and the whole process ends,
                    // so the rethrow after it never runs.
                    System.exit(0);
                    throw e;
                }
            }
        });
    }


    /**
     * Streams the APK from apkUri into a session entry named "COSU" in 16 KB chunks, and
     * try-with-resources closes both streams even when a read or write throws.
     */
    private static void addApkToInstallSession(Activity context, Uri apkUri,
                                               PackageInstaller.Session session) throws IOException {
        // The total size is passed as -1 (unknown) to openWrite().
        try (InputStream in = context.getContentResolver().openInputStream(apkUri);
             OutputStream out = session.openWrite("COSU", 0, -1)) {
            byte[] buffer = new byte[16384];
            int n;
            // read returns -1 at end of stream, and a return of 0 simply loops again.
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
        }
    }



    /**
     * Does nothing when no web view is open. Otherwise, on context's UI thread, it notifies Unity,
     * removes the fragment, detaches the frame and clears webview so later calls see it as closed.
     */
    public static  void CloseWebView(){
        Logger.d("Unity ","Close WebView");
        if (webview != null){
            context.runOnUiThread(new Runnable() {
                public void run() {
                    WebViewCloseCallBack();
                    context.getFragmentManager().beginTransaction().remove(RalvoRixActivity.webview).commit();
                    ((ViewGroup) RalvoRixActivity.frame.getParent()).removeView(RalvoRixActivity.frame);
                    RalvoRixActivity.webview = null;
                }
            });
        }
    }

    /**
     * Builds the frame and fragment on the calling thread, then on the UI thread places the frame
     * over the current Unity activity and commits the fragment into it. For example,
     * LaunchWebView(url, 0, 100, 800, 600) gives an 800 by 600 frame whose top-left corner is 100
     * pixels down.
     */
    public static void LaunchWebView(final String url, final int x, final int y, final int w, final int h){
        Logger.d("Unity ","Start web in url " + url);
        RalvoRixActivity.width = w;
        RalvoRixActivity.height = h;
        RalvoRixActivity.X = x;
        RalvoRixActivity.Y = y;
        RalvoRixActivity.frame = new FrameLayout(RalvoRixActivity.context);
        // The frame takes this id so that the fragment transaction below can find its container.
        RalvoRixActivity.frame.setId(R.id.msgLayout);
        // newInstance stores url statically, and the fragment reads it when it builds its view.
        RalvoRixActivity.webview = P4FWebViewFragment.newInstance(context, url);

        context.runOnUiThread(new Runnable() {
            public void run() {
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
                UnityPlayer.currentActivity.addContentView(RalvoRixActivity.frame, params);
                RalvoRixActivity.frame.setX(X);
                RalvoRixActivity.frame.setY(Y);
                String msg = "Position " + X + " " + Y + " Size " + width + " " + height;
                Logger.d("Unity ","Create webview " + msg);
                // The fragment is added to the back stack under the name "webview_fragment".
                context.getFragmentManager().beginTransaction().add(R.id.msgLayout, RalvoRixActivity.webview, "webview_fragment").addToBackStack("webview_fragment").commit();
            }
        });
    }


    public static void SendUrlToLiveChat(final String url){
        Logger.d("Unity ","RalvoRix Act SendUrlToLiveChat" + url );
        // The URL is stored statically and read when the UI-thread Runnable runs; if no web view
        // is open by then, nothing is sent.
        imgURL = url;
        context.runOnUiThread(new Runnable() {
            public void run() {
                Logger.d("Unity ","RalvoRix Act SendUrlToLiveChat" + imgURL );
                if (webview != null) {
                    webview.SendImgUrlToLiveChat(imgURL);
                }
            }
        });
    }

    public static void SendErrorToLiveChat(final String msg){
        // The message reaches the page's CaptureFail function only if a web view is open when the
        // Runnable runs.
        errMsg = msg;
        context.runOnUiThread(new Runnable() {
            public void run() {
                Logger.d("Unity ","RalvoRix Act SendErrorToLiveChat" + errMsg );
                if (webview != null) {
                    webview.SendErrorMsgToLiveChat(errMsg);
                }
            }
        });
    }


}
