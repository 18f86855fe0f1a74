/*
 * Declares the main screen's operations: navigating between fragments, sharing the app or chosen
 * media, loading and reloading media, and passing activity results and permission results back in
 * to restart media loading.
 */
package app.mainscreen

import androidx.activity.result.ActivityResult
import app.media3.MediaSource

interface MainView {
    fun openDeveloperPage()
    fun showDirectMessage()
    fun showPrivacyPolicy()
    fun showTutorial()
    fun shareApp()
    fun resetConfiguration()
    fun loadMedia()
    fun retryMediaAccess(activityResult: ActivityResult?)
    fun onMediaTreePicked(result: ActivityResult?)
    fun showAppInfo()
    fun reloadMedia()
    fun shareMedia(media: Map<String, MediaSource>?)
    fun showToolbar()
    fun showMediaGrid()
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray)
}
