package app.random

import java.util.Random

/**
 * A [RandomSource] that takes its [Random] from a [RandomHolder].
 */
internal class PerThreadRandomSource : RandomSource() {
  /**
   * random reads from the holder on every access; nothing is cached in this class.
   */
  private val randomHolder = RandomHolder()

  override val random: Random
    get() = randomHolder.get()
}
