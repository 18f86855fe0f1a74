/*
 * Main screen with a toolbar and a navigation drawer that forwards user actions to a
 * MainPresenter. On creation it sets the layout, starts the mobile ads SDK, wires the toolbar and
 * drawer, then plays a splash animation whose dismissal opens the home screen. The presenter
 * receives two launcher factories; each registers a StartActivityForResult launcher whose result
 * goes back to onResultAndroid11 or onResultAndroid6. drawerLayout is the state shared by drawer
 * opening, item selection and back handling.
 */
package quadelin.com.savewhatsappstatus.mainActivity

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.presenter.MainPresenter
import app.presenter.MainPresenterContract
import com.google.android.material.navigation.NavigationView
import quadelin.com.savewhatsappstatus.R
import com.google.android.gms.ads.MobileAds

class MainActivity : AppCompatActivity(), View.OnClickListener, NavigationView.OnNavigationItemSelectedListener {

    /**
     * Built at field initialisation so the presenter can register its result launchers through the
     * two factories before the activity is started, as registerForActivityResult requires.
     */
    private val presenter: MainPresenterContract =
        MainPresenter(this, this::registerAndroid11Launcher, this::registerAndroid6Launcher)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        // The initialisation callback is empty, so its completion is not awaited.
        MobileAds.initialize(this) { }
        setupViews()

        // The home screen is shown only once the splash animation is dismissed.
        presenter.showSplashAnimation(R.layout.splash_animation, findViewById<FrameLayout>(R.id.main_animation_frame_layout))
            .setDismissListener {
                presenter.showHome()
            }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String?>, grantResults: IntArray) {
        // The presenter handles permission results before the superclass sees them.
        presenter.onRequestPermissionsResult(requestCode, permissions, grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Set when the navigation is set up, so closing the drawer and back handling also work for a
     * drawer opened by an edge swipe.
     */
    private var drawerLayout: DrawerLayout? = null

    private fun setupToolbar() {
        val toolbar: Toolbar = findViewById(R.id.toolbar) // encontramos la barra de herramientas
        setSupportActionBar(toolbar)

        // Nullable lookups leave a layout without these buttons working; both buttons are routed
        // to onClick.
        findViewById<ImageButton?>(R.id.toolbar_tutorial_btn)?.setOnClickListener(this)
        findViewById<ImageButton?>(R.id.toolbar_reset_btn)?.setOnClickListener(this)
    }

    private fun setupViews() {
        setupToolbar()
        setupNavigation()
    }

    /**
     * Each call registers a new launcher, and its results go to the presenter passed in here.
     */
    private fun registerAndroid11Launcher(presenter: MainPresenterContract): ActivityResultLauncher<Intent> {
        return registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            deliverResultAndroid11(presenter, result)
        }
    }

    private fun deliverResultAndroid11(presenter: MainPresenterContract, result: ActivityResult) {
        presenter.onResultAndroid11(result)
    }

    private fun registerAndroid6Launcher(presenter: MainPresenterContract): ActivityResultLauncher<Intent> {
        return registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            deliverResultAndroid6(presenter, result)
        }
    }

    private fun deliverResultAndroid6(presenter: MainPresenterContract, result: ActivityResult) {
        presenter.onResultAndroid6(result)
    }

    /**
     * Every selection closes the drawer and returns true, also for an id not listed.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_send -> presenter.send()
            R.id.nav_share -> presenter.share()
            R.id.nav_more_apps -> presenter.showMoreApps()
            R.id.nav_about -> presenter.showAbout()
            R.id.nav_privacy_policy -> presenter.showPrivacyPolicy()
            R.id.nav_home -> presenter.showHome()
        }
        closeDrawer()
        return true
    }

    private fun setupNavigation() {
        val drawerToggle = findViewById<ImageView>(R.id.navigation_drawer_toggle)

        drawerToggle.setOnClickListener { openDrawer(this@MainActivity, it) }

        drawerLayout = findViewById(R.id.main_navigation_drawer)
        val navView = findViewById<NavigationView>(R.id.main_navigation_view)
        navView.setNavigationItemSelectedListener(this)
    }

    private fun openDrawer(context: MainActivity, view: View) {
        // The drawer is looked up again here, so opening works even before setupNavigation has
        // stored it.
        drawerLayout = context.findViewById(R.id.main_navigation_drawer)
        drawerLayout?.openDrawer(GravityCompat.START)
    }

    private fun closeDrawer() {
        drawerLayout?.closeDrawer(GravityCompat.START)
    }

    override fun onBackPressed() {
        // Back first closes an open drawer; only with no drawer or a closed one does the default
        // back handling run.
        if (drawerLayout != null && drawerLayout?.isDrawerOpen(GravityCompat.START) == true) closeDrawer()
        else super.onBackPressed()
    }

    override fun onClick(view: View?) {
        // A null view or any other id does nothing.
        when (view?.id) {
            R.id.toolbar_tutorial_btn -> presenter.showTutorial()
            R.id.toolbar_reset_btn -> presenter.reset()
        }
    }

}
