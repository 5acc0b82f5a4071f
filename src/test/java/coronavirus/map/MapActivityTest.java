/*
 * Robolectric tests of MapActivity's screen. They cover the four tabs with their pages and icons,
 * the launch counter, and the no-internet notice with its Wi-Fi button. They also check that the
 * info tab's buttons match the options menu, that configuration changes are handled in place, and
 * the web-map variant. Host.serve runs before each test. ShadowPausedAsyncTask.reset runs after
 * each one, undoing any executor override so later tests run their loads normally.
 */
package coronavirus.map;

import static coronavirus.map.R.drawable.*;
import static coronavirus.map.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.tabs.TabLayout;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
    /**
     * Indexed by tab position 0 to 3: the page id, the normal icon and the selected icon.
     */
    static final int[] PAGE = {frag_map, frag_stats, frag_news, frag_info};
    static final int[] ICON = {icon_map, icon_stats, icon_news, icon_info};
    static final int[] SEL = {icon_map_sel, icon_stats_sel, icon_news_sel, icon_info_sel};

    @Before public void setUp() throws Exception { Host.serve(); }

    @After public void tearDown() { ShadowPausedAsyncTask.reset(); }

    /**
     * Unlike Host.launch, this sends no connectivity broadcast and does not wait for loads.
     */
    static MapActivity start() { return Robolectric.buildActivity(MapActivity.class).setup().get(); }

    // Tab `tab`'s page is in front (under the no_internet notice except for info), only its icon is the selected one.
    static void assertTab(MapActivity a, int tab) {
        // All tab pages are siblings under one parent, and the last child is drawn on top, so the
        // page in front is found by child order.
        ViewGroup p = (ViewGroup) a.findViewById(frag_map).getParent();
        int n = p.getChildCount();
        // For example, with tab 1 the last child is no_internet and the one before it is
        // frag_stats; with tab 3 the info page is itself last.
        assertEquals(tab == 3 ? frag_info : no_internet, p.getChildAt(n - 1).getId());
        if (tab < 3) assertEquals(PAGE[tab], p.getChildAt(n - 2).getId());
        TabLayout t = a.findViewById(tabs);
        for (int i = 0; i < 4; i++)
            assertEquals(i == tab ? SEL[i] : ICON[i], shadowOf(t.getTabAt(i).getIcon()).getCreatedFromResId());
    }

    @Test public void startShowsMapTabTabsSwitchPagesAndLaunchesAreCounted() {
        MapActivity a = start();
        assertTab(a, 0);
        // Each start adds one: 1 after this start, and 2 after the second start below.
        assertEquals(1, Version.getPrefInt(a, "openedTimes"));
        for (int tab : new int[] {1, 2, 3, 0}) {
            ((TabLayout) a.findViewById(tabs)).getTabAt(tab).select();
            assertTab(a, tab);
        }
        assertEquals(2, Version.getPrefInt(start(), "openedTimes"));
    }

    @Test public void noInternetNoticeWifiButtonAndRefresh() {
        ShadowPausedAsyncTask.overrideExecutor(r -> {}); // loads never end, so only the broadcast hides the notice
        MapActivity a = start();
        View notice = a.findViewById(no_internet);
        // Visible at start, since the hanging loads never hide it.
        assertEquals(View.VISIBLE, notice.getVisibility());
        WifiManager wifi = (WifiManager) a.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is turned off first, so the click can be seen turning it back on.
        wifi.setWifiEnabled(false);
        a.findViewById(wifi_button).performClick();
        assertTrue(wifi.isWifiEnabled());
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Delivers the broadcast to the activity's receiver on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, notice.getVisibility());

        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, Version.isNetworkAvailable is false, so refresh shows the
        // no_internet1 toast instead of loading.
        shadowOf(cm).setActiveNetworkInfo(null);
        a.findViewById(refresh_stats).performClick();
        assertEquals(a.getString(R.string.no_internet1), ShadowToast.getTextOfLatestToast());
        // With the network restored, the same button shows the loading toast.
        shadowOf(cm).setActiveNetworkInfo(online);
        a.findViewById(refresh_stats).performClick();
        assertEquals(a.getString(R.string.loading), ShadowToast.getTextOfLatestToast());
    }

    // What the last started activity shows: the shared text, the browser's url, or the viewed address.
    static String started(MapActivity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Share goes through a chooser, so the text is read from the wrapped intent.
        if (Intent.ACTION_CHOOSER.equals(i.getAction()))
            return ((Intent) i.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // An explicit component here is BrowserActivity, reported together with its url extra.
        if (i.getComponent() != null)
            return i.getComponent().getClassName() + " " + i.getStringExtra("url");
        return i.getAction() + " " + i.getDataString();
    }

    @Test public void infoTabAndOptionsMenu() {
        MapActivity a = start();
        a.findViewById(menu_legend).performClick();
        Dialog legend = ShadowDialog.getLatestDialog();
        assertTrue(legend instanceof AlertDialog && legend.isShowing());
        legend.findViewById(close_dialog).performClick();
        assertFalse(legend.isShowing());

        // RoboMenu lets the test fill and select menu items without an action bar.
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        assertEquals(3, menu.size());
        // Each pair is an info-tab button and the menu item expected to start the same thing.
        int[][] pairs = {{menu_rate, nav_rate}, {menu_share, nav_share}, {menu_about, nav_about}};
        String[] shown = new String[3];
        for (int k = 0; k < 3; k++) {
            a.findViewById(pairs[k][0]).performClick();
            shown[k] = started(a);
            // started(a) consumes the started intent each time, so this second call sees only the
            // menu item's own intent.
            assertTrue(a.onOptionsItemSelected(menu.findItem(pairs[k][1])));
            assertEquals(shown[k], started(a));
        }
        // Rate opens the store page for this package.
        assertEquals(Intent.ACTION_VIEW + " market://details?id=coronavirus.map", shown[0]);
        assertTrue(shown[1].contains(a.getString(R.string.recommend_body)) && shown[1].contains(a.getString(R.string.app_url)));
        // About opens the bundled privacy policy in the in-app browser.
        assertEquals("coronavirus.map.rss.BrowserActivity file:///android_asset/about/privacy-policy.html", shown[2]);
    }

    @Test public void infoItemsSideBySideInLandscapeStackedInPortrait() {
        ActivityController<MapActivity> c = Robolectric.buildActivity(MapActivity.class).setup();
        LinearLayout info = c.get().findViewById(infoLayout);
        String[] turns = {"+land", "+port"};
        int[] rotation = {Surface.ROTATION_90, Surface.ROTATION_0};
        int[] expected = {LinearLayout.HORIZONTAL, LinearLayout.VERTICAL};
        for (int k = 0; k < 2; k++) {
            // The qualifier switches the resources' orientation, and the display rotation is set
            // to match.
            RuntimeEnvironment.setQualifiers(turns[k]);
            shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation[k]);
            c.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
            assertSame(info, c.get().findViewById(infoLayout)); // handled in place, not recreated
            // In landscape the info items sit side by side; in portrait they are stacked.
            assertEquals(expected[k], info.getOrientation());
        }
    }

    // MapActivity with the bool read_remote_map set false: the web map variant.
    public static class WebMapActivity extends MapActivity {
        /**
         * Created once, so every call returns the same wrapped Resources.
         */
        Resources resources;

        @Override public Resources getResources() {
            Resources r = super.getResources();
            if (resources == null)
                resources = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                    // read_remote_map reads false, while every other bool keeps its real value.
                    @Override public boolean getBoolean(int id) { return id != R.bool.read_remote_map && super.getBoolean(id); }
                };
            return resources;
        }
    }

    @Test public void webMapLoadsAndReloadsOnReturn() {
        MapActivity a = Robolectric.buildActivity(WebMapActivity.class).setup().get();
        WebView web = a.findViewById(mapWebview);
        // With the remote map off, the WebView is visible and loaded with Version.mapUrl.
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(Version.mapUrl, shadowOf(web).getLastLoadedUrl());
        // Finishing the page hides the loading indicator.
        shadowOf(web).getWebViewClient().onPageFinished(web, Version.mapUrl);
        assertEquals(View.GONE, a.findViewById(loading).getVisibility());
        // Loads another page first, so a reload on return can be told apart from the first load.
        web.loadUrl("about:blank");
        TabLayout t = a.findViewById(tabs);
        t.getTabAt(1).select();
        t.getTabAt(0).select();
        // Coming back to tab 0 loads mapUrl again.
        assertEquals(Version.mapUrl, shadowOf(web).getLastLoadedUrl());
    }
}
