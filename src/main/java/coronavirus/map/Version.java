/*
 * Holds app-wide static state and helpers shared by the activities. This covers the resource URLs
 * and IP location loaded by init, the saved GeoJSON file and the KML document. It also covers
 * preference access and the intents for the store, mail, in-app browser and analytics. init must
 * run before anything that uses the stored context (getCountry, changeCountry, saveJson, readJson,
 * loadKmlUrl). The fields live as long as the process, so they survive activity recreation and,
 * under tests, carry over from one test to the next.
 */
package coronavirus.map;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.firebase.analytics.FirebaseAnalytics;

import coronavirus.map.rss.BrowserActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONObject;
import org.osmdroid.bonuspack.kml.KmlDocument;
import org.osmdroid.bonuspack.utils.BonusPackHelper;

// App-wide settings, state and helpers; init(Context) runs first (AdsActivity.onCreate).
@SuppressWarnings("deprecation")
public class Version {

    public static boolean isJsonVer = true; // true: GeoJSON from serverUrl; false: one KML from kml_url
    public static String serverUrl, mapUrl, donateLink;
    /**
     * Set together by loadKmlUrl: mKmlOk is the parse result for the document now in mKml.
     */
    public static KmlDocument mKml;
    public static boolean mKmlOk;
    public static double mLat, mLon; // IP location; 0,0 while unknown
    // True once leaving is approved: finish() closes without a dialog and map building stops.
    public static boolean approvedExit;
    /**
     * Kept as the application context, so holding it statically does not keep an activity alive.
     */
    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
        serverUrl = context.getString(R.string.server_url);
        mapUrl = context.getString(R.string.map_url);
        donateLink = context.getString(R.string.donate_url);
        // The location is looked up only once per process: after a success the fields are non-zero
        // and later calls skip the request. A spot at exactly 0,0 counts as unknown.
        if (mLat == 0 && mLon == 0) {
            try {
                // A null or non-JSON reply, or a missing lat or lon, throws and is caught below.
                JSONObject loc = new JSONObject(BonusPackHelper.requestStringFromUrl(context.getString(R.string.iploc_url)));
                mLat = loc.getDouble("lat");
                mLon = loc.getDouble("lon");
            } catch (Exception e) {
                // Both fields are reset, so a half-read reply (lat parsed, lon missing) leaves no
                // partial location.
                mLat = mLon = 0;
            }
        }
    }

    // The last GeoJSON, in the app's files dir.
    public static void saveJson(String json) {
        // MODE_PRIVATE replaces any earlier file, so only the latest GeoJSON is kept.
        try (OutputStream out = context.openFileOutput("map.json", Context.MODE_PRIVATE)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the saved text, an empty string for an empty file, or null when nothing has been
     * saved yet, since FileNotFoundException is an IOException.
     */
    public static String readJson() {
        try (Scanner in = new Scanner(context.openFileInput("map.json"), "UTF-8")) {
            return in.useDelimiter("\\A").hasNext() ? in.next() : ""; // \A: the whole file as one token
        } catch (IOException e) {
            return null;
        }
    }

    public static void loadKmlUrl() {
        mKml = new KmlDocument();
        // mKml is replaced either way; mKmlOk records whether download and parse succeeded.
        mKmlOk = mKml.parseKMLUrl(context.getString(R.string.kml_url));
    }

    // Settings only: callers set their own WebViewClient.
    public static void webviewConfig(WebView webView) {
        WebSettings settings = webView.getSettings();
        // Applies to every WebView passed here, including BrowserActivity's.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }

    private static SharedPreferences prefs(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /**
     * Missing keys read as 0 or false. apply writes to disk later, but the next read sees the new
     * value at once.
     */
    public static int getPrefInt(Context ctx, String key) { return prefs(ctx).getInt(key, 0); }
    public static void setPrefInt(Context ctx, String key, int value) { prefs(ctx).edit().putInt(key, value).apply(); }

    public static boolean getPrefBool(Context ctx, String key) { return prefs(ctx).getBoolean(key, false); }
    public static void setPrefBool(Context ctx, String key, boolean value) { prefs(ctx).edit().putBoolean(key, value).apply(); }

    // "13" is global.
    public static String getCountry() { return prefs(context).getString("country", "13"); }
    /**
     * News reads this in readNews and addHeader, so a change takes effect on the next fetch and
     * header refresh.
     */
    public static void changeCountry(String code) { prefs(context).edit().putString("country", code).apply(); }

    static boolean isInstalled(Context ctx, String pkg) {
        try {
            ctx.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isGooglePlayEnabled(Context ctx) { return isInstalled(ctx, "com.android.vending"); }
    public static boolean isAmazonEnabled(Context ctx) { return isInstalled(ctx, "com.amazon.venezia"); }

    /**
     * A rating link is offered when either store app is installed.
     */
    public static boolean hasRatingUrl(Context ctx) { return isGooglePlayEnabled(ctx) || isAmazonEnabled(ctx); }

    // The store page of this package: the store app, else the web page.
    public static void go2market(Activity activity, boolean newTask) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (newTask)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        for (String page : new String[] { "market://details?id=", "https://play.google.com/store/apps/details?id=" }) {
            try {
                // setData reuses the same intent, so the new-task flag applies to both attempts.
                activity.startActivity(intent.setData(Uri.parse(page + activity.getPackageName())));
                return;
            } catch (ActivityNotFoundException e) {
            }
        }
    }

    public static void openPlayAppRating(Activity activity, boolean newTask) { go2market(activity, newTask); }

    public static void sendEmail(Context ctx, String body) {
        String to = ctx.getString(R.string.support_email);
        // ACTION_SENDTO with a mailto URI limits the choice to mail apps. The subject is the app
        // label plus the app_version string.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to))
                .putExtra(Intent.EXTRA_EMAIL, new String[] { to })
                .putExtra(Intent.EXTRA_SUBJECT, getAppLocalName(ctx) + " " + ctx.getString(R.string.app_version))
                .putExtra(Intent.EXTRA_TEXT, body);
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    public static void go2Website(Context ctx, String url, String title) {
        // Only url and title are passed, so BrowserActivity reads desc as empty.
        ctx.startActivity(new Intent(ctx, BrowserActivity.class).putExtra("url", url).putExtra("title", title));
    }

    public static void logFirebase(Context ctx, String screen) {
        Bundle params = new Bundle();
        params.putString("screen_name", screen);
        FirebaseAnalytics.getInstance(ctx).logEvent("screen_view", params);
    }

    public static boolean isNetworkAvailable(Context ctx) {
        // getActiveNetworkInfo is null when no network is active, which counts as offline.
        NetworkInfo info = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getAppLocalName(Context ctx) { return ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString(); }
}
