package app.files

import androidx.documentfile.provider.DocumentFile

/**
 * A status file or folder. The scanners, the loaders and the file helper all work on
 * DocumentFiles, so MediaFile is DocumentFile itself, with the members they use and it lacks.
 */
typealias MediaFile = DocumentFile

/** The direct child called [name], or null. */
fun MediaFile.child(name: String): MediaFile? = findFile(name)

/** The path of the file's URI (a file path for file:// URIs). */
val MediaFile.path: String?
    get() = uri.path

val MediaFile.lastModified: Long
    get() = lastModified()

val MediaFile.mimeType: String?
    get() = type

/** Files this app saved carry the "estado_" prefix that saveMedia and saveTempMedia give. */
val MediaFile.isSaved: Boolean
    get() = name?.startsWith("estado_") == true
