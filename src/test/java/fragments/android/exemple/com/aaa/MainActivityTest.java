/*
 * Drives MainActivity against the test server with a logged-in user. It covers the start URL and
 * push token, commands the page sends through the JavaScript bridge, and drawer items that first
 * ask the page for its URL. It also covers back-to-exit, the loader's lifetime, inbox
 * notifications read from the session, logout, the drawer picture and the file chooser. open()
 * keeps the controller, activity and WebView shadow in fields, and pageAnswers feeds the replies
 * the page would give to evaluated JavaScript.
 */
package fragments.android.exemple.com.aaa;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageView;

import com.squareup.picasso.PicassoProvider;

import fragments.android.exemple.com.aaa.model.All;
import fragments.android.exemple.com.aaa.registration.Logout;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityTest extends AppTest {

    private String token;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private ShadowWebView web;

    private void open() throws Exception {
        // A test may log in before open() to store extra session data first; that token is then
        // reused instead of registering the same email again.
        if (token == null) {
            token = loggedIn("ana@example.com");
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        web = shadowOf((WebView) main.findViewById(R.id.OOBlife));
    }

    private String page(String path) {
        // Every loaded page carries the session token and a mobile marker as query parameters;
        // path "" gives the site root.
        return api.address() + path + "?token=" + token + "&mobile=androidV1";
    }

    /** What the page's script gives back for the last evaluated JavaScript. */
    private void pageAnswers(String value) {
        // The value is the JSON-encoded result a WebView returns, so strings must be quoted;
        // idling lets the activity's reaction run.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(value);
        idle();
    }

    private void js(String command) throws Exception {
        Object bridge = web.getJavascriptInterface("ainterface");
        // The bridge is held only as Object, so callFromJS is looked up by reflection, and
        // setAccessible lets the call through even when its class is not public.
        Method call = bridge.getClass().getMethod("callFromJS", String.class);
        call.setAccessible(true);
        call.invoke(bridge, command);
    }

    @Test
    public void opensTheSiteAndSendsThePushToken() throws Exception {
        token = loggedIn("ana@example.com");
        session().edit().putString("REG FIREBASE TOKEN", "push-1").apply();
        open();

        assertEquals(page(""), web.getLastLoadedUrl());
        assertEquals("push-1", api.userWithToken(token).pushToken);
    }

    @Test
    public void javaScriptCommandsReachTheScreen() throws Exception {
        open();
        View button = main.findViewById(R.id.buttonDrawer);
        js("{\"cmd\":\"set_message_counter\",\"data\":{\"nr_messages\":5}}");
        assertEquals(5, All.getNotNum());
        js("{\"cmd\":\"hide_menu_button\"}");
        assertEquals(View.GONE, button.getVisibility());
        js("{\"cmd\":\"show_menu_button\"}");
        assertEquals(View.VISIBLE, button.getVisibility());
        js("{\"cmd\":\"display_sleep_off\"}");
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        js("{\"cmd\":\"display_sleep_on\"}");
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        js("{\"cmd\":\"hide_loader\"}");
        // Hiding the loader is expected to finish within one second of main-looper time, not at
        // once.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("Loader animation fragment"));
    }

    @Test
    public void drawerItemsDriveTheSite() throws Exception {
        open();
        main.findViewById(R.id.buttonDrawer).performClick();
        main.findViewById(R.id.drawerInbox).performClick();
        // A drawer item first asks the page for its URL; on a site page the menu click follows,
        // and on any other page history is rewound to its first entry.
        assertEquals("window.location.href", web.getLastEvaluatedJavascript());
        pageAnswers("\"" + api.address() + "profile\"");
        assertEquals("$(\"#mobileapp-menu-inbox\").click()", web.getLastEvaluatedJavascript());

        main.findViewById(R.id.drawerStats).performClick();
        pageAnswers("\"https://elsewhere.example/\"");
        assertEquals("history.go(-(history.length - 1))", web.getLastEvaluatedJavascript());

        ((WebView) main.findViewById(R.id.OOBlife)).loadUrl("https://elsewhere.example/");
        // Reload from a foreign page loads the start URL, not the current one.
        main.clickReload(null);
        assertEquals(page(""), web.getLastLoadedUrl());
    }

    @Test
    public void backTwiceOnTheStartPageExits() throws Exception {
        open();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.dispatchKeyEvent(back);
        assertEquals("to EXIT click BACK again", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(back);
        assertTrue(main.isFinishing());
        assertFalse(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    }

    @Test
    public void leavingBeforeTheLoaderEndsDoesNotCrash() throws Exception {
        open();
        controller.pause().stop();
        // Twenty seconds of looper time let the loader's timed removal come due while the activity
        // is stopped; resuming must then bring no crash and no loader.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
        controller.start().resume();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("Loader animation fragment"));
    }

    @Test
    public void inboxNotificationOpensTheEventOrTheInbox() throws Exception {
        session().edit().putString("notification_type", "INBOX").putString("id_event", "events/7").apply();
        open();
        assertEquals(page("events/7"), web.getLastLoadedUrl());
        // The type is cleared to "" once handled, so a later resume does not reopen the same
        // notification.
        assertEquals("", session().getString("notification_type", null));

        controller.pause();
        session().edit().putString("notification_type", "INBOX").putString("id_event", "events/8").apply();
        controller.resume();
        assertEquals(page("events/8"), web.getLastLoadedUrl());

        controller.pause();
        session().edit().putString("notification_type", "INBOX").putString("id_event", "").apply();
        controller.resume();
        // On resume, an INBOX notification with an empty event id opens the inbox through the page
        // menu instead of loading a URL.
        assertEquals("$(\"#mobileapp-menu-inbox\").click()", web.getLastEvaluatedJavascript());
        assertEquals("", session().getString("notification_type", null));

        session().edit().putString("notification_type", "INBOX").apply();
        // id_event is still "" from above; on a fresh start the same case loads profile/message
        // instead of clicking the menu.
        open();
        assertEquals(page("profile/message"), web.getLastLoadedUrl());
    }

    @Test
    public void logoutEndsTheSessionAndOpensLogin() throws Exception {
        open();
        main.findViewById(R.id.drawerLogout).performClick();
        pageAnswers("\"" + api.address() + "\"");

        assertNull(api.userWithToken(token));
        // Logout is expected to overwrite the session values with "logout" instead of removing
        // them, and SplashActivity then treats that as no session.
        assertEquals("logout", session().getString("token", null));
        assertEquals("logout", session().getString("id_user", null));
        assertEquals(".registration.LoginActivity", next(main));
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertEquals(".registration.LoginActivity", next(splash));
    }

    @Test
    public void logoutSendsTheTokenItIsHandedNotTheStoredOne() throws Exception {
        token = loggedIn("ana@example.com");
        // With the stored token already "logout", the server ends the session only if Logout posts
        // the token given to its constructor.
        session().edit().putString("token", "logout").apply();
        new Logout(app(), token).execute();
        idle();
        assertNull(api.userWithToken(token));
    }

    @Test
    public void profilePictureFromTheSiteFillsTheDrawer() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        token = loggedIn("ana@example.com");
        // Copies the launcher icon into the server's files folder as 1.png for the picture request
        // to find.
        Files.copy(Paths.get("src/main/res/mipmap-mdpi/ic_launcher.png"), files.toPath().resolve("1.png"));
        Robolectric.setupActivity(SplashActivity.class);
        idle();
        open();

        ImageView picture = main.findViewById(R.id.drawerProfileImage);
        // Picasso decodes on its own threads, so the loop alternates real sleep with looper time,
        // up to 100 rounds of 50 ms, about five seconds.
        for (int i = 0; i < 100 && picture.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertNotNull(picture.getDrawable());
    }

    @Test
    public void fileChooserHandsThePickToThePage() throws Exception {
        open();
        Uri[][] picked = new Uri[1][];
        ValueCallback<Uri[]> page = uris -> picked[0] = uris;
        // The page callback is a lambda that records what it gets, so a null after a cancel can be
        // observed.
        web.getWebChromeClient().onShowFileChooser(null, page, null);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());

        Uri image = Uri.parse("content://media/images/1");
        // A picked image arrives as the intent data and reaches the page as a one-element array.
        main.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[]{image}, picked[0]);

        web.getWebChromeClient().onShowFileChooser(null, page, null);
        main.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertNull(picked[0]);
    }
}
