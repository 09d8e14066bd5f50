/*
 * Signs a user in. The login form posts the typed username and password to the API's "user/login"
 * endpoint on a background task, and the reply decides whether the user moves on to MainActivity
 * or sees an error on this screen. A logo animation fragment is shown on creation and removed
 * after a delay. The "oob_login" preferences are the shared store: the last username pre-fills the
 * email field, and a successful reply writes the token, user id, language and profile picture
 * there. The login button stays disabled from the click until the task's onPostExecute runs.
 */
package fragments.android.exemple.com.aaa.registration;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import fragments.android.exemple.com.aaa.MainActivity;
import fragments.android.exemple.com.aaa.R;
import fragments.android.exemple.com.aaa.communication.Connection;
import fragments.android.exemple.com.aaa.model.All;
import fragments.android.exemple.com.aaa.model.LogoAnimAlert;

import java.io.IOException;
import java.util.Locale;

import me.leolin.shortcutbadger.ShortcutBadger;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends FragmentActivity {

    Button loginButton;
    private EditText mEmail;
    private EditText mPassword;
    private String mEm, mPw;
    private TextView errorMsg;
    private Typeface tf;
    /**
     * Tracks whether the password is shown; it starts false to match the masking set in onCreate.
     */
    private boolean mEye = false;
    /**
     * Set by the first back press and cleared 3000 ms later, so only a second press inside that
     * window finishes the activity.
     */
    private Boolean mExit = false;
    /**
     * This field and mBody are written by ThreadLoginUser.doInBackground and read by its
     * onPostExecute, which the AsyncTask runs afterwards on the main thread.
     */
    private Response mResponse;
    private String mBody;
    SharedPreferences preferences;
    LogoAnimAlert myAnim;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // commit() only schedules the transaction, so the fragment is attached to R.id.oobAnim
        // after setContentView below has inflated that container; hideFragment then queues its
        // removal 3500 ms later.
        showFragment();
        hideFragment();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // This is the same file that Logout and the success branch of ThreadLoginUser write to.
        preferences = getSharedPreferences("oob_login", MODE_PRIVATE);

        // only report whether the tokens are stored, never their values
        Log.d("REG FIREBASE TOKEN", preferences.contains("REG FIREBASE TOKEN") ? "firebase token present" : "no firebase token");
        Log.d("token", preferences.contains("token") ? "app token present" : "no app token");
        Log.i("notification_type", "Login: " + preferences.getString("notification_type", "no notifiacion type"));

        setContentView(R.layout.activity_login);

        errorMsg = findViewById(R.id.login_error_message);
        mEmail = findViewById(R.id.email);
        mPassword = findViewById(R.id.password);

        TextView txtForgotPass = findViewById(R.id.login_forgot_pass);
        TextView txtSignup = findViewById(R.id.login_signup);
        loginButton = findViewById(R.id.email_login_button);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The texts are copied here on the main thread because doInBackground reads mEm
                // and mPw rather than the views.
                mEm = mEmail.getText().toString();
                mPw = mPassword.getText().toString();
                new ThreadLoginUser().execute();
                // Stays disabled until onPostExecute re-enables it, so a second login request
                // cannot start while one is in flight.
                loginButton.setEnabled(false);
            }
        });

        tf = Typeface.createFromAsset(getAssets(), "fonts/NeoSansIntel.ttf");

        mEmail.setTypeface(tf);
        // Pre-fills the username stored by the last login that returned a token; it is empty on
        // first run.
        mEmail.setText(preferences.getString("username", ""), TextView.BufferType.EDITABLE);
        mEmail.setTextColor(getResources().getColor(R.color.colorOOB_text));
        mEmail.setHintTextColor(getResources().getColor(R.color.colorOOB_text));
        mPassword.setTypeface(tf);
        mPassword.setTransformationMethod(new PasswordTransformationMethod());
        mPassword.setTextColor(getResources().getColor(R.color.colorOOB_text));
        mPassword.setHintTextColor(getResources().getColor(R.color.colorOOB_text));
        txtForgotPass.setTypeface(tf);
        txtSignup.setTypeface(tf);
        loginButton.setTypeface(tf);
    }

    public void eyeClick(View v) {
        mEye = !mEye;
        // The field starts masked, so the first tap shows the text; the input type and the
        // transformation method are switched together so the field both displays and edits as
        // plain text or as a password.
        if (mEye) {
            // show password
            mPassword.setInputType(InputType.TYPE_CLASS_TEXT);
            mPassword.setTransformationMethod(null);
        } else {
            // hide password
            mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            mPassword.setTransformationMethod(new PasswordTransformationMethod());
        }
    }

    public void clickSignup(View v) {
        startActivity(new Intent(this, SignupActivity.class));
    }

    public void clickForgotPass(View v) {
        startActivity(new Intent(this, ForgotPassActivity.class));
    }

    //This method displays the error message and display stroke around fields
    private void errorScreen(String message) {
        errorMsg.setTypeface(tf);
        errorMsg.setText(message);
        mPassword.setHintTextColor(getResources().getColor(R.color.colorOOB_purple));
        mPassword.setBackgroundResource(R.drawable.rounded_edittext_error);
        mEmail.setHintTextColor(getResources().getColor(R.color.colorOOB_purple));
        mEmail.setBackgroundResource(R.drawable.rounded_edittext_error);
    }

    //Close application when pressing the back button twice in a row
    @SuppressLint("MissingSuperCall")
    @Override
    public void onBackPressed() {
        if (mExit) {
            finish();
        } else {
            Toast.makeText(this, "to EXIT click BACK again", Toast.LENGTH_SHORT).show();
            mExit = true;

            // Handler() with no arguments binds to the current thread's looper, here the main
            // thread, so the reset runs there.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mExit = false;
                }
            }, 3000);
        }
    }

    //show the alert fragment
    public void showFragment() {
        myAnim = new LogoAnimAlert();
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.oobAnim, myAnim, "My Alert Fragment")
                .commit();
    }

    //hide the alert fragment after entered milliseconds
    private void hideFragment() {
        // Runs 3500 ms after onCreate on the main thread. The tag lookup returns null if the
        // fragment is already gone, and commitAllowingStateLoss keeps the removal from throwing if
        // the activity has saved its state by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("My Alert Fragment");
                if(fragment != null) {
                    getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                            .remove(fragment)
                            .commitAllowingStateLoss();
                }
            }
        }, 3500);
    }

    //thread of login user
    private class ThreadLoginUser extends AsyncTask<String, String, Response> {
        @Override
        protected void onPreExecute() {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            super.onPreExecute();
        }

        @Override
        protected Response doInBackground(String... params) {
            // When offline, no request is made and null is returned, which onPostExecute turns
            // into the connection error message; an IOException takes the same path.
            if (Connection.connectedToTheInternet(LoginActivity.this)) {
                try {
                    String loginUrl = All.getApiAdr(LoginActivity.this);
                    loginUrl += "user/login";
                    FormBody.Builder postParam = new FormBody.Builder()
                            .add("username", mEm)
                            .add("password", mPw);

                    OkHttpClient client = new OkHttpClient();
                    Request request = new Request.Builder()
                            .url(loginUrl)
                            .post(postParam.build())
                            .build();
                    // Also kept in the field, because onPostExecute reads the status from mResponse
                    // rather than from r. The body is read here, off the main thread.
                    mResponse = client.newCall(request).execute();
                    mBody = mResponse.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                return null;
            }
            return mResponse;
        }

        @Override
        protected void onPostExecute(Response r) {
            super.onPostExecute(r);
            // Re-enabled first so every outcome below, including a JSON error, leaves the user
            // able to try again.
            loginButton.setEnabled(true);
            if (r != null) {
                try {
                    // The body read in doInBackground is parsed here a single time for all
                    // branches. A body that is not JSON throws and is only logged, leaving the user
                    // on this screen.
                    JSONObject data = new JSONObject(mBody);
                    // Each key of a 200 reply is optional and handled on its own. Only a "token"
                    // key moves on to MainActivity, so a 200 reply without one leaves the user
                    // here.
                    if (mResponse.code() == 200) {
                        try {
                            SharedPreferences.Editor editor = getSharedPreferences("oob_login", MODE_PRIVATE).edit();
                            // profile_picture is stored only when it sits inside a nested "data"
                            // object.
                            if (data.has("data")) {
                                JSONObject profileObject = data.getJSONObject("data");
                                if (profileObject.has("profile_picture")) {
                                    editor.putString("profile_picture", profileObject.getString("profile_picture"));
                                    editor.apply();
                                }
                            }
                            if (data.has("new_messages")) {
                                // The badge shows the number of entries; for example, a
                                // "new_messages" array of 3 items sets it to 3.
                                All.setNotNum(data.getJSONArray("new_messages").length());
                                ShortcutBadger.applyCount(getApplicationContext(), All.getNotNum());
                            }
                            if (data.has("lang")) {
                                int lang = data.getInt("lang");
                                editor.putInt("language", lang);
                                editor.apply();
                                DisplayMetrics dm = getResources().getDisplayMetrics();
                                Configuration conf = getResources().getConfiguration();
                                // The values 1, 2 and 3 switch the locale to en, da and es. Any
                                // other value is still stored as "language" but leaves the
                                // configuration unchanged.
                                switch (lang) {
                                    case 1:
                                        conf.setLocale(new Locale("en"));
                                        getResources().updateConfiguration(conf, dm);
                                        break;
                                    case 2:
                                        conf.setLocale(new Locale("da"));
                                        getResources().updateConfiguration(conf, dm);
                                        break;
                                    case 3:
                                        conf.setLocale(new Locale("es"));
                                        getResources().updateConfiguration(conf, dm);
                                        break;
                                }
                            }
                            if (data.has("id_user")) {
                                editor.putString("id_user", data.getString("id_user"));
                                editor.apply();
                            }
                            if (data.has("token")) {
                                // The username is saved only here, together with the token, and
                                // this is what pre-fills the field next time.
                                editor.putString("username", mEm);
                                editor.putString("token", data.getString("token"));
                                editor.apply();
                                Intent i = new Intent(LoginActivity.this, MainActivity.class);
                                startActivity(i);
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                // Finishing removes the login screen from the back stack once
                                // MainActivity has started.
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (mResponse.code() >= 400) {
                        errorScreen(data.getString("message"));
                    } else {
                        // Any other status, for example 201, shows the raw JSON text in a toast.
                        Toast.makeText(LoginActivity.this, data.toString(), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                errorScreen("Internet connection error");
            }
        }
    }
}
