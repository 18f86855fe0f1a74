package app.media

import androidx.annotation.DrawableRes

/**
 * A tutorial page: its picture and the instruction under it.
 */
data class MediaItem(@DrawableRes val drawableRes: Int, val instruction: String)
