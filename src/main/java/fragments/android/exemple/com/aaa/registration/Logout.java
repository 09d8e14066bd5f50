/*
 * Ends a session. doInBackground posts to the API's "user/logout" endpoint with the given token as
 * the Authorization header when online, and onPostExecute then overwrites "token" and "id_user" in
 * the "oob_login" preferences with "logout". The local reset happens whether or not the request
 * was sent or succeeded, because onPostExecute runs after every doInBackground.
 */
package fragments.android.exemple.com.aaa.registration;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import fragments.android.exemple.com.aaa.communication.Connection;
import fragments.android.exemple.com.aaa.model.All;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

//sign out the user
public class Logout extends AsyncTask<String, String, String> {

    Response mResponse;
    Context mContext;
    String mToken;

    /**
     * The context is used both for the connectivity check and for the preferences written after
     * the request.
     */
    public Logout(Context c, String t) {
        mContext = c;
        mToken = t;
    }

    @Override
    protected String doInBackground(String... strings) {
        if (Connection.connectedToTheInternet(mContext)) {
            try {
                String apiUrl = All.getApiAdr(mContext);
                apiUrl += "user/logout";
                // The token handed in goes into Authorization as is, with no scheme prefix, on an
                // empty POST body. The stored one may already be "logout" by now.
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .header("Authorization", mToken)
                        .url(apiUrl)
                        .post(RequestBody.create(null, new byte[0]))
                        .build();
                mResponse = client.newCall(request).execute();
                // The body is never read, so the response is closed straight away.
                mResponse.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Always null; onPostExecute ignores the result.
        return null;
    }

    @Override
    protected void onPostExecute(String r) {
        super.onPostExecute(r);
        SharedPreferences.Editor editor = mContext.getSharedPreferences("oob_login", Context.MODE_PRIVATE).edit();
        editor.putString("token", "logout");
        editor.putString("id_user", "logout");
        editor.apply();
    }

}
