/*
 * Holder of three fixed references with value equality that treats two nulls as equal.
 */
package R;

public class Triple {
    public final Object first, second, third;

    public Triple(Object f, Object s, Object t) {
        this.first = f;
        this.second = s;
        this.third = t;
    }

    private static boolean equalOrNull(Object o1, Object o2) {
        return o1 == o2 || (o1 != null && o1.equals(o2));
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof Triple) && equalOrNull(((Triple) o).first, first)
                && equalOrNull(((Triple) o).second, second)
                && equalOrNull(((Triple) o).third, third);
    }

    @Override
    public int hashCode() {
        // XOR ignores order, so (a, b, c) and (b, a, c) share a hash while equals still tells them
        // apart. Equal triples always get equal hashes.
        return (first == null ? 0 : first.hashCode()) ^
                (second == null ? 0 : second.hashCode()) ^
                (third == null ? 0 : third.hashCode());
    }

    @Override
    public String toString() {
        return "Tuple3{" + first + " " + second + " " + third + "}";
    }
}
