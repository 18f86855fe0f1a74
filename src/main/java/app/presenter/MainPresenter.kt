/*
 * Connects the main screen's actions to MainView, with each contract method forwarding to a single
 * MainView call. MainViewController is built at construction, with the two launchers the caller's
 * factories make from this presenter. Picker results come back through onResultAndroid11 and
 * onResultAndroid6, and permission answers through onRequestPermissionsResult. showSplashAnimation
 * adds a splash view over a frame, and SplashAnimation fades it out and removes it.
 */
package app.presenter

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import app.mainscreen.MainView
import app.mainscreen.MainViewController

/**
 * Maps the main screen's events onto MainView. The launchers are registered here, at construction,
 * because registerForActivityResult must run before the activity is STARTED.
 */
class MainPresenter(
    private val activity: AppCompatActivity,
    android11Launcher: (MainPresenterContract) -> ActivityResultLauncher<Intent>,
    android6Launcher: (MainPresenterContract) -> ActivityResultLauncher<Intent>
) : MainPresenterContract {

    /**
     * The factories receive this presenter while view is still being initialised. They may only
     * keep it for later callbacks; calling its methods at this point would reach an unset view.
     */
    private val view: MainView = MainViewController(activity, this, android11Launcher(this), android6Launcher(this))

    /**
     * Inflates [layout] into [frame] and fades it out; when the fade ends the splash view is removed
     * and the dismiss listener runs.
     */
    override fun showSplashAnimation(layout: Int, frame: ViewGroup): SplashAnimation {
        val splash = activity.layoutInflater.inflate(layout, frame, false)
        frame.addView(splash)
        return SplashAnimation(frame, splash)
    }

    override fun showHome() {
        view.showToolbar()
        view.showMediaGrid()
    }

    override fun send() = view.showDirectMessage()

    override fun share() = view.shareApp()

    override fun showMoreApps() = view.openDeveloperPage()

    override fun showAbout() = view.showAppInfo()

    override fun showPrivacyPolicy() = view.showPrivacyPolicy()

    override fun showTutorial() = view.showTutorial()

    override fun reset() = view.resetConfiguration()

    override fun onResultAndroid11(result: ActivityResult) = view.onMediaTreePicked(result)

    override fun onResultAndroid6(result: ActivityResult) = view.retryMediaAccess(result)

    /**
     * Null entries are dropped so that MainView gets an Array<String>; grantResults is passed on
     * unchanged.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String?>, grantResults: IntArray) =
        view.onRequestPermissionsResult(requestCode, permissions.filterNotNull().toTypedArray(), grantResults)

    class SplashAnimation(private val frame: ViewGroup, private val splash: View) {
        private var dismissListener: (() -> Unit)? = null

        init {
            // The splash waits 1000 ms, then fades to transparent over 500 ms. The listener is
            // read only when the fade ends, so a listener set at any time in the first 1.5 s still
            // runs.
            splash.animate().alpha(0f).setStartDelay(1000).setDuration(500).withEndAction {
                frame.removeView(splash)
                dismissListener?.invoke()
            }
        }

        fun setDismissListener(listener: () -> Unit) {
            dismissListener = listener
        }
    }
}
