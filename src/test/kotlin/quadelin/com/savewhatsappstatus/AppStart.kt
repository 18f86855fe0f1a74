package quadelin.com.savewhatsappstatus

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The app's start under Robolectric (see README): launches SplashScreenActivity, follows it to
 * MainActivity, answers the folder picker with the folder given as -Dfolder=..., served by the
 * documents stand-in, and prints what the home screen shows: the grid's names, the message shown
 * instead, or that the load ended with an empty grid (the "ready" toast). Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val folder = File(System.getProperty("folder") ?: error("give the folder to pick with -Dfolder=PATH")).absoluteFile
        val main = AppFlow.startOn(File("/"), folder.path.removePrefix("/"), seconds = 40) {
            AppFlow.gridNames(it).isNotEmpty() || AppFlow.latestDialog()?.isShowing == true ||
                ShadowToast.showedToast(it.getString(R.string.ready))
        }
        Thread.sleep(1000)
        AppFlow.idleUntil { true }
        val dialog = AppFlow.latestDialog()?.takeIf { it.isShowing }
        when {
            AppFlow.gridNames(main).isNotEmpty() -> {
                println("Home screen of ${main.javaClass.simpleName}, grid of ${folder.path}:")
                AppFlow.gridNames(main).forEach { println("  $it") }
            }
            dialog != null -> println("${main.javaClass.simpleName} shows a message instead of the grid of ${folder.path}:\n  ${shadowOf(dialog).message}")
            else -> println("Home screen of ${main.javaClass.simpleName}: the load of ${folder.path} ended and the grid is empty.")
        }
    }
}
