/*
 * Robolectric tests of the push-token and push-message services. The token service must store a
 * new token in the app preferences under "regId" and announce it by local broadcast. The messaging
 * service rebroadcasts a message locally when the app is in front, and posts a notification when
 * it is not. listen() collects local broadcasts, push() starts the messaging service with a data
 * payload, and opens() reads the intent a notification would start.
 */
package com.allaro.com.doodsapp.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.allaro.com.doodsapp.AppTest;
import com.allaro.com.doodsapp.R;
import com.allaro.com.doodsapp.activity.PostedTaskView;
import com.allaro.com.doodsapp.activity.TaskView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTest {
    /**
     * The image bytes the local HTTP server returns for the picture notification.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    private static List<Intent> listen(String action) {
        List<Intent> got = new ArrayList<>();
        // The receiver is registered on the local broadcast manager, so it sees only broadcasts
        // sent through that manager, and it adds each intent to the returned list.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter(action));
        return got;
    }

    /**
     * The payload's "type" chooses which screen the notification opens, and "image" decides
     * whether a picture is fetched. The task id is always "31".
     */
    private static void push(String type, String image) {
        String data = "{\"title\":\"Dutsapp\",\"message\":\"Buy milk\",\"taskid\":\"31\",\"click_action\":\"OPEN_TASK\","
                + "\"is_background\":false,\"image\":\"" + image + "\",\"timestamp\":\"2024-05-01 10:00:00\",\"payload\":{\"type\":\"" + type + "\"}}";
        Robolectric.buildService(MyFirebaseMessagingService.class,
                new Intent().putExtra("from", "server").putExtra("data", data)).create().startCommand(0, 1);
    }

    private static Intent opens(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void newTokenIsStoredAndAnnounced() throws Exception {
        List<Intent> got = listen("registrationComplete");
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 1);
        waitFor(() -> !got.isEmpty());
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, got.get(0).getStringExtra("token"));
        assertEquals(token, app().getSharedPreferences(app().getString(R.string.app_preferences), Context.MODE_PRIVATE)
                .getString("regId", null));
    }

    @Test
    public void messageInFrontIsBroadcastNotPosted() throws Exception {
        List<Intent> got = listen("pushNotification");
        push("1", "");
        waitFor(() -> !got.isEmpty());
        assertEquals("Buy milk", got.get(0).getStringExtra("message"));
        // A message carrying only a "body" extra is also rebroadcast, with the body as its
        // message.
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent().putExtra("body", "Call Ravi")).create().startCommand(0, 1);
        waitFor(() -> got.size() == 2);
        assertEquals("Call Ravi", got.get(1).getStringExtra("message"));
        // While the app is in front, no notification is posted for either message.
        assertEquals(0, shadowOf(app().getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void messageInBackgroundPostsNotificationThatOpensTheTask() throws Exception {
        // Reporting the app's process at service importance makes the service treat the app as in
        // the background, so it posts notifications instead of broadcasting.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        process.pkgList = new String[]{app().getPackageName()};
        shadowOf(app().getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        push("1", "");
        // A message without an image is posted under id 100 and opens TaskView on the task.
        Notification plain = shadowOf(manager).getNotification(100);
        assertEquals("Buy milk", plain.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(TaskView.class.getName(), opens(plain).getComponent().getClassName());
        assertEquals("31", opens(plain).getStringExtra("taskid"));

        // Port 0 picks a free port on the loopback address. The server stops right after push(),
        // so the picture must be fetched before the service's start command returns.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/pic.png", exchange -> {
            exchange.sendResponseHeaders(200, PNG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(PNG);
            }
        });
        server.start();
        try {
            push("2", "http://127.0.0.1:" + server.getAddress().getPort() + "/pic.png");
        } finally {
            server.stop(0);
        }
        // A message with an image is posted under id 101 with the picture in its extras, and type
        // "2" opens PostedTaskView.
        Notification picture = shadowOf(manager).getNotification(101);
        assertNotNull(picture.extras.get(Notification.EXTRA_PICTURE));
        assertEquals(PostedTaskView.class.getName(), opens(picture).getComponent().getClassName());
        assertEquals("31", opens(picture).getStringExtra("taskid"));
    }
}
