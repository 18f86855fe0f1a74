/*
 * Shows media items with a checkbox each in a RecyclerView, loads each thumbnail with Glide and
 * tracks which items the user has checked. Binding starts a worker thread that hands the
 * thumbnail, the video icon and the listener setup back to the UI thread. Check state is kept in
 * two maps: checkedStates is keyed by file name and drives the checkboxes, and selectedMedia is
 * keyed by position text and is reported to the fragment. Tapping an item builds a gallery intent
 * with the URIs of all items that have a file. The public selection methods change both maps
 * together from outside.
 */
package app.media

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.RecyclerView
import app.main.fragment.MainFragment
import app.media3.ImageMediaFile
import app.media3.MediaSource
import app.media3.VideoMediaFile
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import quadelin.com.savewhatsappstatus.R
import quadelin.com.savewhatsappstatus.galleryActivity.GalleryActivity
import java.io.File
import java.net.URI

class MediaAdapter(
    private val activity: Activity,
    private val fragment: MainFragment,
    private val callbackStartActivity: (Intent) -> Unit
) : RecyclerView.Adapter<MediaAdapter.MediaViewHolder>() {

    /**
     * Replaced or edited from outside; every position used by the adapter indexes into this list.
     */
    var mediaList: MutableList<MediaSource> = mutableListOf()
    /**
     * Keys are the item's position as text when it was checked, for example "3", and the same keys
     * are passed to the fragment.
     */
    private var selectedMedia: MutableMap<String, MediaSource> = mutableMapOf()
    /**
     * Keyed by file name, so items without a file all share one fallback key.
     */
    private val checkedStates = mutableMapOf<String, Boolean>()
    class MediaViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val background: ImageView = itemView.findViewById(R.id.media_layout_background)
        val videoIcon: ImageView = itemView.findViewById(R.id.media_layout_video)
        val checkBox: CheckBox = itemView.findViewById(R.id.media_layout_checkbox)
    }

    /**
     * Only clears what the checkboxes show; selectedMedia is left alone.
     */
    private fun clearCheckedStates(){
        if (checkedStates.isNotEmpty()) checkedStates.clear()
    }

    private fun bindCheckState(holder: MediaViewHolder, media: MediaSource){
        val background = holder.background
        val checkBox = holder.checkBox

        // Found by equality and captured by both listeners below, so they keep this index until
        // the row is bound again.
        val mediaIndex = mediaList.indexOf(media)

        checkBox.isChecked = checkedStates[media.file?.name ?: ""] ?: false

        background.setOnClickListener {
            onItemClicked(mediaIndex, it)
        }

        checkBox.setOnCheckedChangeListener { _, isChecked ->
            onCheckChanged(mediaIndex, media, isChecked)
        }
    }

    private fun onItemClicked(position: Int, view: View) {
        openGallery(position)
    }

    private fun onCheckChanged(position: Int, media: MediaSource, isChecked: Boolean) {
        updateCheckState(isChecked, position, media)
    }

    /**
     * The tapped position is converted into an index within the filtered list that is sent to the
     * gallery.
     */
    private fun openGallery(position: Int) {
        val intent = Intent(activity, GalleryActivity::class.java)
        // Items without a file are left out, so the position extra counts only the items with a
        // file before the tapped one.
        intent.putExtra(
            activity.getString(R.string.position),
            mediaList.take(position).count { it.file != null }
        )
        // Same filter as the position count: with [A, B without file, C], tapping C sends position
        // 1 and the list [A, C].
        val mediaFiles = mediaList.filter { it.file != null }
        val uris = ArrayList<Uri>()

        for (media in mediaFiles) {
            // On Android 11 and later the document URI is passed unchanged; earlier versions turn
            // it into a File and wrap it in a FileProvider content URI. Any other item type
            // throws, so no intent is sent.
            val uri = when (media){
                is VideoMediaFile -> {
                    // Check if the Android version is Android 11 or higher
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        media.file?.uri!!
                    } else {
                        // File(URI) accepts only an absolute file: URI, so this branch depends on
                        // the stored URI having that form.
                        FileProvider.getUriForFile(activity,
                            "${activity.packageName}.provider",
                            File(URI.create(media.file?.uri.toString())))
                    }
                }
                is ImageMediaFile -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        media.file?.uri!!
                    } else {
                        FileProvider.getUriForFile(activity,
                            "${activity.packageName}.provider",
                            File(URI.create(media.file?.uri.toString())))
                    }
                }
                else -> throw Exception("Tipo no implementado")
            }
            uris.add(uri)
        }

        // The URIs are in the same order as the position count above.
        intent.putParcelableArrayListExtra("MEDIA", uris)
        // Assigning replaces any other flags; it lets the receiving activity write through the
        // content URIs.
        intent.flags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        callbackStartActivity(intent)
    }

    /**
     * Runs on the worker thread; items without a file get no thumbnail, icon or listeners from
     * this bind.
     */
    private fun loadThumbnail(holder: MediaViewHolder, media: MediaSource){
        val background = holder.background
        val videoIcon = holder.videoIcon

        media.file?.let { file ->
            activity.runOnUiThread {
                showThumbnail(holder, file, background, media, videoIcon)
            }
        }

    }

    /**
     * Runs on the UI thread. The request is built inside the try, and any exception there is
     * logged and reported to Crashlytics, while the icon and checkbox are still bound.
     */
    private fun showThumbnail(holder: MediaViewHolder, file: DocumentFile, background: ImageView, media: MediaSource, videoIcon: ImageView){
        try {
            val thumbnailRequest = Glide.with(holder.itemView.context)
                .asDrawable()
                .sizeMultiplier(0.5f)
            Glide.with(holder.itemView.context)
                .load(file.uri)
                .thumbnail(thumbnailRequest)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(background)
        } catch (e: Exception) {
            e.printStackTrace()
            Firebase.crashlytics.recordException(e)
            println("No se pudo encontrar el archivo.")
        }

        if (media is VideoMediaFile){
            videoIcon.visibility = View.VISIBLE
        } else {
            videoIcon.visibility = View.GONE
        }
        // The checkbox is bound last, after the thumbnail request has been started.
        bindCheckState(holder, media)
    }

    /**
     * For example, checking position 3 stores selectedMedia["3"] and passes the whole map to the
     * fragment, and unchecking removes "3" and tells the fragment that key. If the position is out
     * of range, the lookup throws and the catch clears all checked states, but selectedMedia
     * stays.
     */
    private fun updateCheckState(isChecked: Boolean, position: Int, media: MediaSource){
        try {
            checkedStates[mediaList[position].file?.name ?: ""] = isChecked
            if (isChecked) {
                selectedMedia[position.toString()] = media
                fragment.updateSelection(selectedMedia)
            } else {
                selectedMedia.remove(position.toString())
                fragment.removeSelection(position.toString())
            }
        } catch (e: Exception){
            e.printStackTrace()
            checkedStates.clear()
        }
    }

    /**
     * Each selected item is found again by equality, removed and animated out on its own.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun removeSelected(){
        clearCheckedStates()

        for (item in selectedMedia){
            val media = item.value
            val positionRemove = mediaList.indexOf(media)
            try {
                // An item that is no longer in the list gives index -1, so removeAt throws and the
                // catch falls back to refreshing everything.
                mediaList.removeAt(positionRemove)
                notifyItemRemoved(positionRemove)
            } catch (e:Exception){
                e.printStackTrace()
                notifyDataSetChanged()
            }
        }
        // The fragment is not told here that the selection is now empty.
        selectedMedia.clear()
    }

    /**
     * Neither rows nor the fragment are notified, so the checkboxes on screen keep their state
     * until they are bound again.
     */
    fun clearSelection(){
        clearCheckedStates()
        selectedMedia.clear()
    }
    /**
     * Each entry is set false and its row is refreshed, so the row shows unchecked when bound
     * again; the map is then emptied, but selectedMedia is kept.
     */
    fun uncheckAll(){
        if (checkedStates.isNotEmpty()){
            checkedStates.entries.forEach { state ->
                checkedStates[state.key] = false
                // The row of the item with this file name is refreshed.
                notifyItemChanged(mediaList.indexOfFirst { (it.file?.name ?: "") == state.key })
            }
            checkedStates.clear()
        }

    }

    override fun onBindViewHolder(holder: MediaViewHolder, position: Int) {
        // The item is taken at bind time, on the main thread, and handed to the worker thread.
        val media = mediaList[position]
        // A new thread is started for every bind, and loadThumbnail posts the view work back to
        // the UI thread.
        Thread{
            loadThumbnail(holder, media)
        }.start()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaViewHolder {
        // The row is not attached to the parent here; viewType is ignored, because there is only
        // one row layout.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.main_media_layout, parent, false)
        return MediaViewHolder(view)
    }

    override fun onViewAttachedToWindow(holder: MediaViewHolder) {
        val checkBox = holder.checkBox
        val position = holder.adapterPosition
        // A holder with no position (-1), e.g. during a removal animation, is left as it is.
        if (position in mediaList.indices) {
            checkBox.isChecked = checkedStates[mediaList[position].file?.name ?: ""] == true
        }
        super.onViewAttachedToWindow(holder)
    }

    /**
     * Before the holder goes back to the pool, its checkbox is set from checkedStates for its last
     * position.
     */
    override fun onViewRecycled(holder: MediaViewHolder) {
        val checkBox = holder.checkBox
        val position = holder.adapterPosition

        if (position in 1..<mediaList.size) {
            checkBox.isChecked = checkedStates[mediaList[position].file?.name ?: ""] == true
        }
        super.onViewRecycled(holder)
    }

    /**
     * With three items, selectAll(true) fills the keys "0", "1" and "2". With false, each index
     * key is removed from the fragment one by one. Either way every row's stored state is set and
     * its row is refreshed.
     */
    fun selectAll(selected: Boolean){
        selectedMedia.clear()

        mediaList.forEachIndexed { index, media ->
            if (selected) {
                selectedMedia[index.toString()] = media
            } else {
                fragment.removeSelection(index.toString())
            }

            checkedStates[media.file?.name ?: ""] = selected
            notifyItemChanged(index)
        }

        // The fragment gets the full map only when something is selected.
        if (selectedMedia.isNotEmpty()){
            fragment.updateSelection(selectedMedia)
        }
    }

    override fun getItemCount(): Int {
        return mediaList.size
    }
}
