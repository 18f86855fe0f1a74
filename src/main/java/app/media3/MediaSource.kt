/*
 * Common type for media wrappers, each exposing its backing DocumentFile.
 */
package app.media3

import androidx.documentfile.provider.DocumentFile

interface MediaSource {
    /**
     * Nullable here, though both implementations override it as non-null.
     */
    val file: DocumentFile?
}
