package com.ralvorix.applinks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (see README): Android launches RalvoRixActivity, then, as Unity would, this calls
 * InitPlayer with -Dport and -Ddir and opens the web view on the local server's index.html.
 */
@RunWith(RobolectricTestRunner.class)
public class StartLobby {

    @Test
    public void start() {
        int port = Integer.parseInt(System.getProperty("port", "8080"));
        Activity activity = Robolectric.buildActivity(RalvoRixActivity.class).setup().get();
        RalvoRixActivity.InitPlayer(activity, port, System.getProperty("dir", "."));
        RalvoRixActivity.LaunchWebView("http://127.0.0.1:" + port + "/index.html", 0, 0, 800, 600);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
