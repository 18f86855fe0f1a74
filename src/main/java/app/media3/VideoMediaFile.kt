package app.media3

import q0.a_2

class VideoMediaFile (
    override val file: a_2
): MediaSource {
    init {
        // Substring match on whatever file.h() returns: any value containing "video" passes, and
        // null is rejected.
        if (file.h()?.contains("video") == true) {

        } else {
            throw Exception("Tipo de medio no admitido para esta clase")
        }
    }
}
