package fragments.android.exemple.com.aaa.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the REST API and site addresses in the "oob_test" preferences, which DeveloperActivity
 * changes, and the unread message count shown on the launcher badge.
 */
public class All {

    private static final String DEFAULT_API = "https://api.app.example/";
    private static final String DEFAULT_SITE = "https://m.app.example/";
    private static int notNum = 0;

    private static SharedPreferences pref(Context context) {
        return context.getSharedPreferences("oob_test", Context.MODE_PRIVATE);
    }

    public static String getApiAdr(Context context) {
        return pref(context).getString("api_adr", DEFAULT_API);
    }

    public static String getSiteAdr(Context context) {
        return pref(context).getString("site_adr", DEFAULT_SITE);
    }

    public static void setApiAdr(String adr, Context context) {
        pref(context).edit().putString("api_adr", adr).apply();
    }

    public static void setSiteAdr(String adr, Context context) {
        pref(context).edit().putString("site_adr", adr).apply();
    }

    public static int getNotNum() {
        return notNum;
    }

    public static void setNotNum(int num) {
        notNum = num;
    }
}
