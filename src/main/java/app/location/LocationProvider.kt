package app.location

import android.app.Activity
import android.content.Intent
import android.location.Address
import android.location.Location
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Settings are chained through setters that return this; subclasses read them but cannot change
 * them.
 */
abstract class LocationProvider {

    interface LocationListener2 {
        fun onLocationFound(
            result: Location?,
            previousKnownLocations: List<Location>,
            status: LocationResult,
            isSingleUpdate: Boolean,
        )
    }

    interface LocationCallback {
        fun modify(task: LocationTask): LocationTask
    }

    enum class LocationResult {
        STOPPED, FAILED, SEARCHING, SUCCESS
    }

    protected var isNetworkEnabled = false
        private set
    protected var isGpsEnabled = false
        private set
    protected var callback: LocationListener2? = null
        private set
    protected var isSingleUpdate = false
        private set
    /**
     * Unlike the other settings, status is publicly writable.
     */
    var status = LocationResult.STOPPED
    protected var requestModifier: LocationCallback? = null
        private set
    private var showDialog = false
    /**
     * Stays 0 until setTimeoutMillis is called, which never stores 0.
     */
    protected var timeoutMillis: Long = 0
        private set

    fun setNetworkEnabled(flag: Boolean): LocationProvider {
        isNetworkEnabled = flag
        return this
    }

    fun setShowDialog(flag: Boolean): LocationProvider {
        showDialog = flag
        return this
    }

    fun setCallback(callback: LocationListener2?): LocationProvider {
        this.callback = callback
        return this
    }

    fun setSingleUpdate(flag: Boolean): LocationProvider {
        isSingleUpdate = flag
        return this
    }

    fun setGpsEnabled(flag: Boolean): LocationProvider {
        isGpsEnabled = flag
        return this
    }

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

    abstract fun start(activity: Activity, tracker: Int)

    abstract fun getProviders(): List<String>

    abstract fun getLocation(): Location?

    abstract fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent)

    abstract fun handlePermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray)

    abstract fun cancel()

    abstract fun startUpdates()

    abstract fun stopUpdates()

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
