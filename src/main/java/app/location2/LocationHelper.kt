/*
 * Supplies the device location to a listener through the Play Services fused client. The platform
 * LocationManager and a fix saved in shared preferences serve as fallbacks. startSearch builds the
 * fused request once, checks permissions, registers this object for updates and arms a main-thread
 * timeout. Each fix passes through onNewLocation, whether it comes from the fused stream or from
 * the coroutine fallback in requestFreshLocation, and isBetter decides which fix is kept. When an
 * address or altitude is still wanted and the network is up, a thread-pool task fills them in and
 * applyResult reports; otherwise notifyListener reports at once and may save the fix as JSON for
 * loadLastLocation.
 */
package app.location2

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.core.util.Pair
import androidx.preference.PreferenceManager
import app.db.JsonSource
import app.location.LocationProvider
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.zenrirex.rblibv2.location.LocationResources
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import R.AppLog
import R.AppUtils
import R.BundleJsonUtils
import R.IoUtils
import R.ThreadPoolTask
import java.io.IOException
import java.io.Reader
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * Location provider backed by Google Play Services fused location.
 * Requires `com.google.android.gms:play-services-location`.
 */
class LocationHelper(context: Context) : LocationProvider(), LocationListener {
	
	/**
	 * Kept as the application context, so the helper and its background task hold no Activity.
	 */
	private val appContext = context.applicationContext
	
	/**
	 * True once createRequest has built the fused client and request; stopSearch clears it so the
	 * next startSearch rebuilds both.
	 */
	private var initialized = false
	/**
	 * Set after the system permission prompt has been shown once; later checks show the denied
	 * dialog instead, until checkPermissions is called with reset.
	 */
	private var permissionRequested = false
	/**
	 * Keeps dialogs from stacking: set when any prompt or dialog is shown, cleared by a permission
	 * result and by each accepted fix in onNewLocation.
	 */
	private var permissionDialogShown = false
	/**
	 * Whether the last delivered fix came from the fallback lookup rather than a live update; it
	 * decides whether a later result may turn the state into SUCCESS and whether the fix is saved.
	 */
	private var finalFix = false
	/**
	 * Request code of the last permission request, matched in onRequestPermissionsResult.
	 */
	private var requestCode = 0
	/**
	 * Best fix so far; replaced only when isBetter prefers the new one, and its altitude may be
	 * set by the elevation lookup.
	 */
	private var lastLocation: Location? = null
	/**
	 * IO-dispatcher scope in which requestFreshLocation runs its fallback lookups.
	 */
	private val scope = CoroutineScope(Dispatchers.IO)
	/**
	 * Builder for the update request, possibly replaced by the callback in createRequest;
	 * requestUpdates builds a request from it on each call.
	 */
	private var requestBuilder: LocationRequest.Builder? = null
	/**
	 * Main-thread handler carrying the search timeout; created lazily in startSearch and dropped
	 * when no timeout is configured.
	 */
	private var handler: Handler? = null
	/**
	 * Addresses for lastLocation; null means none are known yet, which makes onNewLocation ask for
	 * a lookup when needsLookup is set.
	 */
	private var addresses: List<Address>? = null
	private var locationClient: FusedLocationProviderClient? = null
	/**
	 * Running address and elevation task; a new lookup cancels the previous one, so only the
	 * newest task's result is applied.
	 */
	private var elevationTask: AsyncTask<*, *, *>? = null
	
	/**
	 * Starts in STOPPED with the base-class search flags set and a timeout setting of 60 seconds.
	 */
	init {
		state = LocationProvider.LocationResult.STOPPED
		setAllowCache(false)
		setSingleFix(false)
		setPreferGps(true)
		setPassiveAllowed(false)
		searchTimeoutSeconds = 60
	}
	
	//
	// Public API
	//
	
	override fun requestLocationPermission(activity: Activity, requestCode: Int) {
		// Delegates without reset, so a second call after a refusal shows the denied dialog rather
		// than prompting again.
		checkPermissions(activity, requestCode, false)
	}
	
	/**
	 * Shows at most one prompt or dialog per call. The first call without both permissions asks
	 * the system, and a later call shows the denied dialog. Once both are granted, the
	 * providers-disabled dialog appears if no usable provider is on. reset clears both flags so
	 * the system prompt can be shown again.
	 */
	fun checkPermissions(activity: Activity, requestCode: Int, reset: Boolean) {
		if (reset) {
			permissionRequested = false
			permissionDialogShown = false
		}
		// Stored so onRequestPermissionsResult can tell its own answer from others.
		this.requestCode = requestCode
		
		// Runtime permissions exist only from API 23; below that both are granted at install and
		// the check is skipped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			val hasCoarse = appContext.checkSelfPermission(
				Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
			val hasFine = appContext.checkSelfPermission(
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
			// Both permissions are needed; missing either one counts as not granted.
			if (!hasCoarse || !hasFine) {
				if (!permissionRequested) {
					permissionRequested = true
					permissionDialogShown = true
					activity.requestPermissions(arrayOf(
						Manifest.permission.ACCESS_COARSE_LOCATION,
						Manifest.permission.ACCESS_FINE_LOCATION), requestCode)
				} else if (!permissionDialogShown) {
					permissionDialogShown = true
					activity.runOnUiThread { showPermissionDeniedDialog(activity) }
				}
				// Returns without the provider check, because the permission answer arrives later
				// through onRequestPermissionsResult.
				return
			}
		}
		
		// The same flag also blocks this dialog, so after a prompt the providers dialog waits
		// until a permission result or an accepted fix clears the flag.
		if (!permissionDialogShown && hasNoProviders()) {
			permissionDialogShown = true
			activity.runOnUiThread { showProvidersDisabledDialog(activity) }
		}
	}
	
	/**
	 * True when no provider is enabled or the passive one is the only one; see
	 * hasNoUsableProvider.
	 */
	fun hasNoProviders(): Boolean = hasNoUsableProvider(appContext)
	
	/**
	 * Restarts only a search that was not stopped, so a stopped helper stays stopped. For example,
	 * SEARCHING goes to STOPPED and back to SEARCHING, and the listener is told only if the final
	 * state differs from the starting one.
	 */
	override fun restart() {
		val prevState = state
		val wasSearching = state != LocationProvider.LocationResult.STOPPED
		stopSearch()
		if (wasSearching) {
			startSearch()
		}
		if (state != prevState) {
			notifyListener()
		}
	}
	
	/**
	 * Starts a search from STOPPED only; any other state is logged and ignored.
	 */
	override fun startSearch() {
		// Rebuilds the client and request after a stopSearch, which clears initialized.
		if (!initialized) {
			createRequest()
		}
		if (state == LocationProvider.LocationResult.STOPPED) {
			// Without both permissions the search fails at once, but markFailed still runs the
			// fallback lookup so a saved or last-known fix can be reported.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
				(appContext.checkSelfPermission(
						Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
						appContext.checkSelfPermission(
							Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			) {
				markFailed()
				return
			}
			// Set before requesting updates, so a failure inside requestUpdates can overwrite it
			// with FAILED.
			state = LocationProvider.LocationResult.SEARCHING
			requestUpdates()
			// Updates stay registered, but the listener hears FAILED at once; a later fix can
			// still arrive through onNewLocation.
			if (hasNoProviders()) {
				state = LocationProvider.LocationResult.FAILED
				notifyListener()
			}
			// Each start replaces any pending timeout, so only one timeOutSearch is queued.
			if (searchTimeout > 0) {
				if (handler == null) {
					handler = Handler(Looper.getMainLooper())
				} else {
					handler?.removeCallbacksAndMessages(null)
				}
				handler?.postDelayed({ timeOutSearch() }, searchTimeout)
			} else {
				// With no timeout configured the handler is dropped and the search runs until
				// stopped.
				handler?.removeCallbacksAndMessages(null)
				handler = null
			}
		} else {
			AppLog.warn(TAG, "startSearch called from state: $state")
		}
	}
	
	/**
	 * Moves to STOPPED without notifying the listener, cancels the timeout and unregisters from
	 * the fused client. The client is released so the next startSearch builds a fresh one.
	 */
	override fun stopSearch() {
		state = LocationProvider.LocationResult.STOPPED
		handler?.removeCallbacksAndMessages(null)
		locationClient?.let {
			try {
				it.removeLocationUpdates(this)
			} catch (e: Exception) {
				AppLog.error(TAG, e)
			}
		}
		locationClient = null
		initialized = false
	}
	
	//
	// LocationListener (Play Services)
	//
	
	override fun onLocationChanged(location: Location) {
		// Live fused updates are not final, so each accepted one can move the state to SUCCESS.
		onNewLocation(location, null, false)
	}
	
	//
	// LocationProvider overrides
	//
	
	override fun getLocation(): Location? = lastLocation
	
	/**
	 * Returns an empty list when no address is known.
	 */
	override fun getAddresses(): List<Address> = addresses ?: emptyList()
	
	/**
	 * Only answers to this helper's own request are handled. A search that failed for lack of
	 * permission is left in FAILED, not STOPPED, so a grant makes restart run it again.
	 */
	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
		grantResults: IntArray) {
		if (requestCode == this.requestCode) {
			permissionDialogShown = false
			// Only the first result is checked, which is coarse location in the order
			// checkPermissions asks for.
			val first = grantResults.firstOrNull()
			if (first != null && first == PackageManager.PERMISSION_GRANTED) {
				AppLog.info(TAG, "Location permission granted")
				restart()
			} else {
				AppLog.info(TAG, "Location permission denied")
			}
		}
	}
	
	/**
	 * Any other request code, or a result other than RESULT_OK, is ignored.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
		if (requestCode == RESULT_LOCATION_SETTINGS &&
			resultCode == Activity.RESULT_OK) {
			restart()
		}
	}
	
	//
	// Display dialogs
	//
	
	private fun showPermissionDeniedDialog(activity: Activity) {
		// Informational dialog only; the OK button just dismisses it.
		AlertDialog.Builder(activity)
			.setTitle(LocationResources.StringResources.error)
			.setMessage(LocationResources.StringResources.error_location_permission_denied)
			.setPositiveButton(android.R.string.ok, null)
			.show()
	}
	
	private fun showProvidersDisabledDialog(activity: Activity) {
		AlertDialog.Builder(activity)
			.setTitle(LocationResources.StringResources.error)
			.setMessage(LocationResources.StringResources.error_location_providers_disabled)
			.setPositiveButton(android.R.string.ok, null)
			.show()
	}
	
	//
	// Internal logic
	//
	
	private fun createRequest() {
		// Resetting to STOPPED here means that after a rebuild, startSearch always continues into
		// its search branch.
		state = LocationProvider.LocationResult.STOPPED
		
		// Get the Fused Location Provider client
		locationClient = LocationServices.getFusedLocationProviderClient(appContext)
		
		// Build location request
		requestBuilder = LocationRequest.Builder(MAX_UPDATE_INTERVAL)
			.apply {
				// Balanced power accuracy: updates every 5000 ms, at most one per 1000 ms, and
				// only after moving 10 m.
				setPriority(Priority.PRIORITY_BALANCED_POWER_ACCURACY)
				setIntervalMillis(MAX_UPDATE_INTERVAL)
				setMinUpdateIntervalMillis(MIN_UPDATE_INTERVAL)
				setMinUpdateDistanceMeters(MIN_UPDATE_DISTANCE)
			}
		
		// A base-class callback may rewrite the request. It receives the builder wrapped in
		// PriorityLocationRequest and must return that same wrapper type, whose builder is then
		// used.
		callback?.let { cb ->
			val wrapper = PriorityLocationRequest(requestBuilder!!)
			val updated = cb.buildRequest(wrapper) as PriorityLocationRequest
			requestBuilder = updated.builder
		}
		
		initialized = true
	}
	
	/**
	 * Picks one fix in a fixed order: the fused last location, then the platform last-known
	 * location, then the saved fix with its address. With skipFused the first two are skipped, and
	 * the platform is tried only after the saved fix. Only the saved fix comes with an address;
	 * the other sources leave it null.
	 */
	private suspend fun findLocation(skipFused: Boolean): Pair<Location?, Address?> {
		var best: Location? = null
		var bestAddress: Address? = null
		
		// Check permissions
		var hasPermission = true
		// Permission gates only the device sources; the saved fix is read even without it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			val hasCoarse = appContext.checkSelfPermission(
				Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
			val hasFine = appContext.checkSelfPermission(
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
			hasPermission = hasCoarse && hasFine
		}
		
		if (hasPermission) {
			// Try to get last location from Fused Location Provider
			if (!skipFused && locationClient != null) {
				try {
					// A timeout yields null and a failed task throws into the catch below; both
					// cases fall through to the platform query.
					best = withContext(Dispatchers.IO) {
						val task = locationClient?.lastLocation
						if (task != null) {
							// Without Play services the task never completes; the platform
							// fallback below then answers.
							withTimeoutOrNull(FUSED_TIMEOUT_MS) { awaitTask(task) }
						} else {
							null
						}
					}
				} catch (e: Exception) {
					AppLog.logException(e)
				}
			}
			
			// If no location from fused provider, try legacy API as fallback
			if (!skipFused && best == null) {
				best = getLastKnownLocation()
			}
		}
		
		// Try cached location if no current location found
		if (best == null) {
			val loaded = LocationUtils.loadLastLocation(appContext)
			if (loaded != null) {
				best = loaded.getLocation()
				bestAddress = loaded.getAddress()
			}
		}
		
		// Last resort: try legacy API if we haven't yet
		if (hasPermission && best == null && skipFused) {
			best = getLastKnownLocation()
		}
		
		return Pair(best, bestAddress)
	}
	
	/**
	 * Asks GPS first, then network, then passive only when the base class allows it, and returns
	 * the first non-null fix. Any exception is logged and gives null.
	 */
	private fun getLastKnownLocation(): Location? {
		try {
			val lm = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
			var loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
			if (loc == null) {
				loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
			}
			if (loc == null && isPassiveAllowed()) {
				loc = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
			}
			return loc
		} catch (e: Exception) {
			AppLog.logException(e)
			return null
		}
	}
	
	/**
	 * Turns a Play Services task into a suspend call. The listener resumes it with the task's
	 * result, which can be null, or with the task's exception.
	 */
	suspend fun awaitTask(task: Task<Location>): Location? {
		return suspendCancellableCoroutine { continuation ->
			task.addOnCompleteListener(TaskCompletionListener(continuation))
		}
	}
	
	/**
	 * Registers this object for fused updates on the main looper, then starts a fallback lookup
	 * alongside; it does nothing when there is no client. If registering throws, the normal lookup
	 * is skipped and markFailed starts one that skips the fused client.
	 */
	fun requestUpdates() {
		val client = locationClient ?: return
		try {
			// Without a builder no updates are registered, but the fallback lookup still runs.
			if (requestBuilder != null) {
				client.requestLocationUpdates(
					requestBuilder!!.build(),
					this,
					Looper.getMainLooper()
				)
			}
			requestFreshLocation(false)
		} catch (e: Exception) {
			markFailed()
			AppLog.logException(e)
		}
	}
	
	/**
	 * Fails without notifying here; the listener hears about it when the skipFused lookup
	 * delivers, even if that lookup finds nothing.
	 */
	private fun markFailed() {
		state = LocationProvider.LocationResult.FAILED
		requestFreshLocation(true)
	}
	
	/**
	 * Runs findLocation off the main thread and posts the result to onNewLocation as a final fix.
	 * With skipFused false, it first waits 500 ms and gives up if a live update has already
	 * arrived; it also posts nothing when no fix is found. With skipFused true it always posts, so
	 * even a null result reaches the listener.
	 */
	private fun requestFreshLocation(skipFused: Boolean) {
		scope.launch {
			// Wait a bit for location updates if we should use fused
			if (!skipFused) {
				delay(500)
				if (lastLocation != null && !finalFix) {
					return@launch
				}
			}
			
			// Find location on IO thread
			val result = findLocation(skipFused)
			val best = result.first
			val cached = result.second
			
			// Falls back to the current fix, so with nothing new the listener still gets the fix
			// it had, now marked final.
			val location = best ?: lastLocation
			if (location != null || skipFused) {
				// Delivered on the main thread: the listener updates the screens.
				Handler(Looper.getMainLooper()).post { onNewLocation(location, cached, true) }
			}
		}
	}
	
	/**
	 * Resumes the coroutine from the task's completion. A failed task without an exception gets a
	 * generic RuntimeException, so the caller still sees a failure.
	 */
	private class TaskCompletionListener(
		val continuation: Continuation<Location?>
	) : OnCompleteListener<Location> {
		override fun onComplete(task: Task<Location>) {
			if (task.isSuccessful) {
				continuation.resume(task.result)
			} else {
				val e = task.exception ?: RuntimeException("Unknown task exception")
				continuation.resumeWithException(e)
			}
		}
	}
	
	/**
	 * Handles a new location, optionally with an address.
	 */
	fun onNewLocation(location: Location?, addr: Address?, finalFix: Boolean) {
		// A missing fix fails a live search but leaves the state of a final one alone; the
		// listener is told in both cases.
		if (location == null) {
			if (!finalFix) {
				state = LocationProvider.LocationResult.FAILED
			}
			notifyListener()
			return
		}
		// A fix at exactly 0,0 is dropped without notifying the listener.
		if (location.latitude == 0.0 && location.longitude == 0.0) {
			return
		}
		val prevLocation = lastLocation
		// The address stays with the fix it arrived with. When the fix is replaced, old addresses
		// are cleared and the new one, if any, is kept. A worse fix leaves both the old fix and
		// its addresses, and its own address is discarded.
		if (prevLocation == null || LocationUtils.isBetter(prevLocation, location)) {
			lastLocation = location
			addresses = null
			if (addr != null) {
				addresses = listOf(addr)
			}
		}
		// A lookup is needed when addresses are wanted and none are known, or when elevation is
		// wanted and the kept fix has no altitude; && binds tighter than ||, so the two halves are
		// tested separately.
		val needsLookup = needsLookup() && addresses == null ||
			needsElevation() && lastLocation?.hasAltitude() == false
		this.finalFix = finalFix
		// Clearing the dialog flag lets the next checkPermissions show a dialog again.
		permissionDialogShown = false
		// Without network the lookup is skipped and the fix is reported as it is.
		if (needsLookup && AppUtils.isNetworkConnected(appContext)) {
			startElevationLookup()
		} else {
			// A final fix keeps the current state, so a FAILED search that falls back to a cached
			// or last-known fix is still reported as FAILED, with that location attached.
			// A search still running when the fallback answers has succeeded.
			if (!this.finalFix || state == LocationProvider.LocationResult.SEARCHING) {
				state = LocationProvider.LocationResult.SUCCESS
			}
			notifyListener()
		}
	}
	
	/**
	 * Cancels any running task, then starts one on lastLocation with the current needs. Its
	 * onPostExecute hands the result to applyResult if the helper is still reachable.
	 */
	private fun startElevationLookup() {
		elevationTask?.cancel(true)
		val needAddr = needsLookup()
		val needElev = needsElevation()
		elevationTask = ElevationTask(this, needAddr, needElev).runOnThreadPool(lastLocation)
	}
	
	/**
	 * Replaces the addresses even with null, writes the looked-up elevation into the kept fix, and
	 * applies the same state rule as onNewLocation before notifying.
	 */
	private fun applyResult(addrs: List<Address>?, elevation: Double?) {
		addresses = addrs
		if (elevation != null && lastLocation != null) {
			lastLocation!!.altitude = elevation
		}
		if (!finalFix || state == LocationProvider.LocationResult.SEARCHING) {
			state = LocationProvider.LocationResult.SUCCESS
		}
		notifyListener()
	}
	
	/**
	 * Saves the last location when needed and passes the current result to the listener.
	 */
	private fun notifyListener() {
		// The fix is saved after a live fix with SUCCESS, or whenever nothing has been saved yet.
		// A final fallback fix does not overwrite an existing save, such as the cached fix that
		// loadLastLocation just returned.
		if (lastLocation != null && (state == LocationProvider.LocationResult.SUCCESS && !finalFix
			|| !PreferenceManager.getDefaultSharedPreferences(appContext)
				.contains(PREF_KEY_LAST_LOC))) {
			saveLastLocation()
		}
		// Local copy of the base-class listener, so the null check and the call use the same
		// reference.
		val listener = listener
		if (listener != null) {
			val loc = lastLocation
			val addrs = addresses ?: emptyList()
			// The listener gets an empty list rather than null when no address is known.
			listener.onLocationFound(loc, addrs, state, finalFix)
		}
	}
	
	/**
	 * Called by the delayed handler to fail the search if it is still searching.
	 */
	private fun timeOutSearch() {
		// Only a search still in SEARCHING fails; a success or failure that came first is left
		// unchanged.
		if (state == LocationProvider.LocationResult.SEARCHING) {
			state = LocationProvider.LocationResult.FAILED
			notifyListener()
		}
	}
	
	/**
	 * Save current lastLocation and addresses for cached result.
	 */
	private fun saveLastLocation() {
		// Writes the fix as a flat JSON object under PREF_KEY_LAST_LOC, with the first address
		// nested under "address"; the field names must match loadLastLocation. A failure in the
		// extras or the address is logged and the rest is still saved; a failure in the core
		// fields skips the save.
		val loc = lastLocation ?: return
		val json = JSONObject()
		
		try {
			json.put("provider", loc.provider)
			json.put("accuracy", loc.accuracy.toDouble())
			json.put("altitude", loc.altitude)
			json.put("bearing", loc.bearing.toDouble())
			json.put("latitude", loc.latitude)
			json.put("longitude", loc.longitude)
			json.put("speed", loc.speed.toDouble())
			json.put("time", loc.time)
			
			// Save extras
			try {
				if (loc.extras != null) {
					json.put("extras", BundleJsonUtils.bundleToJson(loc.extras))
				}
			} catch (e: Exception) {
				AppLog.error(TAG, e)
			}
			
			json.put("elapsedRealtimeNanos", loc.elapsedRealtimeNanos)
			
			// Save the first address of addresses list
			val addrList = addresses
			// Only the first address is kept, so a reload gives at most one.
			var firstAddress: Address? = null
			if (addrList != null && addrList.isNotEmpty()) {
				firstAddress = addrList.firstOrNull()
			}
			
			if (firstAddress != null) {
				try {
					val address = firstAddress
					val addrJson = JSONObject()
					val locale = address.locale
					addrJson.put("language", locale.language)
					addrJson.put("country", locale.country)
					val numAddressLines = address.maxAddressLineIndex + 1
					addrJson.put("N", numAddressLines)
					// Lines 0 to maxAddressLineIndex are written, and loadLastLocation
					// reads back the same count under "N".
					if (numAddressLines > 0) {
						for (i in 0 until numAddressLines) {
							val addressLine = address.getAddressLine(i)
							addrJson.put("address_line_$i", addressLine)
						}
					}
					addrJson.put("feature_name", address.featureName)
					addrJson.put("admin_area", address.adminArea)
					addrJson.put("sub_admin_area", address.subAdminArea)
					addrJson.put("locality", address.locality)
					addrJson.put("sub_locality", address.subLocality)
					addrJson.put("thoroughfare", address.thoroughfare)
					addrJson.put("sub_thoroughfare", address.subThoroughfare)
					addrJson.put("premises", address.premises)
					addrJson.put("postal_code", address.postalCode)
					addrJson.put("country_code", address.countryCode)
					addrJson.put("country_name", address.countryName)
					addrJson.put("latitude", address.latitude)
					addrJson.put("longitude", address.longitude)
					addrJson.put("phone", address.phone)
					addrJson.put("url", address.url)
					
					// Save address extras
					try {
						if (address.extras != null) {
							addrJson.put("extras", BundleJsonUtils.bundleToJson(address.extras))
						}
					} catch (e: Exception) {
						AppLog.error(TAG, e)
					}
					
					json.put("address", addrJson)
				} catch (e: Exception) {
					AppLog.error(TAG, e)
				}
			}
			
			// apply writes asynchronously, so the value may not be on disk yet when this returns.
			PreferenceManager.getDefaultSharedPreferences(appContext)
				.edit()
				.putString(PREF_KEY_LAST_LOC, json.toString())
				.apply()
		} catch (e: Exception) {
			AppLog.error(TAG, e)
		}
	}
	
	//
	// Inner classes
	//
	
	/**
	 * Looks up addresses with the Geocoder and the elevation with the Google Elevation API.
	 */
	private class ElevationTask(
		locationHelper: LocationHelper,
		private val needAddress: Boolean,
		private val needElevation: Boolean
	) : ThreadPoolTask<Location?, Void?, Void?>() {
		/**
		 * Weak reference, so a pending task does not keep the helper alive; results are dropped if
		 * the helper has been collected.
		 */
		private val helperRef: WeakReference<LocationHelper>
		/**
		 * Results from doInBackground, read by onPostExecute; null means not looked up or not
		 * found.
		 */
		private var addresses: List<Address>? = null
		private var elevation: Double? = null
		
		init {
			helperRef = WeakReference(locationHelper)
		}
		
		/**
		 * Geocodes first and checks for cancellation again before the network call for elevation,
		 * which is skipped when the fix already has an altitude. A missing helper, a cancellation
		 * or no location each return early with nothing set.
		 */
		override fun doInBackground(vararg params: Location?): Void? {
			val helper = helperRef.get()
			if (isCancelled || helper == null) return null
			
			val loc = params.getOrNull(0) ?: return null
			
			if (needAddress) {
				addresses = LocationUtils.getAddressesFor(helper.appContext, loc, false)
			}
			if (isCancelled) return null
			if (needElevation && !loc.hasAltitude()) {
				elevation = fetchElevation(loc)
			}
			return null
		}
		
		/**
		 * A cancelled task, as after startElevationLookup replaces it, applies nothing.
		 */
		override fun onPostExecute(result: Void?) {
			val helper = helperRef.get()
			if (isCancelled || helper == null) return
			helper.applyResult(addresses, elevation)
		}
		
		/**
		 * Returns elevation for a latitude / longitude from the Google Elevation API.
		 */
		fun fetchElevation(loc: Location): Double? {
			var reader: Reader? = null
			try {
				val client = OkHttpClient()
				val urlstr = "https://maps.googleapis.com/maps/api/elevation/xml?" +
					"locations=" + loc.latitude + "," + loc.longitude +
					"&sensor=true"
				val request = Request.Builder().url(urlstr).build()
				val response = client.newCall(request).execute()
				// Reads the whole XML reply one character at a time, then takes the text between
				// the first opening and closing elevation tags; the offset 11 is the opening tag's
				// length. For example, <elevation>12.5</elevation> gives 12.5. A missing closing
				// tag or an unparsable number throws and yields null.
				reader = response.body!!.charStream()
				val data = StringBuilder()
				var c: Int
				while (reader.read().also { c = it } != -1) {
					data.append(c.toChar())
				}
				if (data.indexOf("<elevation>") != -1) {
					val e = data.substring(data.indexOf("<elevation>") + 11, data.indexOf("</elevation>"))
					return e.toDouble()
				}
			} catch (_: Exception) {
				// Eat it
			} finally {
				IoUtils.closeQuietly(reader)
			}
			return null
		}
	}
	
	/**
	 * Value object holding a saved location and its address.
	 */
	class SavedLocation(private val location: Location, private val address: Address?) {
		fun getAddress(): Address? = address
		fun getLocation(): Location = location
	}
	
	//
	// Location comparison and validation
	//
	
	companion object LocationUtils {
		
		private const val TAG = "RBLocationHelperGoog"
		/**
		 * Preference key shared by saveLastLocation, loadLastLocation and the save check in
		 * notifyListener.
		 */
		private const val PREF_KEY_LAST_LOC = "RBActivityHelperLocation_PREF_KEY_LAST_LOC"
		/**
		 * Request code expected in onActivityResult for the return from the location settings
		 * screen.
		 */
		private const val RESULT_LOCATION_SETTINGS = 9000
		private const val MAX_UPDATE_INTERVAL = 5000L
		private const val MIN_UPDATE_INTERVAL = 1000L
		private const val MIN_UPDATE_DISTANCE = 10f
		/**
		 * Age gap beyond which isBetter decides on time alone.
		 */
		private const val TWO_MINUTES = 120000L
		/** How long the fused client may take for its last location before the platform fallback. */
		private const val FUSED_TIMEOUT_MS = 3000L
		
		/**
		 * If two locations were found, which one is "better"?
		 */
		private fun isBetter(l1: Location?, l2: Location): Boolean {
			if (l1 == null) {
				// No previous location
				return true
			}
			
			// Check whether the new location fix is newer or older
			val timeDelta = l2.time - l1.time
			val isSignificantlyNewer = timeDelta > TWO_MINUTES
			val isSignificantlyOlder = timeDelta < -TWO_MINUTES
			val isNewer = timeDelta > 0
			
			// If it's been more than two minutes since the current location,
			// use the new location.
			if (isSignificantlyNewer) {
				return true
			} else if (isSignificantlyOlder) {
				// If the new location is more than two minutes older, it must be worse
				return false
			}
			
			// Check whether the new location fix is more or less accurate
			val accuracyDelta = (l2.accuracy - l1.accuracy).toInt()
			val isLessAccurate = accuracyDelta > 0
			val isMoreAccurate = accuracyDelta < 0
			val isSignificantlyLessAccurate = accuracyDelta > 200
			
			// Check if the old and new location are from the same provider
			val isFromSameProvider = AppUtils.nullSafeEqualsOrDefault(l2.provider, l1.provider, true)
			
			// Determine location quality using a combination of timeliness and accuracy
			return isMoreAccurate || isNewer && !isLessAccurate || isNewer && !isSignificantlyLessAccurate && isFromSameProvider
		}
		
		/**
		 * Returns true if no enabled provider other than the passive one is available.
		 */
		fun hasNoUsableProvider(context: Context): Boolean {
			val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
			// Only enabled providers are listed, so a device with only the passive one enabled
			// counts as having none.
			val providerList = locationManager.getProviders(true)
			if (providerList.isEmpty()) {
				return true
			}
			return providerList.size == 1 && providerList[0] == LocationManager.PASSIVE_PROVIDER
		}
		
		//
		// Geocoder helpers
		//
		
		/**
		 * Returns addresses for giving location, or null if none found.
		 *
		 * @param context the context
		 * @param loc the location
		 * @param postalOnly true to filter out only the places with postal codes
		 * @return addresses for giving location, or null if none found
		 */
		fun getAddressesFor(context: Context, loc: Location, postalOnly: Boolean): List<Address>? {
			return getAddressesAt(context, loc.latitude, loc.longitude, postalOnly)
		}
		
		/**
		 * Returns addresses for giving location, or null if none found.
		 *
		 * @param context the context
		 * @param lat the latitude
		 * @param lng the longitude
		 * @param postalOnly true to filter out only the places with postal codes
		 * @return addresses for giving location, or null if none found
		 */
		fun getAddressesAt(context: Context, lat: Double, lng: Double, postalOnly: Boolean): List<Address>? {
			var addresses: List<Address>?
			try {
				val geocoder = Geocoder(context)
				// Asks for up to 10 results. This Geocoder call blocks, so callers such as
				// ElevationTask run it off the main thread.
				addresses = geocoder.getFromLocation(lat, lng, 10)
				if (postalOnly) {
					val postalList = ArrayList<Address>()
					if (addresses != null) {
						for (a in addresses) {
							if (a.postalCode != null) {
								postalList.add(a)
							}
						}
					}
					// Both branches turn an empty result into null, so callers see null or a
					// non-empty list. Only IOException is caught; other exceptions propagate.
					addresses = if (postalList.isEmpty()) null else postalList
				} else if (addresses.isNullOrEmpty()) {
					addresses = null
				}
			} catch (e: IOException) {
				AppLog.logException(e)
				addresses = null
			}
			return addresses
		}
		
		//
		// Saving the last location
		//
		
		/**
		 * Attempts to load a location from shared preferences, will return null one could
		 * not be found.
		 */
		fun loadLastLocation(context: Context): SavedLocation? {
			// Reverses saveLastLocation. Missing numeric fields take the given zero defaults, and
			// broken extras or a broken address are logged and skipped while the fix itself is
			// still returned. Any other parse failure gives null.
			val json = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PREF_KEY_LAST_LOC, null) ?: return null
			var locResult: SavedLocation
			
			try {
				val jsonSource = JsonSource(JSONObject(json))
				val location = Location(jsonSource.readString("provider"))
				location.accuracy = jsonSource.getFloat("accuracy", 0f)
				location.altitude = jsonSource.getDouble("altitude", 0.0)
				location.bearing = jsonSource.getFloat("bearing", 0f)
				location.latitude = jsonSource.getDouble("latitude", 0.0)
				location.longitude = jsonSource.getDouble("longitude", 0.0)
				location.speed = jsonSource.getFloat("speed", 0f)
				location.time = jsonSource.getLong("time", 0)
				
				// Load extras
				try {
					val bundle = jsonSource.getJSONObject("extras")
					location.extras = BundleJsonUtils.jsonToBundle(bundle)
				} catch (e: Exception) {
					AppLog.error(TAG, e)
				}
				
				location.elapsedRealtimeNanos = jsonSource.readLong("elapsedRealtimeNanos")
				
				var address: Address? = null
				try {
					val js = jsonSource.getJSONObject("address")
					if (js != null) {
						val addrJson = JsonSource(js)
						val language = addrJson.readString("language")
						val country = addrJson.readString("country")
						// The locale gets a country only when one was saved; an empty country
						// leaves the language alone.
						var locale = Locale(language)
						if (country.isNotEmpty()) {
							locale = Locale(language, country)
						}
						address = Address(locale)
						val numAddressLines = addrJson.readInteger("N")
						if (numAddressLines > 0) {
							for (i in 0 until numAddressLines) {
								address.setAddressLine(i, addrJson.readString("address_line_$i"))
							}
						}
						address.featureName = addrJson.readString("feature_name")
						address.adminArea = addrJson.readString("admin_area")
						address.subAdminArea = addrJson.readString("sub_admin_area")
						address.locality = addrJson.readString("locality")
						address.subLocality = addrJson.readString("sub_locality")
						address.thoroughfare = addrJson.readString("thoroughfare")
						address.subThoroughfare = addrJson.readString("sub_thoroughfare")
						address.premises = addrJson.readString("premises")
						address.postalCode = addrJson.readString("postal_code")
						address.countryCode = addrJson.readString("country_code")
						address.countryName = addrJson.readString("country_name")
						address.latitude = addrJson.readDouble("latitude")
						address.longitude = addrJson.readDouble("longitude")
						address.phone = addrJson.readString("phone")
						address.url = addrJson.readString("url")
						
						// Load address extras
						try {
							val extrasJson = addrJson.getJSONObject("extras")
							address.extras = BundleJsonUtils.jsonToBundle(extrasJson)
						} catch (e: Exception) {
							AppLog.logException(e)
						}
					}
				} catch (e: Exception) {
					AppLog.error(TAG, e)
				}
				
				locResult = SavedLocation(location, address)
			} catch (e: Exception) {
				AppLog.logException(e)
				return null
			}
			
			return locResult
		}
	}
}
