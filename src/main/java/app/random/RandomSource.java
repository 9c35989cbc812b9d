/*
 * nextInt(n) delegates to the subclass's Random, giving 0 to n-1; n must be positive.
 */
package app.random;

import java.util.Random;

public abstract class RandomSource extends BaseRandom {
    @Override
    public int nextInt(int n) {
        return getRandom().nextInt(n);
    }

    public abstract Random getRandom();
}
