// Stand-in for osmbonuspack, written from this app's callers.
package org.osmdroid.bonuspack.kml;

import android.graphics.Bitmap;
import org.osmdroid.views.overlay.PolyOverlayWithIW;

public class Style {
    int mLineColor, mFillColor;
    float mLineWidth;

    // icon is unused: markers keep osmdroid's icon unless the styler sets one
    public Style(Bitmap icon, int lineColor, float lineWidth, int fillColor) {
        mLineColor = lineColor;
        mLineWidth = lineWidth;
        mFillColor = fillColor;
    }

    // Outline of a line or polygon from the style (when given), title and snippet from the placemark.
    static void applyLine(PolyOverlayWithIW overlay, Style style, KmlPlacemark kmlPlacemark) {
        if (style != null) {
            overlay.getOutlinePaint().setColor(style.mLineColor);
            overlay.getOutlinePaint().setStrokeWidth(style.mLineWidth);
        }
        overlay.setTitle(kmlPlacemark.mName);
        overlay.setSnippet(kmlPlacemark.mDescription);
    }
}
