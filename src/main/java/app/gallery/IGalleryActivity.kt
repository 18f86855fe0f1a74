/*
 * A host activity implements this to hear of playback changes; the flag is null when no video
 * exists.
 */
package app.gallery

interface IGalleryActivity {

    fun onPlaybackChanged(isPlaying: Boolean?)
    
}
