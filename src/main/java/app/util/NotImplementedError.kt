/*
 * An Error subtype that carries a message and nothing else.
 */
package app.util

public class NotImplementedError(message: String) : Error(message)
