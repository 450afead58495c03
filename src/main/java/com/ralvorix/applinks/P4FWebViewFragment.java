/*
 * Hosts a full-size WebView inside a FrameLayout and connects it to native code in both
 * directions. newInstance records the URL in a static field, and onCreateView builds and
 * configures the WebView and then loads that URL. Page scripts ask for a screenshot or for closing
 * through the ChromiumJSClient object, and page starts and finishes are reported too, all through
 * static methods of RalvoRixActivity. Native code pushes results back into the page by calling its
 * JavaScript functions with loadUrl. Pages that open a new window get a popup WebView stacked in
 * the same container, and it is removed when the page closes it.
 */
package com.ralvorix.applinks;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public final class P4FWebViewFragment extends Fragment {

    private FrameLayout mContainer;
    private WebView mWebviewPopup;
    /**
     * The application context is taken in onActivityCreated, and popup WebViews are built with it,
     * so onCreateWindow relies on that method having run.
     */
    private static Context mContext;
    /**
     * The field is static and shared by every instance, so the page loaded is the one from the
     * latest newInstance call made before onCreateView runs.
     */
    private static String URL;
    /**
     * It is set in onCreateView, and both SendXToLiveChat methods dereference it, so they must
     * only be called after the view exists.
     */
    public WebView mWebView;

    /**
     * Only url is kept, in the static URL field, and a fresh fragment with no arguments bundle is
     * returned.
     */
    public static P4FWebViewFragment newInstance(Context context, String url){
        URL = url;
        return new P4FWebViewFragment();
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal.
    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added for quotes and line breaks are
        // not doubled again; for example a'b becomes a\'b, which the JavaScript parser reads back
        // as a'b.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    public void SendImgUrlToLiveChat(String url){
        Logger.d("Unity ", "Send URL to Live Chat " + url );
        // Calls the page's global SendCapturedURL function, which the page must define. A null url
        // comes back from escapeJsString as null and is concatenated as the text null, so the page
        // receives the string "null".
        mWebView.loadUrl("javascript:SendCapturedURL('" + escapeJsString(url) + "');");
    }

    public void SendErrorMsgToLiveChat(String msg){
        Logger.d("Unity ", "Capture fail message " + msg );
        // Passes msg to the page's CaptureFail function, escaped the same way as above.
        mWebView.loadUrl( "javascript:CaptureFail('" + escapeJsString(msg) + "')");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d("Unity ","Initialize Web View Fragment ");
        mContainer = new FrameLayout(getActivity());

        mWebView = new WebView(getActivity());
        mWebView.setFocusable(true);
        // The cache is emptied each time the view is built, and LOAD_CACHE_ELSE_NETWORK then
        // reuses whatever this session fetches.
        mWebView.clearCache(true);
        WebSettings settings = mWebView.getSettings();
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setAppCacheEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setUseWideViewPort(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of web contents is switched on only for debuggable builds, and only
            // from KitKat, where this API exists.
            WebView.setWebContentsDebuggingEnabled(
                    (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(true);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Page scripts see this object as window.ChromiumJSClient. Only its @JavascriptInterface
        // methods can be called from the page, and they run on a WebView background thread, not
        // the UI thread.
        mWebView.addJavascriptInterface(new JavaScriptInterface(), "ChromiumJSClient");
        mWebView.setWebChromeClient(new P4FWebChromeClient());
        mWebView.setWebViewClient(new P4FWebViewClient());

        mContainer.addView(mWebView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // This reads the static URL, so newInstance must have been called before the fragment's
        // view is created.
        mWebView.loadUrl(URL);

        return mContainer;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity().getApplicationContext();
    }

    class P4FWebChromeClient extends WebChromeClient {

        @Override
        public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {

            // Each new-window request gets a fresh popup that is laid over the main WebView in the
            // container, and mWebviewPopup refers only to the latest one.
            mWebviewPopup = new WebView(mContext);
            CookieManager.getInstance();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From Lollipop, third-party cookies are off by default for each WebView, so they
                // are turned on for the popup.
                CookieManager.getInstance().setAcceptThirdPartyCookies(mWebviewPopup, true);
            }
            mWebviewPopup.setVerticalScrollBarEnabled(false);
            mWebviewPopup.setHorizontalScrollBarEnabled(false);
            mWebviewPopup.setWebViewClient(new P4FWebViewClient());
            mWebviewPopup.getSettings().setJavaScriptEnabled(true);
            mWebviewPopup.getSettings().setSavePassword(false);
            mWebviewPopup.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            mContainer.addView(mWebviewPopup);

            // Handing the popup to the WebViewTransport and sending the message loads the opener's
            // new window into it, and returning true tells WebView that a window was created.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(mWebviewPopup);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            Logger.d("onCloseWindow", "called" );
            // Removes the WebView that the page closed from the shared container.
            mContainer.removeView(window);

        }
    }

    class JavaScriptInterface {
        JavaScriptInterface() {
        }

        @JavascriptInterface
        public void lc_capture_screenshot() {
            // These methods run on a WebView background thread. CaptureScreenShotCallBack only
            // sends a Unity message, and CloseWebView posts its view work to the activity's UI
            // thread.
            RalvoRixActivity.CaptureScreenShotCallBack();
        }

        @JavascriptInterface
        public void lc_close_live_chat() {
            RalvoRixActivity.CloseWebView();
        }
    }

    /**
     * The main WebView and every popup use this client, so popup page loads are also reported to
     * Unity.
     */
    class P4FWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView webView, String url) {
            RalvoRixActivity.WebViewFinishLoadCallBack(url);
            super.onPageFinished(webView, url);
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            RalvoRixActivity.WebViewBeginLoadCallBack(url);
            super.onPageStarted(webView, url, bitmap);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Load errors are only logged, and nothing is reported to Unity.
            Logger.e("LiveChat Widget", "onReceivedError: " + error + " request: " + request);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Logger.e("LiveChat Widget", "onReceivedError: " + errorCode + " d: " + description + " url: " + failingUrl);
        }
    }
}
