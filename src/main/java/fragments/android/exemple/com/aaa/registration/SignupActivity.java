/*
 * Hosts a three-step signup flow and sends the result to the server. onCreate adds the first step
 * under FRAGMENT_TAG only when no fragment with that tag exists. Each step's finish callback
 * stores its values in this activity's fields and replaces the container with the next step,
 * pushing the previous one on the back stack. When the disclaimer reports agreement,
 * ThreadRegisterUser posts all ten collected values as a form to the API address plus
 * "user/register". On a 200 response it opens LoginActivity and finishes. The callbacks must
 * arrive in order, since the request reads fields set by both earlier steps.
 */
package fragments.android.exemple.com.aaa.registration;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;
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

public class SignupActivity extends FragmentActivity implements Signup010Fragment.Fragment010Listener,
        DisclaimerFragment.FragmentDisclamerListener,
        Signup011Fragment.Fragment011Listener{
    /**
     * Written by doInBackground and read again in onPostExecute; mBody holds the body text read on
     * the worker thread, which onPostExecute parses instead of the response.
     */
    private Response mResponse;
    private String mBody;
    /**
     * All three steps share this tag, so findFragmentByTag finds whichever step is currently
     * shown.
     */
    public static final String FRAGMENT_TAG = "fragment_tag";
    private String mSex;
    private String mFirstName;
    private String mLastName;
    private String mEmail;
    private String mPassword;
    private String mCountryCode;
    private String mPhoneNumber;
    private String mHomeTown;
    private String mLanguage;
    private String mBirthDate;
    /**
     * Holds the disclaimer's last answer; only a true value starts the upload.
     */
    private boolean iAgree;

    AlertDialog mAlertDialog;
    private Signup010Fragment signup010Fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        //Keep the soft keyboard hidden
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        //Set default Fragment
        if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG) == null) {
            // Runs only when no tagged fragment exists; after recreation the fragment manager
            // restores the shown step, and adding another would stack a second one over it.
            signup010Fragment = new Signup010Fragment();
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out).add(R.id.fragment_container, signup010Fragment,FRAGMENT_TAG).commit();
        }

    }

    /**
     * Stores step one's values and swaps in step two; addToBackStack lets the back button return
     * to step one with its fields.
     */
    @Override
    public void onFragment010Finish(String mSex, String mFirstName, String mLastName, String mEmail, String mPassword) {
        this.mSex = mSex;
        this.mFirstName = mFirstName;
        this.mLastName = mLastName;
        this.mEmail = mEmail;
        this.mPassword = mPassword;

        Signup011Fragment signup011Fragment = new Signup011Fragment();
        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out).addToBackStack(null).replace(R.id.fragment_container, signup011Fragment, FRAGMENT_TAG).commit();
    }

    /**
     * Stores step two's values, swaps in the disclaimer and shows a short toast of everything
     * collected except the password.
     */
    @Override
    public void onFragment011Finish(String mCountryCode, String mPhoneNumber, String mHomeTown, String mBirthDate, String mLanguage) {
        this.mCountryCode = mCountryCode;
        this.mPhoneNumber = mPhoneNumber;
        this.mHomeTown = mHomeTown;
        this.mBirthDate = mBirthDate;
        this.mLanguage = mLanguage;

        DisclaimerFragment disclaimerFragment = new DisclaimerFragment();
        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out).addToBackStack(null).replace(R.id.fragment_container, disclaimerFragment, FRAGMENT_TAG).commit();

        Toast.makeText(this, mSex + "\n" +
                mFirstName + "\n" +
                mLastName + "\n" +
                mEmail + "\n" +
                this.mCountryCode + "\n" +
                this.mPhoneNumber + "\n" +
                this.mHomeTown + "\n" +
                this.mBirthDate + "\n" +
                this.mLanguage, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFragmentDisclamerFinish(Boolean agree){
        // A false answer is stored and nothing else happens, leaving the disclaimer on screen.
        this.iAgree = agree;
        // Only an agreed signup is sent to the server.
        if (iAgree) {
            new ThreadRegisterUser().execute();
        }
    }

    //posts the collected fields of all steps to "user/register"
    private class ThreadRegisterUser extends AsyncTask<String, String, Response> {

        /**
         * Returns null when offline or on IOException; onPostExecute treats any null result as a
         * connection error.
         */
        @Override
        protected Response doInBackground(String... params) {
            if (Connection.connectedToTheInternet(SignupActivity.this)) {
                try {
                    // Every value comes from fields set by the two earlier step callbacks, so this
                    // runs only after both have fired.
                    FormBody.Builder postParam = new FormBody.Builder()
                            .add("sex", mSex)
                            .add("first_name", mFirstName)
                            .add("last_name", mLastName)
                            .add("email", mEmail)
                            .add("password", mPassword)
                            .add("country_code", mCountryCode)
                            .add("phone_number", mPhoneNumber)
                            .add("home_town", mHomeTown)
                            .add("birth_date", mBirthDate)
                            .add("language", mLanguage);
                    Request request = new Request.Builder()
                            .url(All.getApiAdr(SignupActivity.this) + "user/register")
                            .post(postParam.build())
                            .build();
                    // A synchronous call on the AsyncTask worker thread; a network failure throws
                    // IOException and the task returns null.
                    mResponse = new OkHttpClient().newCall(request).execute();
                    // The body is read here because reading it does network I/O, which belongs off
                    // the main thread; string() consumes it, so onPostExecute parses mBody
                    // instead.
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
                    // Any non-null response is parsed whatever its status, so the server's
                    // "message" toast also shows on errors; a body that is not a JSON object is
                    // only logged.
                    JSONObject data = new JSONObject(mBody);
                    if (data.has("message")) {
                        Toast.makeText(SignupActivity.this, data.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                    // Only status 200 moves on to login; finish removes the signup screen, so back
                    // does not return to it.
                    if (mResponse.code() == 200) {
                        startActivity(new Intent(SignupActivity.this, LoginActivity.class));
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(SignupActivity.this, "Internet connection error", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
