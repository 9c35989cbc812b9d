package app.location

import android.app.Activity
import android.content.Intent
import android.location.Address
import android.location.Location
import java.util.Locale
import app.location2.PriorityLocationRequest
import java.util.concurrent.TimeUnit

/**
 * Settings are chained through setters that return this; subclasses read them but cannot change
 * them.
 */
abstract class LocationProvider {

    /**
     * Receives each result: the fix (or null), the geocoder's addresses for it, the search status
     * and whether this is the last result of the search.
     */
    interface LocationListener2 {
        fun onLocationFound(
            result: Location?,
            addresses: List<Address>,
            status: LocationResult,
            isFinal: Boolean,
        )
    }

    /**
     * Lets the owner adjust the Play services request before the search starts; it must return a
     * PriorityLocationRequest.
     */
    interface LocationCallback {
        fun buildRequest(request: PriorityLocationRequest): PriorityLocationRequest
    }

    enum class LocationResult {
        STOPPED, FAILED, SEARCHING, SUCCESS
    }

    protected var isNetworkEnabled = false
        private set
    protected var isGpsEnabled = false
        private set
    protected var listener: LocationListener2? = null
        private set
    protected var callback: LocationCallback? = null
        private set
    protected var isSingleUpdate = false
        private set
    /**
     * Unlike the other settings, status is publicly writable.
     */
    var status = LocationResult.STOPPED

    /** The name the Play services generation uses for status. */
    protected var state: LocationResult
        get() = status
        set(value) {
            status = value
        }
    private var showDialog = false
    /**
     * Stays 0 until setTimeoutMillis is called, which never stores 0.
     */
    protected var timeoutMillis: Long = 0
        private set
    protected var isAllowCache = false
        private set
    protected var isPreferGps = true
        private set
    private var passiveAllowed = false
    private var resumeOnStart = false

    /** Search timeout in seconds; the search fails when no fix arrives in time (0 or less: none). */
    protected var searchTimeoutSeconds: Int
        get() = if (timeoutMillis > 0) TimeUnit.MILLISECONDS.toSeconds(timeoutMillis).toInt() else 0
        set(value) {
            setTimeoutMillis(value)
        }

    /** The search timeout in milliseconds, or -1/0 for none. */
    protected val searchTimeout: Long
        get() = timeoutMillis

    fun setNetworkEnabled(flag: Boolean): LocationProvider {
        isNetworkEnabled = flag
        return this
    }

    /** Older name of setNetworkEnabled. */
    fun setUseNetwork(flag: Boolean): LocationProvider = setNetworkEnabled(flag)

    fun setShowDialog(flag: Boolean): LocationProvider {
        showDialog = flag
        return this
    }

    /**
     * Sets the result listener and the request modifier from one owner: whichever of the two
     * interfaces the object implements is taken; null clears both.
     */
    fun setCallback(callback: Any?): LocationProvider {
        this.listener = callback as? LocationListener2
        this.callback = callback as? LocationCallback
        return this
    }

    fun setSingleUpdate(flag: Boolean): LocationProvider {
        isSingleUpdate = flag
        return this
    }

    fun setSingleFix(flag: Boolean): LocationProvider = setSingleUpdate(flag)

    fun setGpsEnabled(flag: Boolean): LocationProvider {
        isGpsEnabled = flag
        return this
    }

    /** Older name of setGpsEnabled: high accuracy means GPS. */
    fun setHighAccuracy(flag: Boolean): LocationProvider = setGpsEnabled(flag)

    fun setAllowCache(flag: Boolean): LocationProvider {
        isAllowCache = flag
        return this
    }

    fun setPreferGps(flag: Boolean): LocationProvider {
        isPreferGps = flag
        return this
    }

    fun setPassiveAllowed(flag: Boolean): LocationProvider {
        passiveAllowed = flag
        return this
    }

    fun isPassiveAllowed(): Boolean = passiveAllowed

    /** Whether a fix needs a geocoder lookup for its address. */
    open fun needsLookup(): Boolean = true

    /** Whether a fix without altitude needs an elevation lookup. */
    open fun needsElevation(): Boolean = false

    /**
     * Null, zero or negative seconds store -1; 30 seconds store 30000.
     */
    fun setTimeoutMillis(timeoutSeconds: Int?): LocationProvider {
        timeoutMillis = when {
            timeoutSeconds != null && timeoutSeconds > 0 ->
                TimeUnit.SECONDS.toMillis(
                    timeoutSeconds.toLong()
                )

            else -> -1
        }
        return this
    }

    // The search itself, as the Play services generation (LocationHelper) implements it.

    abstract fun requestLocationPermission(activity: Activity, requestCode: Int)

    abstract fun startSearch()

    abstract fun stopSearch()

    abstract fun restart()

    abstract fun getLocation(): Location?

    abstract fun getAddresses(): List<Address>

    abstract fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray)

    abstract fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent)

    // The older generation's names (LocationController, AbstractLocationFragment, GeoLocation).

    /** Asks for the location permission (with tracker as the request code) and starts a search. */
    open fun start(activity: Activity, tracker: Int) {
        requestLocationPermission(activity, tracker)
        if (status != LocationResult.STOPPED) stopSearch()
        startSearch()
    }

    open fun getProviders(): List<String> = emptyList()

    fun getLastLocation(): Location? = getLocation()

    fun getLocations(): List<Address> = getAddresses()

    fun getResult(): LocationResult = status

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent) =
        onActivityResult(requestCode, resultCode, data)

    fun handlePermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) =
        onRequestPermissionsResult(requestCode, permissions, grantResults)

    fun cancel() {
        resumeOnStart = false
        stopSearch()
    }

    fun stop() = cancel()

    /** Called when the host starts: resumes a search that the host's stop interrupted. */
    open fun startUpdates() {
        if (resumeOnStart) {
            resumeOnStart = false
            startSearch()
        }
    }

    /** Called when the host stops: a running search is stopped and resumed on the next start. */
    open fun stopUpdates() {
        if (status == LocationResult.SEARCHING) {
            resumeOnStart = true
            stopSearch()
        }
    }

    companion object {

        @JvmStatic
        fun formatAddress(address: Address): String? {
            val locality = address.locality
            val subLocality = address.subLocality
            val countryCode = address.countryCode
            val adminArea = address.adminArea
            // Without a country code, the default locale's country is used instead.
            val country = countryCode ?: Locale.getDefault().country
            var result = ""
            locality
                ?.let { result += it }
            subLocality?.let {
                // Present parts are joined by single spaces in the order locality, subLocality,
                // adminArea, country; locality "Springfield", adminArea "IL" and code "US" give
                // "Springfield IL US".
                if (result.isNotEmpty()) result += " "
                result += it
            }
            adminArea?.let {
                if (result.isNotEmpty()) result += " "
                result += it
            }
            country?.let {
                if (result.isNotEmpty()) result += " "
                result += it
            }
            // Null when every part is missing or empty.
            return result
                .takeIf { it.isNotEmpty() }
        }

    }

}
