// Stand-in for osmbonuspack, written from this app's callers.
package org.osmdroid.bonuspack.location;

public class POI {
    /**
     * Only mUrl; osmbonuspack's POI has many more fields.
     */
    public String mUrl;
}
