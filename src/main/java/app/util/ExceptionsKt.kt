package app.util

import app.errors.PlatformSupport

/**
 * Adds the specified exception to the list of exceptions that were
 * suppressed in order to deliver this exception.
 */
public fun Throwable.addSuppressed(exception: Throwable) {
    // Throwable.addSuppressed rejects self-suppression with IllegalArgumentException, so that case
    // is skipped.
    if (this !== exception) {
        PlatformSupport.instance.addSuppressed(this, exception)
    }
}
