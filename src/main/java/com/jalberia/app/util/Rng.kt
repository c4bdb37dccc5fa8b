package com.jalberia.app.util

import java.util.Random

/**
 * Seeded random source for the splash animation: the same seed gives the same sequence.
 */
class Rng(seed: Long) {
    private val random = Random(seed)

    /** Uniform in [0, 1). */
    fun nextDouble(): Double = random.nextDouble()

    /** Uniform in [lo, hi). */
    fun uniform(lo: Double, hi: Double): Double = lo + (hi - lo) * random.nextDouble()

    /** Normal with the given mean and standard deviation. */
    fun gauss(mean: Double, sd: Double): Double = mean + sd * random.nextGaussian()
}
