// Stand-in for osmbonuspack, written from this app's callers.
package org.osmdroid.bonuspack.kml;

import java.util.HashMap;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;

public abstract class KmlFeature {
    public String mName, mDescription;
    HashMap<String, String> mExtendedData = new HashMap<>();

    public String getExtendedData(String name) {
        return mExtendedData.get(name);
    }

    public abstract Overlay buildOverlay(MapView map, Style defaultStyle, Styler styler, KmlDocument kmlDocument);

    public interface Styler {
        void onFeature(Overlay overlay, KmlFeature kmlFeature);
        void onPoint(Marker marker, KmlPlacemark kmlPlacemark, KmlPoint kmlPoint);
        void onLineString(Polyline polyline, KmlPlacemark kmlPlacemark, KmlLineString kmlLineString);
        void onPolygon(Polygon polygon, KmlPlacemark kmlPlacemark, KmlPolygon kmlPolygon);
        void onTrack(Polyline polyline, KmlPlacemark kmlPlacemark, KmlTrack kmlTrack);
    }
}
