// Stand-in for osmbonuspack, written from this app's callers.
package org.osmdroid.bonuspack.kml;

import java.util.ArrayList;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public abstract class KmlGeometry {
    public ArrayList<GeoPoint> mCoordinates = new ArrayList<>();

    public abstract Overlay buildOverlay(MapView map, Style defaultStyle, KmlFeature.Styler styler, KmlPlacemark kmlPlacemark, KmlDocument kmlDocument);

    // An empty geometry for a GeoJSON type / KML tag name; null when unsupported.
    static KmlGeometry create(String type) {
        switch (type) {
            case "Point": return new KmlPoint();
            case "LineString": return new KmlLineString();
            case "Polygon": return new KmlPolygon();
            default: return null;
        }
    }
}
