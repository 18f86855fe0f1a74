package app.random

import random.AbstractRandom
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

/**
 * Generador de números aleatorios que utiliza ThreadLocalRandom.
 */
class ThreadLocalRandomSource : AbstractRandom() {

    /**
     * Obtiene la instancia de ThreadLocalRandom del hilo actual como fuente de números aleatorios de Java.
     */
    override val impl: Random
        get() = ThreadLocalRandom.current()

    /**
     * Genera un número entero aleatorio dentro de un rango específico utilizando ThreadLocalRandom.
     *
     * @param from El límite inferior del rango (inclusive).
     * @param until El límite superior del rango (exclusivo).
     * @return Un número entero aleatorio dentro del rango especificado.
     */
    override fun nextInt(from: Int, until: Int): Int {
        // current() is fetched on every call because each instance belongs to the calling thread.
        // Throws IllegalArgumentException when from is not below until, e.g. nextInt(3, 3).
        return ThreadLocalRandom.current().nextInt(from, until);
    }
}
