/*
 * Enum with a single constant, dramebex_shuls, and no behavior.
 */
package app.dramebex;

public enum ShulKind {
    dramebex_shuls
}
