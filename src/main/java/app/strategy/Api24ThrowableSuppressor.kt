package app.strategy

import android.os.Build
import app.random.ThreadLocalRandomSource
import app.suppress.ThrowableSuppressor
import random.RandomBase

/**
 * Uses [ThreadLocalRandomSource] as the default random source when the SDK level
 * is unknown or at least API 24.
 */
open class Api24ThrowableSuppressor : ThrowableSuppressor() {

    // An unknown SDK level counts as new enough.
    private fun isSdkAtLeast(version: Int): Boolean {
        val sdkInt = SdkVersion.sdkInt
        // A null level passes, so the API 24 strategy is used whenever SDK_INT could not be read.
        return sdkInt == null || sdkInt >= version
    }

    /**
     * VERSION_CODES.N is API 24; older known levels keep the parent's strategy.
     */
    override fun createStrategy(): RandomBase = if (isSdkAtLeast(Build.VERSION_CODES.N)) {
        ThreadLocalRandomSource()
    } else {
        super.createStrategy()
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
