/*
 * Builds and shows AlertDialogs for an Activity: one-button messages, a yes/no choice, a custom
 * message view that is handed back to the caller, and a tabbed media pager. Each public method
 * posts the show step to the UI thread through runOnUiThread. In showCallbackDialog and
 * showMediaPager, the view is inflated and set up on the calling thread first. In every builder
 * except the yes/no choice, the positive button closes the dialog before it runs the optional
 * callback.
 */
package app.dialog

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import app.pager.MediaPagerAdapter
import app.media.MediaItem

class DialogHelper {

    /**
     * The dialog cannot be cancelled, so back presses and outside taps do nothing and the positive
     * button is the only way to close it.
     */
    private fun showAlert(activity: Activity, message: String, callback: (() -> Unit)?) {
        val builder = AlertDialog.Builder(activity)
        builder.setIcon(R.drawable.ic_alert)
        builder.setTitle(activity.getString(R.string.alert_title))
        builder.setMessage(message)
        builder.setPositiveButton(activity.getString(R.string.positive_button)) { dialog, _ ->
            dialog.cancel()
            callback?.invoke()
        }
        builder.setCancelable(false)
        builder.create().show()
    }

    // Dialogo de confirmación con un solo botón
    private fun showConfirm(activity: Activity, message: String, callback: (() -> Unit)?) {
        // Same flow as showAlert, differing only in the icon and title resources.
        val builder = AlertDialog.Builder(activity)
        builder.setIcon(R.drawable.ic_confirm)
        builder.setTitle(activity.getString(R.string.confirm_title))
        builder.setMessage(message)
        builder.setPositiveButton(activity.getString(R.string.positive_button)) { dialog, _ ->
            dialog.cancel()
            callback?.invoke()
        }
        builder.setCancelable(false)
        builder.create().show()
    }

    /**
     * The dialog has no buttons and cannot be cancelled, so the DialogInterface passed to the
     * callback is the caller's handle for closing it.
     */
    private fun showViewDialog(activity: Activity, callback: (DialogInterface) -> Unit, view: View) {
        val builder = AlertDialog.Builder(activity)
        builder.setView(view)
        builder.setCancelable(false)

        // instancia del diálogo
        val dialog = builder.create()
        dialog.show()

        // Ahora pasa el <dialog> como argumento al callback.
        callback(dialog)
    }

    /**
     * Only the positive button runs the callback; the negative button, a back press or an outside
     * tap just close the dialog, since it is cancelable.
     */
    private fun showYesNo(activity: Activity, message: String, callback: (() -> Unit)?) {
        val builder = AlertDialog.Builder(activity)
        builder.setIcon(R.drawable.ic_confirm)
        builder.setTitle(activity.getString(R.string.confirm_title))
        builder.setMessage(message)
        builder.setPositiveButton(activity.getString(R.string.positive_button)) { dialog, _ ->
            dialog.cancel()
            callback?.invoke()
        }
        builder.setNegativeButton(activity.getString(R.string.negative_button)) { dialog, _ ->
            dialog.cancel()
        }
        builder.setCancelable(true)
        builder.create().show()
    }

    /**
     * A cancelable dialog around the given view, with one positive button that only closes it; no
     * callback is involved.
     */
    private fun showFullscreenDialog(activity: FragmentActivity, view: View) {
        val builder = AlertDialog.Builder(activity)
        builder.setView(view)
        builder.setCancelable(true)
        builder.setPositiveButton(R.string.positive_button) { dialog: DialogInterface, _: Int ->
            dialog.cancel()
        }
        builder.create().show()
    }

    /**
     * runOnUiThread runs the block at once when called on the UI thread, and otherwise queues it
     * there.
     */
    fun showMessage(activity: Activity, message: String, callback: (() -> Unit)?) {
        activity.runOnUiThread {
            showAlert(activity, message, callback)
        }
    }

    fun showConfirmation(activity: Activity, message: String, callback: (() -> Unit)?) {
        activity.runOnUiThread {
            showConfirm(activity, message, callback)
        }
    }

    /**
     * The layout is inflated without a parent, which the lint suppression covers; it must contain
     * a TextView with id message_text, or setting its text throws.
     */
    @SuppressLint("InflateParams")
    fun showCallbackDialog(activity: Activity, message: String, callback: (DialogInterface) -> Unit) {
        val inflater = activity.layoutInflater
        val view = inflater.inflate(R.layout.dialog_message, null)
        val textView = view.findViewById<TextView>(R.id.message_text)
        textView.text = message

        // Va a mandar ejecutar el método showViewDialog dentro del hilo del
        // UI de la activity enviada
        activity.runOnUiThread {
            showViewDialog(activity, callback, view)
        }
    }

    fun showChoice(activity: Activity, message: String, callback: (() -> Unit)?) {
        // Va a mandar ejecutar el método showYesNo dentro del hilo del
        // UI de la activity enviada
        activity.runOnUiThread {
            showYesNo(activity, message, callback)
        }
    }
    /**
     * The adapter creates one MediaFragment per item, and the mediator below builds one tab per
     * page and keeps tab selection and the current page in step.
     */
    @SuppressLint("InflateParams")
    fun showMediaPager(activity: FragmentActivity, mediaImages: List<MediaItem>) {
        val inflater = activity.layoutInflater
        val view = inflater.inflate(R.layout.dialog_media_pager, null)

        // Inicializar el ViewPager y adaptador
        val viewPager: ViewPager2 = view.findViewById(R.id.media_pager)
        // FragmentStateAdapter ties the page fragments to the activity's fragment manager and
        // lifecycle.
        viewPager.adapter = MediaPagerAdapter(activity, mediaImages)

        // Configuración TabLayout
        val tabLayout: TabLayout = view.findViewById(R.id.media_tabs)
        // attach() must come after the adapter is set, because the mediator reads the adapter to
        // create the tabs and fails when there is none.
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
        }.attach()

        // Mostrar el diálogo
        activity.runOnUiThread {
            showFullscreenDialog(activity, view)
        }
    }
}
