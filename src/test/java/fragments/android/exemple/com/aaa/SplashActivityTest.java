/*
 * Checks where SplashActivity goes on start: with no token, a valid token, a token the server
 * rejects, the server down, and replies that are not the expected JSON. start() creates the
 * activity, idles so its background check posts back, and returns the screen it opened.
 */
package fragments.android.exemple.com.aaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;

import com.sun.net.httpserver.HttpServer;

import fragments.android.exemple.com.aaa.model.All;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SplashActivityTest extends AppTest {

    private SplashActivity splash;

    private String start() {
        splash = Robolectric.setupActivity(SplashActivity.class);
        idle();
        return next(splash);
    }

    @Test
    public void withoutTokenOpensLoginInTheStoredLanguage() {
        // Stored language index 3 is expected to set the locale to "es"; starting also creates the
        // notification channel.
        session().edit().putInt("language", 3).apply();

        assertEquals(".registration.LoginActivity", start());
        assertEquals("es", splash.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertNotNull(app().getSystemService(NotificationManager.class).getNotificationChannel("CHANNEL_ID"));
    }

    @Test
    public void knownTokenIsCheckedAndOpensMain() throws Exception {
        String token = loggedIn("ana@example.com");
        api.userWithToken(token).newMessages.add("hello");
        api.userWithToken(token).newMessages.add("again");

        assertEquals(".MainActivity", start());
        // The fallback of 100 shows the language was written as 2 after the check; the badge count
        // equals the two unread messages.
        assertEquals(2, session().getInt("language", 100));
        assertEquals(2, All.getNotNum());
    }

    @Test
    public void unknownTokenShowsServerMessageAndOpensLogin() {
        session().edit().putString("token", "forgotten").apply();

        assertEquals(".registration.LoginActivity", start());
        assertEquals("Your session has ended, please log in", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableServerShowsConnectionError() {
        session().edit().putString("token", "any").apply();
        // Stopping the server makes the request fail, which must show the connection toast.
        api.stop();

        assertEquals(".registration.LoginActivity", start());
        assertEquals("Internet connection error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void answerWithoutJsonOrMessageStillOpensLogin() throws Exception {
        session().edit().putString("token", "any").apply();
        String[] answer = {"502", "<html>Bad gateway</html>"};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // answer is an array so the handler sends whatever the test stored last; the length
            // sent is the string length, which matches the bytes only for ASCII bodies.
            ex.sendResponseHeaders(Integer.parseInt(answer[0]), answer[1].length());
            ex.getResponseBody().write(answer[1].getBytes());
            ex.close();
        });
        server.start();
        All.setApiAdr("http://127.0.0.1:" + server.getAddress().getPort() + "/", app());

        assertEquals(".registration.LoginActivity", start());
        // A JSON body without "message", sent with status 500, must still lead to login.
        answer[0] = "500";
        answer[1] = "{}";
        assertEquals(".registration.LoginActivity", start());
        server.stop(0);
    }
}
