// Stand-in for osmbonuspack, written from this app's callers.
package org.osmdroid.bonuspack.kml;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class KmlPlacemark extends KmlFeature {
    public KmlGeometry mGeometry;
    public String mStyle; // style id without '#'

    @Override
    public Overlay buildOverlay(MapView map, Style defaultStyle, Styler styler, KmlDocument kmlDocument) {
        return mGeometry == null ? null : // no (supported) geometry
                mGeometry.buildOverlay(map, defaultStyle, styler, this, kmlDocument);
    }
}
