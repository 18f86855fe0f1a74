/*
 * Adapts a java.util.Random supplied by subclasses to RandomBase's abstract integer primitives.
 */
package random

import java.util.Random

public abstract class AbstractRandom : RandomBase() {

    public abstract val impl: Random

    override fun nextIntUntil(bits: Int): Int = takeUpperBits(impl.nextInt(), bits)

    override fun nextInt(): Int {
        return impl.nextInt()
    }
}
