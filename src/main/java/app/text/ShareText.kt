package app.text

/**
 * The text that is shared: the description and the link as one trimmed string.
 */
fun String.toShareText(): String = trim()
