/*
 * Holds one stored place for the zmanim library's calculations: coordinates, elevation, time zone,
 * display name, candle-lighting offset and sync flags. Instances come from a device fix through
 * the first constructor, from a place JSON object through fromJson, or from a cursor, Bundle or
 * JSON source through readFields. writeFields and the non-JSON branch of readFields use the same
 * keys, so a saved row reads back into the same fields. ModelDbHelper saves it through the
 * Persistable methods, and toLocation converts it.
 */
package app.location;

import app.db.BaseModel;
import app.db.JsonSource;
import app.db.ModelDbHelper;
import app.db.ModelIdHelper;
import app.db.TypedReader;
import app.db.TypedWriter;


import R.AppLog;
import R.AppUtils;
import R.NumberUtils;

import com.zenrirex.siddurlib.R;
import com.zenrirex.siddurlib.DramebexSettings;

import android.content.Context;
import android.location.Address;
import android.location.Location;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

public class GeoLocation extends BaseModel implements ModelDbHelper.Persistable {
    /**
     * Row id stored under _id; setRowId narrows the provider's long row id into it.
     */
    public Integer modelId;
    public Integer sortOrder;
    public String name;
    public String city;
    public String state;
    public String zip;
    public String countryCode;
    public Double elevation;
    public String timeZone;
    public Double latitude;
    public Double longitude;
    public Boolean inIsrael;
    public Integer candleLightingOffset;
    public Boolean isAuto;
    public Boolean canEdit;
    public String guid;
    public String dateModified;
    public Boolean isDeleted;
    public Boolean syncStatus;

    /**
     * Fix time of the device location. It is transient and not written by writeFields, so it is
     * lost after saving or bundling.
     */
    public transient Long time;

    /**
     * Builds an automatic, non-editable entry for the device position. An explicit location wins
     * over the provider's last fix. The name comes from the first geocoded address, or else from a
     * string resource chosen by whether a fix exists and by the provider's result. For example, a
     * fix with no address and result SUCCESS gives the current-location string.
     */
    public GeoLocation(final Context context, final LocationProvider locationProvider, final Location location) {
        Location loc = location;
        if (loc == null) {
            loc = locationProvider.getLastLocation();
        }

        final List<Address> addresses = locationProvider.getAddresses();
        final LocationProvider.LocationResult result = locationProvider.getResult();

        if (addresses != null && addresses.size() > 0) {
            this.name = LocationProvider.formatAddress(addresses.get(0));
            this.countryCode = addresses.get(0).getCountryCode();
            this.zip = addresses.get(0).getPostalCode();

            // inIsrael stays null when the address has no country code.
            if (addresses.get(0).getCountryCode() != null) {
                this.inIsrael = addresses.get(0).getCountryCode().equals("IL");
            }
        } else if (loc != null) {
            if (result == LocationProvider.LocationResult.SUCCESS) {
                this.name = context.getString(R.string.current_location);
            } else {
                this.name = context.getString(R.string.last_known_location);
            }
            this.countryCode = null;
            this.zip = null;
            this.inIsrael = false;
        } else {
            if (result == LocationProvider.LocationResult.SEARCHING) {
                this.name = context.getString(R.string.searching_for_location);
            } else {
                this.name = context.getString(R.string.no_location_found);
            }
            this.countryCode = null;
            this.zip = null;
            this.inIsrael = false;
        }

        this.city = null;
        this.state = null;

        // Without a fix, the coordinates stay null, so hasLocation is false and toLocation returns
        // null; time is also left unset.
        if (loc != null) {
            this.elevation = loc.getAltitude();
            this.latitude = loc.getLatitude();
            this.longitude = loc.getLongitude();
            this.time = loc.getTime();
        } else {
            this.elevation = null;
            this.latitude = null;
            this.longitude = null;
        }

        // The offset comes from settings, and the time zone is the device's default.
        this.candleLightingOffset = DramebexSettings.getCandleLightingOffset(context);
        this.timeZone = Calendar.getInstance().getTimeZone().getID();
        this.isAuto = true;
        this.canEdit = false;
        this.guid = null;
        this.dateModified = null;
        this.isDeleted = false;
        this.syncStatus = false;
    }

    /**
     * Indicates whether both latitude and longitude are set.
     *
     * @return whether both latitude and longitude are set.
     */
    public boolean hasLocation() {
        return latitude != null && longitude != null;
    }

    /**
     * Builds the zmanim library's location, or returns null without both coordinates. The time
     * zone falls back to the default only when the ID is null or the lookup throws. Missing or
     * negative elevation becomes 0, and coordinates are clamped, so latitude 95 becomes 90 and
     * longitude -200 becomes -180.
     */
    public com.kosherjava.zmanim.util.GeoLocation toLocation() {
        TimeZone tz = null;

        if (timeZone != null) {
            try {
                tz = TimeZone.getTimeZone(timeZone);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }

        if (tz == null) {
            tz = TimeZone.getDefault();
        }

        Double latitude = this.latitude;
        Double longitude = this.longitude;
        Double elevation = this.elevation;

        if (latitude == null || longitude == null) {
            return null;
        }

        if (elevation == null || elevation < 0) {
            elevation = 0.0d;
        }

        latitude = NumberUtils.clamp(latitude, -90.0d, 90.0d);
        longitude = NumberUtils.clamp(longitude, -180.0d, 180d);

        String name = this.name;
        if (name == null) {
            name = "Location";
        }

        return new com.kosherjava.zmanim.util.GeoLocation(name, latitude, longitude, elevation, tz);
    }

    /**
     * Fills this location from a JSON place object with name, region, zip, country, elevation,
     * time zone and coordinates.
     *
     * @param json the place object
     */
    public void fromJson(JSONObject json) {
        // optString returns an empty string for a missing key, so these are never null and empty
        // parts are skipped below.
        final String cityName = json.optString("name");
        final String state = json.optString("adminCode1");
        final String zip = json.optString("zip");
        final String country = json.optString("countryCode");

        // Missing elevation, lat or lng fall back to 0.
        this.elevation = json.optDouble("elevation", 0.0d);

        final JSONObject tzJson = json.optJSONObject("timezone");
        this.timeZone = tzJson.optString("timeZoneId");

        this.latitude = json.optDouble("lat", 0.0d);
        this.longitude = json.optDouble("lng", 0.0d);

        String city = cityName;

        // Filter out 'West' Jerusalem
        if (city.equals("West Jerusalem")) {
            city = "Jerusalem";
        }

        // The name joins the non-empty city, region code, zip and country code with single spaces.
        // For example, Haifa with an empty region and zip and country IL gives Haifa IL. The city,
        // state, zip and countryCode fields themselves are not set here.
        this.name = "";

        if (city.length() > 0) {
            if (this.name.length() > 0) {
                this.name += " ";
            }
            this.name += city;
        }

        if (state != null && state.length() > 0) {
            if (this.name.length() > 0) {
                this.name += " ";
            }
            this.name += state;
        }

        if (zip != null && zip.length() > 0) {
            if (this.name.length() > 0) {
                this.name += " ";
            }
            this.name += zip;
        }

        // inIsrael and candleLightingOffset change only when a country code is present. Jerusalem
        // in IL gets an offset of 40 and 800 meters elevation, replacing the JSON value, and any
        // other city gets 18.
        if (country != null && country.length() > 0) {
            if (this.name.length() > 0) {
                this.name += " ";
            }
            this.name += country;

            this.inIsrael = country.equals("IL");

            if (this.inIsrael && city.equals("Jerusalem")) {
                this.candleLightingOffset = 40;
                // Use an elevation of 800 meters
                this.elevation = 800.0d;
            } else {
                this.candleLightingOffset = 18;
            }
        }

        // Entries from JSON are manual and editable, unlike the automatic entries from the first
        // constructor.
        this.isAuto = false;
        this.canEdit = true;
        this.guid = null;
        this.dateModified = null;
        this.isDeleted = false;
        this.syncStatus = false;
    }

    @Override
    public void setRowId(final Long rowid) {
        ModelIdHelper.setRowId(this, rowid);
    }

    @Override
    public Integer getId() {
        return this.modelId;
    }

    @Override
    public void setId(final Integer id) {
        this.modelId = id;
    }

    /**
     * Keys match the table's column names; countryCode is stored as country and guid as GUID. With
     * a Bundle, each null field removes its key.
     */
    @Override
    protected void writeFields(final TypedWriter dest) {
        super.writeFields(dest);

        dest.putInteger("_id", this.modelId);
        dest.writeString("name", this.name);
        dest.writeString("city", this.city);
        dest.writeString("state", this.state);
        dest.writeString("zip", this.zip);
        dest.writeString("country", this.countryCode);
        dest.writeDouble("elevation", this.elevation);
        dest.writeString("timeZone", this.timeZone);
        dest.writeDouble("latitude", this.latitude);
        dest.writeDouble("longitude", this.longitude);
        dest.writeBoolean("inIsrael", this.inIsrael);
        dest.writeInteger("candleLightingOffset", this.candleLightingOffset);
        dest.writeBoolean("isAuto", this.isAuto);
        dest.writeBoolean("canEdit", this.canEdit);
        dest.writeInteger("sort_order", this.sortOrder);
        dest.writeString("GUID", this.guid);
        dest.writeString("dateModified", this.dateModified);
        dest.writeBoolean("isDeleted", this.isDeleted);
        dest.writeBoolean("syncStatus", this.syncStatus);
    }

    @Override
    protected void readFields(final TypedReader src) {
        super.readFields(src);

        // JSON sources use different key names and give flags as Y text. They set no row id, city,
        // state, zip, country or sort order, and always read as manual, editable and unsynced.
        if (src instanceof JsonSource) {
            // Parse the JSON field names
            this.name = src.readString("name");
            this.elevation = src.readDouble("altitude");
            this.timeZone = src.readString("time_zone");
            this.latitude = src.readDouble("latitude");
            this.longitude = src.readDouble("longitude");
            this.inIsrael = AppUtils.nullSafeEquals(src.readString("in_israel"), "Y");
            this.candleLightingOffset = src.readInteger("candle_lighting_offset");
            this.isAuto = false;
            this.canEdit = true;
            this.guid = src.readString("id");
            this.dateModified = src.readString("date_modified");
            this.isDeleted = AppUtils.nullSafeEquals(src.readString("is_deleted"), "Y");
            this.syncStatus = false;
        } else {
            // Cursor and Bundle sources read the same keys writeFields writes. A missing canEdit
            // defaults to true, and the other flags default to false.
            this.modelId = src.readInteger("_id");
            this.name = src.readString("name");
            this.city = src.readString("city");
            this.state = src.readString("state");
            this.zip = src.readString("zip");
            this.countryCode = src.readString("country");
            this.elevation = src.readDouble("elevation");
            this.timeZone = src.readString("timeZone");
            this.latitude = src.readDouble("latitude");
            this.longitude = src.readDouble("longitude");
            this.inIsrael = src.getBoolean("inIsrael", false);
            this.candleLightingOffset = src.readInteger("candleLightingOffset");
            this.isAuto = src.getBoolean("isAuto", false);
            this.canEdit = src.getBoolean("canEdit", true);
            this.sortOrder = src.readInteger("sort_order");
            this.guid = src.readString("GUID");
            this.dateModified = src.readString("dateModified");
            this.isDeleted = src.getBoolean("isDeleted", false);
            this.syncStatus = src.getBoolean("syncStatus", false);
        }
    }

    /**
     * No-argument constructor that BaseModel.create needs to instantiate by reflection.
     */
    public GeoLocation() {
    }
}
