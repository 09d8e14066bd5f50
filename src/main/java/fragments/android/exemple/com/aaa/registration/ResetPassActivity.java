/*
 * Sets a new password from a reset link. onCreate takes the hash from the last path segment of the
 * launching intent's data URI, clickSetNewPass checks the two fields, and ThreadResetPass posts
 * the new password and that hash to the API's "user/password/change". A 200 reply carrying a
 * "message" shows it and returns to LoginActivity; errors stay on this screen as toasts.
 */
package fragments.android.exemple.com.aaa.registration;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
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

public class ResetPassActivity extends FragmentActivity {

    EditText mPassword, mRepeatPassword;
    String mPw, mRePw;
    Button setPassButton;
    /**
     * Both start false, as the fields start hidden, so the first tap on each eye icon shows the
     * password.
     */
    private boolean mEye1 = false, mEye2 = false;
    String hash;
    /**
     * This field and mBody are set in doInBackground and read in onPostExecute, which the
     * AsyncTask runs afterwards on the main thread.
     */
    Response mResponse;
    String mBody;

    //Code when changing passwords
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_new_password);
        Uri data = this.getIntent().getData();
        // For a URI whose path ends in ".../abc", hash is "abc"; it is sent unchanged as the
        // "hash" form field.
        hash = data.getLastPathSegment();

        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/NeoSansIntel.ttf");

        mPassword = findViewById(R.id.resetPassword);
        mPassword.setTypeface(tf);
        mRepeatPassword = findViewById(R.id.resetRepeatPass);
        mRepeatPassword.setTypeface(tf);

        setPassButton = findViewById(R.id.resetPassButton);
        setPassButton.setTypeface(tf);
    }

    public void eyeFirstClick(View v) {
        mEye1 = !mEye1;
        // mEye1 and mEye2 are independent, so each field is shown or hidden on its own.
        if (mEye1) {
            // show password
            mPassword.setInputType(InputType.TYPE_CLASS_TEXT);
            mPassword.setTransformationMethod(null);
        } else {
            // hide password
            mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            mPassword.setTransformationMethod(new PasswordTransformationMethod());
        }
    }

    public void eyeSecondClick(View v) {
        mEye2 = !mEye2;
        if (mEye2) {
            // show password
            mRepeatPassword.setInputType(InputType.TYPE_CLASS_TEXT);
            mRepeatPassword.setTransformationMethod(null);
        } else {
            // hide password
            mRepeatPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            mRepeatPassword.setTransformationMethod(new PasswordTransformationMethod());
        }
    }

    public void clickSetNewPass(View v) {
        mPw = mPassword.getText().toString();
        mRePw = mRepeatPassword.getText().toString();
        // The empty check comes first, so two blank fields give "Enter your password" rather than
        // a match. The comparison is exact, so case and spaces count: "abc" and "abc " do not
        // match.
        if (!mPw.equals("")) {
            if (mPw.equals(mRePw)) {
                // Only reached with a non-empty, matching pair; mPw is the value doInBackground
                // sends.
                new ThreadResetPass().execute();
            } else {
                Toast.makeText(this, "Your password and confirmation password do not match", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "Enter your password", Toast.LENGTH_SHORT).show();
        }
    }

    //function finish when pressing the back button
    @Override
    public void onBackPressed() {
        finish();
    }

    private class ThreadResetPass extends AsyncTask<String,String,Response> {

        @Override
        protected Response doInBackground(String... strings) {
            // Being offline or hitting an IOException yields null, which onPostExecute shows as
            // the connection error toast.
            if (Connection.connectedToTheInternet(ResetPassActivity.this)) {
                try {
                    String apiUrl = All.getApiAdr(ResetPassActivity.this);
                    apiUrl += "user/password/change";
                    FormBody.Builder postParam = new FormBody.Builder().add("newpassword", mPw);
                    postParam.add("hash", hash);
                    OkHttpClient client = new OkHttpClient();
                    Request request = new Request.Builder()
                            .url(apiUrl)
                            .post(postParam.build())
                            .build();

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

            if (r != null) {
                try {
                    // The body, read in doInBackground, is shared by every status branch; non-JSON
                    // bodies are only logged.
                    JSONObject data = new JSONObject(mBody);
                    // A 200 reply without "message" does nothing, leaving the user on the form.
                    if (mResponse.code() == 200) {
                        if (data.has("message")) {
                            Toast.makeText(ResetPassActivity.this, data.getString("message"), Toast.LENGTH_SHORT).show();
                            Intent login = new Intent(ResetPassActivity.this, LoginActivity.class);
                            startActivity(login);
                            finish();
                        }
                    } else if (mResponse.code() >= 400) {
                        // An error reply without "message" shows nothing.
                        if (data.has("message")) {
                            Toast.makeText(ResetPassActivity.this, data.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Other statuses show only the numeric code, for example "204".
                        Toast.makeText(ResetPassActivity.this, String.valueOf(mResponse.code()), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(ResetPassActivity.this, "Internet connection error", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
