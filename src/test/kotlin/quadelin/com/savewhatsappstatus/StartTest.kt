/*
 * Runs the whole start over a temporary storage and checks that the home grid lists the three
 * statuses newest first: new.jpg, clip.mp4, old.jpg.
 */
package quadelin.com.savewhatsappstatus

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun startEndsOnTheHomeGridWithTheStatusesNewestFirst() {
        val main = AppFlow.startOn(AppFlow.storage(folder.root))
        AppFlow.idleUntil { AppFlow.gridNames(main).size == 3 }
        assertEquals(listOf("new.jpg", "clip.mp4", "old.jpg"), AppFlow.gridNames(main))
    }
}
