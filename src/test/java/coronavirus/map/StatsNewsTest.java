/*
 * Checks the stats, news and browser screens by serving files through Host, launching MapActivity
 * and reading back what its views show. table rebuilds the stats TableLayout as the same compact
 * JSON text the server was given, so one string comparison checks every cell. shown lists the rows
 * that the news ListView would draw. refresh clicks and then settles, so each assertion sees the
 * finished download. The browser test skips MapActivity and starts BrowserActivity from an Intent
 * alone.
 */
package coronavirus.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import coronavirus.map.rss.BrowserActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5-8: the stats table, the news list, the country dialog and the in-app browser. */
@RunWith(RobolectricTestRunner.class)
public class StatsNewsTest {

    /**
     * A and B are written exactly as table() writes, with no spaces and every cell quoted, so they
     * compare as text. B differs in header, row count and values, so a partial update would show.
     */
    static final String A = "[[\"Country\",\"Cases\"],[\"Italy\",\"12\"],[\"Spain\",\"7\"]]", B = "[[\"Land\",\"Deaths\"],[\"France\",\"3\"]]";

    @Before
    public void setUp() throws Exception {
        Host.serve();
    }

    /**
     * Arguments come in title, link pairs; an odd count throws ArrayIndexOutOfBoundsException at
     * titleLink[i + 1]. Every item gets the same pubDate.
     */
    static String rss(String... titleLink) {
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>");
        for (int i = 0; i < titleLink.length; i += 2)
            s.append("<item><title>").append(titleLink[i]).append("</title><link>").append(titleLink[i + 1])
                    .append("</link><pubDate>Mon, 06 Apr 2020 09:00:00 +0000</pubDate></item>");
        return s.append("</channel></rss>").toString();
    }

    /**
     * Every child must be a TableRow of TextViews, or a cast throws. Cell text is not escaped, so
     * a quote inside a cell breaks the round trip.
     */
    static String table(TableLayout t) {
        StringBuilder s = new StringBuilder("[");
        for (int i = 0; i < t.getChildCount(); i++) {
            TableRow r = (TableRow) t.getChildAt(i);
            s.append(i > 0 ? ",[" : "[");
            for (int j = 0; j < r.getChildCount(); j++)
                s.append(j > 0 ? ",\"" : "\"").append(((TextView) r.getChildAt(j)).getText()).append('"');
            s.append(']');
        }
        return s.append(']').toString();
    }

    // the header, then each item's title, as the list shows them
    static List<String> shown(ListView list) {
        ListAdapter a = list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) {
            // A null convertView makes the adapter build each row afresh. A row that is itself a
            // TextView is read directly, and any other row is read through its android.R.id.text1
            // child.
            View v = a.getView(i, null, list);
            out.add(String.valueOf(((TextView) (v instanceof TextView ? v : v.findViewById(android.R.id.text1))).getText()));
        }
        return out;
    }

    static void refresh(MapActivity a) throws Exception {
        a.findViewById(R.id.refresh_stats).performClick();
        Host.settle();
    }

    @Test
    public void statsShownKeptOnFailureAndRefreshed() throws Exception {
        Host.files.put("/stats.json", A);
        MapActivity activity = Host.launch();
        TableLayout t = activity.findViewById(R.id.table_layout);
        assertEquals(A, table(t));
        // Both a null answer and an HTML page are expected to leave table A in place and the
        // activity running.
        for (String bad : new String[] {null, "<html>Error</html>"}) { // 404, then a page that is no table
            Host.files.put("/stats.json", bad);
            refresh(activity);
            assertEquals(A, table(t));
            assertFalse(activity.isFinishing());
        }
        Host.files.put("/stats.json", B);
        refresh(activity);
        assertEquals(B, table(t));
        // offline: the refresh only toasts
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.refresh_stats).performClick();
        assertEquals(activity.getString(R.string.no_internet1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newsOfCountryListedChosenAndOpened() throws Exception {
        // /news_13.xml is expected to be the feed listed before any country is chosen, under
        // "News: Global".
        Host.files.put("/news_13.xml", rss("World one", "http://a/1", "World two", "http://a/2"));
        Host.files.put("/news_it.xml", rss("Roma", "http://it/1", "Milano", "http://it/2"));
        MapActivity activity = Host.launch();
        ListView list = activity.findViewById(R.id.news_list);
        assertEquals(List.of("News: Global", "World one", "World two"), shown(list));

        activity.findViewById(R.id.lang_news).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter rows = dialog.getListView().getAdapter();
        List<String> names = new ArrayList<>();
        // it stays -1 if no row has code "it", and clickOnItem(-1) would then fail.
        int it = -1;
        for (int i = 0; i < rows.getCount(); i++) {
            MapActivity.Country c = (MapActivity.Country) rows.getItem(i);
            names.add(c.text);
            if (c.code.equals("it"))
                it = i;
        }
        // Global comes first, and the countries follow in alphabetical order.
        assertEquals(List.of("Global", "France", "Germany", "Italy", "Spain", "United States"), names);
        shadowOf(dialog).clickOnItem(it);
        Host.settle();
        assertEquals("it", Version.getCountry());
        // The flag on the lang_news button must switch to R.drawable.lang_it.
        assertEquals(R.drawable.lang_it, shadowOf(((ImageView) activity.findViewById(R.id.lang_news))
                .getDrawable()).getCreatedFromResId());
        assertEquals(List.of("News: Italy", "Roma", "Milano"), shown(list));

        // Position 2 is Milano, because 0 is the header and 1 is Roma.
        list.performItemClick(null, 2, list.getItemIdAtPosition(2)); // position 0 is the header
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browse.getComponent().getClassName());
        assertEquals("http://it/2", browse.getStringExtra("url"));
        assertEquals("Milano", browse.getStringExtra("title"));
    }

    @Test
    public void browserLoadsTitlesAndShares() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class)
                .putExtra("url", "http://127.0.0.1/page").putExtra("title", "Rome").putExtra("desc", "12 cases");
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        // The WebView is expected to be the content view's first child.
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1/page", shadowOf(web).getLastLoadedUrl());
        assertEquals("Rome", activity.getTitle().toString());
        RoboMenu menu = new RoboMenu(activity);
        // onCreateOptionsMenu fills the RoboMenu. Its first item is expected to share the page
        // through an ACTION_CHOOSER that wraps ACTION_SEND.
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.getItem(0));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // Passing text as the message prints the shared text if the check fails.
        assertTrue(text, text.contains("Rome") && text.contains("12 cases") && text.contains("http://127.0.0.1/page"));
    }
}
