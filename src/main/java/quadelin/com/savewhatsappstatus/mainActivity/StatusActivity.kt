/*
 * Hosts the main screen's toolbar, navigation drawer and splash animation, and hands each drawer
 * choice, toolbar click, permission result and activity result to a MainPresenter. The presenter
 * is built during construction with two factory functions that register activity-result launchers,
 * so results from the Android 11 and Android 6 paths go back to it. onCreate inflates the layout,
 * starts ad initialization, wires the listeners, then plays the splash and shows home once it is
 * dismissed. Back presses close an open drawer before leaving the screen.
 */
package quadelin.com.savewhatsappstatus.mainActivity

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import quadelin.com.savewhatsappstatus.R
import app.presenter.MainPresenter
import app.presenter.MainPresenterContract
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus

class StatusActivity : AppCompatActivity(), View.OnClickListener,
    NavigationView.OnNavigationItemSelectedListener {

    /**
     * Looked up when the views are set up, so closeDrawer and the back-press check also see a
     * drawer opened by an edge swipe.
     */
    private var drawerLayout: DrawerLayout? = null

    /**
     * Launchers may only be registered before the activity reaches STARTED, so the presenter has
     * to call these factories no later than onCreate.
     */
    private val presenter: MainPresenterContract =
        MainPresenter(this, this::createAndroid11Launcher, this::createAndroid6Launcher)

    /**
     * The callback uses the presenter passed in, not the field, so it also works when called from
     * inside MainPresenter's constructor, before the field is assigned.
     */
    private fun createAndroid11Launcher(presenter: MainPresenterContract): ActivityResultLauncher<Intent> =
        this.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            presenter.onResultAndroid11(it)
        }

    private fun createAndroid6Launcher(presenter: MainPresenterContract): ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            presenter.onResultAndroid6(it)
        }

    private fun setupDrawerListeners() {
        findViewById<ImageView>(R.id.navigation_drawer_toggle)
            .setOnClickListener {
                drawerLayout =
                    findViewById(R.id.main_navigation_drawer)
                drawerLayout?.openDrawer(GravityCompat.START)
            }

        // Assigned here as well as in the click handler, so closeDrawer and the back-press check
        // work before the toggle is ever tapped.
        drawerLayout = findViewById(R.id.main_navigation_drawer)
        val navigationView =
            findViewById<NavigationView>(R.id.main_navigation_view)
        navigationView.setNavigationItemSelectedListener(this)
    }

    private fun setupToolbar() {
        findViewById<Toolbar>(R.id.toolbar).also { setSupportActionBar(it) }
        // Safe calls mean a layout without these buttons gets no listener instead of crashing.
        findViewById<ImageButton>(R.id.toolbar_tutorial_btn)?.setOnClickListener(this)
        findViewById<ImageButton>(R.id.toolbar_reset_btn)?.setOnClickListener(this)
    }

    private fun setupViews() {
        setupToolbar()
        setupDrawerListeners()
    }

    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.nav_home -> presenter.showHome()
            R.id.nav_share -> presenter.share()
            R.id.nav_privacy_policy -> presenter.showPrivacyPolicy()
            R.id.nav_about -> presenter.showAbout()
            R.id.nav_send -> presenter.send()
            R.id.nav_more_apps -> presenter.showMoreApps()
        }
        // The drawer closes after any item, including ids not matched above; returning true marks
        // the item as selected.
        closeDrawer()

        return true
    }

    private fun closeDrawer() {
        drawerLayout?.closeDrawer(GravityCompat.START)
    }

    public override fun onBackPressed() {
        // Back press leaves the screen only when there is no drawer or it is already closed.
        if (drawerLayout != null && drawerLayout?.isDrawerOpen(GravityCompat.START) == true) {
            closeDrawer()
        } else {
            super.onBackPressed()
        }
    }

    override fun onClick(v: View?) {
        // A null view or any other id is ignored.
        when (v?.id) {
            R.id.toolbar_tutorial_btn -> presenter.showTutorial()
            R.id.toolbar_reset_btn -> presenter.reset()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Initialization runs asynchronously and its completion callback does nothing.
        MobileAds.initialize(this) { onAdsInitialized(it) }
        setupViews()

        val frameLayout = findViewById<ViewGroup>(R.id.main_animation_frame_layout)
        // The splash is shown inside the frame layout, and home is shown only after the splash is
        // dismissed.
        presenter.showSplashAnimation(R.layout.splash_animation, frameLayout)
            .setDismissListener {
                presenter.showHome()
            }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // The presenter handles the result first, then the superclass passes it on as usual.
        presenter.onRequestPermissionsResult(requestCode, permissions, grantResults)

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    companion object {

        private fun onAdsInitialized(status: InitializationStatus) {
        }
    }
}
