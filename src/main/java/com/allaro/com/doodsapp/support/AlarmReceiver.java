/*
 * Shows a "task expired" notification when a task alarm fires. It reads the taskid extra, builds a
 * notification that opens TaskView with that id, sets the launcher badge and posts the
 * notification under a fixed id.
 */
package com.allaro.com.doodsapp.support;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.allaro.com.doodsapp.R;
import com.allaro.com.doodsapp.activity.TaskView;

import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * AlarmReceiver to receive the task alarm and show a notification to the user
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        //taskid
        String taskId=intent.getStringExtra("taskid");
        Log.e("Alaram task",taskId);
        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context);


        Intent taskint = new Intent(context, TaskView.class);
        taskint.putExtra("taskid", taskId);


       TaskStackBuilder taskStack= TaskStackBuilder.create(context);
        taskStack.addParentStack(TaskView.class);
        taskStack.addNextIntent(taskint);

// make the notification pendingintent


        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                taskint, PendingIntent.FLAG_UPDATE_CURRENT);

        // The request code is always 0 and the flag is FLAG_UPDATE_CURRENT, so every alarm reuses
        // one PendingIntent. Each time, its taskid extra is replaced with the newest one.
        nBuilder.setContentIntent(pendingIntent);

        /* Creating the notification object */


        Notification notification = nBuilder.setSmallIcon(R.mipmap.ic_dutsapp)
                .setContentTitle("Dutsapp")
                .setWhen(0)
                .setAutoCancel(true)
                .setTicker("Dutsapp")
                .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification))
                .setSmallIcon(R.mipmap.ic_dutsapp)
                .setContentText("Warning: Your task expired.")
                .setVibrate(new long[]{0, 100, 200, 300})
                .build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The badge count is always 1, however many alarms have fired.
        ShortcutBadger.applyNotification(context, notification, 1);
        // The id is fixed at 100, so a later alarm replaces the earlier notification instead of
        // adding another.
        notificationManager.notify(100, notification);


    }

}
