/*
 * The screen reads the email when the button is pressed, and an AsyncTask posts it as form field
 * "email" to the API's user/password/reset path. Back on the main thread, the task shows any
 * "message" from the JSON reply and closes the screen on HTTP 200. The background step leaves the
 * response and its body text in activity fields, which onPostExecute then reads, so the body is
 * read on the worker thread before parsing.
 */
package fragments.android.exemple.com.aaa.registration;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import fragments.android.exemple.com.aaa.R;
import fragments.android.exemple.com.aaa.communication.Connection;
import fragments.android.exemple.com.aaa.model.All;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server to mail a password reset link for the typed email. The link opens
 * ResetPassActivity.
 */
public class ForgotPassActivity extends FragmentActivity {

    EditText mEmail;
    String mEm;
    Response mResponse;
    String mBody;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password);

        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/NeoSansIntel.ttf");

        mEmail = findViewById(R.id.forgotEmail);
        mEmail.setTypeface(tf);
        Button send = findViewById(R.id.forgotPassButton);
        send.setTypeface(tf);
    }

    /**
     * Runs on a button press; an empty email shows a toast and sends nothing, while spaces alone
     * still count as input.
     */
    public void clickSendReset(View v) {
        mEm = mEmail.getText().toString();
        if (!mEm.equals("")) {
            new ThreadForgotPass().execute();
        } else {
            Toast.makeText(this, "Enter your email", Toast.LENGTH_SHORT).show();
        }
    }

    private class ThreadForgotPass extends AsyncTask<String, String, Response> {

        @Override
        protected Response doInBackground(String... strings) {
            // When offline, no request is made and null is returned, which onPostExecute shows as
            // a connection error.
            if (Connection.connectedToTheInternet(ForgotPassActivity.this)) {
                try {
                    String apiUrl = All.getApiAdr(ForgotPassActivity.this) + "user/password/reset";
                    FormBody.Builder postParam = new FormBody.Builder().add("email", mEm);
                    Request request = new Request.Builder()
                            .url(apiUrl)
                            .post(postParam.build())
                            .build();
                    mResponse = new OkHttpClient().newCall(request).execute();
                    // The body is read here because it can be consumed only once and network reads
                    // must stay off the main thread.
                    mBody = mResponse.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                return null;
            }
            // Any HTTP status, errors included, returns the response; only an IOException or being
            // offline gives null.
            return mResponse;
        }

        @Override
        protected void onPostExecute(Response r) {
            super.onPostExecute(r);
            if (r != null) {
                try {
                    // A body that is not JSON throws JSONException, which is only logged, so no
                    // toast appears and the screen stays open.
                    JSONObject data = new JSONObject(mBody);
                    if (data.has("message")) {
                        Toast.makeText(ForgotPassActivity.this, data.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                    // On success the user goes back to login and waits for the mail.
                    if (r.code() == 200) {
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(ForgotPassActivity.this, "Internet connection error", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
