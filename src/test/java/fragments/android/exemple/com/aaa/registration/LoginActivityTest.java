/*
 * Checks LoginActivity against the test server. A right password stores the session and opens
 * MainActivity, and a wrong one shows the server's message and keeps the button enabled. It also
 * checks that the eye toggles masking, back twice exits, and leaving while the logo shows does not
 * crash. logIn fills both fields, clicks and idles so the login task's result is applied.
 */
package fragments.android.exemple.com.aaa.registration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import fragments.android.exemple.com.aaa.AppTest;
import fragments.android.exemple.com.aaa.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LoginActivityTest extends AppTest {

    private LoginActivity logIn(String email, String password) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.email_login_button).performClick();
        idle();
        return login;
    }

    @Test
    public void rightPasswordStoresSessionAndOpensMain() throws Exception {
        register("ana@example.com", "secret");
        LoginActivity login = logIn("ana@example.com", "secret");

        assertEquals(".MainActivity", next(login));
        assertEquals("ana@example.com", session().getString("username", null));
        // The first registered user gets id "1", stored as a string.
        assertEquals("1", session().getString("id_user", null));
        // The stored token must map to the same user the server registered.
        assertEquals(api.users.get("ana@example.com"), api.userWithToken(session().getString("token", null)));
        // A new login screen prefills the email saved as "username".
        LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
        assertEquals("ana@example.com", ((EditText) again.findViewById(R.id.email)).getText().toString());
    }

    @Test
    public void wrongPasswordShowsServerMessage() throws Exception {
        register("ana@example.com", "secret");
        LoginActivity login = logIn("ana@example.com", "wrong");

        assertEquals("Wrong email or password", ((TextView) login.findViewById(R.id.login_error_message)).getText().toString());
        assertNull(next(login));
        // The button is enabled again after a failed attempt, so the user can retry.
        assertTrue(login.findViewById(R.id.email_login_button).isEnabled());
    }

    @Test
    public void eyeTogglesPasswordAndBackTwiceExits() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        EditText password = login.findViewById(R.id.password);
        login.eyeClick(null);
        // A null transformation shows the text; the second tap restores masking.
        assertNull(password.getTransformationMethod());
        login.eyeClick(null);
        assertTrue(password.getTransformationMethod() != null);

        login.onBackPressed();
        assertFalse(login.isFinishing());
        login.onBackPressed();
        assertTrue(login.isFinishing());
    }

    @Test
    public void leavingBeforeTheLogoEndsDoesNotCrash() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        controller.pause().stop();
        // Four seconds of looper time let the logo fragment's timed removal run while stopped; it
        // must not crash and the fragment must be gone.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("My Alert Fragment"));
    }
}
