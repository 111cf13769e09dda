/*
 * Drives GcmListener with hand-built GCM receive intents and checks the notification it posts
 * under the id given in the "notifyId" extra. A local HTTP server on a free port serves the app
 * icon as "/banner.png", so image messages download a real PNG; stopping the server makes the
 * download fail. Tests that call inBackground empty the running-process list so the game counts as
 * not in front. Otherwise the "fg_show_gcm" preference decides whether a message is shown.
 */
package com.dormedor.devicehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GcmListenerTest {
    private Application app;
    private NotificationManager nm;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        final byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/app_icon.png"));
        // Port 0 asks the system for any free port, and the tests read the actual port back from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/banner.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void inBackground() {
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
    }

    private void deliver(String message, String imgUrl) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("from", "/topics/global");
        push.putExtra("title", "Arena");
        push.putExtra("message", message);
        push.putExtra("notifyId", "12");
        if (imgUrl != null) push.putExtra("imgUrl", imgUrl);
        // Calling create and then startCommand runs the service the way the system would when a
        // message is delivered.
        Robolectric.buildService(GcmListener.class, push).create().startCommand(0, 1);
    }

    private Notification awaitNotification(int id) throws InterruptedException {
        // Polls up to 250 times at 20 ms, about 5 s, and idles the main looper each time. An image
        // message is posted only after its download finishes off the test thread.
        for (int i = 0; i < 250 && shadowOf(nm).getNotification(id) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(nm).getNotification(id);
    }

    @Test
    public void messageWithImageShowsAPictureNotification() throws Exception {
        inBackground();
        deliver("New season", "http://127.0.0.1:" + server.getAddress().getPort() + "/banner.png");

        Notification shown = awaitNotification(12);
        assertEquals("New season", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // With a downloaded image the notification uses the big-picture template.
        assertEquals(Notification.BigPictureStyle.class.getName(), shown.extras.getString(Notification.EXTRA_TEMPLATE));
    }

    @Test
    public void failedDownloadStillShowsTheText() throws Exception {
        inBackground();
        // The port is still known after stop, so the URL points at a closed socket and the
        // download fails. The text is then shown with the big-text template instead.
        server.stop(0);
        deliver("New season", "http://127.0.0.1:" + server.getAddress().getPort() + "/banner.png");

        Notification shown = awaitNotification(12);
        assertEquals(Notification.BigTextStyle.class.getName(), shown.extras.getString(Notification.EXTRA_TEMPLATE));
    }

    @Test
    public void foregroundFlagDecidesWhileTheGameIsInFront() {
        // inBackground is not called here, so the game counts as in front and the flag alone
        // decides. The notification is read at once, with no waiting.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("fg_show_gcm", false).commit();
        deliver("hidden", null);
        assertNull(shadowOf(nm).getNotification(12));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("fg_show_gcm", true).commit();
        deliver("shown", null);
        assertEquals("shown", shadowOf(nm).getNotification(12).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void messageWithoutBodyShowsNothing() {
        inBackground();
        // An empty message posts no notification at all.
        deliver("", null);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }
}
