// Stand-in for osmbonuspack, written from this app's callers.
package org.osmdroid.bonuspack.kml;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;

// Neither reader produces tracks.
public class KmlTrack extends KmlGeometry {
    public void applyDefaultStyling(Polyline polyline, Style defaultStyle, KmlPlacemark kmlPlacemark, KmlDocument kmlDocument, MapView map) {
        // Unlike osmbonuspack, the placemark's mStyle is never resolved through kmlDocument.
        Style.applyLine(polyline, defaultStyle, kmlPlacemark);
    }

    @Override
    public Overlay buildOverlay(MapView map, Style defaultStyle, KmlFeature.Styler styler, KmlPlacemark kmlPlacemark, KmlDocument kmlDocument) {
        Polyline polyline = new Polyline(map);
        polyline.setPoints(mCoordinates);
        if (styler != null)
            styler.onTrack(polyline, kmlPlacemark, this);
        else
            applyDefaultStyling(polyline, defaultStyle, kmlPlacemark, kmlDocument, map);
        return polyline;
    }
}
