/*
 * Serves one folder's files over HTTP on the loopback address only, and starts itself inside the
 * constructor. A failed start is logged under the Unity tag rather than thrown, so construction
 * still succeeds.
 */
package com.ralvorix.applinks.server;

import com.ralvorix.applinks.Logger;

import fi.iki.elonen.SimpleWebServer;

import java.io.File;
import java.io.IOException;

public class RalvoRixLocalServer extends SimpleWebServer {

    public RalvoRixLocalServer(int port, String dir) {
        super("127.0.0.1", port, new File(dir), true);
        try {
            start();
        } catch (IOException e) {
            Logger.e("Unity", "Local server failed to start on port " + port + ": " + e.getMessage());
        }
    }
}
