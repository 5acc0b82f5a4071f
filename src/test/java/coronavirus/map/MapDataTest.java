/*
 * Tests MapActivity's map tab under Robolectric. Each test puts map data into Host.files, launches
 * the activity and walks the MapView's overlays to check what was drawn, where the map moved and
 * what taps and links do. f, pt and geoJson write GeoJSON with single quotes and swap them for
 * double quotes at the end. find recurses through FolderOverlay items, so markers come back in the
 * order the features were written. tearDown puts Version.isJsonVer back because the KML test
 * clears it on Version itself, and later tests would otherwise load KML.
 */
package coronavirus.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.*;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.*;
import android.view.MotionEvent;
import android.widget.TextView;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.*;
import org.osmdroid.views.overlay.Polygon;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// Jobs 2-5: the map from GeoJSON or KML, the nearest place, bubble links, taps, zoom.
@RunWith(RobolectricTestRunner.class)
public class MapDataTest {

    @Before
    public void setUp() throws Exception {
        Host.serve();
    }

    @After
    public void tearDown() {
        Version.isJsonVer = true;
    }

    // A GeoJSON feature ending in ','; ' stands for ".
    static String f(String geometry, String props) {
        // geometry must leave its coordinates array open, because f closes it with "]}". For
        // example, pt("9.19,45.46", ...) gives "'coordinates':[9.19,45.46]}". The trailing comma
        // lets features be joined by plain concatenation.
        return "{'type':'Feature','geometry':{'type':" + geometry + "]},'properties':{" + props + "}},";
    }

    static String pt(String lonLat, String title, String more) {
        // more must not be empty: the comma after the title is never removed, and "'title':'X',}"
        // is not valid JSON.
        return f("'Point','coordinates':[" + lonLat, "'title':'" + title + "'," + more);
    }

    static void geoJson(String features) {
        // The features sit in a FeatureCollection inside another one, so the root holds a single
        // folder. replace(",]", "]") strips the last feature's comma, and because every ' becomes
        // ", no text here can hold an apostrophe.
        Host.files.put("/map.geojson", ("{'type':'FeatureCollection','features':[{'type':'FeatureCollection','features':["
                + features + "]}]}").replace(",]", "]").replace('\'', '"'));
    }

    static <T> List<T> find(Object root, Class<T> type, List<T> out) {
        // Only the activity's MapView and FolderOverlay are opened; any other overlay yields no
        // items, which ends the recursion. A match is added without looking inside it, and results
        // come depth first.
        List<Overlay> items = root instanceof MapActivity ? ((MapView) ((MapActivity) root).findViewById(R.id.mapView)).getOverlays()
                : root instanceof FolderOverlay ? ((FolderOverlay) root).getItems() : List.of();
        for (Overlay o : items)
            if (type.isInstance(o))
                out.add(type.cast(o));
            else
                find(o, type, out);
        return out;
    }

    static List<Marker> markers(MapActivity a) {
        return find(a, Marker.class, new ArrayList<>());
    }

    static int color(Marker m) {
        // Expects the icon to be a LayerDrawable whose first layer is a GradientDrawable; any
        // other icon makes a cast throw ClassCastException.
        return ((GradientDrawable) ((LayerDrawable) m.getIcon()).getDrawable(0)).getColor().getDefaultColor();
    }

    static void tap(MapView map, float x, float y) {
        // The ACTION_UP event goes straight to onSingleTapConfirmed, skipping gesture detection,
        // so overlays handle it as a finished single tap.
        map.getOverlayManager().onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0), map);
    }

    @Test
    public void geoJsonStyledFilteredCachedWithoutIpLocation() throws Exception {
        String poly = "'Polygon','coordinates':[[[8,45],[10,45],[10,46],[8,45]]";
        // The second point's description mentions the map editor, and the third has no description
        // key at all, yet it is still expected to get a marker titled "Plain".
        geoJson(pt("9.19,45.46", "Milan", "'description':'Lombardy','marker-color':'#D32F2F'")
                + pt("11,43", "Notes", "'description':'For the map editor only.','marker-color':'#388E3C'")
                + pt("12,44", "Plain", "'marker-color':'#0288D1'") // no description
                + f(poly, "'title':'Lombardy','description':'','fill':'#F57C00'")
                + f(poly, "'title':'X','description':'covidmap','fill':'#F57C00'")
                + f("'LineString','coordinates':[[11,48],[13,52]", "'stroke':'#0288D1'"));
        MapActivity activity = Host.launch();
        List<Marker> markers = markers(activity);
        assertEquals(0xFFD32F2F, color(markers.get(0)));
        assertEquals(0xFF388E3C, color(markers.get(1)));
        assertEquals(0f, markers.get(1).getAlpha(), 0); // "editor": hidden
        assertNull(markers.get(1).getInfoWindow());
        assertEquals("Plain", markers.get(2).getTitle());
        List<Polygon> polygons = find(activity, Polygon.class, new ArrayList<>());
        // The fill '#F57C00' is expected back with alpha 0x7F, about half opaque, while the
        // LineString stroke below keeps alpha 0xFF.
        assertEquals(0x7FF57C00, polygons.get(0).getFillPaint().getColor());
        assertTrue(polygons.get(0).isVisible());
        assertFalse(polygons.get(1).isVisible()); // "covidmap": hidden
        assertEquals(0xFF0288D1, find(activity, Polyline.class, new ArrayList<>()).get(0).getOutlinePaint().getColor());

        // /iploc.json answers 404: location unknown, no move, no nearest bubble
        assertEquals(0, Version.mLat, 0);
        assertEquals(5, ((MapView) activity.findViewById(R.id.mapView)).getZoomLevelDouble(), 0);
        assertFalse(markers.get(0).isInfoWindowShown());
        assertNull(ShadowToast.getLatestToast());

        // an answer of 4 characters or less keeps the cache
        String cached = Version.readJson();
        // "[]" has two characters, which is within the limit, so the second launch must leave
        // readJson's text as it was.
        Host.files.put("/map.geojson", "[]");
        Host.launch();
        assertEquals(cached, Version.readJson());
    }

    @Test
    public void slowServerKeepsTheScreenFree() throws Exception {
        geoJson(pt("9.19,45.46", "Milan", "'description':'Lombardy'"));
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        // The delay is set only after setup, so the first load runs at full speed and only the
        // reload that the broadcast starts is slowed.
        Host.delay = 2000;
        long start = System.nanoTime();
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // With the server held back 2000, a download on the main thread would keep idle() busy
        // past this one-second bound.
        assertTrue(System.nanoTime() - start < 1_000_000_000L); // the download waits on its own thread
        Host.settle();
        Host.settle();
        assertEquals("Milan", markers(activity).get(0).getTitle());
    }

    @Test
    public void kmlColoursFromStyleId() throws Exception {
        // The test relies on false making the activity read /map.kml; tearDown sets it back.
        Version.isJsonVer = false;
        // The three slots take the name, the part of the style id after "icon-1899-", and
        // "lon,lat"; ",0" adds an altitude.
        String pm = "<Placemark><name>%s</name><styleUrl>#icon-1899-%s</styleUrl><Point><coordinates>%s,0</coordinates></Point></Placemark>";
        Host.files.put("/map.kml", "<kml><Document><Folder>" + String.format(pm, "A", "0288D1", "9,45")
                + String.format(pm, "B", "388E3C-nodesc", "12,42") + "</Folder></Document></kml>");
        List<Marker> markers = markers(Host.launch());
        assertEquals("A", markers.get(0).getTitle());
        assertEquals(0xFF0288D1, color(markers.get(0)));
        // B's style id is icon-1899-388E3C-nodesc, so the colour is expected from the hex part
        // even with a suffix after it.
        assertEquals(0xFF388E3C, color(markers.get(1)));
    }

    @Test
    public void nearestPlaceBubbleLinkTapsZoom() throws Exception {
        // The location is 46.2, 9.0. Notes at 46.1, 9.0 is about 0.1° away and Milan about 0.75°,
        // yet Milan's bubble is expected, so a marker whose description holds "editor" must not
        // count as the nearest place.
        Host.files.put("/iploc.json", "{\"lat\": 46.2, \"lon\": 9.0}");
        geoJson(pt("13.4,52.5", "Berlin", "'description':''")
                + pt("9.19,45.46", "Milan", "'description':'See http://127.0.0.1:8765/page','url':'http://127.0.0.1:8765/milan'")
                + pt("9.0,46.1", "Notes", "'description':'editor'")
                + pt("12.5,41.9", "Rome", "'description':''"));
        MapActivity activity = Host.launch();
        MapView map = activity.findViewById(R.id.mapView);
        Marker milan = markers(activity).get(1);
        assertTrue(milan.isInfoWindowShown());
        assertEquals(activity.getString(R.string.tap_for_details), ShadowToast.getTextOfLatestToast());
        // The map is expected to centre on Milan to within 0.2°, one zoom step above the 5 used
        // when no location is known.
        assertEquals(45.46, map.getMapCenter().getLatitude(), 0.2);
        assertEquals(9.19, map.getMapCenter().getLongitude(), 0.2);
        assertEquals(6, map.getZoomLevelDouble(), 0);
        activity.findViewById(R.id.zoomIn).performClick();
        Host.settle();
        assertEquals(7, map.getZoomLevelDouble(), 0);

        TextView title = milan.getInfoWindow().getView().findViewById(org.osmdroid.library.R.id.bubble_title);
        // The title is expected to carry a URLSpan to the url property. The range 0..9 covers all
        // of "Milan", which has five characters.
        assertEquals("http://127.0.0.1:8765/milan", ((Spanned) title.getText()).getSpans(0, 9, URLSpan.class)[0].getURL());
        TextView desc = milan.getInfoWindow().getView().findViewById(org.osmdroid.library.R.id.bubble_description);
        ((Spanned) desc.getText()).getSpans(0, desc.length(), ClickableSpan.class)[0].onClick(desc);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("coronavirus.map.rss.BrowserActivity", intent.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8765/page", intent.getStringExtra("url"));
        assertEquals("Milan", intent.getStringExtra("title"));
        assertEquals("See http://127.0.0.1:8765/page", intent.getStringExtra("desc").trim());

        // (2, 2) is a corner pixel away from every marker, so the tap lands on the bare map and
        // must close the bubble.
        tap(map, 2, 2); // bare map
        assertFalse(milan.isInfoWindowShown());
        // Drawing once gives the markers their on-screen bounds, which the tap below is hit-tested
        // against.
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        Point p = map.getProjection().toPixels(milan.getPosition(), null);
        // p is the icon's bottom tip, so 10 px up falls inside the icon.
        tap(map, p.x, p.y - 10); // the marker, anchored at its bottom
        assertTrue(milan.isInfoWindowShown());
    }
}
