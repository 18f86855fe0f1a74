package app.media3

import q0.a_2

class ImageMediaFile (
    override val file: a_2
): MediaSource {
    init {
        // Substring match on whatever file.h() returns: any value containing "image" passes, and
        // null is rejected.
        if (file.h()?.contains("image") == true) {

        } else {
            throw Exception("Tipo de medio no admitido para esta clase")
        }
    }
}
