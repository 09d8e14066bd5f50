/*
 * Walks the three-page signup screen under Robolectric by typing into fields, picking a birth date
 * in the dialog and clicking the next and finish buttons. It then checks what the API stored, the
 * latest toast and which screen follows. stepOne fills the first page and stepsOneToThree
 * continues from it. Each call starts a new activity and overwrites the shared signup field, so
 * later lookups always hit the latest screen.
 */
package fragments.android.exemple.com.aaa.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import fragments.android.exemple.com.aaa.AppTest;
import fragments.android.exemple.com.aaa.R;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SignupActivityTest extends AppTest {

    private SignupActivity signup;

    private void type(int id, String text) {
        ((EditText) signup.findViewById(id)).setText(text);
    }

    /**
     * The repeated password is a parameter so that a test can make it differ. Sex spinner
     * selection 1 is what the first test expects stored as "Female".
     */
    private void stepOne(String repeatPassword) {
        signup = Robolectric.setupActivity(SignupActivity.class);
        ((Spinner) signup.findViewById(R.id.registerSexSpinner)).setSelection(1);
        type(R.id.registerFirstName, "Ana");
        type(R.id.registerLastName, "Berg");
        type(R.id.registerEmail, "ana@example.com");
        type(R.id.registerPassword, "secret");
        type(R.id.registerRepeatPassword, repeatPassword);
        idle();
        signup.findViewById(R.id.registerNext1).performClick();
        idle();
    }

    private void stepsOneToThree(boolean agree) {
        stepOne("secret");
        type(R.id.registerCountryCode, "45");
        type(R.id.registerPhoneNumber, "12345678");
        type(R.id.registerHomeTown, "Aarhus");
        ((Spinner) signup.findViewById(R.id.registerLenguage)).setSelection(1);
        signup.findViewById(R.id.registerData).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so (2001, 2, 5) is 5 March 2001, which the first test
        // expects stored day first as "05:03:2001".
        picker.updateDate(2001, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        signup.findViewById(R.id.registerNext2).performClick();
        idle();
        ((CheckBox) signup.findViewById(R.id.disclaimerAgree)).setChecked(agree);
        signup.findViewById(R.id.disclaimerFinish).performClick();
        idle();
    }

    @Test
    public void agreedSignupRegistersAUserWhoCanLogIn() throws Exception {
        stepsOneToThree(true);

        Map<String, String> user = api.users.get("ana@example.com").fields;
        assertEquals("Female", user.get("sex"));
        assertEquals("Ana", user.get("first_name"));
        assertEquals("Berg", user.get("last_name"));
        assertEquals("45", user.get("country_code"));
        assertEquals("12345678", user.get("phone_number"));
        assertEquals("Aarhus", user.get("home_town"));
        assertEquals("05:03:2001", user.get("birth_date"));
        assertEquals("Danish", user.get("language"));
        assertEquals("Your account is created, you can log in now", ShadowToast.getTextOfLatestToast());
        assertEquals(".registration.LoginActivity", next(signup));
        // Logging in with the typed credentials proves that the stored password works.
        assertEquals(2, call("user/login", null, "username", "ana@example.com", "password", "secret").getInt("lang"));
    }

    @Test
    public void takenEmailShowsServerMessage() throws Exception {
        // Registering the email beforehand makes the signup collide, so the server's own message
        // must reach the toast and no screen may follow.
        register("ana@example.com", "other");
        stepsOneToThree(true);

        assertEquals("This email is already registered", ShadowToast.getTextOfLatestToast());
        assertNull(next(signup));
    }

    @Test
    public void mismatchOrNoAgreementSendsNothing() {
        stepOne("different");
        assertEquals("Your password and confirmation password do not match", ShadowToast.getTextOfLatestToast());
        // The page-two field is absent, so the mismatch kept the activity on page one.
        assertNull(signup.findViewById(R.id.registerCountryCode));

        stepsOneToThree(false);
        String summary = ShadowToast.getTextOfLatestToast();
        // The summary lists the entries in form order, sex first, but must not show the password.
        assertTrue(summary.startsWith("Female\nAna\nBerg\nana@example.com\n45\n"));
        assertFalse(summary.contains("secret"));
        assertTrue(api.users.isEmpty());
        assertNull(next(signup));
    }
}
