/*
 * Runs the whole reset flow against the test server. askReset types an email and sends it, and the
 * server records the link it would mail in lastResetLink. openLink opens that link as a browser
 * would, fills both password fields and submits. Tests cover sending, an unknown or empty email, a
 * change checked by logging in, mismatched passwords, the eye buttons, and reusing a link.
 */
package fragments.android.exemple.com.aaa.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.widget.EditText;

import fragments.android.exemple.com.aaa.AppTest;
import fragments.android.exemple.com.aaa.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Forgot password (ForgotPassActivity) and the reset link (ResetPassActivity). */
public class PasswordTest extends AppTest {

    private ForgotPassActivity askReset(String email) {
        ForgotPassActivity forgot = Robolectric.setupActivity(ForgotPassActivity.class);
        ((EditText) forgot.findViewById(R.id.forgotEmail)).setText(email);
        forgot.findViewById(R.id.forgotPassButton).performClick();
        idle();
        return forgot;
    }

    private void mailedResetLink() throws Exception {
        register("ana@example.com", "secret");
        askReset("ana@example.com");
    }

    private ResetPassActivity openLink(String password, String repeat) {
        // Resolving a VIEW intent with the BROWSABLE category checks that a tapped link reaches
        // ResetPassActivity.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(api.lastResetLink)).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(ResetPassActivity.class.getName(), link.resolveActivity(app().getPackageManager()).getClassName());
        // The activity starts with the link as its intent data.
        ResetPassActivity reset = Robolectric.buildActivity(ResetPassActivity.class, link).setup().get();
        ((EditText) reset.findViewById(R.id.resetPassword)).setText(password);
        ((EditText) reset.findViewById(R.id.resetRepeatPass)).setText(repeat);
        reset.findViewById(R.id.resetPassButton).performClick();
        idle();
        return reset;
    }

    @Test
    public void registeredEmailGetsAResetLink() throws Exception {
        register("ana@example.com", "secret");
        ForgotPassActivity forgot = askReset("ana@example.com");

        assertEquals("A link to reset your password was sent to your email", ShadowToast.getTextOfLatestToast());
        // The link points at reset/ under the site address, which AppTest set to the server.
        assertTrue(api.lastResetLink.startsWith(api.address() + "reset/"));
        // Status 200 makes the activity finish.
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void unknownOrEmptyEmailStaysOnTheScreen() {
        ForgotPassActivity forgot = askReset("nobody@example.com");
        assertEquals("No account with this email", ShadowToast.getTextOfLatestToast());
        assertFalse(forgot.isFinishing());

        // The empty check runs before any request, so only the local toast appears.
        askReset("");
        assertEquals("Enter your email", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linkSetsTheNewPassword() throws Exception {
        mailedResetLink();
        ResetPassActivity reset = openLink("fresh", "fresh");

        assertEquals("Your password is changed", ShadowToast.getTextOfLatestToast());
        assertEquals(".registration.LoginActivity", next(reset));
        assertEquals(200, call("user/login", null, "username", "ana@example.com", "password", "fresh").getInt("code"));
        // A 401 for the old password shows it was replaced, not just added.
        assertEquals(401, call("user/login", null, "username", "ana@example.com", "password", "secret").getInt("code"));
    }

    @Test
    public void differentPasswordsSendNothing() throws Exception {
        mailedResetLink();
        ResetPassActivity reset = openLink("fresh", "other");

        assertEquals("Your password and confirmation password do not match", ShadowToast.getTextOfLatestToast());
        assertNull(next(reset));
        // The mismatch is caught before sending, so the old password still works and the same link
        // stays usable.
        assertEquals(200, call("user/login", null, "username", "ana@example.com", "password", "secret").getInt("code"));
        openLink("fresh", "fresh");
        assertEquals("Your password is changed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstTapOnAnEyeShowsThePassword() throws Exception {
        mailedResetLink();
        ResetPassActivity reset = openLink("", "");
        // Empty passwords are refused locally before the eye checks.
        assertEquals("Enter your password", ShadowToast.getTextOfLatestToast());

        reset.eyeFirstClick(null);
        reset.eyeSecondClick(null);
        // One tap on each eye shows both fields as plain text; the second tap restores the
        // password input type, not just the transformation.
        assertNull(((EditText) reset.findViewById(R.id.resetPassword)).getTransformationMethod());
        assertNull(((EditText) reset.findViewById(R.id.resetRepeatPass)).getTransformationMethod());
        reset.eyeFirstClick(null);
        reset.eyeSecondClick(null);
        int hidden = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        assertEquals(hidden, ((EditText) reset.findViewById(R.id.resetPassword)).getInputType());
        assertEquals(hidden, ((EditText) reset.findViewById(R.id.resetRepeatPass)).getInputType());
    }

    @Test
    public void retryWithTheServerGoneShowsConnectionError() throws Exception {
        mailedResetLink();
        openLink("fresh", "fresh");
        ResetPassActivity reset = openLink("fresh", "fresh");
        // The server refuses a second use of the same link with its own message.
        assertEquals("This reset link is not valid", ShadowToast.getTextOfLatestToast());

        api.stop();
        // The same screen retries with the server stopped, so the request fails and the connection
        // toast replaces the previous one.
        reset.findViewById(R.id.resetPassButton).performClick();
        idle();
        assertEquals("Internet connection error", ShadowToast.getTextOfLatestToast());
    }
}
