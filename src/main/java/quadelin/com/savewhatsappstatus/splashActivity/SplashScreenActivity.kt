/*
 * Splash activity that runs a ConsentManager with REQUIRED consent status and, from its start
 * callback, opens MainActivity with a fade transition.
 */
package quadelin.com.savewhatsappstatus.splashActivity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.consent.ConsentManager
import com.google.android.ump.ConsentInformation
import quadelin.com.savewhatsappstatus.R
import quadelin.com.savewhatsappstatus.mainActivity.MainActivity

@SuppressLint("CustomSplashScreen")
class SplashScreenActivity : Activity() {

    private fun startMainActivity() {
        startActivity(Intent(this@SplashScreenActivity, MainActivity::class.java))
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        // Finishing removes the splash from the back stack, so Back from MainActivity does not
        // return here.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ConsentManager(this, ConsentInformation.ConsentStatus.REQUIRED)
                .start {
                    startMainActivity()
                }

    }
}
