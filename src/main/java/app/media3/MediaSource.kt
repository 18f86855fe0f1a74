package app.media3

import q0.a_2

/**
 * Implementations shown here reject an unsupported file by throwing from their constructor.
 */
interface MediaSource {
    val file: a_2
}
