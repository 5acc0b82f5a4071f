// Stand-in for osmbonuspack, written from this app's callers.
package org.osmdroid.bonuspack.kml;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

public class KmlPoint extends KmlGeometry {
    public GeoPoint getPosition() {
        return mCoordinates.get(0);
    }

    @Override
    public Overlay buildOverlay(MapView map, Style defaultStyle, KmlFeature.Styler styler, KmlPlacemark kmlPlacemark, KmlDocument kmlDocument) {
        Marker marker = new Marker(map);
        marker.setPosition(getPosition());
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        // Without a styler, only title and snippet are set; osmbonuspack also applies style icons.
        if (styler != null)
            styler.onPoint(marker, kmlPlacemark, this);
        else {
            marker.setTitle(kmlPlacemark.mName);
            marker.setSnippet(kmlPlacemark.mDescription);
        }
        return marker;
    }
}
