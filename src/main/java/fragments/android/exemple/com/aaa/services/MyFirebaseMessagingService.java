/*
 * Receives Firebase Cloud Messaging messages and registration tokens for the app.
 * onMessageReceived logs each message, takes the title and body from the notification payload and
 * ids, type and unread count from the data map, and sets the app icon badge. sendNotification then
 * posts a notification that opens SplashActivity with those ids and the type as extras. onNewToken
 * saves the new token in the "oob_login" preferences and starts ThreadSendFirebaseToken. That task
 * reads the token back and PUTs it to the API address plus "avl/user", with the stored "token"
 * preference as the Authorization header. The preference key written and read must stay the same.
 */
package fragments.android.exemple.com.aaa.services;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import fragments.android.exemple.com.aaa.R;
import fragments.android.exemple.com.aaa.SplashActivity;
import fragments.android.exemple.com.aaa.communication.Connection;
import fragments.android.exemple.com.aaa.model.All;

import java.io.IOException;

import me.leolin.shortcutbadger.ShortcutBadger;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("ALL")
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FirebaseMesageService";
    /**
     * Shared between ThreadSendFirebaseToken's background step and its post-execute log.
     */
    Response mResponse;
    Bitmap mBitmap;

    @Override
    public void onMessageReceived(@NotNull RemoteMessage remoteMessage) {

        Log.wtf(TAG, "onMessageReceived  - SAD ZNAM DA JE USAO" + remoteMessage.toString());

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            Log.d(TAG, "TITLE: " + remoteMessage.getNotification().getTitle());

        }

        // Title and body come only from the notification payload. A message without one, or with a
        // null body, leaves them null and is still counted and notified.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        String messageTitle = notification == null ? null : notification.getTitle();
        // Escaped backslash-n sequences in the body become real line breaks after trimming, so
        // text sent as "Hi\\nthere" shows on two lines.
        String messageBody  = notification == null || notification.getBody() == null ? null : notification.getBody().trim().replace("\\n", "\n");
        String numberBadge  = null;
        String image        = null;
        String id_user      = null;
        String id_event     = null;
        String type         = null;

        // Each data key is optional; an absent key leaves its value null, and that null is still
        // put as an intent extra.
        if (remoteMessage.getData().containsKey("image")) { image = remoteMessage.getData().get("image"); }
        if (remoteMessage.getData().containsKey("id_user")) { id_user = remoteMessage.getData().get("id_user"); }
        if (remoteMessage.getData().containsKey("id_event")) { id_event = remoteMessage.getData().get("id_event"); }
        if (remoteMessage.getData().containsKey("notification_type")) { type = remoteMessage.getData().get("notification_type"); }


        // With no "unread" key the count is set to 0, so such a message clears the badge. A value
        // that is not a decimal integer makes parseInt throw NumberFormatException before the
        // badge or notification is applied.
        int badge = 0;
        if (remoteMessage.getData().containsKey("unread")) {
            numberBadge = remoteMessage.getData().get("unread");
            badge = Integer.parseInt(numberBadge);
        }
        // The count is stored in All first and read back from there for the badge.
        All.setNotNum(badge);
        ShortcutBadger.applyCount(getApplicationContext(), All.getNotNum());

        sendNotification(messageTitle, messageBody, type, id_user, id_event);
    }

    private void sendNotification(String messageTitle, String messageBody, String type, String id_user, String id_event) {

        Intent intent = new Intent(this, SplashActivity.class);
        // If SplashActivity is already in the task, CLEAR_TOP closes the activities above it
        // instead of starting another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("id_user", id_user);
        intent.putExtra("notification_type", type);
        intent.putExtra("id_event", id_event);
        // Tapping opens SplashActivity. FLAG_ONE_SHOT lets this pending intent be sent only once;
        // FLAG_UPDATE_CURRENT gives it this message's extras in place of an earlier message's.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        // The same string resource names the builder's channel and the channel created below, so
        // they must match.
        String channelId = getString(R.string.oob_notification_channal);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an existing id keeps a single channel under that id, so
            // repeating this for each message does not add more.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        // A fixed id of 0 means each new message replaces the previous notification instead of
        // adding another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "Refreshed token");

        // If you want to send messages to this application instance or
        // manage this app's subscriptions on the server side, send the
        // FCM registration token to your app server.
        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {
        // Saved before the upload starts so the background task can read it; apply updates the
        // in-memory value at once and writes to disk later.
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("oob_login", Context.MODE_PRIVATE).edit();
        editor.putString("REG FIREBASE TOKEN", token);
        editor.apply();
        new ThreadSendFirebaseToken().execute();
    }

    /**
     * The inner task holds a reference to the service for its lifetime, which this lint
     * suppression allows.
     */
    @SuppressLint("StaticFieldLeak")
    private class ThreadSendFirebaseToken extends AsyncTask<String, String, Response> {

        @Override
        protected Response doInBackground(String... params) {
            // The same "oob_login" file that sendRegistrationToServer wrote supplies both the push
            // token and the authorization token.
            final SharedPreferences sPreferences = getSharedPreferences("oob_login", Context.MODE_PRIVATE);

            // When offline or on IOException, this returns null.
            if(!Connection.connectedToTheInternet(getApplicationContext()))
                return null;
            try {
                String serverUrl = All.getApiAdr(getApplicationContext()) + "avl/user";


                // Falls back to an empty string when no token was saved, and that empty value is
                // still sent.
                final String pushToken = sPreferences.getString("REG FIREBASE TOKEN", "");

                FormBody formBody = new FormBody.Builder()
                        .add("android_push_token", pushToken)
                        .build();

                OkHttpClient client = new OkHttpClient();
                // The stored "token" preference, or an empty string, is sent unchanged as the
                // Authorization value.
                Request request = new Request.Builder()
                        .header("Authorization", sPreferences.getString("token", ""))
                        .put(formBody)
                        .url(serverUrl)
                        .build();

                // The response is closed straight away because its body is not needed; only the
                // status line and headers remain for the log in onPostExecute.
                mResponse = client.newCall(request).execute();
                mResponse.close();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            return mResponse;
        }

        @Override
        protected void onPostExecute(Response response) {
            // Logs null when offline or when the call failed; nothing else reacts to the result.
            Log.d(TAG, "Send token RESPONSE: " + response);
            super.onPostExecute(response);
        }
    }
}
