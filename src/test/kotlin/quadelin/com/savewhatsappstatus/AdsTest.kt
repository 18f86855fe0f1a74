/*
 * Robolectric tests of the ads. The gallery's loading page shows a native ad. An interstitial is
 * followed by a snackbar whose action leads through a dialog to a day without ads. A failed
 * interstitial load ends the thread waiting to show it. AppFlow drives the app and idles the main
 * looper so that worker threads can post to it.
 */
package quadelin.com.savewhatsappstatus

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ads.InterstitialAdHelper
import app.fragments.LoadingFragment
import com.google.android.ads.nativetemplates.TemplateView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.google.android.material.R as MaterialR

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Depth-first search for a view with this id that is shown. A match that is hidden is skipped,
     * and the search goes on into its children and the rest of the tree.
     */
    private fun find(view: View, id: Int): View? = if (view.id == id && view.isShown) view
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), id) } }

    @Test
    fun galleryLoadingPageShowsANativeAd() {
        // Opens the gallery from the first grid item, over a temporary storage filled with sample
        // statuses.
        val gallery = AppFlow.openGallery(folder.root, 0)
        // Several LoadingFragment instances may sit in the fragment manager, so the first one that
        // has a view is used.
        val loading = gallery.supportFragmentManager.fragments.filterIsInstance<LoadingFragment>().first { it.view != null }
        val template = loading.requireView().findViewById<TemplateView>(R.id.nativeTemplateView)
        assertEquals(View.VISIBLE, template.visibility)
        assertNotNull(template.nativeAd)
    }

    @Test
    fun interstitialThenSnackbarOffersADayWithoutAdsThroughARewardedAd() {
        val main = AppFlow.launch()
        val decor = main.window.decorView
        var loaded = false
        val helper = InterstitialAdHelper(main, main.getString(R.string.ads_interstitial_id), main.getString(R.string.ads_rewarded_id),
            main.findViewById(R.id.main_animation_frame_layout)) { loaded = true }
        assertTrue(loaded)
        helper.startShowAdThread()
        AppFlow.idleUntil(5) { find(decor, MaterialR.id.snackbar_text) != null }
        assertEquals(main.getString(R.string.ad_snackbar_message), (find(decor, MaterialR.id.snackbar_text) as TextView).text)
        find(decor, MaterialR.id.snackbar_action)!!.performClick()
        AppFlow.idleUntil(5) { AppFlow.latestDialog()?.isShowing == true }
        // Taken before the click, so the stored ADS_TIME must be at least one full day, 86,400,000
        // ms, after it.
        val before = System.currentTimeMillis()
        AppFlow.clickDialog()
        val adsTime = main.getSharedPreferences("APP", Context.MODE_PRIVATE).getLong("ADS_TIME", 0)
        assertTrue(adsTime >= before + 86_400_000L)

        // During the ad-free day no interstitial shows, so no snackbar follows.
        AppFlow.idleUntil(10) { find(decor, MaterialR.id.snackbar_text) == null }
        // A second helper with no frame gets 500 ms and an idle pass to show its ad; no snackbar
        // may appear.
        InterstitialAdHelper(main, main.getString(R.string.ads_interstitial_id), main.getString(R.string.ads_rewarded_id), null) {}
            .startShowAdThread()
        Thread.sleep(500)
        AppFlow.idleUntil { true }
        assertNull(find(decor, MaterialR.id.snackbar_text))
    }

    @Test
    fun aFailedInterstitialLoadEndsTheThreadWaitingToShowIt() {
        val main = AppFlow.launch()
        var loaded = false
        // The helper has no rewarded id and no frame, and the load callback must run even so.
        val helper = InterstitialAdHelper(main, "", null, null) { loaded = true }
        assertTrue(loaded)
        // The threads alive before and after startShowAdThread are compared to find the new ones.
        // Each is joined for up to five seconds, and none may still be inside waitAndShowAd.
        val before = Thread.getAllStackTraces().keys
        helper.startShowAdThread()
        val waiting = Thread.getAllStackTraces().keys - before
        waiting.forEach { it.join(5000) }
        assertTrue(waiting.none { thread -> thread.stackTrace.any { it.methodName == "waitAndShowAd" } })
    }
}
