/*
 * Shows the statuses in a three-column grid backed by MediaViewModel. MainView is asked to load
 * them when the view is created and on each pull to refresh. showMediaFromApi and
 * showMediaFromLegacy post lists to the view model, and its observer refills the adapter and stops
 * the spinner. updateSelection and removeSelection keep a map of picked items keyed by string, and
 * the share button shows only while that map is not empty. Sharing hands MainView a copy of the
 * map, then clears the selection in the adapter, in the map and in the select-all box.
 */
package app.main.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.mainscreen.MainView
import app.media.MediaAdapter
import app.media.MediaViewModel
import app.media3.MediaSource
import quadelin.com.savewhatsappstatus.R

/**
 * The grid of statuses. It asks MainView to load them when its view is created and on a pull,
 * and shares the selected ones through MainView.
 */
class MainFragment : Fragment(R.layout.fragment_main) {

    /**
     * Set only by newInstance, and it is not restored when the system recreates the fragment, so
     * it can be null. Every use goes through ?., so loading, refreshing and sharing then do
     * nothing.
     */
    private var mainView: MainView? = null
    private lateinit var adapter: MediaAdapter
    private val viewModel: MediaViewModel by viewModels()
    private val selection = mutableMapOf<String, MediaSource>()
    private var shareButton: Button? = null
    private var selectAll: CheckBox? = null
    private var refresh: SwipeRefreshLayout? = null

    @SuppressLint("NotifyDataSetChanged")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = MediaAdapter(requireActivity(), this) { startActivity(it) }
        view.findViewById<RecyclerView>(R.id.main_media_grid).let {
            it.layoutManager = GridLayoutManager(requireContext(), 3)
            it.adapter = adapter
        }
        refresh = view.findViewById<SwipeRefreshLayout>(R.id.main_swipe_refresh).apply {
            setOnRefreshListener { mainView?.reloadMedia() }
        }
        shareButton = view.findViewById<Button>(R.id.main_share_btn).apply {
            setOnClickListener { shareSelection() }
        }
        selectAll = view.findViewById<CheckBox>(R.id.main_select_all).apply {
            setOnCheckedChangeListener { _, checked -> adapter.selectAll(checked) }
        }
        // The observer is tied to the view's lifecycle, so a destroyed view gets no updates. Each
        // emitted list replaces the adapter's list wholesale, the whole grid is redrawn, and any
        // pull-to-refresh spinner stops.
        viewModel.getMediaLiveData().observe(viewLifecycleOwner) { media ->
            adapter.mediaList = media.toMutableList()
            adapter.notifyDataSetChanged()
            refresh?.isRefreshing = false
        }
        mainView?.loadMedia()
    }

    private fun shareSelection() {
        // MainView gets a copy, so the selection.clear() below does not empty the map it received.
        mainView?.shareMedia(HashMap(selection))
        adapter.uncheckAll()
        adapter.clearSelection()
        selection.clear()
        selectAll?.isChecked = false
        updateShareButton()
    }

    private fun updateShareButton() {
        shareButton?.visibility = if (selection.isEmpty()) View.GONE else View.VISIBLE
    }

    /** Appends [media] to the grid, or replaces the grid with it. Any thread may call it. */
    fun showMediaFromApi(media: List<MediaSource>, append: Boolean) {
        // The current list is read on the UI thread. For example, with [a, b] shown, appending [c]
        // posts [a, b, c], while append = false posts just [c].
        activity?.runOnUiThread {
            val current = viewModel.getMediaLiveData().value.orEmpty()
            viewModel.postMedia(if (append) current + media else media)
        }
    }

    fun showMediaFromLegacy(media: List<MediaSource>) = showMediaFromApi(media, false)

    fun updateSelection(selected: Map<String, MediaSource>) {
        selection.putAll(selected)
        updateShareButton()
    }

    fun removeSelection(key: String) {
        selection.remove(key)
        updateShareButton()
    }

    companion object {
        fun newInstance(mainView: MainView): MainFragment = MainFragment().also { it.mainView = mainView }
    }
}
