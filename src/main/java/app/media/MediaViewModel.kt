/*
 * Holds the media list in a MutableLiveData and exposes it read-only, so observers receive each
 * list passed in.
 */
package app.media

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.media3.MediaSource

class MediaViewModel: ViewModel() {
    private val mediaLiveData = MutableLiveData<List<MediaSource>>()

    init {
        init()
    }

    fun getMediaLiveData(): LiveData<List<MediaSource>>{
        return mediaLiveData
    }

    fun postMedia(medias: List<MediaSource>){
        // Uses setValue, which LiveData allows only on the main thread.
        mediaLiveData.value = medias
    }

    private fun init(){

    }
}
