/*
 * Builds and posts app notifications with a title, a message, a parsed timestamp and a tap intent.
 * showNotification is the entry point. It wraps the intent in a PendingIntent, fetches the image
 * when a web URL is given, and picks the big-picture or the inbox-style builder path. Both paths
 * set a launcher badge and post under a fixed id. Static helpers check whether the app is in the
 * foreground, parse timestamps and clear all notifications.
 */
package unnamed;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;

import android.support.v4.app.NotificationCompat;

import com.allaro.com.doodsapp.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

public class NotificationHelper {
    private static String tag = NotificationHelper.class.getSimpleName();

    private Context context;

    public NotificationHelper(Context mContext) {
        this.context = mContext;
    }

    private void showNotificationWithImage(Bitmap bitmap, NotificationCompat.Builder builder,
                                           int icon, String title, String message, String timeStamp, PendingIntent resultPendingIntent,
                                           Uri alarmSound) {

        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
        bigPictureStyle.setBigContentTitle(title);
        // Html.fromHtml strips markup, so the summary shows plain text, while the content text
        // below keeps the raw message.
        bigPictureStyle.setSummaryText(Html.fromHtml(message).toString());
        bigPictureStyle.bigPicture(bitmap);

        Notification notification;
        // The later setWhen and setSmallIcon calls replace the earlier ones, so the time shown is
        // the parsed timestamp and the small icon is the launcher icon.
        notification = builder.setSmallIcon(icon).setTicker(title)
                .setWhen(0L)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentIntent(resultPendingIntent)
                .setSound(alarmSound)
                .setStyle(bigPictureStyle)
                .setWhen(parseTimeMillis(timeStamp))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon))
                .setContentText(message)
                .build();

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Sets a badge count of 1 on the launcher icon for this notification.
        ShortcutBadger.applyNotification(context, notification, 1);
        // Image notifications always use id 101, so each new one replaces the last, separately
        // from the simple ones on id 100.
        notificationManager.notify(101, notification);
    }

    private void showSimpleNotification(NotificationCompat.Builder builder, int icon,
                                        String title, String message, String timeStamp, PendingIntent resultPendingIntent,
                                        Uri alarmSound) {

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        // Only one line is added, so the inbox style shows just this message.
        inboxStyle.addLine(message);

        Notification notification;
        notification = builder.setSmallIcon(icon).setTicker(title)
                .setWhen(0L)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentIntent(resultPendingIntent)
                .setSound(alarmSound)
                .setStyle(inboxStyle)
                .setWhen(parseTimeMillis(timeStamp))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon))
                .setContentText(message)
                .build();

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        ShortcutBadger.applyNotification(context, notification, 1);
        // A fixed id of 100 means a new simple notification replaces the one still showing.
        notificationManager.notify(100, notification);
    }

    /**
     * The result is true unless one of the device's foreground processes lists this app's package
     * name.
     */
    public static boolean isAppInBackground(Context context) {
        boolean isInBackground = true;
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // On API 21 and above, this checks foreground processes. Older versions look only at the
        // package of the top activity in the most recent task.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager
                    .getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String activeProcess : processInfo.pkgList) {
                        if (activeProcess.equals(context.getPackageName())) {
                            isInBackground = false;
                        }
                    }
                }
            }
        } else {
            List<ActivityManager.RunningTaskInfo> taskInfo = activityManager
                    .getRunningTasks(1);
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            if (componentInfo.getPackageName().equals(context.getPackageName())) {
                isInBackground = false;
            }
        }

        return isInBackground;
    }

    /**
     * The stamp is read as yyyy-MM-dd HH:mm:ss in the device's default time zone. Text that does
     * not parse gives 0, which then becomes the notification's when value.
     */
    public static long parseTimeMillis(String timeStamp) {
        long timeInMilliseconds = 0;
        String dateFormat = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat format = new SimpleDateFormat(dateFormat);

        try {
            Date mDate = format.parse(timeStamp);
            timeInMilliseconds = mDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return timeInMilliseconds;
    }

    public static void cancelAllNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancelAll();
    }

    /**
     * Returns null when the URL cannot be opened or read, or when BitmapFactory cannot decode the
     * stream. The connection is always disconnected in finally.
     */
    public Bitmap downloadBitmap(String imgUrl) {
        Bitmap bitmap = null;
        HttpURLConnection cnn = null;
        try {
            URL url = new URL(imgUrl);
            cnn = (HttpURLConnection) url.openConnection();
            cnn.setDoInput(true);
            cnn.connect();
            InputStream inputStream = cnn.getInputStream();
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (cnn != null)
                cnn.disconnect();
        }
        return bitmap;
    }

    public void playNotificationSound() {
        try {
            // This plays the raw resource named notification from the app's own package, apart
            // from the notification's own sound. Any failure is only logged.
            Uri alarmSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                    + "://" + context.getPackageName() + "/raw/notification");
            Ringtone r = RingtoneManager.getRingtone(context, alarmSound);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the five-argument form with no image, so it always takes the simple path.
     */
    public void showNotification(String title, String message, String timeStamp, Intent intent) {
        showNotification(title, message, timeStamp, intent, null);
    }

    public void showNotification(String title, String message, String timeStamp, Intent intent, String imageUrl) {
        // Nothing is posted for a null or empty message.
        if (TextUtils.isEmpty(message)) {
            return;
        }

        // With CLEAR_TOP and SINGLE_TOP, tapping the notification reuses a running instance of the
        // target activity rather than stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With request code 0 and FLAG_CANCEL_CURRENT, an earlier matching PendingIntent is
        // cancelled, so only the newest intent's extras reach the activity.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context);

        // The same raw sound is the notification's own sound on both paths.
        Uri alarmSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                + "://" + context.getPackageName() + "/raw/notification");

        if (!TextUtils.isEmpty(imageUrl)) {
            if (imageUrl != null && imageUrl.length() > 4 && Patterns.WEB_URL.matcher(imageUrl).matches()) {
                Bitmap bitmap = downloadBitmap(imageUrl);
                // If the download or decode fails, the notification falls back to the text-only
                // inbox style.
                if (bitmap != null) {
                    showNotificationWithImage(bitmap, builder, R.mipmap.ic_launcher, title, message,
                            timeStamp, resultPendingIntent, alarmSound);
                } else {
                    showSimpleNotification(builder, R.mipmap.ic_launcher, title, message, timeStamp,
                            resultPendingIntent, alarmSound);
                }
            }
        } else {
            showSimpleNotification(builder, R.mipmap.ic_launcher, title, message, timeStamp,
                    resultPendingIntent, alarmSound);
            // The extra ringtone plays only on this branch, when no image URL was given.
            playNotificationSound();
        }
    }
}
