/*
 * Shows the page at the URL given to newInstance in a WebView built in code, with no layout file.
 * The URL travels in the arguments bundle, so it is still there when the system recreates the
 * fragment.
 */
package app.main.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment

/**
 * Shows the privacy policy page in a WebView.
 */
class PrivacyPolicyFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WebView(requireContext()).apply { loadUrl(requireArguments().getString(URL, "")) }

    companion object {
        private const val URL = "URL"

        fun newInstance(url: String) = PrivacyPolicyFragment().apply { arguments = Bundle().apply { putString(URL, url) } }
    }
}
