/*
 * Starts MainActivity once and checks two things its start does. The stored TELEHEALTH_URL is
 * rewritten to a new scheme and host with its path kept. The intro video URL is fetched over https
 * and stored. The fetch is answered by a loopback HttpServer, reached through a URL stream handler
 * factory that sends https requests for the one expected host there and refuses any other host.
 */
package com.velveria.tdlink.hm2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.database.PrefsUtils;

import com.sun.net.httpserver.HttpServer;

import host.Host;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/* The telehealth URL migration and the intro-video fetch, both run by MainActivity.onStart. */
@RunWith(RobolectricTestRunner.class)
public class StartMigrationTest {

    @Test
    public void startRewritesTheOldDemoUrlAndStoresTheFetchedIntroVideoUrl() throws Exception {
        // the test plays the host video-links.example: its text file comes from a server on this machine
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/txt/intro_video_url.txt", exchange -> {
            byte[] file = "https://video.example/intro_2025.mp4\nhttps://video.example/intro_2026.mp4\n"
                    .getBytes(StandardCharsets.UTF_8);
            // The length header is the byte count of a body holding two lines.
            exchange.sendResponseHeaders(200, file.length);
            exchange.getResponseBody().write(file);
            exchange.close();
        });
        server.start();
        // Returning null for other protocols leaves them to the default handlers. The JDK accepts
        // this factory only once per JVM and throws an Error on a second call.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!"video-links.example".equals(url.getHost())) {
                    throw new IOException("no outside address in the test: " + url);
                }
                // The request is sent again over plain http to the loopback port, with the same
                // path and query.
                return new URL("http", "127.0.0.1", server.getAddress().getPort(), url.getFile()).openConnection();
            }
        });
        try {
            Application app = RuntimeEnvironment.getApplication();
            // A URL in the old form is saved before start so there is something to rewrite.
            PrefsUtils.savePreference(app, "TELEHEALTH_URL", "http://203.0.113.23/demo/DeliverData/GatewayAPI.aspx");
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the fetch runs when its task is posted
            Host.startMainActivity();
            // Only the scheme and host change; the /demo/DeliverData path stays.
            assertEquals("https://oauth.vendor.example/demo/DeliverData/GatewayAPI.aspx",
                    PrefsUtils.getPreference(app, "TELEHEALTH_URL", ""));

            // The fetch is posted with a delay, so the looper is advanced 3 s. With the executor
            // replaced, its task then runs at once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // onStart's delayed fetch
            // Of the two lines served, the last one is stored.
            assertEquals("https://video.example/intro_2026.mp4", PrefsUtils.getPreference(app, "INTRO_VIDEO_URL", ""));
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop(0);
        }
    }
}
