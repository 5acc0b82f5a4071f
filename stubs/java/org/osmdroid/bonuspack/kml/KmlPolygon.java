// Stand-in for osmbonuspack, written from this app's callers.
package org.osmdroid.bonuspack.kml;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;

// mCoordinates is the outer ring.
public class KmlPolygon extends KmlGeometry {
    public void applyDefaultStyling(Polygon polygon, Style defaultStyle, KmlPlacemark kmlPlacemark, KmlDocument kmlDocument, MapView map) {
        Style.applyLine(polygon, defaultStyle, kmlPlacemark);
        if (defaultStyle != null)
            polygon.getFillPaint().setColor(defaultStyle.mFillColor);
    }

    @Override
    public Overlay buildOverlay(MapView map, Style defaultStyle, KmlFeature.Styler styler, KmlPlacemark kmlPlacemark, KmlDocument kmlDocument) {
        Polygon polygon = new Polygon(map);
        // Only the outer ring is set; osmbonuspack's KmlPolygon also adds its holes, and its
        // default styling looks up the placemark's mStyle in kmlDocument.
        polygon.setPoints(mCoordinates);
        if (styler != null)
            styler.onPolygon(polygon, kmlPlacemark, this);
        else
            applyDefaultStyling(polygon, defaultStyle, kmlPlacemark, kmlDocument, map);
        return polygon;
    }
}
