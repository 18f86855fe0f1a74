package random

import app.errors.PlatformSupport
import java.io.Serializable

public abstract class RandomBase {
    /**
     * Returns a random [Int] number uniformly distributed in the specified range from this Random instance.
     *
     * @param [from] specifies the lower endpoint (inclusive) of the interval.
     * @param [until] specifies the upper endpoint (exclusive) of the interval.
     */
    public open fun nextInt(from: Int, until: Int): Int {
        checkRange(from, until)

        // This wraps negative when the range is wider than Int, e.g. from = -2, until =
        // Int.MAX_VALUE.
        val n = until - from
        var rnd: Int =
                if (n > 0 || n == Int.MIN_VALUE) {
                    // n and -n keeps only the lowest set bit, so equality means n is a power of
                    // two, e.g. 8. Taking plain bits then gives no bias.
                    if ((n and -n) == n) {
                        nextIntUntil(log2(n))
                    } else {
                        var bits: Int
                        var value: Int
                        // retry values that would make the modulo biased
                        do {
                            bits = nextInt().ushr(1)
                            value = bits % n
                        } while (bits - value + (n - 1) < 0)
                        value
                    }
                } else {
                    // The range is wider than 2^31, so over half of all Ints fall inside it and
                    // few draws are needed.
                    var value: Int
                    do {
                        value = nextInt()
                    } while (from > value || value >= until)
                    return value
                }

        return from + rnd
    }

    public abstract fun nextIntUntil(bits: Int): Int

    public abstract fun nextInt(): Int

    companion object Default : RandomBase(), Serializable {
        private val defaultImpl = PlatformSupport.instance.createStrategy()

        override fun nextIntUntil(bits: Int): Int = defaultImpl.nextIntUntil(bits)
        override fun nextInt(): Int = defaultImpl.nextInt()

        override fun nextInt(from: Int, until: Int): Int = defaultImpl.nextInt(from, until)
    }
}
