/*
 * Checks DeveloperActivity. A named pair of API and site addresses is saved under its name,
 * applied to All and followed by the login screen. With cleared settings the fields show the
 * "default" entry, and an empty name leaves everything unchanged.
 */
package fragments.android.exemple.com.aaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.widget.EditText;

import fragments.android.exemple.com.aaa.model.All;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class DeveloperActivityTest extends AppTest {

    @Test
    public void savingAPairStoresAndAppliesIt() {
        DeveloperActivity dev = Robolectric.setupActivity(DeveloperActivity.class);
        ((EditText) dev.findViewById(R.id.developerSetname)).setText("mine");
        ((EditText) dev.findViewById(R.id.developerREST)).setText("http://127.0.0.1:1/");
        ((EditText) dev.findViewById(R.id.developerFRONTEND)).setText("http://127.0.0.1:2/");
        dev.findViewById(R.id.developer_button).performClick();

        // The pair is stored in the "SPINNER" preferences under the entered name, as the two
        // addresses joined by a comma.
        assertEquals("http://127.0.0.1:1/,http://127.0.0.1:2/",
                app().getSharedPreferences("SPINNER", Context.MODE_PRIVATE).getString("mine", null));
        assertEquals("http://127.0.0.1:1/", All.getApiAdr(app()));
        assertEquals("http://127.0.0.1:2/", All.getSiteAdr(app()));
        assertEquals(".registration.LoginActivity", next(dev));
    }

    @Test
    public void theDefaultEntryIsAllsDefaultPair() {
        // Clearing "oob_test" makes All fall back to its built-in addresses, which the "default"
        // entry is expected to show.
        app().getSharedPreferences("oob_test", Context.MODE_PRIVATE).edit().clear().apply();
        DeveloperActivity dev = Robolectric.setupActivity(DeveloperActivity.class);
        // Runs what the activity posted to the main thread before the fields are read.
        idle();

        assertEquals("default", ((EditText) dev.findViewById(R.id.developerSetname)).getText().toString());
        assertEquals(All.getApiAdr(app()), ((EditText) dev.findViewById(R.id.developerREST)).getText().toString());
        assertEquals(All.getSiteAdr(app()), ((EditText) dev.findViewById(R.id.developerFRONTEND)).getText().toString());
    }

    @Test
    public void anEmptyFieldChangesNothing() {
        DeveloperActivity dev = Robolectric.setupActivity(DeveloperActivity.class);
        ((EditText) dev.findViewById(R.id.developerSetname)).setText("");
        ((EditText) dev.findViewById(R.id.developerREST)).setText("http://127.0.0.1:1/");
        dev.findViewById(R.id.developer_button).performClick();

        assertEquals("Set all parameters!", ShadowToast.getTextOfLatestToast());
        // The address AppTest set at the start is still in place.
        assertEquals(api.address(), All.getApiAdr(app()));
        assertNull(next(dev));
    }
}
