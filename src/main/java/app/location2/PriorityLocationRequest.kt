/*
 * Wraps a Play services LocationRequest.Builder so request settings can be chained and adjusted in
 * place. Each setter writes to the shared builder and returns this wrapper, and build turns the
 * accumulated settings into the LocationRequest.
 */
package app.location2

import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.Priority

/**
 * The Play services request that LocationHelper builds, handed to the owner's
 * LocationProvider.LocationCallback.buildRequest to adjust before the search starts.
 */
class PriorityLocationRequest(val builder: LocationRequest.Builder) {

    fun setPriority(priority: Int): PriorityLocationRequest {
        // The builder is changed in place, so whoever holds the builder sees the change too.
        builder.setPriority(priority)
        return this
    }

    /** High accuracy asks for GPS; otherwise balanced power (network). */
    fun setHighAccuracy(highAccuracy: Boolean): PriorityLocationRequest = setPriority(
        if (highAccuracy) Priority.PRIORITY_HIGH_ACCURACY else Priority.PRIORITY_BALANCED_POWER_ACCURACY
    )

    fun setIntervalMillis(millis: Long): PriorityLocationRequest {
        builder.setIntervalMillis(millis)
        return this
    }

    fun setMinUpdateIntervalMillis(millis: Long): PriorityLocationRequest {
        builder.setMinUpdateIntervalMillis(millis)
        return this
    }

    fun setMinUpdateDistanceMeters(meters: Float): PriorityLocationRequest {
        builder.setMinUpdateDistanceMeters(meters)
        return this
    }

    /**
     * Builds from whatever the setters have written so far, including any settings made on the
     * builder before it was wrapped.
     */
    fun build(): LocationRequest = builder.build()
}
