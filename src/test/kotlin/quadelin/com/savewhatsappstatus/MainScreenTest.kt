/*
 * Drives the main screen and splash under Robolectric: the splash's consent step and hand-off, the
 * opening animation giving way to the grid, the navigation drawer and its items, direct messages,
 * the tutorial dialog, the reset flow, and StatusActivity behaving like MainActivity. Most tests
 * launch through AppFlow, act on views or the drawer menu, and then read the fragment in the main
 * frame, the latest dialog, the latest toast or the next started activity from Robolectric's
 * shadows. Helpers drive the menu and idle the looper so fragment swaps and dialogs have happened
 * before the assertions run.
 */
package quadelin.com.savewhatsappstatus

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.core.view.GravityCompat
import androidx.viewpager2.widget.ViewPager2
import app.main.fragment.DirectMessageFragment
import app.main.fragment.MainFragment
import app.main.fragment.PrivacyPolicyFragment
import app.storage.StoragePrefs
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.google.android.ump.ConsentInformation
import com.google.android.ump.UserMessagingPlatform
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import quadelin.com.savewhatsappstatus.mainActivity.MainActivity
import quadelin.com.savewhatsappstatus.mainActivity.StatusActivity
import quadelin.com.savewhatsappstatus.splashActivity.SplashScreenActivity

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * The fragment currently shown in the main frame; drawer items swap it for their own screens.
     */
    private fun frameFragment(activity: AppCompatActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.main_animation_frame_layout)

    private fun navigate(activity: Activity, item: Int) {
        // performIdentifierAction runs the item as a tap would; the idle then runs the fragment
        // transaction or dialog it posted.
        activity.findViewById<NavigationView>(R.id.main_navigation_view).menu.performIdentifierAction(item, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun chooserTarget(activity: Activity): Intent {
        // nextStartedActivity removes the intent from the shadow's queue, so each call reads the
        // next launch.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun splashAsksForConsentOnceThenOpensMainActivityWithTheFade() {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        val started = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        // The splash must hand over with the fade_in enter animation and finish itself.
        assertEquals(R.anim.fade_in, shadowOf(splash).pendingTransitionEnterAnimationResourceId)
        assertTrue(splash.isFinishing)
        val consent = UserMessagingPlatform.getConsentInformation(splash)
        assertEquals(ConsentInformation.ConsentStatus.OBTAINED, consent.consentStatus)
        assertFalse(consent.isConsentFormAvailable)
    }

    @Test
    fun splashAnimationGivesWayToTheToolbarAndTheGrid() {
        // Only create runs here, so the opening state can be seen before the animation ends.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val main = controller.get()
        val frame = main.findViewById<ViewGroup>(R.id.main_animation_frame_layout)
        // Before start, the frame holds a TextView with the app name and the toolbar is hidden.
        assertEquals(main.getString(R.string.app_name), (frame.getChildAt(0) as TextView).text)
        assertEquals(View.GONE, main.findViewById<View>(R.id.main_toolbar_view).visibility)
        // Finishing the lifecycle lets the animation run to its end; the grid fragment then
        // replaces it.
        controller.start().resume().visible()
        AppFlow.idleUntil { frameFragment(main) is MainFragment }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.main_toolbar_view).visibility)
        assertTrue((0 until frame.childCount).none { frame.getChildAt(it) is TextView })
    }

    @Test
    fun drawerOpensAndBackClosesItBeforeLeaving() {
        val main = AppFlow.launch()
        val drawer = main.findViewById<DrawerLayout>(R.id.main_navigation_drawer)
        main.findViewById<View>(R.id.navigation_drawer_toggle).performClick()
        // Robolectric draws no frames: the drawer's slide is stepped as drawing would step it.
        AppFlow.idleUntil(5) { drawer.computeScroll(); drawer.isDrawerOpen(GravityCompat.START) }
        // With the drawer open, back must close it rather than finish the activity.
        main.onBackPressed()
        AppFlow.idleUntil(5) { drawer.computeScroll(); !drawer.isDrawerVisible(GravityCompat.START) }
        assertFalse(main.isFinishing)
    }

    @Test
    fun drawerItemsOpenTheirScreens() {
        val main = AppFlow.launch()
        navigate(main, R.id.nav_share)
        val share = chooserTarget(main)
        assertEquals(Intent.ACTION_SEND, share.action)
        // The shared text is the description followed directly by the app's URL, with no
        // separator.
        assertEquals(main.getString(R.string.share_description_message) + main.getString(R.string.share_app_url),
            share.getStringExtra(Intent.EXTRA_TEXT))

        navigate(main, R.id.nav_more_apps)
        assertEquals(main.getString(R.string.developer_playstore_url), chooserTarget(main).dataString)

        navigate(main, R.id.nav_about)
        assertEquals(main.getString(R.string.app_info_dialog_message),
            shadowOf(AppFlow.latestDialog()).message.toString())

        navigate(main, R.id.nav_privacy_policy)
        val policy = frameFragment(main) as PrivacyPolicyFragment
        // The privacy screen's view is itself a WebView, and it must load the policy URL.
        assertEquals(main.getString(R.string.privacy_policy_url), shadowOf(policy.view as WebView).lastLoadedUrl)

        navigate(main, R.id.nav_home)
        assertTrue(frameFragment(main) is MainFragment)
    }

    @Test
    fun directMessageOpensTheChatLinkAndRefusesAnEmptyNumber() {
        val main = AppFlow.launch()
        navigate(main, R.id.nav_send)
        val view = (frameFragment(main) as DirectMessageFragment).requireView()
        val send = view.findViewById<Button>(R.id.direct_message_send)
        // With no number, a toast explains and no chat is opened.
        send.performClick()
        assertEquals(main.getString(R.string.direct_message_empty_number), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).nextStartedActivity)

        view.findViewById<EditText>(R.id.direct_message_phone).setText("+598 99 123 456")
        view.findViewById<EditText>(R.id.direct_message_text).setText("hola & chau")
        send.performClick()
        val chat = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, chat.action)
        // The number keeps only its digits (+598 99 123 456 becomes 59899123456), and the text is
        // form-encoded, so the space becomes + and the ampersand becomes %26.
        assertEquals("https://wa.me/59899123456?text=hola+%26+chau", chat.dataString)
    }

    /** Taps the screen where the word laid over [control] stands, as a finger would. */
    private fun tapWordOf(activity: Activity, control: Int) {
        // The word is the second child of the control's parent.
        val word = (activity.findViewById<View>(control).parent as ViewGroup).getChildAt(1) as TextView
        val at = IntArray(2).also { word.getLocationInWindow(it) }
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            // Events are dispatched to the decor view at the word's centre, so hit-testing picks
            // whichever view receives the touch there, instead of the test clicking the control
            // directly.
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, at[0] + word.width / 2f, at[1] + word.height / 2f, 0))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun tutorialShowsThreePagesWithTabs() {
        val main = AppFlow.launch()
        tapWordOf(main, R.id.toolbar_tutorial_btn)
        val dialog = AppFlow.latestDialog()!!
        val pager = dialog.findViewById<ViewPager2>(R.id.media_pager)
        // The tutorial pager and its tabs must both have three entries.
        assertEquals(3, pager.adapter!!.itemCount)
        assertEquals(3, dialog.findViewById<TabLayout>(R.id.media_tabs).tabCount)
    }

    @Test
    fun resetAsksThenForgetsTheFolderAndShowsAFreshGridThatLoadsAgain() {
        val main = AppFlow.startOn(AppFlow.storage(folder.root))
        // Kept to prove that reset later puts a new grid fragment in place of this one.
        val grid = frameFragment(main)
        main.findViewById<View>(R.id.toolbar_reset_btn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(main.getString(R.string.reset_configuration_message), shadowOf(AppFlow.latestDialog()).message.toString())
        AppFlow.clickDialog()
        // The stored folder and the storage permission flag must both be cleared once the reset is
        // confirmed.
        assertEquals("", StoragePrefs().getFolderUri(main))
        assertFalse(StoragePrefs().hasStoragePermission(main))
        // Waits for a MainFragment that is a different instance, since the old grid is still a
        // MainFragment.
        AppFlow.idleUntil { frameFragment(main) is MainFragment && frameFragment(main) !== grid }
        assertNotSame(grid, frameFragment(main))
        // The fresh grid loads again: with no folder stored the picker is offered anew.
        AppFlow.idleUntil { shadowOf(AppFlow.latestDialog()).message.toString() == main.getString(R.string.select_statuses_folder_message) }
    }

    @Test
    fun statusActivityDoesWhatMainActivityDoes() {
        val status = Robolectric.buildActivity(StatusActivity::class.java).setup().get()
        AppFlow.idleUntil { frameFragment(status) is MainFragment }
        assertEquals(View.VISIBLE, status.findViewById<View>(R.id.main_toolbar_view).visibility)
        status.findViewById<View>(R.id.navigation_drawer_toggle).performClick()
        navigate(status, R.id.nav_send)
        assertTrue(frameFragment(status) is DirectMessageFragment)
        // Choosing a drawer item must also close the drawer.
        assertFalse(status.findViewById<DrawerLayout>(R.id.main_navigation_drawer).isDrawerOpen(GravityCompat.START))
    }
}
