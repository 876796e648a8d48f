/*
 * Checks that the alarm receiver, given a task id, posts an expiry notification under id 100 whose
 * tap opens TaskView on that task.
 */
package com.allaro.com.doodsapp.support;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.allaro.com.doodsapp.AppTest;
import com.allaro.com.doodsapp.activity.TaskView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AlarmReceiverTest extends AppTest {

    @Test
    public void alarmPostsTaskExpiredNotificationThatOpensTheTask() throws Exception {
        app().sendBroadcast(new Intent(app(), AlarmReceiver.class).putExtra("taskid", "42"));
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        // The explicit intent targets AlarmReceiver, and the test waits until exactly one
        // notification has been posted before reading it.
        waitFor(() -> shadowOf(manager).size() == 1);

        Notification notification = shadowOf(manager).getNotification(100);
        assertEquals("Warning: Your task expired.", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(TaskView.class.getName(), open.getComponent().getClassName());
        assertEquals("42", open.getStringExtra("taskid"));
    }
}
