package fragments.android.exemple.com.aaa;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import fragments.android.exemple.com.aaa.model.All;

import java.io.File;
import java.nio.file.Files;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.ApiStandIn;

/** Shared start of every test: the stand-in API on a free localhost port, All pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ApiStandIn api;
    /** The stand-in's storage/files/ folder. */
    protected File files;

    @Before
    public void startStandIn() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        files = Files.createTempDirectory("files").toFile();
        api = new ApiStandIn(0, files);
        All.setApiAdr(api.address(), app());
        All.setSiteAdr(api.address(), app());
    }

    @After
    public void stopStandIn() {
        api.stop();
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences session() {
        return app().getSharedPreferences("oob_login", Context.MODE_PRIVATE);
    }

    /** Runs what the AsyncTasks posted back to the main thread. */
    protected static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** The screen that the activity opened, printed as the start command shows it; null for none. */
    protected static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        String screen = intent == null ? null : intent.getComponent().getShortClassName();
        System.out.println("screen: " + screen);
        return screen;
    }

    /** Calls the stand-in as the app does; the answer's JSON with its status under "code". */
    protected JSONObject call(String path, String token, String... form) throws Exception {
        FormBody.Builder body = new FormBody.Builder();
        for (int i = 0; i < form.length; i += 2) {
            body.add(form[i], form[i + 1]);
        }
        Request.Builder request = new Request.Builder().url(api.address() + path).post(body.build());
        if (token != null) {
            request.header("Authorization", token);
        }
        Response response = new OkHttpClient().newCall(request.build()).execute();
        return new JSONObject(response.body().string()).put("code", response.code());
    }

    protected void register(String email, String password) throws Exception {
        call("user/register", null, "email", email, "password", password, "language", "Danish");
    }

    /** A registered user logged in, the session stored as LoginActivity stores it; the token. */
    protected String loggedIn(String email) throws Exception {
        register(email, "secret");
        JSONObject login = call("user/login", null, "username", email, "password", "secret");
        session().edit().putString("token", login.getString("token"))
                .putString("id_user", login.getString("id_user")).apply();
        return login.getString("token");
    }
}
