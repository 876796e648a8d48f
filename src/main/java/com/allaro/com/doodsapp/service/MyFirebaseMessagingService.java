/*
 * Routes incoming Firebase messages to either an in-app broadcast or a tray notification. The
 * notification part of a message goes to broadcastPushNotification, which acts only while the app
 * is in the foreground. The data part is turned into a JSONObject and passed to handlePushPayload,
 * which reads a nested "data" object. If the app is in the foreground, handlePushPayload sends a
 * local "pushNotification" broadcast and plays a sound. Otherwise it builds an intent for TaskView
 * or PostedTaskView and shows it through NotificationHelper, with an image when one is given.
 */
package com.allaro.com.doodsapp.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.allaro.com.doodsapp.activity.PostedTaskView;
import com.allaro.com.doodsapp.activity.TaskView;

import org.json.JSONException;
import org.json.JSONObject;

import android.support.v4.content.LocalBroadcastManager;

import unnamed.NotificationHelper;

/**
 * Receiving the push notifications from the Firebase server
 * The payload of the messages will be handled here
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    //Tag
    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();
    /**
     * Replaced by a new helper for each tray notification and used only right after that, so
     * nothing is carried between messages.
     */
    private NotificationHelper notificationHelper;


    //This method is triggered when a push notification is received
    //The notification payload is received as remote message
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e(TAG, "From: " + remoteMessage.getFrom());
        if (remoteMessage != null) {

            if (remoteMessage.getNotification() != null) {
                //Notification payload received
                String click_action = remoteMessage.getNotification().getClickAction();
                Log.e("click_action: .... ", String.valueOf(click_action));
                Log.e(TAG, "Notification Body: " + remoteMessage.getNotification().getBody());
                broadcastPushNotification(remoteMessage.getNotification().getBody(), click_action);
            }

            // Checked separately from the notification part, so a message that carries both can
            // broadcast twice while the app is in the foreground.
            if (remoteMessage.getData().size() > 0) {
                Log.e(TAG, "Data Payload: " + remoteMessage.getData().toString());
                try {
                    // Any failure here, whether in parsing or in handling, is caught below and
                    // only logged, so the message is dropped without a notification.
                    JSONObject payloadJSON = new JSONObject(remoteMessage.getData().toString());
                    //pushing notification
                    handlePushPayload(payloadJSON);
                } catch (Exception e) {
                    Log.e(TAG, "Exception: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Every key is read with getString, getBoolean or getJSONObject, and each of these throws
     * JSONException when its key is missing, so one absent field skips the whole notification. The
     * logged is_background flag does not choose the branch; the live check on
     * NotificationHelper.isAppInBackground does.
     */
    private void handlePushPayload(JSONObject jsonObject) {
        Log.e(TAG, "push json: " + jsonObject.toString());
        try {
            //The payload is parsed here
            JSONObject data = jsonObject.getJSONObject("data");
            String title = data.getString("title");
            String message = data.getString("message");
            String taskId = data.getString("taskid");
            String click_action = data.getString("click_action");
            boolean isBackground = data.getBoolean("is_background");
            String imageUrl = data.getString("image");
            String timestamp = data.getString("timestamp");
            JSONObject payload = data.getJSONObject("payload");
            String payloadType = payload.getString("type");

            Log.e(TAG, "title: " + title);
            Log.e(TAG, "message: " + message);

            Log.e(TAG, "isBackground: " + isBackground);
            Log.e(TAG, "payload: " + payload.toString());
            Log.e(TAG, "imageUrl: " + imageUrl);
            Log.e(TAG, "timestamp: " + timestamp);
            Log.e(TAG, "taskid: " + taskId);

            //Pushing push notification to the user
            if (!NotificationHelper.isAppInBackground(getApplicationContext())) {
                // app is in foreground, broadcast the push message
                Intent pushNotification = new Intent("pushNotification");
                pushNotification.putExtra("message", message);
                LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);
                // play notification sound
                new NotificationHelper(getApplicationContext()).playNotificationSound();
            } else {
                // app is in background, show the notification in notification tray
                Intent resultIntent = null;
                // The type is compared as text, ignoring case: exactly "1" opens TaskView, and any
                // other value, such as "0" or "2", opens PostedTaskView. Both targets get the same
                // taskid and clickaction extras.
                if (payloadType.equalsIgnoreCase("1")) {
                    resultIntent = new Intent(getApplicationContext(), TaskView.class);
                    resultIntent.putExtra("taskid", taskId);
                    resultIntent.putExtra("clickaction", click_action);
                } else {
                    resultIntent = new Intent(getApplicationContext(), PostedTaskView.class);
                    resultIntent.putExtra("taskid", taskId);
                    resultIntent.putExtra("clickaction", click_action);
                }
                // check for image attachment
                if (TextUtils.isEmpty(imageUrl)) {
                    // An empty image string gives a text-only notification; any other value is
                    // handed on as the image URL.
                    showNotification(getApplicationContext(), title, message, timestamp, resultIntent);
                } else {
                    // image is present, show notification with image
                    showNotificationWithImage(getApplicationContext(), title, message, timestamp, resultIntent, imageUrl);

                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Json Exception: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    private void showNotification(Context context, String title, String message, String timeStamp, Intent intent) {

        notificationHelper = new NotificationHelper(context);
        // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with FLAG_ACTIVITY_NEW_TASK.
        // Together they clear the app's existing task, so the opened activity becomes its only
        // screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        notificationHelper.showNotification(title, message, timeStamp, intent);
    }


    private void showNotificationWithImage(Context context, String title, String message, String timeStamp, Intent intent, String imageUrl) {
        notificationHelper = new NotificationHelper(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationHelper.showNotification(title, message, timeStamp, intent, imageUrl);
    }


    /**
     * Unlike the foreground branch of handlePushPayload, this broadcast also carries click_action.
     * When the app is in the background, this method does nothing.
     */
    private void broadcastPushNotification(String message, String click_action) {
        // only broadcast while the app is in the foreground
        if (!NotificationHelper.isAppInBackground(getApplicationContext())) {
            // app's interface, broadcast the push notification
            Intent pushNotification = new Intent("pushNotification");
            pushNotification.putExtra("message", message);
            pushNotification.putExtra("click_action", click_action);
            LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);

            // play notification sound
            NotificationHelper notificationHelper = new NotificationHelper(getApplicationContext());
            notificationHelper.playNotificationSound();
        }

    }


}
