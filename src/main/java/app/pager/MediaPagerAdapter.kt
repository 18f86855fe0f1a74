/*
 * Supplies one MediaFragment per media item to a ViewPager2, so the page count is the list size.
 */
package app.pager

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.slide.MediaFragment
import app.media.MediaItem

class MediaPagerAdapter(
    activity: FragmentActivity,
    private val mediaItems: List<MediaItem>
) : FragmentStateAdapter(activity) {

    override fun getItemCount(): Int {
        return mediaItems.size
    }

    override fun createFragment(position: Int): Fragment {
        // Pages are numbered from one, so position 0 shows 1.
        return MediaFragment.newInstance(mediaItems[position].drawableRes, position + 1, mediaItems[position].instruction)
    }
}
