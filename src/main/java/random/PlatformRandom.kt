/*
 * Supplies AbstractRandom with a Random fetched from ImplStorage on every access.
 */
package random

import java.util.Random

public class PlatformRandom : AbstractRandom() {
    private val implStorage = ImplStorage()
    override val impl: Random
        get() = implStorage.get()
}
