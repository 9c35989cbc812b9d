package app.random

import java.util.Random

/**
 * A [RandomSource] that takes its [Random] from a [RandomHolder].
 */
internal class PerThreadRandomSource : RandomSource() {
  /**
   * getRandom reads from the holder on every call; nothing is cached in this class.
   */
  private val randomHolder = RandomHolder()

  override fun getRandom(): Random = randomHolder.get()
}
