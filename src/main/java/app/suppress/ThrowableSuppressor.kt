package app.suppress

import android.os.Build
import app.errors.ThrowableHelper

/**
 * Uses the platform `Throwable.addSuppressed` when the SDK level is unknown
 * or at least API 19, and falls back to [ThrowableHelper] otherwise.
 */
open class ThrowableSuppressor : ThrowableHelper() {

    // An unknown SDK level counts as new enough.
    private fun isSdkAtLeast(version: Int): Boolean {
        val sdkInt = SdkVersion.sdkInt
        // A null level passes, so the platform call is used whenever SDK_INT could not be read.
        return sdkInt == null || sdkInt >= version
    }

    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        // KITKAT is API 19; only known levels below it use the helper.
        if (isSdkAtLeast(Build.VERSION_CODES.KITKAT)) {
            cause.addSuppressed(exception)
        } else {
            super.addSuppressed(cause, exception)
        }
    }

    /**
     * Reads `Build.VERSION.SDK_INT` by reflection; null when it is missing or not positive.
     */
    private object SdkVersion {
        @JvmField
        val sdkInt: Int? = run {
            val version = try {
                Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int
            } catch (e: Throwable) {
                null
            }
            if (version != null && version > 0) version else null
        }
    }
}
