/*
 * Answers whether the device has an active, connected network, read from the platform connectivity
 * service; ForgotPassActivity checks it before each request.
 */
package fragments.android.exemple.com.aaa.communication;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Connection {

    // true when the device has a connected network
    public static boolean connectedToTheInternet(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // A missing active network gives null, which counts as not connected.
        return info != null && info.isConnected();
    }
}
