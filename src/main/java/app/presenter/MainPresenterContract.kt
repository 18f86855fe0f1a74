/*
 * Covers navigation and menu actions, the splash fade, and three result hooks: two for activity
 * results and one for runtime permission answers.
 */
package app.presenter

import android.view.ViewGroup
import androidx.activity.result.ActivityResult

/**
 * What the main screens (MainActivity, StatusActivity) ask of their presenter.
 */
interface MainPresenterContract {
    fun showSplashAnimation(layout: Int, frame: ViewGroup): MainPresenter.SplashAnimation
    fun showHome()
    fun send()
    fun share()
    fun showMoreApps()
    fun showAbout()
    fun showPrivacyPolicy()
    fun showTutorial()
    fun reset()
    fun onResultAndroid11(result: ActivityResult)
    fun onResultAndroid6(result: ActivityResult)
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String?>, grantResults: IntArray)
}
