// Stand-in for osmbonuspack, written from this app's callers.
package org.osmdroid.bonuspack.kml;

import java.util.ArrayList;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Overlay;

public class KmlFolder extends KmlFeature {
    public ArrayList<KmlFeature> mItems = new ArrayList<>();

    public void add(KmlFeature item) {
        mItems.add(item);
    }

    @Override
    public Overlay buildOverlay(MapView map, Style defaultStyle, Styler styler, KmlDocument kmlDocument) {
        FolderOverlay folder = new FolderOverlay();
        for (KmlFeature item : mItems) {
            Overlay overlay = item.buildOverlay(map, defaultStyle, styler, kmlDocument);
            if (overlay != null)
                folder.add(overlay);
        }
        // With no styler, this stub leaves the folder unstyled; osmbonuspack applies default
        // styling.
        if (styler != null)
            styler.onFeature(folder, this);
        return folder;
    }
}
