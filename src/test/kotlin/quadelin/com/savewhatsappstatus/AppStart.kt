package quadelin.com.savewhatsappstatus

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The app's start under Robolectric (see README): launches SplashScreenActivity, follows it to
 * MainActivity, answers the folder picker with the folder given as -Dfolder=..., served by the
 * documents stand-in, and prints what the home grid shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val folder = File(System.getProperty("folder") ?: error("give the folder to pick with -Dfolder=PATH")).absoluteFile
        val main = AppFlow.startOn(File("/"), folder.path.removePrefix("/"))
        Thread.sleep(1000)
        AppFlow.idleUntil { true }
        println("Home screen of ${main.javaClass.simpleName}, grid of ${folder.path}:")
        AppFlow.gridNames(main).forEach { println("  $it") }
    }
}
