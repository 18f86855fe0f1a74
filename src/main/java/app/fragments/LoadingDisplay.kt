package app.fragments

import app.media3.MediaSource

/**
 * Extends MediaSource so a loading page can sit in the pager's media list next to real files.
 */
interface LoadingDisplay : MediaSource {

    /**
     * Muestra un mensaje de texto.
     * Se utiliza para informar el estado de carga de los contenidos.
     * */
    fun showMessage(message: String)

}
