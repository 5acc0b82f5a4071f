// Stand-in for osmbonuspack, written from this app's callers.
package org.osmdroid.bonuspack.kml;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;

public class KmlLineString extends KmlGeometry {
    @Override
    public Overlay buildOverlay(MapView map, Style defaultStyle, KmlFeature.Styler styler, KmlPlacemark kmlPlacemark, KmlDocument kmlDocument) {
        Polyline polyline = new Polyline(map);
        polyline.setPoints(mCoordinates);
        // This stub ignores the placemark's own document style; osmbonuspack applies it.
        if (styler != null)
            styler.onLineString(polyline, kmlPlacemark, this);
        else
            Style.applyLine(polyline, defaultStyle, kmlPlacemark);
        return polyline;
    }
}
