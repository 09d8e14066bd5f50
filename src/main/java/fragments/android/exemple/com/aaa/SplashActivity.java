/*
 * Decides at launch whether to open login or the main screen. onCreate creates the notification
 * channel, applies a saved language, copies user and event ids from the launch extras into the
 * "oob_login" preferences, and sets the token to "logout" when those extras name a user other than
 * the saved one. With a token it runs ThreadCheckUser, which posts the token to the server's
 * "user/check" endpoint off the main thread. onPostExecute then stores the profile picture, unread
 * count and language from the reply and opens MainActivity. A non-200 reply, a body that is not
 * JSON, or no connection each lead to goToLogin.
 */
package fragments.android.exemple.com.aaa;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import fragments.android.exemple.com.aaa.communication.Connection;
import fragments.android.exemple.com.aaa.model.All;
import fragments.android.exemple.com.aaa.registration.LoginActivity;

import java.io.IOException;
import java.util.Locale;

import me.leolin.shortcutbadger.ShortcutBadger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends FragmentActivity {

    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask makes the background writes
     * visible there.
     */
    private Response lastResponse;
    private String lastBody;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        createNotificationChannel();

        SharedPreferences pref = getSharedPreferences("oob_login", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();

        // 100 is only the default for a missing key, so this runs once a language has been stored;
        // 1, 2 and 3 select en, da and es, and other values keep the current locale.
        if (pref.getInt("language", 100) != 100) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            Configuration conf = getResources().getConfiguration();
            switch (pref.getInt("language", 100)) {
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

        Log.i("REG FIREBASE TOKEN", pref.getString("REG FIREBASE TOKEN", "no firebase token MAIN"));

        // Logs only whether a token exists, never its value.
        Log.i("token", pref.contains("token") ? "token set" : "no token!");

        // A launch whose extras carry "id_user" copies that id, the notification type and the
        // event id into the preferences.
        if(this.getIntent() != null && this.getIntent().getExtras() != null && this.getIntent().getExtras().containsKey("id_user")){
            edit.putString("extra_id_user", this.getIntent().getExtras().getString("id_user"));
            edit.putString("notification_type", this.getIntent().getExtras().getString("notification_type"));
            edit.putString("id_event", this.getIntent().getExtras().getString("id_event"));
            edit.apply();
            // apply updates the in-memory preferences at once, so the id_event just written is
            // read here; when it is non-empty, the activity held in MainActivity.myAct is
            // finished.
            if (!pref.getString("id_event", "").equals("") && MainActivity.myAct != null) {
                MainActivity.myAct.finish();
            }
        } else {
            // Without extras the saved id_user is copied over, so the comparison below matches and
            // only the stored token decides the route.
            edit.putString("extra_id_user", pref.getString("id_user", ""));
            edit.putString("notification_type", "");
            edit.putString("id_event", "");
            edit.apply();
        }

        // Example: a saved id_user "5" and an extras id_user "7" differ, so MainActivity is
        // closed, the token becomes "logout" and the check below opens login.
        if(!pref.getString("extra_id_user", "").equals(pref.getString("id_user", ""))){
            if (MainActivity.myAct != null)  MainActivity.myAct.finish();
            edit.putString("token", "logout");
            edit.putString("notification_type", "");
            edit.putString("id_event", "");
            edit.apply();
        }

        Log.i("notification_type", "Splash: " + pref.getString("notification_type", "no notifiacion type"));

        // A missing token also defaults to "logout", so a device that never logged in goes
        // straight to login.
        if (pref.getString("token", "logout").equals("logout")) {
            goToLogin();
        } else {
            new ThreadCheckUser().execute();
        }
    }

    private class ThreadCheckUser extends AsyncTask<String, String, Response> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Response doInBackground(String... uri) {
            SharedPreferences pref = getSharedPreferences("oob_login", Context.MODE_PRIVATE);
            // Without a connection no request is sent and lastResponse is returned unchanged,
            // which is null unless an earlier call set it.
            if (Connection.connectedToTheInternet(SplashActivity.this)) {
                try {
                    final String url = All.getApiAdr(SplashActivity.this) + "user/check";
                    final String authToken = pref.getString("token", "");
                    OkHttpClient client = new OkHttpClient();
                    // A POST with an empty body; the stored token is sent as the whole
                    // Authorization header value.
                    Request request = new Request.Builder()
                            .header("Authorization", authToken)
                            .url(url)
                            .post(RequestBody.create(null, new byte[0]))
                            .build();
                    // The body is read here, off the main thread. On IOException null is returned.
                    lastResponse = client.newCall(request).execute();
                    lastBody = lastResponse.body().string();

                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            return lastResponse;
        }

        protected void onPostExecute(final Response result) {
            super.onPostExecute(result);

            if (result != null) {
                try {
                    // The body is parsed before the status code is checked. A body that is not
                    // JSON ends in the outer catch, which opens login.
                    JSONObject myJSONObject = new JSONObject(lastBody);
                    if (lastResponse.code() == 200) {
                        SharedPreferences pref = getSharedPreferences("oob_login", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = pref.edit();
                        try {
                            // Every key in the reply is optional; a missing one leaves its stored
                            // value untouched.
                            if (myJSONObject.has("data")) {
                                JSONObject data = myJSONObject.getJSONObject("data");
                                if (data.has("profile_picture")) {
                                    edit.putString("profile_picture",
                                            data.getString("profile_picture"));
                                    edit.apply();
                                }
                            }

                            if (myJSONObject.has("new_messages")) {
                                // The badge count is the number of entries in "new_messages": an
                                // array of 3 sets All's count and the launcher badge to 3.
                                All.setNotNum(myJSONObject.getJSONArray("new_messages").length());
                                ShortcutBadger.applyCount(getApplicationContext(), All.getNotNum());
                            }

                            if (myJSONObject.has("lang")) {
                                // The server's language is stored for the next launch and applied
                                // now, using the same 1/2/3 mapping as onCreate, before
                                // MainActivity starts.
                                int lang = myJSONObject.getInt("lang");
                                edit.putInt("language", lang);
                                edit.apply();
                                DisplayMetrics dm = getResources().getDisplayMetrics();
                                Configuration conf = getResources().getConfiguration();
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
                            // Finishing after the fade keeps the splash screen out of the back
                            // stack.
                            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // A non-200 response opens login, showing "message" when it has one.
                        if (myJSONObject.has("message")) {
                            Toast.makeText(SplashActivity.this, myJSONObject.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                        goToLogin();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    goToLogin();
                }
            } else {
                // A null result means there was no connection or an IOException in the background
                // call.
                Toast.makeText(SplashActivity.this, "Internet connection error", Toast.LENGTH_SHORT).show();
                goToLogin();
            }
        }

    }

    private void goToLogin() {
        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        // Finishing means back navigation from login does not return to the splash screen.
        finish();
    }

    private void createNotificationChannel() {
        // Notification channels exist only from Android O; earlier versions skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.oob_notification_channal);
            String description = getString(R.string.oob_notification_channal);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Notifications meant for this channel must be posted with the id "CHANNEL_ID"; the
            // name and description come from the same string resource.
            NotificationChannel channel = new NotificationChannel("CHANNEL_ID", name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(
                    NotificationManager.class);
            // Runs on every launch; creating a channel whose id already exists does not reset the
            // user's settings for it.
            notificationManager.createNotificationChannel(channel);
        }
    }
}
