package R

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import app.debug.DebugDumpable
import app.navigation.DeviceInfo
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.lang.ref.WeakReference
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import android.net.ConnectivityManager

/**
 * Provides an API for interfacing with Google Firebase
 * Crashlytics and Analytics.
 */
object CrashReporter {
    /**
     * Held weakly so this object doesn't keep a Context alive. get() returns null once the Context
     * has been collected.
     */
    private var contextRef: WeakReference<Context>? = null
    /**
     * init sets all three flags. isInitialized reads analyticsEnabled; getAnalytics and logEvent
     * read crashlyticsEnabled; crashlytics reads initialized.
     */
    private var initialized = false
    private var analyticsEnabled = false
    private var crashlyticsEnabled = false

    internal class HelperException(message: String?) : Exception(message) {
        companion object
    }

    /**
     * A purchase flow ended in a state the billing code does not handle; recorded for diagnosis.
     */
    class UnhandledPurchaseException(message: String?) : Exception(message)

    /**
     * Whether reporting is on, i.e. [init] has been called.
     */
    @JvmStatic
    fun isEnabled(): Boolean = isInitialized

    /**
     * Whether [init] has been called.
     */
    @JvmStatic
    val isReady: Boolean
        get() = isInitialized

    /**
     * Get a reference to the FirebaseAnalytics instance to check and
     * configure.
     *
     * @param context A Context. An `applicationContext` is recommended
     * @return The FirebaseAnalytics instance, or null if analytics is
     * disabled or Firebase is inaccessible
     */
    private fun getAnalytics(context: Context): FirebaseAnalytics? {
        // Gated on crashlyticsEnabled, so this returns null before init. An exception from
        // getInstance also gives null.
        if (crashlyticsEnabled) {
            return try {
                FirebaseAnalytics.getInstance(context)
            } catch (ex: Exception) {
                null
            }
        }
        return null
    }

    /**
     * Get a reference to the FirebaseCrashlytics instance to check and
     * configure.
     *
     * @return The FirebaseCrashlytics instance, or null if crash
     * reporting is disabled or Firebase is inaccessible
     */
    private val crashlytics: FirebaseCrashlytics?
        get() {
            // Returns null before init, so every caller silently drops its data.
            if (initialized) {
                return try {
                    FirebaseCrashlytics.getInstance()
                } catch (ex: Exception) {
                    null
                }
            }
            return null
        }

    private fun isAnalyticsEnabled(): Boolean {
        // Always returns true, so init always turns every flag on.
        return true
    }

    private fun isCrashlyticsEnabled(): Boolean {
        return true
    }

    /**
     * Becomes true in init and is never reset.
     */
    private val isInitialized: Boolean
        get() = analyticsEnabled

    @JvmStatic
    private fun getNetworkType(context: Context): String {
        // activeNetworkInfo is null when there is no active network, which is reported as "none".
        // Without network-state permission this throws; logDiagnostics catches it.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = cm.activeNetworkInfo
        return if (netInfo != null && netInfo.isConnected) {
            netInfo.typeName
        } else "none"
    }

    /**
     * Initialize the helper with static properties about
     * the application and the device it is running on. These key/values
     * can be used to assist in diagnosing the crashlog events captured
     * by Crashlytics.
     *
     * Must be called before using methods that interact with the
     * Crashlytics/Analytics debugging and breadcrumb API.
     *
     * @param context A Context. An `applicationContext` is recommended
     */
    @JvmStatic
    fun init(context: Context) {
        // This flag must be set before the setCustomKey calls below, which do nothing while
        // isInitialized is false.
        if (!analyticsEnabled) {
            analyticsEnabled = true
        }
        crashlyticsEnabled = isAnalyticsEnabled()
        initialized = isCrashlyticsEnabled()
        contextRef = WeakReference(context)
        // The UUID is generated once and stored in default shared preferences, so the same value
        // is reported on later launches.
        val prefsKeyUUID = "PREF_KEY_CRASHLYTICS_HELPER_UUID"
        val defaultSharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        var uuid = defaultSharedPreferences.getString(prefsKeyUUID, null)
        if (uuid == null) {
            uuid = UUID.randomUUID().toString()
            // apply() writes asynchronously. The local uuid is used right away.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(prefsKeyUUID, uuid).apply()
        }
        setCustomKey("UUID", uuid)
        setUserId(uuid)
        setCustomKey("Package", DeviceInfo.packageName)
        setCustomIntKey("VersionCode", DeviceInfo.versionCode)
        setCustomKey("VersionString", DeviceInfo.versionName)
        setCustomKey("Build MANUFACTURER", Build.MANUFACTURER)
        setCustomKey("Build MODEL", Build.MODEL)
        setCustomKey("Build BRAND", Build.BRAND)
        setCustomKey("Build DEVICE", Build.DEVICE)
        setCustomKey("Build PRODUCT", Build.PRODUCT)
        setCustomKey("Build DISPLAY", Build.DISPLAY)
        setCustomKey("Build TAGS", Build.TAGS)
        setCustomKey("StartTime", DateFormats.utcDateTimeFormat().format(Date()))
    }

    /**
     * Log an event to the Crashlytics logfile.
     *
     * @param message Message. Null strings are ignored, and will not log any message.
     */
    @JvmStatic
    fun log(message: String?) {
        // Null messages and calls made before init are dropped without error.
        if (!isInitialized || message == null) return
        val crashlytics = crashlytics ?: return
        crashlytics.log(message)
    }

    /**
     * Record an event in Firebase Analytics.
     *
     * @param context A Context. An `applicationContext` is recommended
     * @param eventName An Event name string. Null strings are ignored, and will not record any event.
     * @param bundle An optional Bundle of parameters to pass along with the event into Analytics.
     */
    @JvmStatic
    fun logEvent(context: Context, eventName: String?, bundle: Bundle?) {
        if (!crashlyticsEnabled || eventName == null) return
        val analytics = getAnalytics(context) ?: return
        analytics.logEvent(eventName, bundle)
    }

    /**
     * Record a general exception. Will not record null exceptions.
     * @param tr An exception
     */
    @JvmStatic
    fun recordException(tr: Throwable?) {
        if (!isInitialized || tr == null) return
        val crashlytics = crashlytics ?: return
        crashlytics.recordException(tr)
    }

    /**
     * The form AppLog uses; the context is not needed to record.
     */
    @JvmStatic
    fun recordException(@Suppress("UNUSED_PARAMETER") context: Context?, tr: Throwable?) {
        recordException(tr)
    }

    @JvmStatic
    private fun logDiagnostics(context: Context?) {
        // Falls back to the context given to init. It can still be null if init wasn't called or
        // that context was collected.
        var context = context
        if (context == null && contextRef != null) {
            context = contextRef!!.get()
        }
        try {
            val isoDateTime = DateFormats.isoDateTimeZoneFormat().format(Date())
            val tz = TimeZone.getDefault().displayName
            val locale = Locale.getDefault().displayName
            log("Device Clock:   $isoDateTime")
            log("Time Zone:   $tz")
            log("Current Locale:   $locale")
        } catch (ex: Exception) {
            log("TIME AND LOCALE REPORT FAILED")
            ex.printStackTrace()
        } catch (ex: AssertionError) {
            log("TIME AND LOCALE REPORT FAILED")
            ex.printStackTrace()
        }
        if (context != null) {
            try {
                log("Server Connection:   " + getNetworkType(context))
            } catch (ex: Exception) {
                log("NETWORK INFO REPORT FAILED")
                recordException(ex)
            }
            log("Preferences:")
            try {
                // Logs every key in default shared preferences, including the UUID key
                // stored by init, with the type of its value but not the value itself.
                val allPrefs = PreferenceManager.getDefaultSharedPreferences(context).all
                for ((key1, value) in allPrefs) {
                    val valueType = if (value == null) "null" else value.javaClass.name
                    log("$key1: ($valueType)")
                }
            } catch (ex: Exception) {
                log("PREFERENCES REPORT FAILED")
                recordException(ex)
            }
            // The context and each fragment may dump their own state. Only fragments held directly
            // by supportFragmentManager are visited, not nested ones.
            if (context is DebugDumpable) {
                (context as DebugDumpable).dumpDebugState()
            }
            if (context is FragmentActivity) {
                val fragmentManager = context.supportFragmentManager
                val attachedFragments = fragmentManager.fragments
                for (fragment in attachedFragments) {
                    if (fragment is DebugDumpable) {
                        fragment.dumpDebugState()
                    }
                }
            }
        } else {
            log("Context Null")
        }
    }

    /**
     * Record Fragment view changes as custom keys, and optionally log them to Analytics
     *
     * @param context A Context. An `applicationContext` is recommended
     * @param fragmentTag A fragment tag, used as the screen name.
     * @param classSimpleName A name that replaces [fragmentTag] when not null.
     * @param logAnalytic A Flag. True will also create a ScreenView event in Analytics.
     * @param title An optional screen title.
     */
    @JvmStatic
    fun logScreenView(context: Context?, fragmentTag: String, classSimpleName: String?, logAnalytic: Boolean, title: CharSequence?) {
        // A non-null classSimpleName replaces fragmentTag for both the custom key and the
        // Analytics event.
        @Suppress("NAME_SHADOWING")
        var fragmentTag = fragmentTag
        if (classSimpleName != null) fragmentTag = classSimpleName
        setCustomKey("RBFragName", fragmentTag)
        // A null title leaves the earlier RBFragTitle value in place, because setCustomKey ignores
        // null values.
        setCustomKey("RBFragTitle", title?.toString())
        setCustomKey("RBFragStartTime", DateFormats.utcDateTimeFormat().format(Date()))
        if (logAnalytic) {
            var context = context
            if (context == null && contextRef != null) {
                context = contextRef!!.get()
            }
            if (context != null) {
                val eventBundle = Bundle()
                eventBundle.putString("Name", fragmentTag)
                if (title != null) {
                    eventBundle.putString("Title", title.toString())
                }
                if (crashlyticsEnabled) {
                    val analytics = getAnalytics(context)
                    analytics?.logEvent("ScreenView", eventBundle)
                }
            }
        }
    }

    /**
     * Report a general application error and exception if it occurs.
     * Will fold in info about the device and the application state
     * as well.
     *
     * @param context A context. Can be null, in which case the context given to [init] is used
     * @param e An exception to report. Null exceptions are ignored, and no error will be reported.
     */
    @JvmStatic
    fun reportError(context: Context?, e: Throwable?) {
        @Suppress("NAME_SHADOWING")
        var context = context
        if (context == null && contextRef != null) context = contextRef!!.get()
        if (e == null) return
        AppLog.logError("CrashlyticsHelper", "CrashlyticsHelper report: ${e.javaClass.name} ${e.message}", e, false)
        // logDiagnostics runs before recordException, so the diagnostic lines are already in the
        // Crashlytics log when the exception is recorded.
        logDiagnostics(context)
        recordException(e)
    }

    /**
     * Create a custom entry/key value to the logfile.
     *
     * @param key A Key name. Null strings are ignored, and will not log any custom key.
     * @param value A Key value integer.
     */
    @JvmStatic
    fun setCustomIntKey(key: String?, value: Int) {
        if (!isInitialized || key == null) return
        val crashlytics = crashlytics ?: return
        crashlytics.setCustomKey(key, value)
    }

    /**
     * Create a custom entry/key value to the logfile.
     *
     * @param key A Key name. Null strings are ignored, and will not log any custom key.
     * @param value A Key value string. Null strings are ignored, and will not log any custom key.
     */
    @JvmStatic
    fun setCustomKey(key: String?, value: String?) {
        // A null key or value, or a call made before init, is ignored.
        if (!isInitialized || key == null || value == null) return
        val crashlytics = crashlytics ?: return
        crashlytics.setCustomKey(key, value)
    }

    /**
     * Same as [setCustomKey].
     */
    @JvmStatic
    fun setKey(key: String?, value: String?) {
        setCustomKey(key, value)
    }

    /**
     * Set the user identifier.
     *
     * @param value An Identifier value. Null strings are ignored.
     */
    @JvmStatic
    fun setUserId(value: String?) {
        if (!isInitialized || value == null) return
        val crashlytics = crashlytics ?: return
        crashlytics.setUserId(value)
    }
}
