/*
 * Checks NotificationHelper against Robolectric's notification manager shadow: which inputs post
 * nothing, that a picture which cannot be fetched still gives a plain text notification, and how
 * parseTimeMillis reads a timestamp.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.allaro.com.doodsapp.AppTest;
import com.allaro.com.doodsapp.activity.TaskView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class NotificationHelperTest extends AppTest {

    private static ShadowNotificationManager tray() {
        return shadowOf(app().getSystemService(NotificationManager.class));
    }

    private static void show(String message, String imageUrl) {
        // Every post uses the same title, time and TaskView intent; only the message and the image
        // URL vary.
        new NotificationHelper(app()).showNotification("Dutsapp", message, "2024-05-01 10:00:00",
                new Intent(app(), TaskView.class), imageUrl);
    }

    @Test
    public void emptyMessageOrImageUrlThatIsNoWebUrlPostsNothing() {
        // An empty message, and an image URL that is not a web URL, each leave the tray empty.
        show("", null);
        show("Buy milk", "not a url");
        assertEquals(0, tray().size());
    }

    @Test
    public void pictureThatFailsToLoadFallsBackToPlainNotification() throws Exception {
        // The server has no contexts, so every path gets a 404. The tray is checked only after the
        // server has stopped, so the post must already have happened inside show().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        try {
            show("Buy milk", "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.png");
        } finally {
            server.stop(0);
        }
        assertEquals(1, tray().size());
        // The notification is looked up under id 100 and carries the message but no picture extra.
        Notification plain = tray().getNotification(100);
        assertEquals("Buy milk", plain.extras.getString(Notification.EXTRA_TEXT));
        assertNull(plain.extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void parseTimeMillisReadsLocalTimeAndGivesZeroForOtherText() {
        // GregorianCalendar months start at 0, so 4 is May. Both sides use the default zone. Text
        // that does not match the pattern gives 0.
        assertEquals(new GregorianCalendar(2024, 4, 1, 10, 20, 30).getTimeInMillis(),
                NotificationHelper.parseTimeMillis("2024-05-01 10:20:30"));
        assertEquals(0, NotificationHelper.parseTimeMillis("tomorrow"));
    }
}
