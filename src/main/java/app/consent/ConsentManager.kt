package app.consent

import android.app.Activity
import android.util.Log
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

/**
 * Solicita el consentimiento para anuncios mediante User Messaging Platform (UMP).
 */

internal class ConsentManager (
    private val activity: Activity,
    private val requiredStatus: Int
) {
    private var consentInformation: ConsentInformation? = null
    private var consentForm: ConsentForm? = null

    /**
     * Cargar y mostrar el formulario de consentimiento si es obligatorio.
     *
     * El formulario se muestra cuando el estado de consentimiento coincide con [requiredStatus].
     */

    private fun loadForm(onDone: (() -> Unit)?) {
        // Load a consent form.
        UserMessagingPlatform.loadConsentForm(activity, { consentForm: ConsentForm -> onConsentFormLoaded(consentForm, onDone) }) { error: FormError ->
            Log.e(javaClass.name, "loadForm: No se pudo cargar el formulario de consentimiento (ADS).")
            Log.e(this::class.java.name, error.message)
            onDone?.invoke()
        }
    }

    private fun onConsentFormLoaded(consentForm: ConsentForm, onDone: (() -> Unit)?) {
        this.consentForm = consentForm

        // The form is shown only when the status equals requiredStatus. Any other status ends the
        // flow at once through onDone.
        if (consentInformation?.consentStatus == requiredStatus) {
            try {
                // When the form is dismissed, it is loaded again instead of finishing. On this
                // path, onDone runs only once a later load fails or the status no longer matches.
                consentForm.show(activity) { error: FormError? ->
                    // Cargue el formulario una vez completado.
                    retryLoadForm(onDone, error)
                }


            } catch (err: Exception) {
                Log.e(ConsentManager::class.java.name, "No se pudo cargar el formulario de consentimiento (ADS).")
                Log.e(ConsentManager::class.java.name, err.message ?: "")
                // If show() throws, the flow still ends here with onDone.
                onDone?.invoke()
            }
        } else {
            onDone?.invoke()
        }
    }

    /**
     * error from the dismissal is not read, so the reload happens whether or not it is null.
     */
    private fun retryLoadForm(onDone: (() -> Unit)?, error: FormError?) {
        // Reload the consent form after it is dismissed.
        loadForm(onDone)
    }

    private fun onConsentInfoUpdated(onDone: (() -> Unit)?) {
        println("consentInformation ${consentInformation?.isConsentFormAvailable == true}")

        // When no form is available, no form is loaded and onDone runs immediately.
        if (consentInformation?.isConsentFormAvailable == true) {
            loadForm(onDone)
        } else {
            onDone?.invoke()
        }
    }

    /**
     * Updates the consent information and then loads the consent form when it applies.
     *
     * [onDone] is called when no form is loaded or when an error occurs.
     */

    fun start(onDone: (() -> Unit)?) {
        // Set tag for under age of consent. false means users are not under age
        // of consent.
        val params = ConsentRequestParameters.Builder()
            .setConsentDebugSettings(
                ConsentDebugSettings.Builder(activity)
                    .build())
            .setTagForUnderAgeOfConsent(false)
            .build()

        // This must be assigned before the update callbacks run, because onConsentInfoUpdated and
        // onConsentFormLoaded read it.
        consentInformation = UserMessagingPlatform.getConsentInformation(activity)


        consentInformation?.requestConsentInfoUpdate(
            activity,
            params,
            {
                // The consent information state was updated.
                onConsentInfoUpdated(onDone)
            }
        ) { error: FormError ->
            Log.e(javaClass.name, "start: No se pudo cargar el formulario de consentimiento (ADS).")
            Log.e(ConsentManager::class.java.name, error.message)
            // A failed update still calls onDone, so the caller continues without consent
            // information.
            onDone?.invoke()
        }

    }
}
