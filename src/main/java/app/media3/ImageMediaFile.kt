package app.media3

import androidx.documentfile.provider.DocumentFile

class ImageMediaFile (
    override val file: DocumentFile
): MediaSource {
    init {
        // Substring match on whatever file.type returns: any value containing "image" passes, and
        // null is rejected.
        if (file.type?.contains("image") == true) {

        } else {
            throw Exception("Tipo de medio no admitido para esta clase")
        }
    }
}
