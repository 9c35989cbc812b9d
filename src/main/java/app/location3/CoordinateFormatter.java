/*
 * Turns a latitude and longitude pair into one readable degrees string with hemisphere letters.
 */
package app.location3;

import android.location.Location;

public abstract class CoordinateFormatter {
    public static String formatCoordinates(double latitude, double longitude) {
        // Zero counts as north here, and zero longitude counts as east below.
        boolean latitudeNorth = latitude >= 0.0;
        StringBuilder sb = new StringBuilder();
        sb.append("");
        // Location.convert with format 0 gives decimal degrees of the absolute value, so the sign
        // becomes a letter instead: -33.5, 151.25 gives "33.5° S, 151.25° E".
        sb.append(Location.convert(Math.abs(latitude), 0));
        sb.append("° ");
        sb.append(latitudeNorth ? "N" : "S");
        boolean longitudeEast = longitude >= 0.0;
        double absLongitude = Math.abs(longitude);
        sb.append(", ");
        sb.append(Location.convert(absLongitude, 0));
        sb.append("° ");
        sb.append(longitudeEast ? "E" : "W");
        return sb.toString();
    }
}
