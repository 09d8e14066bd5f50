/*
 * Pushes Firebase messages into MyFirebaseMessagingService under Robolectric and checks the
 * notification it posts and the unread count kept in All. It also checks where tapping the
 * notification leads: through SplashActivity to MainActivity's web view, or to login when the
 * message names another user. receive stores the posted notification in the notification field, so
 * callers read that field only after calling it. The last test checks that a new push token is
 * saved in the session preferences and sent to the API for the logged-in user.
 */
package fragments.android.exemple.com.aaa.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import fragments.android.exemple.com.aaa.AppTest;
import fragments.android.exemple.com.aaa.MainActivity;
import fragments.android.exemple.com.aaa.R;
import fragments.android.exemple.com.aaa.SplashActivity;
import fragments.android.exemple.com.aaa.model.All;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MyFirebaseMessagingServiceTest extends AppTest {

    private Notification notification;

    private MyFirebaseMessagingService service() {
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    /** Pushes a message with a title, a body and the given data; the intent its notification opens. */
    private Intent receive(String... data) {
        Bundle message = new Bundle();
        // The gcm.n keys give the message a notification part with a title and body; the second
        // test leaves them out to cover a data-only message.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "New message");
        // The body has outer spaces and a literal backslash-n, and the first test expects it shown
        // trimmed with a real line break, as "Hi\nthere".
        message.putString("gcm.n.body", " Hi\\nthere ");
        // data holds keys and values in turn, so it needs an even length.
        for (int i = 0; i < data.length; i += 2) {
            message.putString(data[i], data[i + 1]);
        }
        service().onMessageReceived(new RemoteMessage(message));
        // Only the notification with id 0 is read; the second receive in the first test finds the
        // new extras there, so each message reuses that id.
        notification = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        // The content intent is a PendingIntent, and its shadow returns the Intent it wraps.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private String openFromNotification(Intent intent) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        idle();
        return next(splash);
    }

    @Test
    public void messageSetsBadgeAndItsNotificationOpensTheEvent() throws Exception {
        String token = loggedIn("ana@example.com");
        Intent open = receive("unread", "4", "notification_type", "INBOX", "id_user", "1", "id_event", "events/7");

        assertEquals("New message", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hi\nthere", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // An "unread" value of "4" becomes a count of 4; the second message has no unread key and
        // the count drops to 0.
        assertEquals(4, All.getNotNum());
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(".MainActivity", openFromNotification(open));
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The event path carried by the notification reaches MainActivity, which loads it on the
        // API address with the login token appended.
        assertEquals(api.address() + "events/7?token=" + token + "&mobile=androidV1",
                shadowOf((WebView) main.findViewById(R.id.OOBlife)).getLastLoadedUrl());

        Intent second = receive("notification_type", "INBOX", "id_user", "999");
        assertEquals(0, All.getNotNum());
        assertEquals("999", second.getStringExtra("id_user"));
        assertNull(second.getStringExtra("id_event"));
    }

    @Test
    public void messageWithoutNotificationPayloadSetsBadgeAndNotifies() {
        Bundle message = new Bundle();
        message.putString("unread", "2");
        message.putString("id_event", "events/7");
        service().onMessageReceived(new RemoteMessage(message));

        assertEquals(2, All.getNotNum());
        Notification shown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("events/7", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("id_event"));
    }

    @Test
    public void messageForAnotherUserLogsOut() throws Exception {
        loggedIn("ana@example.com");
        // An id_user other than the logged-in account's, with an empty event, must lead to login
        // and leave the stored token as "logout".
        Intent open = receive("notification_type", "INBOX", "id_user", "9", "id_event", "");

        assertEquals(".registration.LoginActivity", openFromNotification(open));
        assertEquals("logout", session().getString("token", null));
    }

    @Test
    public void newTokenIsStoredAndSent() throws Exception {
        String token = loggedIn("ana@example.com");
        // The new token must reach both the session preferences and the API's record for the token
        // holder.
        service().onNewToken("push-2");
        idle();

        assertEquals("push-2", session().getString("REG FIREBASE TOKEN", null));
        assertEquals("push-2", api.userWithToken(token).pushToken);
    }
}
