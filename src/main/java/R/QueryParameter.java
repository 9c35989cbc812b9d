/*
 * An immutable name and value pair, exposed both as public final fields and through getters.
 */
package R;

/**
 * One name/value pair of a URI query.
 */
public class QueryParameter {
    public final String name;
    public final String value;

    public QueryParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Joins the two with "=" and does no encoding. A null value prints as "null".
        return name + "=" + value;
    }
}
