package app.random

import exceptions.platformSupport
import java.io.Serializable

/**
 * A generator of pseudorandom numbers.
 * Generators only define a core [nextBits] that produces a specified number of random bits.
 */
public abstract class Random2 {
  /**
   * Generates [bitCount] random bits in the least significant part of the returned [Int].
   *
   * @param bitCount the number of bits to generate at the least significant part of the [Int].
   */
  public abstract fun nextBits(bitCount: Int): Int

  /**
   * The companion lets Random2 itself serve as a generator. Every call goes to the platform
   * default, which is created once when the companion is first used.
   */
  public companion object Default : Random2(), Serializable {
    private val defaultRandom: Random2 = platformSupport.defaultRandom()

    override fun nextBits(bitCount: Int): Int = defaultRandom.nextBits(bitCount)
  }
}
