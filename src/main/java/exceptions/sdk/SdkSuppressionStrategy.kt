/*
 * Calls Throwable.addSuppressed directly when the Android SDK level is at least 19, or when no SDK
 * level can be read. Otherwise it falls back to the reflective path of SuppressionStrategy.
 */
package exceptions.sdk

import exceptions.SuppressionStrategy

/**
 * Abstracts away API level dependent APIs.
 */
abstract class SdkSuppressionStrategy() : SuppressionStrategy() {
    private fun isSdkAtLeast(sdkVersion: Int): Boolean {
        val actualSdkVersion = SdkVersion.instance.sdkInt ?: return true // Running in Java.
        return actualSdkVersion >= sdkVersion
    }

    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        if (isSdkAtLeast(19)) {
            cause.addSuppressed(exception)
        } else {
            super.addSuppressed(cause, exception)
        }
    }

    private class SdkVersion {
        // Read reflectively; null when unavailable or not positive.
        val sdkInt: Int? = run {
            val version = try {
                // Reading SDK_INT by reflection gives null instead of throwing where Build.VERSION
                // is absent. A non-positive value also becomes null, and isSdkAtLeast treats null
                // as running in plain Java.
                Class.forName("android.os.Build\$VERSION")
                    .getField("SDK_INT")[null] as? Int
            } catch (e: Throwable) {
                null
            }
            if (version != null && version > 0) version else null
        }

        companion object {
            val instance = SdkVersion()
        }
    }
}
