/*
 * Shows the user's web account in a WebView, with a native side drawer, a launcher badge, back-key
 * handling and image upload around it. onCreate reads the "oob_login" preferences and builds the
 * start URL, which a pending INBOX notification can redirect. It then sets up the WebView, its
 * clients and the drawer. Drawer taps run jQuery clicks inside the page. The page answers through
 * the "ainterface" bridge with JSON commands. File inputs open a camera-or-gallery chooser whose
 * pick returns through onActivityResult to a stored WebView callback.
 */
package fragments.android.exemple.com.aaa;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.Picasso;

import fragments.android.exemple.com.aaa.communication.Connection;
import fragments.android.exemple.com.aaa.model.All;
import fragments.android.exemple.com.aaa.model.CircleTransform;
import fragments.android.exemple.com.aaa.model.LogoAnimAlert;
import fragments.android.exemple.com.aaa.model.XWalkFileChooser;
import fragments.android.exemple.com.aaa.registration.LoginActivity;
import fragments.android.exemple.com.aaa.registration.Logout;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.leolin.shortcutbadger.ShortcutBadger;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class MainActivity extends FragmentActivity implements NavigationView.OnNavigationItemSelectedListener {
    public static final String USER_AGENT = "Android";
    DrawerLayout drawer;
    private WebView webView;
    private WebSettings webSettings;
    ImageButton mButton;
    TextView mProfile, mInbox, mCalendar, mStats, mAccount, mLogout;
    ImageView mProfileImage;
    /**
     * Static handle to the last created instance, set in onCreate so code elsewhere can reach this
     * activity.
     */
    public static Activity myAct;
    /**
     * Double-back-to-exit flag: true only during the 3-second window after the first back press at
     * the top of history.
     */
    private Boolean mExit = false;
    String imgUrl;
    LogoAnimAlert myAnim;
    /**
     * Start URL of the WebView, built in onCreate and possibly replaced by notificationLoad or
     * notificationRedirect; clickReload loads whatever it holds at that moment.
     */
    private String accountAdr;
    private SharedPreferences preferences;

    /**
     * Request code of the Lollipop-and-later chooser; it has the same value as
     * FILECHOOSER_RESULTCODE, so onActivityResult picks its path by SDK level, not by this code.
     */
    private static final int INPUT_FILE_REQUEST_CODE = 1;
    private static final int FILECHOOSER_RESULTCODE = 1;
    private static final String TAG = MainActivity.class.getSimpleName();
    private ValueCallback<Uri> mUploadMessage;
    private Uri mCapturedImageURI = null;
    private ValueCallback<Uri[]> mFilePathCallback;
    private String mCameraPhotoPath;

    private XWalkFileChooser mXWalkFileChooser;
    /**
     * Set by the page's hide_menu_button and show_menu_button commands; while true, the drawer
     * listener keeps the drawer button hidden even after the drawer closes.
     */
    private boolean hideBTN = false;

    private DrawerLayout.DrawerListener drawerListener;

    /**
     * Runtime permissions asked for at startup: the camera for photo capture in the file chooser
     * and external storage for the image files it creates.
     */
    static final String[] PERMISSIONS = new String[]{
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private static final int PERMISSION_ALL = 101;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The loader fragment is added at once; hideFragment schedules its removal after 20
        // seconds in case the page never sends hide_loader.
        showFragment();
        hideFragment();

        myAct = this;

        // Every preference key read or written by this class lives in this one private file,
        // shared with the login flow.
        preferences = getSharedPreferences("oob_login", Context.MODE_PRIVATE);

        Log.i("notification_type", "Main: " + preferences.getString("notification_type", "no notifiacion type"));

        // Sends the push token to the API only when one is stored; an empty value skips the
        // request.
        if (!preferences.getString("REG FIREBASE TOKEN", "").equals("")) {
            Log.d("REG FIREBASE TOKEN", preferences.getString("REG FIREBASE TOKEN", "no firebase token MAIN"));
            new ThreadSendFirebaseToken().execute();
        }

        if (!hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
        }

        // With token abc this gives the site address followed by "?token=abc&mobile=androidV1", so
        // the page opens already signed in.
        accountAdr = All.getSiteAdr(this) + "?token=" + preferences.getString("token", "") + "&mobile=androidV1";

        // Must run before loadUrl below, because it may replace accountAdr with an inbox or event
        // URL taken from a pending notification.
        notificationLoad();

        webView = findViewById(R.id.OOBlife);
        webSettings = webView.getSettings();
        // JavaScript and DOM storage are needed because the drawer actions and the bridge both
        // rely on page scripts.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webView.setWebViewClient(new Client());
        webView.setWebChromeClient(new ChromeClient());
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);


        webView.loadUrl(accountAdr);
        // Exposes JavaScriptInterface to the page as window.ainterface; the page calls
        // ainterface.callFromJS with a JSON string.
        webView.addJavascriptInterface(new JavaScriptInterface(), "ainterface");

        webView.getSettings().setUserAgentString(USER_AGENT);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);

        // The profile picture file name from preferences is appended to the site's storage path;
        // the image loads only when that name is not empty.
        imgUrl = All.getSiteAdr(this) + "storage/files/" + preferences.getString("profile_picture", "");
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/NeoSansIntel.ttf");

        mProfile = findViewById(R.id.drawerProfile);
        mProfile.setTypeface(typeface);
        mInbox = findViewById(R.id.drawerInbox);
        mInbox.setTypeface(typeface);
        mCalendar = findViewById(R.id.drawerCalendar);
        mCalendar.setTypeface(typeface);
        mStats = findViewById(R.id.drawerStats);
        mStats.setTypeface(typeface);
        mAccount = findViewById(R.id.drawerAccount);
        mAccount.setTypeface(typeface);
        mLogout = findViewById(R.id.drawerLogout);
        mLogout.setTypeface(typeface);

        mProfileImage = findViewById(R.id.drawerProfileImage);

        // Picasso fetches the image, scales it to 40 by 40, crops it to the center and makes it
        // round with CircleTransform before showing it in the drawer header.
        if (!preferences.getString("profile_picture", "").equals("")) {
            Picasso.get()
                    .load(imgUrl)
                    .resize(40, 40)
                    .centerCrop()
                    .transform(new CircleTransform()).into(mProfileImage);
        }

        drawer = findViewById(R.id.drawer_layout);
        drawerListener = new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NotNull View drawerView, float slideOffset) {
                // The page's hide request wins; otherwise the button shows only near the closed
                // position, for example at offset 0.05 but not at 0.3.
                if (hideBTN) {
                    mButton.setVisibility(View.GONE);
                } else if (slideOffset <= 0.1) {
                    mButton.setVisibility(View.VISIBLE);
                } else {
                    mButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onDrawerOpened(@NotNull View drawerView) {
                mButton.setVisibility(View.GONE);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // On close the button returns unless the page has asked to hide it.
                if (hideBTN) {
                    mButton.setVisibility(View.GONE);
                } else {
                    mButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        };
        drawer.addDrawerListener(drawerListener);
        mButton = findViewById(R.id.buttonDrawer);
    }

    /**
     * Returns false as soon as one permission is not granted. Below Android M, or with a null
     * context or array, it returns true because permissions are granted at install time there.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Adds LogoAnimAlert under the tag "Loader animation fragment"; both removal paths look it up
     * by that exact tag.
     */
    public void showFragment() {
        myAnim = new LogoAnimAlert();
        getSupportFragmentManager().beginTransaction().add(R.id.oobAnim, myAnim, "Loader animation fragment").commit();
    }

    private void hideFragment() {
        // Fallback removal after 20000 ms. The null check covers the case where hide_loader has
        // already removed the fragment, and commitAllowingStateLoss lets the commit go through
        // even if the activity state was saved meanwhile.
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Loader animation fragment");
                        if (fragment != null) {
                            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out).remove(fragment).commitAllowingStateLoss();
                        }
                    }
                }, 20000);
    }

    /**
     * Sees every key before onKeyDown. Any key clears the keep-screen-on flag that the page's
     * display_sleep_off command sets.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // True when the WebView has no earlier page, so back cannot go back inside the page.
        final boolean isBackTop = !webView.canGoBack();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // An open drawer takes the back key first and only closes, whatever the key action.
        if (drawer.isDrawerOpen(Gravity.END) && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            drawer.closeDrawer(Gravity.END);
            return true;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
                event.getAction() == KeyEvent.ACTION_DOWN && isBackTop) {
            // Back pressed at the top of page history starts the double-press exit instead of
            // leaving straight away.
            exit();
        } else if (!isBackTop || event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            // Non-back keys, and back while page history remains, go to the normal dispatch, which
            // reaches onKeyDown and its goBack.
            return super.dispatchKeyEvent(event);
        }
        // Reached for the back key's key-up at the top of history, which is consumed so it doesn't
        // also close the activity.
        return true;
    }

    /**
     * The first press only arms mExit and shows a toast; a second press within 3 seconds finishes
     * the activity, and after that the flag resets.
     */
    private void exit() {
        if (mExit) {
            MainActivity.this.finish();
        } else {
            Toast.makeText(this, "to EXIT click BACK again", Toast.LENGTH_SHORT).show();
            mExit = true;
            new android.os.Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            mExit = false;
                        }
                    }, 3 * 1000);
        }
    }

    /**
     * Each drawer click reads the page's location first; evaluateJavascript returns it as a
     * JSON-quoted string, so a substring check against the site address is used.
     */
    public void clickProfile(View v) {
        webView.evaluateJavascript("window.location.href", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                // On the site, the page's own hidden menu element is clicked so the web app does
                // the navigation.
                if (s.contains(All.getSiteAdr(getApplicationContext()))) {
                    webView.evaluateJavascript("$(\"#mobileapp-menu-profile\").click()", null);
                    drawer.closeDrawer(Gravity.END);
                } else {
                    // Off the site, goes back to the first history entry: with four entries it
                    // runs history.go(-3).
                    webView.evaluateJavascript("history.go(-(history.length - 1))", null);
                    drawer.closeDrawer(Gravity.END);
                }
            }
        });
    }

    /**
     * Same flow as clickProfile, clicking the inbox menu element.
     */
    public void clickInbox(View v) {
        webView.evaluateJavascript("window.location.href", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                if (s.contains(All.getSiteAdr(getApplicationContext()))) {
                    webView.evaluateJavascript("$(\"#mobileapp-menu-inbox\").click()", null);
                    drawer.closeDrawer(Gravity.END);
                } else {
                    webView.evaluateJavascript("history.go(-(history.length - 1))", null);
                    drawer.closeDrawer(Gravity.END);
                }
            }
        });
    }

    /**
     * Same flow as clickProfile, clicking the home menu element for the calendar entry.
     */
    public void clickCalendar(View v) {
        webView.evaluateJavascript("window.location.href", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                if (s.contains(All.getSiteAdr(getApplicationContext()))) {
                    webView.evaluateJavascript("$(\"#mobileapp-menu-home\").click()", null);
                    drawer.closeDrawer(Gravity.END);
                } else {
                    webView.evaluateJavascript("history.go(-(history.length - 1))", null);
                    drawer.closeDrawer(Gravity.END);
                }
            }
        });
    }

    /**
     * Same flow as clickProfile, clicking the stats menu element.
     */
    public void clickStats(View v) {
        webView.evaluateJavascript("window.location.href", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                if (s.contains(All.getSiteAdr(getApplicationContext()))) {
                    webView.evaluateJavascript("$(\"#mobileapp-menu-stats\").click()", null);
                    drawer.closeDrawer(Gravity.END);
                } else {
                    webView.evaluateJavascript("history.go(-(history.length - 1))", null);
                    drawer.closeDrawer(Gravity.END);
                }
            }
        });
    }

    /**
     * Same flow as clickProfile; the account entry clicks the disclaimer menu element.
     */
    public void clickAccount(View v) {
        webView.evaluateJavascript("window.location.href", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                if (s.contains(All.getSiteAdr(getApplicationContext()))) {
                    webView.evaluateJavascript("$(\"#mobileapp-menu-disclaimer\").click()", null);
                    drawer.closeDrawer(Gravity.END);
                } else {
                    webView.evaluateJavascript("history.go(-(history.length - 1))", null);
                    drawer.closeDrawer(Gravity.END);
                }
            }
        });
    }

    /**
     * Logs out on both sides: the page's logout element is clicked, then the server call, local
     * token reset and switch to the login screen follow.
     */
    public void clickLogout(View v) {
            webView.evaluateJavascript("window.location.href", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    if (s.contains(All.getSiteAdr(getApplicationContext()))) {
                        webView.evaluateJavascript("$(\"#mobileapp-menu-logout\").click()", null);
                        drawer.closeDrawer(Gravity.END);

                        // The current token is read before it is overwritten below, so the Logout
                        // task gets the real value.
                        new Logout(MainActivity.this, preferences.getString("token", "")).execute();
                        SharedPreferences.Editor editor = getSharedPreferences("oob_login", Context.MODE_PRIVATE).edit();
                        // The literal "logout" replaces the token in preferences.
                        editor.putString("token", "logout");
                        editor.apply();

                        Intent ooblife = new Intent(MainActivity.this, LoginActivity.class);
                        startActivity(ooblife);
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        // Finishing stops back from returning to the signed-in WebView.
                        finish();
                    } else {
                        webView.evaluateJavascript("history.go(-(history.length - 1))", null);
                        drawer.closeDrawer(Gravity.END);
                    }
                }
            });
    }

    /**
     * Reloads accountAdr, which may by now point to an event page set by a notification, not the
     * account root.
     */
    public void clickReload(View v) {
            webView.loadUrl(accountAdr, null);
            drawer.closeDrawer(Gravity.END);
    }

    public void clickDrawerButton(View v) {
        drawer.openDrawer(Gravity.END);
    }

    /**
     * Clicks a hidden page element that makes the page report its unread count back through
     * set_message_counter.
     */
    public void getNumUnreadMessages() {
        webView.evaluateJavascript("$(\"#mobileapp-get-unread-messages\").click()", null);
    }

    @Override
    protected void onRestart() {
        // Resumes the WebView before scripts run in it. onStart and onResume follow, so their
        // notification checks see preferences already cleared here.
        webView.onResume();
        getNumUnreadMessages();
        notificationRedirect();
        super.onRestart();
    }

    /**
     * Each return to the foreground refreshes the badge count and handles a notification that
     * arrived while in the background.
     */
    @Override
    protected void onResume() {
        getNumUnreadMessages();
        notificationRedirect();
        Log.i("AAA", "onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.i("AAA", "onPause");
        super.onPause();
    }

    /**
     * Used only on first launch: rewrites the start URL for a pending INBOX notification and then
     * clears it so it is handled once.
     */
    private void notificationLoad() {
        if (preferences.getString("notification_type", "").equals("INBOX")) {
            // Without an event id it opens the message page; with id_event "event/5" the URL
            // becomes the site address plus "event/5?token=...&mobile=androidV1".
            if (preferences.getString("id_event", "").equals("")) {
                accountAdr = All.getSiteAdr(this) + "profile/message?token=" + preferences.getString("token", "") + "&mobile=androidV1";
            } else {
                accountAdr = All.getSiteAdr(this) + preferences.getString("id_event", "") + "?token=" + preferences.getString("token", "") + "&mobile=androidV1";
            }
            // Both keys are blanked, so later calls of this method or notificationRedirect do
            // nothing until a new notification stores them again.
            SharedPreferences.Editor editor = getSharedPreferences("oob_login", Context.MODE_PRIVATE).edit();
            editor.putString("notification_type", "");
            editor.putString("id_event", "");
            editor.apply();
        }
    }

    /**
     * Same notification check for an already running page. Without an event id it clicks the inbox
     * menu; with one it loads the event URL and stores it in accountAdr.
     */
    private void notificationRedirect() {
        if (preferences.getString("notification_type", "").equals("INBOX")) {

            if (preferences.getString("id_event", "").equals("")) {
                webView.evaluateJavascript("$(\"#mobileapp-menu-inbox\").click()", null);
            } else {
                accountAdr = All.getSiteAdr(this) + preferences.getString("id_event", "") + "?token=" + preferences.getString("token", "") + "&mobile=androidV1";
                webView.loadUrl(accountAdr, null);
            }
            // Clears the notification keys just as notificationLoad does, so the redirect happens
            // once.
            SharedPreferences.Editor editor = getSharedPreferences("oob_login", Context.MODE_PRIVATE).edit();
            editor.putString("notification_type", "");
            editor.putString("id_event", "");
            editor.apply();
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "SuspiciousIndentation"})
    @SuppressWarnings("deprecation")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // From Lollipop the multi-file callback from onShowFileChooser is used; older systems use
        // the single-Uri callback from openFileChooser.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Other request codes, or no pending callback, go to the default handling.
            if (requestCode != INPUT_FILE_REQUEST_CODE || mFilePathCallback == null) {
                super.onActivityResult(requestCode, resultCode, intent);
                return;
            }
            // Stays null when the user cancels, which tells the page that nothing was chosen.
            Uri[] results = null;

            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK) {
                // A camera capture with EXTRA_OUTPUT may return no data intent, so the path saved
                // when the chooser opened is used.
                if (intent == null) {
                    // If there is not data, then we may have taken a photo
                    if (mCameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    }
                } else {
                    // A gallery pick returns the chosen content URI as the intent's data string.
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
            // The callback is always answered, with null on cancel, and then cleared so the next
            // file input starts fresh.
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;

        } else if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {

            // Same pattern for the legacy callback; with no data intent, the URI set up for the
            // camera shot in openFileChooser is used.
            if (requestCode == FILECHOOSER_RESULTCODE && mUploadMessage != null) {
                Uri result = null;

                if (resultCode == RESULT_OK) {
                    try {
                        if (intent == null) {
                            // If there is not data, then we may have taken a photo
                            result = mCapturedImageURI;
                        } else {
                            result = intent.getData();
                        }
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "activity :" + e, Toast.LENGTH_LONG).show();
                    }
                }

                // Answered even with a null result so the page's file input is not left waiting.
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
                return;
            }
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Creates an empty .jpg in the public Pictures folder. The name starts with JPEG_ and a
     * yyyyMMdd_HHmmss timestamp, and createTempFile adds a unique suffix.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);

        return File.createTempFile(
                imageFileName,
                ".jpg",
                storageDir
        );
    }

    /**
     * Handles page file inputs by building a chooser that offers the image gallery and, where
     * possible, the camera.
     */
    public class ChromeClient extends WebChromeClient {
        // File chooser offering the camera and the image gallery
        public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // A new request cancels any earlier one still pending by sending it null, so only one
            // callback is stored at a time.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera option is offered only if some app can take the picture and the target
            // file was created.
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                    takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    Log.e(TAG, "Unable to create Image File", ex);
                }

                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The "file:" form is kept so onActivityResult can turn it back into a Uri
                    // when the camera returns no data.
                    mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(photoFile));
                } else {
                    takePictureIntent = null;
                }
            }

            // The gallery part always accepts images only, whatever accept types the page asked
            // for.
            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");

            // An empty array leaves the chooser with the gallery alone when no camera intent is
            // available.
            Intent[] intentArray;
            if (takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            // Returning true tells the WebView that the app handles this request and will answer
            // filePathCallback later.
            startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
            return true;
        }

        // Legacy file chooser with an accept type
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            // Used by older WebViews before onShowFileChooser existed. The callback is stored and
            // answered in onActivityResult's pre-Lollipop branch.
            mUploadMessage = uploadMsg;
            // Photos go to an "AndroidExampleFolder" folder in the public Pictures folder, created
            // on demand.
            File imageStorageDir = new File(
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES)
                    , "AndroidExampleFolder");

            if (!imageStorageDir.exists()) {
                imageStorageDir.mkdirs();
            }

            // The name uses the current time in milliseconds, so successive captures get separate
            // files.
            File file = new File(
                    imageStorageDir + File.separator + "IMG_"
                            + String.valueOf(System.currentTimeMillis())
                            + ".jpg");

            // Saved so onActivityResult can return this URI when the camera writes the photo here
            // and sends no data.
            mCapturedImageURI = Uri.fromFile(file);

            final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");

            // Gallery is the main choice and the camera capture is added as an extra initial
            // option; acceptType is not used.
            Intent chooserIntent = Intent.createChooser(i, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent});
            startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);

        }

        // Legacy file chooser without an accept type
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            // Older overload with no accept type; it goes the same way as the two-argument form.
            openFileChooser(uploadMsg, "");
        }

        // Legacy file chooser with an accept type and capture hint
        public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                    String acceptType,
                                    String capture) {
            // Overload with a capture hint; the hint is ignored and the two-argument form is used.
            openFileChooser(uploadMsg, acceptType);
        }
    }

    /**
     * Back goes to the previous page in the WebView while it has history; otherwise the normal
     * handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Returning false leaves the item unselected; drawer entries are handled by the click
        // methods instead.
        return false;
    }

    /**
     * Bridge called from page scripts as ainterface.callFromJS. WebView runs these calls off the
     * main thread, so changes to views go through runOnUiThread.
     */
    private class JavaScriptInterface {
        @JavascriptInterface
        public void callFromJS(final String s) throws JSONException  {
            // Expected input looks like {"cmd":"hide_loader"} or
            // {"cmd":"set_message_counter","data":{"nr_messages":3}}; null or bad JSON leaves msg
            // null, so no command runs.
            String msg = null;
            JSONObject data = null;
            if (s != null) {
                try {
                    JSONObject json = new JSONObject(s);
                    if (json.has("cmd")) {
                        msg = json.getString("cmd");
                    }
                    if (json.has("data")) {
                        data = json.getJSONObject("data");
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }

            // The page reports it is ready; the loader is removed 300 ms later with a fade. The
            // null check covers removal by the 20-second fallback.
            if (msg != null && msg.equals("hide_loader")) {
                final android.os.Handler handler = new android.os.Handler();
                final int delay = 300; //milliseconds

                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Loader animation fragment");
                        if (fragment != null) {
                            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out).remove(fragment).commitAllowingStateLoss();
                        }
                    }

                }, delay);
            }
            // Acts only when the button is showing, and sets hideBTN so the drawer listener won't
            // show it again.
            if (msg != null && msg.equals("hide_menu_button") && mButton.getVisibility() == View.VISIBLE) {
                hideBTN = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mButton.setVisibility(View.GONE);
                    }
                });
            }
            // Clears hideBTN so closing the drawer shows the button again.
            if (msg != null && msg.equals("show_menu_button") && mButton.getVisibility() == View.GONE) {
                hideBTN = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mButton.setVisibility(View.VISIBLE);
                    }
                });
            }
            // With nr_messages 3 the shared counter becomes 3 and the launcher icon shows 3. If
            // reading the number fails, the badge is set from the counter's previous value.
            if (msg != null && msg.equals("set_message_counter") && data != null && data.has("nr_messages")) {
                try {
                    All.setNotNum(data.getInt("nr_messages"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ShortcutBadger.applyCount(getApplicationContext(),All.getNotNum());
            }
            // Keeps the screen on for the page; dispatchKeyEvent clears this flag again on the
            // next key event.
            if (msg != null && msg.equals("display_sleep_off")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                });
            }
            if (msg != null && msg.equals("display_sleep_on")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                });
            }
        }
    }

    /**
     * Sends the stored push token to the API on a background thread so the server can reach this
     * device.
     */
    @SuppressLint("StaticFieldLeak")
    private class ThreadSendFirebaseToken extends AsyncTask<String, String, Response> {

        @Override
        protected Response doInBackground(String... params) {
            SharedPreferences sharedPref = getSharedPreferences("oob_login", Context.MODE_PRIVATE);
            // Offline, or on a network error, it returns null and nothing is sent.
            if (Connection.connectedToTheInternet(MainActivity.this)) {
                try {
                    // The token is sent as form field android_push_token in a PUT to the API's
                    // "avl/user" path.
                    RequestBody formBody = new FormBody.Builder()
                            .add("android_push_token", sharedPref.getString("REG FIREBASE TOKEN", ""))
                            .build();

                    // The saved login token is sent as-is in the Authorization header.
                    Request request = new Request.Builder()
                            .header("Authorization", sharedPref.getString("token", ""))
                            .put(formBody)
                            .url(All.getApiAdr(MainActivity.this) + "avl/user")
                            .build();

                    // Blocking call, allowed here because doInBackground runs off the main thread;
                    // no onPostExecute reads the result.
                    Response response = new OkHttpClient().newCall(request).execute();
                    response.close();
                    return response;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Keeps in-site navigation inside this WebView and hands email links to another app.
     */
    public class Client extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {

        }

        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            // Any URL containing "mailto:" opens in whatever app handles the ACTION_VIEW intent,
            // usually a mail client.
            if (url.contains("mailto:")){
                view.getContext().startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

                return true;
            } else {
                // Other URLs load in this same WebView, so links never open an outside browser.
                view.loadUrl(url);
                return true;
            }
        }
    }
}
