/*
 * Checks that while a picked folder is still loading, a hint toast appears no sooner than about 15
 * seconds, and that restoring the statuses and picking again ends with the ready toast and three
 * grid items.
 */
package quadelin.com.savewhatsappstatus

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.documents.ExternalStorageDocuments
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HintsTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun whileLoadingAHintShowsEvery15SecondsThenTheReadyToast() {
        val root = AppFlow.storage(folder.root)
        // Hiding the statuses directory keeps the picked Media folder loading, so the hint has
        // time to appear.
        File(root, AppFlow.STATUSES).renameTo(File(root, "hidden"))
        ExternalStorageDocuments.register(root)
        val main = AppFlow.launch()
        AppFlow.pickFolder(main, "Android/media/com.whatsapp/WhatsApp/Media")
        val picked = System.currentTimeMillis()
        val hints = (1..6).map { main.getString(main.resources.getIdentifier("loading_media_message_$it", "string", main.packageName)) }
        AppFlow.idleUntil(20) { ShadowToast.getTextOfLatestToast() in hints }
        // The first hint must not come early; 14 seconds leaves a second of slack below the
        // 15-second interval the test name gives.
        assertTrue(System.currentTimeMillis() - picked >= 14_000)
        File(root, "hidden").renameTo(File(root, AppFlow.STATUSES))
        AppFlow.clickDialog()
        AppFlow.pickFolder(main, AppFlow.STATUSES, confirm = false)
        AppFlow.idleUntil(20) { ShadowToast.getTextOfLatestToast() == main.getString(R.string.ready) }
        assertEquals(3, AppFlow.gridNames(main).size)
    }
}
