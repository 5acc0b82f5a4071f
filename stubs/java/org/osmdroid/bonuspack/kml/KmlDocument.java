// Stand-in for osmbonuspack, written from this app's callers.
package org.osmdroid.bonuspack.kml;

import android.util.Xml;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.bonuspack.utils.BonusPackHelper;
import org.osmdroid.util.GeoPoint;
import org.xmlpull.v1.XmlPullParser;

public class KmlDocument {
    public KmlFolder mKmlRoot;

    // The root must be a FeatureCollection; false on any error.
    public boolean parseGeoJSON(String json) {
        try {
            // A root that is a single Feature rather than a FeatureCollection fails this cast and
            // gives false; osmbonuspack instead wraps such a feature in a root folder.
            mKmlRoot = (KmlFolder) readGeoJSON(new JSONObject(json));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private KmlFeature readGeoJSON(JSONObject json) throws Exception {
        String type = json.getString("type");
        if (type.equals("FeatureCollection")) {
            KmlFolder folder = new KmlFolder();
            JSONArray features = json.getJSONArray("features");
            for (int i = 0; i < features.length(); i++)
                folder.add(readGeoJSON(features.getJSONObject(i)));
            return folder;
        }
        KmlPlacemark placemark = new KmlPlacemark();
        JSONObject props = json.optJSONObject("properties");
        for (Iterator<String> keys = props == null ? null : props.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            if (!props.isNull(key))
                placemark.mExtendedData.put(key, props.getString(key));
        }
        JSONObject geometry = json.optJSONObject("geometry");
        KmlGeometry geo = geometry == null ? null : KmlGeometry.create(geometry.getString("type"));
        if (geo != null) {
            JSONArray coords = geometry.getJSONArray("coordinates"); // [lon, lat] tuples
            if (geo instanceof KmlPoint)
                coords = new JSONArray().put(coords);
            else if (geo instanceof KmlPolygon)
                coords = coords.getJSONArray(0); // outer ring
            // Inner rings are dropped, while osmbonuspack's KmlPolygon keeps them as holes.
            for (int i = 0; i < coords.length(); i++)
                geo.mCoordinates.add(new GeoPoint(coords.getJSONArray(i).getDouble(1), coords.getJSONArray(i).getDouble(0)));
            placemark.mGeometry = geo;
        }
        return placemark;
    }

    // The outermost Document or Folder becomes mKmlRoot; false on any failure.
    public boolean parseKMLUrl(String url) {
        String body = BonusPackHelper.requestStringFromUrl(url);
        try {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(new StringReader(body));
            ArrayDeque<KmlFolder> folders = new ArrayDeque<>();
            KmlFolder top = new KmlFolder(); // holds the outermost Document or Folder
            folders.push(top);
            KmlPlacemark pm = null;
            String dataName = null;
            for (int ev = xml.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = xml.next()) {
                String tag = xml.getName();
                if (ev == XmlPullParser.END_TAG && (tag.equals("Document") || tag.equals("Folder")))
                    folders.pop();
                else if (ev == XmlPullParser.END_TAG && tag.equals("Placemark"))
                    pm = null;
                if (ev != XmlPullParser.START_TAG)
                    continue;
                KmlFeature feature = pm != null ? pm : folders.peek();
                // Style and StyleMap elements are not read, so no styles are collected, unlike
                // osmbonuspack, which parses them into the document's styles.
                switch (tag) {
                    case "Document": case "Folder":
                        KmlFolder folder = new KmlFolder();
                        folders.peek().add(folder);
                        folders.push(folder);
                        break;
                    case "Placemark": folders.peek().add(pm = new KmlPlacemark()); break;
                    case "name": feature.mName = xml.nextText().trim(); break;
                    case "description": feature.mDescription = xml.nextText().trim(); break;
                    case "Data": dataName = xml.getAttributeValue(null, "name"); break;
                    case "value": feature.mExtendedData.put(dataName, xml.nextText().trim()); break;
                    case "styleUrl": // also in StyleMaps, outside placemarks
                        if (pm != null)
                            pm.mStyle = xml.nextText().trim().replace("#", "");
                        break;
                    case "Point": case "LineString": case "Polygon":
                        if (pm != null && pm.mGeometry == null) // the first geometry only
                            pm.mGeometry = KmlGeometry.create(tag);
                        break;
                    case "coordinates": // "lon,lat[,alt]" tuples; a polygon keeps its outer ring
                        KmlGeometry geo = pm == null ? null : pm.mGeometry;
                        String text = xml.nextText().trim();
                        if (geo != null && geo.mCoordinates.isEmpty())
                            for (String tuple : text.split("\\s+")) {
                                String[] c = tuple.split(",");
                                geo.mCoordinates.add(new GeoPoint(Double.parseDouble(c[1]), Double.parseDouble(c[0])));
                            }
                        break;
                }
            }
            mKmlRoot = (KmlFolder) top.mItems.get(0);
            return true;
        } catch (Exception e) {
            return false; // also for a null body or no Document
        }
    }
}
